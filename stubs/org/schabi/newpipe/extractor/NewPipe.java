/*
 * Replacement of the extractor library's NewPipe entry point (the library is not served by the
 * registries here): keeps the downloader and the localization that the app gives at start.
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static Downloader downloader;
    private static Localization localization;
    private static ContentCountry contentCountry;

    private NewPipe() {}

    public static void init(Downloader d, Localization l, ContentCountry c) {
        downloader = d; localization = l; contentCountry = c;
    }

    public static Downloader getDownloader() { return downloader; }

    public static Localization getPreferredLocalization() { return localization; }
}
