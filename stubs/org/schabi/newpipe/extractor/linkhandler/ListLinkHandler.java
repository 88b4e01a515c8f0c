/*
 * Replacement of the extractor library's ListLinkHandler (the library is not served by the
 * registries here): the link of a list, such as a channel's tab.
 */
package org.schabi.newpipe.extractor.linkhandler;

public class ListLinkHandler {
    private final String url;

    public ListLinkHandler(String url) { this.url = url; }

    public String getUrl() { return url; }
}
