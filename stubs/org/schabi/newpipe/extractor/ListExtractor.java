/*
 * Replacement of the extractor library's ListExtractor (the library is not served by the
 * registries here): a list page of the site with its items and the token of the next page.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;

public abstract class ListExtractor extends Extractor {
    protected ListExtractor(String url) { super(url); }

    public InfoItemsPage<InfoItem> getInitialPage() { return items(page()); }

    public InfoItemsPage<InfoItem> getPage(Page page) throws IOException { return items(fetch(page.getUrl())); }

    /** Items of a type that the replacement doesn't know are left out. */
    private static InfoItemsPage<InfoItem> items(JSONObject o) {
        List<InfoItem> items = new ArrayList<>();
        JSONArray a = o.optJSONArray("items");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject it = a.optJSONObject(i);
            String type = it == null ? "" : it.optString("type");
            if ("stream".equals(type)) items.add(new StreamInfoItem(it));
            else if ("channel".equals(type)) items.add(new ChannelInfoItem(it));
        }
        String next = o.optString("next", "");
        return new InfoItemsPage<>(items, next.isEmpty() ? null : new Page(next));
    }

    public static class InfoItemsPage<T> {
        private final List<T> items;
        private final Page nextPage;

        public InfoItemsPage(List<T> items, Page nextPage) { this.items = items; this.nextPage = nextPage; }

        public List<T> getItems() { return items; }
        public Page getNextPage() { return nextPage; }
    }
}
