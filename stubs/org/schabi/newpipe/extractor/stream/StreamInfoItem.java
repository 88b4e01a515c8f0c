/*
 * Replacement of the extractor library's StreamInfoItem (the library is not served by the
 * registries here): a video in a list.
 */
package org.schabi.newpipe.extractor.stream;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.InfoItem;

public class StreamInfoItem extends InfoItem {
    public StreamInfoItem(JSONObject o) { super(o); }

    public String getUploaderName() { return o.optString("uploaderName"); }
    public String getUploaderUrl() { return o.optString("uploaderUrl"); }
    public long getViewCount() { return o.optLong("viewCount", -1); }
    public String getTextualUploadDate() { return o.optString("uploadDate", null); }
    public long getDuration() { return o.optLong("duration", -1); }
}
