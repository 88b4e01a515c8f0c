/*
 * Replacement of the extractor library's KioskList (the library is not served by the registries
 * here): finds a kiosk by its id.
 */
package org.schabi.newpipe.extractor.kiosk;

import org.schabi.newpipe.extractor.Page;

public class KioskList {
    private final String base;

    public KioskList(String base) { this.base = base; }

    /** Starts at nextPage when one is given, else at the kiosk's first page. */
    public KioskExtractor getExtractorById(String kioskId, Page nextPage) {
        return new KioskExtractor(nextPage != null ? nextPage.getUrl() : base + "/feed/" + kioskId);
    }
}
