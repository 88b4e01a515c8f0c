/*
 * Replacement of the extractor library's Downloader (the library is not served by the registries
 * here): the app subclasses it, and every page the replacement reads is fetched through it.
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;
import java.util.Collections;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.localization.Localization;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException, ReCaptchaException;

    public Response get(String url) throws IOException, ReCaptchaException {
        Localization l = NewPipe.getPreferredLocalization();
        return execute(new Request("GET", url, l == null ? Collections.emptyMap()
                : Collections.singletonMap("Accept-Language",
                        Collections.singletonList(l.getLocalizationCode())), null));
    }
}
