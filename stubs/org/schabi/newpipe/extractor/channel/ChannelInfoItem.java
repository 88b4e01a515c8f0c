/*
 * Replacement of the extractor library's ChannelInfoItem (the library is not served by the
 * registries here): a channel in a list.
 */
package org.schabi.newpipe.extractor.channel;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class ChannelInfoItem extends InfoItem {
    public ChannelInfoItem(JSONObject o) { super(o); }

    public long getSubscriberCount() { return o.optLong("subscriberCount", -1); }
}
