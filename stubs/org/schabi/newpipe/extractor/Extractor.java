/*
 * Replacement of the extractor library's Extractor base (the library is not served by the
 * registries here): fetches one page of the site through NewPipe's downloader and reads it. The
 * site stand-in in stubs/site answers each page as JSON; an HTTP error fails the fetch with the
 * site's own message.
 */
package org.schabi.newpipe.extractor;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Response;

public abstract class Extractor {
    private final String url;
    private JSONObject page;

    protected Extractor(String url) { this.url = url; }

    public void fetchPage() throws IOException { page = fetch(url); }

    /** The fetched page; the getters may only run after fetchPage. */
    protected JSONObject page() {
        if (page == null) throw new IllegalStateException("Page is not fetched: " + url);
        return page;
    }

    public String getUrl() { return page().optString("url", url); }

    public String getName() { return page().optString("name"); }

    protected static JSONObject fetch(String url) throws IOException {
        Response r = NewPipe.getDownloader().get(url);
        if (r.responseCode() >= 400) {
            throw new IOException("The site answered " + r.responseCode() + ": " + r.responseBody());
        }
        try {
            return new JSONObject(r.responseBody());
        } catch (JSONException e) {
            throw new IOException("The site sent a page that can't be read: " + url);
        }
    }
}
