/*
 * Replacement of the extractor library's SearchExtractor (the library is not served by the
 * registries here): the site's result pages for a query.
 */
package org.schabi.newpipe.extractor.search;

import org.schabi.newpipe.extractor.ListExtractor;

public class SearchExtractor extends ListExtractor {
    public SearchExtractor(String url) { super(url); }
}
