/*
 * Replacement of the extractor library's KioskExtractor (the library is not served by the
 * registries here): one of the site's ready-made lists, such as "live".
 */
package org.schabi.newpipe.extractor.kiosk;

import org.schabi.newpipe.extractor.ListExtractor;

public class KioskExtractor extends ListExtractor {
    public KioskExtractor(String url) { super(url); }
}
