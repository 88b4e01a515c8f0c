/*
 * Replacement of the extractor library's Page (the library is not served by the registries here):
 * the token of a next page, which on the site stand-in is that page's URL.
 */
package org.schabi.newpipe.extractor;

public class Page {
    private final String url;

    public Page(String url) { this.url = url; }

    public String getUrl() { return url; }
}
