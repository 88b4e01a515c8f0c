/*
 * Stand-in for the video site, which can't be reached here: a small HTTP server on this machine
 * that answers the pages the extractor replacement reads, as JSON built from the catalog file
 * (stubs/site/catalog.json, or the "site.catalog" property). It searches by words in titles and
 * channel names, sorts by views, lists the kiosks, channels with their videos tab and video pages
 * with their streams, pages every list, and serves the media and image URLs it lists as bytes. It
 * also serves the release feed that Updater reads (a stand-in too). Starting it points the
 * "site.base" and "update.feed" properties at it. An unknown id answers 404 with a message.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteServer {
    private static final int PAGE = 4;

    private final HttpServer http;
    private final String base;
    private final JSONObject catalog;
    private final Map<String, JSONObject> channels = new LinkedHashMap<>();
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    /** Every media file the site lists, by name, with its size in bytes. */
    private final Map<String, Integer> media = new HashMap<>();

    private SiteServer(int port) throws IOException, JSONException {
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(
                System.getProperty("site.catalog", "stubs/site/catalog.json"))), StandardCharsets.UTF_8));
        JSONArray cs = catalog.getJSONArray("channels"), vs = catalog.getJSONArray("videos");
        for (int i = 0; i < cs.length(); i++) channels.put(cs.getJSONObject(i).getString("id"), cs.getJSONObject(i));
        for (int i = 0; i < vs.length(); i++) videos.put(vs.getJSONObject(i).getString("id"), vs.getJSONObject(i));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the site on port (0 for a free one) and points the app's settings at it. */
    public static SiteServer start(int port) throws IOException, JSONException {
        SiteServer s = new SiteServer(port);
        System.setProperty("site.base", s.base);
        System.setProperty("update.feed", s.base + "/releases/latest");
        return s;
    }

    public String base() { return base; }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] p = path.substring(1).split("/");
        try {
            if (path.equals("/results")) {
                list(ex, search(q.getOrDefault("search_query", ""), "videos".equals(q.get("sp")),
                        "view_count".equals(q.get("sort"))), q);
            } else if (p[0].equals("feed") && p.length == 2) {
                list(ex, kiosk(p[1]), q);
            } else if (p[0].equals("channel") && p.length == 3 && p[2].equals("videos")) {
                list(ex, channelVideos(p[1]), q);
            } else if (p[0].equals("channel") && p.length == 2) {
                send(ex, 200, "application/json", channel(p[1]).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/watch")) {
                send(ex, 200, "application/json", stream(q.get("v")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (p[0].equals("media") && p.length == 2 && media.containsKey(p[1])) {
                send(ex, 200, "application/octet-stream", bytes(p[1], media.get(p[1])));
            } else if (p[0].equals("img") && p.length == 2) {
                send(ex, 200, "image/png", image(p[1]));
            } else if (path.equals("/releases/latest")) {
                send(ex, 200, "application/json", release().toString().getBytes(StandardCharsets.UTF_8));
            } else {
                throw new NotFound("Nothing at " + path);
            }
        } catch (NotFound e) {
            send(ex, 404, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class NotFound extends RuntimeException {
        NotFound(String m) { super(m); }
    }

    // --- lists ---

    /** Videos (and channels, without the "videos" filter) with any of the query's words. */
    private List<JSONObject> search(String query, boolean videosOnly, boolean byViews) throws JSONException {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> found = new ArrayList<>();
        if (!videosOnly) {
            for (JSONObject c : channels.values()) if (hits(c.getString("name"), words) > 0) out.add(channelItem(c));
        }
        for (JSONObject v : videos.values()) {
            if (hits(v.getString("title") + " " + owner(v).getString("name"), words) > 0) found.add(v);
        }
        // The most words matched first; with the view_count sort, the most viewed first.
        found.sort((a, b) -> byViews ? Long.compare(b.optLong("views"), a.optLong("views"))
                : Integer.compare(hits(b.optString("title") + " " + owner(b).optString("name"), words),
                        hits(a.optString("title") + " " + owner(a).optString("name"), words)));
        for (JSONObject v : found) out.add(videoItem(v));
        return out;
    }

    private static int hits(String text, String[] words) {
        String t = text.toLowerCase(Locale.ROOT);
        int n = 0;
        for (String w : words) if (!w.isEmpty() && t.contains(w)) n++;
        return n;
    }

    private List<JSONObject> kiosk(String id) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        boolean known = false;
        for (JSONObject v : videos.values()) {
            JSONArray ks = v.getJSONArray("kiosks");
            for (int i = 0; i < ks.length(); i++) {
                if (ks.getString(i).equals(id)) { out.add(videoItem(v)); known = true; }
            }
        }
        if (!known) throw new NotFound("No kiosk " + id);
        return out;
    }

    private List<JSONObject> channelVideos(String id) throws JSONException {
        channel(id);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject v : videos.values()) if (v.getString("channel").equals(id)) out.add(videoItem(v));
        return out;
    }

    /** One page of items; "page" counts from 1, and "next" is the following page's URL. */
    private void list(HttpExchange ex, List<JSONObject> all, Map<String, String> q) throws IOException, JSONException {
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        // Pages here are chosen by a "page" query value counting from 1, with 4 items each, where
        // the real site hands out continuation tokens instead; with 10 items, page 3 gives from 8
        // and to 10, so two items and no "next", and page 4 gives from 12, clamped to 10, so an
        // empty list.
        int from = (page - 1) * PAGE, to = Math.min(all.size(), from + PAGE);
        JSONObject o = new JSONObject().put("items", new JSONArray(all.subList(Math.min(from, to), to)));
        if (to < all.size()) {
            StringBuilder next = new StringBuilder(base + ex.getRequestURI().getPath() + "?");
            q.put("page", String.valueOf(page + 1));
            for (Map.Entry<String, String> e : q.entrySet()) {
                next.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
            }
            o.put("next", next.substring(0, next.length() - 1));
        }
        send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    // --- items and pages ---

    private JSONObject owner(JSONObject v) { return channels.get(v.optString("channel")); }

    private JSONObject videoItem(JSONObject v) throws JSONException {
        JSONObject c = owner(v);
        return new JSONObject().put("type", "stream")
                .put("url", base + "/watch?v=" + v.getString("id"))
                .put("name", v.getString("title"))
                .put("thumbnails", images(v.getString("id"), 180, 360))
                .put("uploaderName", c.getString("name"))
                .put("uploaderUrl", base + "/channel/" + c.getString("id"))
                .put("viewCount", v.getLong("views"))
                .put("uploadDate", ago(v.getString("published")))
                .put("duration", v.optBoolean("live") ? -1 : v.getLong("length"));
    }

    private JSONObject channelItem(JSONObject c) throws JSONException {
        return new JSONObject().put("type", "channel")
                .put("url", base + "/channel/" + c.getString("id"))
                .put("name", c.getString("name"))
                .put("thumbnails", images(c.getString("id"), 88, 176))
                .put("subscriberCount", c.getLong("subscribers"));
    }

    private JSONObject channel(String id) throws JSONException {
        JSONObject c = channels.get(id);
        if (c == null) throw new NotFound("No channel " + id);
        return new JSONObject().put("url", base + "/channel/" + id)
                .put("name", c.getString("name"))
                .put("avatars", images(id, 88, 176))
                .put("banners", images(id + "-banner", 175, 350))
                .put("subscriberCount", c.getLong("subscribers"))
                .put("description", c.getString("description"))
                .put("tabs", new JSONArray().put(base + "/channel/" + id + "/videos"));
    }

    /**
     * A video page: video-only streams in avc and vp9 at each of its heights, one progressive 360p
     * stream and two audio streams; a live video has only its HLS playlist.
     */
    private JSONObject stream(String id) throws JSONException {
        JSONObject v = id == null ? null : videos.get(id);
        if (v == null) throw new NotFound("No video " + id);
        JSONObject c = owner(v);
        JSONObject o = new JSONObject().put("url", base + "/watch?v=" + id)
                .put("name", v.getString("title"))
                .put("description", v.getString("description"))
                .put("uploaderName", c.getString("name"))
                .put("uploaderUrl", base + "/channel/" + c.getString("id"))
                .put("viewCount", v.getLong("views"))
                .put("uploadDate", v.getString("published"))
                .put("thumbnails", images(id, 180, 360))
                .put("length", v.getLong("length"));
        JSONArray vOnly = new JSONArray(), prog = new JSONArray(), audio = new JSONArray();
        if (v.optBoolean("live")) {
            o.put("hlsUrl", mediaUrl(id + ".m3u8", 2048, 0));
        } else {
            long len = v.getLong("length");
            JSONArray hs = v.getJSONArray("heights");
            for (int i = 0; i < hs.length(); i++) {
                int h = hs.getInt(i);
                vOnly.put(stream(mediaUrl(id + "-" + h + ".mp4", h * 100, len), "avc1.64001F", h + "p"));
                vOnly.put(stream(mediaUrl(id + "-" + h + ".webm", h * 80, len), "vp09.00.40.08", h + "p"));
            }
            prog.put(stream(mediaUrl(id + "-360p.mp4", 60000, len), "avc1.42001E, mp4a.40.2", "360p"));
            audio.put(stream(mediaUrl(id + "-opus.webm", 36000, len), "opus", "").put("bitrate", 160000));
            audio.put(stream(mediaUrl(id + "-aac.m4a", 32000, len), "mp4a.40.2", "").put("bitrate", 128000));
        }
        return o.put("videoOnly", vOnly).put("video", prog).put("audio", audio);
    }

    private static JSONObject stream(String url, String codec, String resolution) throws JSONException {
        return new JSONObject().put("url", url).put("codec", codec).put("resolution", resolution);
    }

    /** Lists a media file; its URL carries the length in seconds as "dur", as the site's do. */
    private String mediaUrl(String name, int size, long seconds) {
        media.put(name, size);
        return base + "/media/" + name + (seconds > 0 ? "?dur=" + seconds : "");
    }

    private JSONArray images(String id, int small, int large) throws JSONException {
        return new JSONArray()
                .put(new JSONObject().put("url", base + "/img/" + id + "-" + small + ".png").put("height", small))
                .put(new JSONObject().put("url", base + "/img/" + id + "-" + large + ".png").put("height", large));
    }

    private JSONObject release() throws JSONException {
        JSONObject r = catalog.getJSONObject("release");
        String url = mediaUrl(r.getString("asset"), r.getInt("size"), 0);
        return new JSONObject().put("version", r.getString("version")).put("name", r.getString("name"))
                .put("assets", new JSONArray().put(new JSONObject()
                        .put("name", r.getString("asset")).put("url", url)));
    }

    /** "3 days ago" from a catalog date, as the site lists it. */
    private static String ago(String published) {
        long days = Duration.between(LocalDateTime.parse(published), LocalDateTime.now()).toDays();
        return days <= 0 ? "today" : days == 1 ? "1 day ago" : days + " days ago";
    }

    // --- bytes ---

    /** The same bytes each time for a name; an HLS playlist is text. */
    private static byte[] bytes(String name, int size) {
        if (name.endsWith(".m3u8")) {
            return ("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\n" + name.replace(".m3u8", "-0.ts") + "\n")
                    .getBytes(StandardCharsets.UTF_8);
        }
        // The bytes are a fixed pattern built from the name's hash, so each request for a name
        // returns the same bytes, but they are not decodable media as the real site's files are;
        // only their count, the size given to mediaUrl, carries meaning.
        byte[] b = new byte[size];
        int seed = name.hashCode();
        for (int i = 0; i < size; i++) b[i] = (byte) (seed * 31 + i * 7);
        return b;
    }

    /** A PNG of one solid colour for the id and height in the name ("id-height.png"). */
    private byte[] image(String name) throws IOException {
        String id = name.replaceAll("(-banner)?-\\d+\\.png$", "");
        if (!videos.containsKey(id) && !channels.containsKey(id)) throw new NotFound("No image " + name);
        int h = Integer.parseInt(name.replaceAll(".*-(\\d+)\\.png$", "$1"));
        // Thumbnails, avatars and banners are flat 16:9 fills of one hue picked from the id's
        // hash, not pictures as on the real site; for "abc-180.png" the image is 320 by 180, and a
        // banner name such as "abc-banner-175.png" takes the hue of "abc".
        BufferedImage img = new BufferedImage(h * 16 / 9, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id.hashCode() & 0xFF) / 255f, 0.45f, 0.55f));
        g.fillRect(0, 0, img.getWidth(), h);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
