/*
 * Replacement of the extractor library's Image (the library is not served by the registries here):
 * one size of a thumbnail, avatar or banner.
 */
package org.schabi.newpipe.extractor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Image {
    private final String url;
    private final int height;

    public Image(String url, int height) { this.url = url; this.height = height; }

    public String getUrl() { return url; }
    public int getHeight() { return height; }

    /** The images listed under key, each {"url", "height"}. */
    public static List<Image> list(JSONObject o, String key) {
        List<Image> out = new ArrayList<>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject im = a.optJSONObject(i);
            if (im != null) out.add(new Image(im.optString("url"), im.optInt("height")));
        }
        return out;
    }
}
