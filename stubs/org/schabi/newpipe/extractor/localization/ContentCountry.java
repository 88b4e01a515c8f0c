/*
 * Replacement of the extractor library's ContentCountry (the library is not served by the
 * registries here): the country whose content the site lists.
 */
package org.schabi.newpipe.extractor.localization;

public class ContentCountry {
    private final String countryCode;

    public ContentCountry(String countryCode) { this.countryCode = countryCode; }
}
