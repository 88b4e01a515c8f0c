/*
 * Replacement of the extractor library's ChannelExtractor (the library is not served by the
 * registries here): a channel's page with its header and its tabs.
 */
package org.schabi.newpipe.extractor.channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.schabi.newpipe.extractor.Extractor;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;

public class ChannelExtractor extends Extractor {
    public ChannelExtractor(String url) { super(url); }

    public List<Image> getAvatars() { return Image.list(page(), "avatars"); }
    public List<Image> getBanners() { return Image.list(page(), "banners"); }
    public long getSubscriberCount() { return page().optLong("subscriberCount", -1); }
    public String getDescription() { return page().optString("description"); }

    public List<ListLinkHandler> getTabs() {
        List<ListLinkHandler> tabs = new ArrayList<>();
        JSONArray a = page().optJSONArray("tabs");
        for (int i = 0; a != null && i < a.length(); i++) tabs.add(new ListLinkHandler(a.optString(i)));
        return tabs;
    }
}
