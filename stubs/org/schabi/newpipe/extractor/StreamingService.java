/*
 * Replacement of the extractor library's StreamingService (the library is not served by the
 * registries here): makes the extractors for the site's pages. The site's base URL is the system
 * property "site.base" (this machine by default), read at each call, so a site started later on
 * another port is reached.
 */
package org.schabi.newpipe.extractor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.schabi.newpipe.extractor.channel.ChannelExtractor;
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabExtractor;
import org.schabi.newpipe.extractor.kiosk.KioskList;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.StreamExtractor;

public class StreamingService {
    private static String base() { return System.getProperty("site.base", "http://localhost:8765"); }

    public SearchExtractor getSearchExtractor(String query) {
        return new SearchExtractor(base() + "/results?search_query=" + enc(query));
    }

    /** The first content filter and the sort go to the site as "sp" and "sort". */
    public SearchExtractor getSearchExtractor(String query, List<String> contentFilter, String sortFilter) {
        String url = base() + "/results?search_query=" + enc(query);
        if (contentFilter != null && !contentFilter.isEmpty()) url += "&sp=" + enc(contentFilter.get(0));
        if (sortFilter != null) url += "&sort=" + enc(sortFilter);
        return new SearchExtractor(url);
    }

    public KioskList getKioskList() { return new KioskList(base()); }

    public ChannelExtractor getChannelExtractor(String url) { return new ChannelExtractor(url); }

    public ChannelTabExtractor getChannelTabExtractor(ListLinkHandler tab) { return new ChannelTabExtractor(tab); }

    public StreamExtractor getStreamExtractor(String url) { return new StreamExtractor(url); }

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }
}
