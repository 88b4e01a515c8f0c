/*
 * Implements NewPipeExtractor's Downloader by running each Request over HttpURLConnection and
 * wrapping the status, headers and body into a Response. The fixed User-Agent and Accept-Language
 * are set first, and the request's own headers replace them where they share a name. The response
 * body is read fully into memory and decoded as UTF-8.
 */
package com.fenvotra.shaintube;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/** Shared Downloader for NewPipeExtractor, backed by HttpURLConnection. */
public class Net extends Downloader {
    /**
     * Also used by Play, DlService and Img for media and image HTTP requests.
     */
    public static final String UA =
            "Mozilla/5.0 (Linux; Android 13; SM-A536B) AppleWebKit/537.36" +
            " (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    @Override
    public Response execute(Request req) throws IOException, ReCaptchaException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(req.url()).openConnection();
            c.setRequestMethod(req.httpMethod());
            c.setConnectTimeout(20000);
            c.setReadTimeout(30000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept-Language", "ar,en;q=0.8");
            Map<String, List<String>> hs = req.headers();
            if (hs != null) {
                for (Map.Entry<String, List<String>> e : hs.entrySet()) {
                    if (e.getKey() == null || e.getValue() == null) continue;
                    // The first value replaces a fixed header of the same name; addRequestProperty
                    // appends the rest, so several values under one header name are all sent.
                    int i = 0;
                    for (String v : e.getValue()) {
                        if (i++ == 0) c.setRequestProperty(e.getKey(), v);
                        else c.addRequestProperty(e.getKey(), v);
                    }
                }
            }
            byte[] data = req.dataToSend();
            // A body is sent only when one is present. Fixed-length streaming sends data.length as
            // the Content-Length instead of buffering the body.
            if (data != null && data.length > 0) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(data.length);
                OutputStream os = c.getOutputStream();
                try { os.write(data); } finally { os.close(); }
            }
            int code = c.getResponseCode();
            String body;
            // For status codes of 400 and above the error stream is read, so error pages still
            // come back as a Response instead of an IOException. A null stream gives an empty
            // body.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is == null) body = "";
            else {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int n;
                try {
                    while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                } finally { is.close(); }
                // The body is decoded as UTF-8 whatever charset the response declares.
                body = new String(bo.toByteArray(), "UTF-8");
            }
            return new Response(code, c.getResponseMessage(), c.getHeaderFields(),
                    body, c.getURL().toString());
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
