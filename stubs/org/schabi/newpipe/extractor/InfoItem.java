/*
 * Replacement of the extractor library's InfoItem (the library is not served by the registries
 * here): one entry of a list page.
 */
package org.schabi.newpipe.extractor;

import java.util.List;

import org.json.JSONObject;

public abstract class InfoItem {
    protected final JSONObject o;

    protected InfoItem(JSONObject o) { this.o = o; }

    public String getUrl() { return o.optString("url"); }
    public String getName() { return o.optString("name"); }
    public List<Image> getThumbnails() { return Image.list(o, "thumbnails"); }
}
