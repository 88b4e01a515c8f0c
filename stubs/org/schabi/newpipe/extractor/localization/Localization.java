/*
 * Replacement of the extractor library's Localization (the library is not served by the registries
 * here): the language and country that pages are asked in.
 */
package org.schabi.newpipe.extractor.localization;

public class Localization {
    private final String languageCode, countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode; this.countryCode = countryCode;
    }

    public String getLocalizationCode() { return languageCode + "-" + countryCode; }
}
