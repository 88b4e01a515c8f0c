/*
 * Wraps the NewPipe extractor's YouTube service in callback-style calls for an Android UI. Network
 * work runs on a shared pool of three threads, and results or error messages are posted back
 * through MAIN, so Cb methods normally run on the main thread. Feed objects page through a search,
 * a kiosk or a channel tab: each creates one extractor on its first load and carries the next-page
 * token between calls. channel and streams each fetch a single page of metadata. Raw extractor
 * items are flattened into plain holders (Vid, Streams, Chan, Q), with text passed through clean
 * and counts, dates and durations formatted by the helpers at the bottom.
 */
package com.fenvotra.shaintube;

import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.ListExtractor;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.channel.ChannelExtractor;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.channel.tabs.ChannelTabExtractor;
import org.schabi.newpipe.extractor.kiosk.KioskExtractor;
import org.schabi.newpipe.extractor.linkhandler.ListLinkHandler;
import org.schabi.newpipe.extractor.search.SearchExtractor;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.Description;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.VideoStream;

public class Yt {
        /**
         * Shared by channel, streams and every Feed, so at most three extractor fetches run at
         * once and any further tasks wait in the queue.
         */
        private static final ExecutorService executor = Executors.newFixedThreadPool(3);

        /**
         * Bound to the main looper; background tasks post their callbacks here so that Cb code can
         * touch views.
         */
        public static final Handler MAIN = new Handler(Looper.getMainLooper());

        /**
         * One list row, either a video or a channel; for channels isChannel is true, url equals
         * channelUrl and dur stays null.
         */
        public static class Vid {
                public String title;
                public String url;
                public String thumb;
                public String channel;
                public String channelUrl;
                /**
                 * Built by dur() from the item's length; empty when the item reports no positive
                 * length.
                 */
                public String dur;
                public String meta; // View count and date, or subscriber count for channels
                public boolean isChannel;
        }

        public static class Items<T> {
                /**
                 * Copies the feed's more flag after the load, so the caller knows whether another
                 * loadMore can return items.
                 */
                public boolean more;
                public List<T> items = new ArrayList<>();
        }

        public static class Q {
                /**
                 * Height followed by "p", e.g. 720 gives "720p".
                 */
                public String label;
                public int height;
                public String url;
                public String codec;
        }

        public static class Streams {
                public String url, title, desc, channel, channelUrl, views, date, thumb;
                /**
                 * Stored exactly as getLength returns it, unformatted.
                 */
                public long duration;
                /**
                 * Holds either an HLS live URL labelled "Live" or a combined audio-and-video
                 * stream; qualities stays empty for live content.
                 */
                public String progressiveUrl;
                public String progressiveLabel;
                public String audioUrl;
                public List<Q> qualities = new ArrayList<>();
        }

        public static class Chan {
                public String name, url, avatar, banner, subs, desc;
                /**
                 * Chosen by channel() and meant to be passed to channelFeed; stays null when the
                 * extractor reports no tabs.
                 */
                public ListLinkHandler videosTab;
        }

        /**
         * For each request exactly one of ok or err is called; err receives the text built by msg.
         */
        public interface Cb<T> { void ok(T v); void err(String m); }

        // --- DATA SOURCES ---

        public static Feed searchFeed(String query) {
                // Plain search with no content filter and no sort, so init uses the
                // single-argument extractor.
                return new Feed("search", query, null, null, null);
        }

        public static Feed popularFeed(String query) {
                // The non-null sort makes init restrict results to the "videos" filter and pass
                // "view_count" as the sort.
                return new Feed("search", query, null, null, "view_count");
        }

        public static Feed kioskFeed(String kioskId) {
                return new Feed("kiosk", null, null, kioskId, null);
        }

        public static Feed channelFeed(ListLinkHandler tab) {
                return new Feed("tab", null, tab, null, null);
        }

        // --- METADATA FETCHERS ---

        public static void channel(String url, Cb<Chan> cb) {
                // The whole fetch runs on the pool; any Throwable from fetchPage or a getter ends
                // up in cb.err.
                executor.execute(new Runnable() { public void run() {
                try {
                        ChannelExtractor extractor = ServiceList.YouTube.getChannelExtractor(url);
                        // Must run before any getter, since the getters read the fetched page.
                        extractor.fetchPage();

                        Chan m = new Chan();
                        m.name   = clean(extractor.getName());
                        m.url    = extractor.getUrl();
                        m.avatar = pick(extractor.getAvatars());
                        m.banner = pick(extractor.getBanners());

                        long subs = extractor.getSubscriberCount();
                        // Zero or negative counts give an empty string; 1,500,000 gives "1.5M
                        // subscribers".
                        m.subs = subs > 0 ? cnt(subs) + " subscribers" : "";

                        // A failing description is swallowed so the channel still loads; desc then
                        // stays null.
                        try {
                                String d = extractor.getDescription();
                                m.desc = d != null ? d : "";
                        } catch (Exception ignored) {}

                        // Find the "Videos" sub-tab, falling back to the first tab
                        List<ListLinkHandler> tabs = extractor.getTabs();
                        if (tabs != null) {
                                for (ListLinkHandler tab : tabs) {
                                        // Matches "videos" anywhere in the tab URL, and the first
                                        // matching tab wins.
                                        if (tab.getUrl() != null && tab.getUrl().contains("videos")) {
                                                m.videosTab = tab;
                                                break;
                                        }
                                }
                                // Falls back to the first tab only when none matched; an empty
                                // list leaves videosTab null.
                                if (m.videosTab == null && !tabs.isEmpty()) {
                                        m.videosTab = tabs.get(0);
                                }
                        }

                        MAIN.post(new Runnable() { public void run() { cb.ok(m); } });
                } catch (final Throwable t) {
                        MAIN.post(new Runnable() { public void run() { cb.err(msg(t)); } });
                }
                }});
        }

        public static void streams(String url, Cb<Streams> cb) {
                executor.execute(new Runnable() { public void run() {
                try {
                        StreamExtractor extractor = ServiceList.YouTube.getStreamExtractor(url);
                        extractor.fetchPage();
                        Streams s = new Streams();
                        s.url        = extractor.getUrl();
                        s.title      = clean(extractor.getName());

                        // A null description becomes ""; an exception leaves desc null.
                        try {
                                Description d = extractor.getDescription();
                                s.desc = clean(d == null ? "" : d.content());
                        } catch (Exception ignored) {}

                        s.channel    = clean(extractor.getUploaderName());
                        s.channelUrl = extractor.getUploaderUrl();

                        long views = extractor.getViewCount();
                        // Same count formatting as channels; 2500 views gives "2.5K views".
                        s.views = views > 0 ? cnt(views) + " views" : "";

                        String rawDate = null;
                        // getTextualUploadDate may throw; fmtDate(null) then yields "".
                        try { rawDate = extractor.getTextualUploadDate(); } catch (Exception ignored) {}
                        s.date  = fmtDate(rawDate);
                        s.thumb        = pick(extractor.getThumbnails());
                        s.duration = extractor.getLength();

                        // Handle HLS live streams
                        String hlsUrl = null;
                        try { hlsUrl = extractor.getHlsUrl(); } catch (Exception ignored) {}

                        // A live stream takes the progressiveUrl slot, which also skips the
                        // progressive loop below and keeps qualities empty.
                        if (hlsUrl != null && !hlsUrl.isEmpty()) {
                                s.progressiveUrl   = hlsUrl;
                                s.progressiveLabel = "Live";
                        }

                        // Get video-only streams, deduplicated by height, preferring H.264
                        List<VideoStream> vOnly = extractor.getVideoOnlyStreams();
                        // Reverse order makes values() iterate tallest first, e.g. 1080, 720, 480.
                        TreeMap<Integer, Q> hq = new TreeMap<>(Collections.reverseOrder());

                        // Pass 0 accepts only avc codecs; pass 1 runs only if pass 0 found nothing
                        // and then accepts any codec. Example: 1080 vp9, 720 avc, 720 vp9 yields
                        // only 720 avc after pass 0 and stops, so 1080 vp9 is never added.
                        for (int iter = 0; iter < 2; iter++) {
                                for (VideoStream v : vOnly) {
                                        String codec = v.getCodec();
                                        if (codec == null) continue;
                                        boolean isH264 = codec.toLowerCase(Locale.US).startsWith("avc");
                                        if (iter == 0 && !isH264) continue;
                                        int h = height(v.getResolution());
                                        // Heights that cannot be parsed come back as 0 and are
                                        // skipped; containsKey keeps the first stream seen at each
                                        // height.
                                        if (h <= 0 || hq.containsKey(h)) continue;
                                        Q q = new Q();
                                        q.height = h;
                                        q.label  = h + "p";
                                        q.url    = v.getUrl();
                                        q.codec  = codec;
                                        hq.put(h, q);
                                }
                                if (!hq.isEmpty()) break;
                        }

                        if (hlsUrl == null || hlsUrl.isEmpty()) {
                                // Live content gets no quality list even if video-only streams
                                // exist.
                                s.qualities.addAll(hq.values());
                        }

                        // Progressive streams
                        if (s.progressiveUrl == null) {
                                // Each stream overwrites the previous one, so after the loop the
                                // last stream the extractor lists is kept; an empty list leaves
                                // progressiveUrl null.
                                for (VideoStream v : extractor.getVideoStreams()) {
                                        s.progressiveUrl   = v.getUrl();
                                        s.progressiveLabel = v.getResolution();
                                }
                        }

                        // Pick the highest-bitrate audio stream, preferring AAC (mp4a)
                        List<AudioStream> audios = extractor.getAudioStreams();
                        // Tracks two winners at once: the best mp4a stream and the best stream of
                        // any codec.
                        AudioStream bestAacM4a = null, bestAny = null;
                        for (AudioStream a : audios) {
                                String codec = a.getCodec();
                                if (codec != null && codec.toLowerCase(Locale.US).startsWith("mp4a")) {
                                        // Case-insensitive prefix test on the codec name; a null
                                        // codec can still win bestAny.
                                        if (bestAacM4a == null || a.getAverageBitrate() > bestAacM4a.getAverageBitrate())
                                                bestAacM4a = a;
                                }
                                // The strict greater-than keeps the earlier stream when bitrates
                                // tie.
                                if (bestAny == null || a.getAverageBitrate() > bestAny.getAverageBitrate())
                                        bestAny = a;
                        }
                        // AAC wins even at a lower bitrate, e.g. mp4a at 128 kbps beats opus at
                        // 160 kbps; with no audio streams at all audioUrl stays null.
                        AudioStream best = bestAacM4a != null ? bestAacM4a : bestAny;
                        if (best != null) s.audioUrl = best.getUrl();

                        MAIN.post(new Runnable() { public void run() { cb.ok(s); } });
                } catch (final Throwable t) {
                        MAIN.post(new Runnable() { public void run() { cb.err(msg(t)); } });
                }
                }});
        }

        // --- HELPER LOGIC ---

        public static class Feed {
                /**
                 * kind selects the branch in init; at most one of the three extractors is ever set
                 * for a feed.
                 */
                private final String kind, query, kioskId, sort;
                private final ListLinkHandler tab;
                private SearchExtractor searchExtractor;
                private KioskExtractor kioskExtractor;
                private ChannelTabExtractor channelTabExtractor;
                /**
                 * Null before the first load, which selects fetchPage plus getInitialPage; after
                 * each load it holds the token for the following page.
                 */
                private Page next;
                public boolean more = true;
                /**
                 * True while a page request is queued or running; loadMore checks it to refuse
                 * overlapping loads.
                 */
                public boolean loading;

                private Feed(String k, String q, ListLinkHandler t, String ki, String s) {
                        kind = k; query = q; tab = t; kioskId = ki; sort = s;
                }

                private void init() throws Exception {
                        // Creates the extractor only once; later calls reuse it so pagination
                        // keeps its state.
                        if (searchExtractor == null && kioskExtractor == null && channelTabExtractor == null) {
                                // Any kind other than "search" or "kiosk" falls through to the
                                // channel-tab branch.
                                if ("search".equals(kind)) {
                                        if (sort == null) {
                                                searchExtractor = ServiceList.YouTube.getSearchExtractor(query);
                                        } else {
                                                searchExtractor = ServiceList.YouTube.getSearchExtractor(
                                                        query, Collections.singletonList("videos"), sort);
                                        }
                                } else if ("kiosk".equals(kind)) {
                                        kioskExtractor = ServiceList.YouTube.getKioskList().getExtractorById(kioskId, null);
                                } else {
                                        channelTabExtractor = ServiceList.YouTube.getChannelTabExtractor(tab);
                                }
                        }
                }

                public void loadMore(final Cb<Items<Vid>> cb) {
                        // An exhausted feed or a load in flight gets an empty Items right away,
                        // delivered synchronously on the caller's thread rather than posted.
                        if (!more || loading) {
                                Items<Vid> e = new Items<>(); e.more = more; cb.ok(e); return;
                        }
                        // Set before the task is queued, so a second call made before completion
                        // takes the empty-result path.
                        loading = true;
                        executor.execute(new Runnable() { public void run() {
                        try {
                                init();
                                ListExtractor.InfoItemsPage<?> page;
                                if (searchExtractor != null) {
                                        if (next == null) {
                                                searchExtractor.fetchPage();
                                                page = searchExtractor.getInitialPage();
                                        } else {
                                                page = searchExtractor.getPage(next);
                                        }
                                } else if (kioskExtractor != null) {
                                        if (next == null) {
                                                kioskExtractor.fetchPage();
                                                page = kioskExtractor.getInitialPage();
                                        } else {
                                                page = kioskExtractor.getPage(next);
                                        }
                                } else {
                                        if (next == null) {
                                                channelTabExtractor.fetchPage();
                                                page = channelTabExtractor.getInitialPage();
                                        } else {
                                                page = channelTabExtractor.getPage(next);
                                        }
                                }
                                // A null next page ends the feed: more turns false and later calls
                                // return empty.
                                next = page.getNextPage();
                                more = next != null;

                                final Items<Vid> out = new Items<>();
                                out.more  = more;
                                out.items = toVids(page.getItems());
                                // Cleared before posting; the error path clears it too and leaves
                                // next untouched, so a failed page can be retried with the same
                                // token.
                                loading = false;
                                MAIN.post(new Runnable() { public void run() { cb.ok(out); } });
                        } catch (final Throwable t) {
                                loading = false;
                                MAIN.post(new Runnable() { public void run() { cb.err(msg(t)); } });
                        }
                        }});
                }
        }

        /**
         * Only StreamInfoItem and ChannelInfoItem entries become rows; all other entries are
         * dropped, and a null list gives an empty list.
         */
        private static List<Vid> toVids(List<?> src) {
                List<Vid> out = new ArrayList<>();
                if (src == null) return out;
                for (Object o : src) {
                        if (o instanceof StreamInfoItem) {
                                StreamInfoItem s = (StreamInfoItem) o;
                                Vid v = new Vid();
                                v.url         = s.getUrl();
                                v.title       = clean(s.getName());
                                v.thumb       = pick(s.getThumbnails());
                                v.channel     = clean(s.getUploaderName());
                                v.channelUrl  = s.getUploaderUrl();
                                String viewStr = "", dateStr = "";
                                long vc = s.getViewCount(); if (vc > 0) viewStr = cnt(vc) + " views";
                                String rawDate = null;
                                try { rawDate = s.getTextualUploadDate(); } catch (Exception ignored) {}
                                // The date text is kept as the extractor gives it, without
                                // fmtDate.
                                if (rawDate != null && !rawDate.isEmpty()) dateStr = rawDate;
                                v.dur = s.getDuration() > 0 ? dur(s.getDuration()) : "";
                                StringBuilder meta = new StringBuilder();
                                if (!viewStr.isEmpty()) meta.append(viewStr);
                                // 2500 views plus the date text gives "2.5K views · " followed by
                                // that text; if either part is missing only the other remains, and
                                // if both are missing meta is empty.
                                if (!dateStr.isEmpty()) { if (meta.length() > 0) meta.append(" · "); meta.append(dateStr); }
                                v.meta = meta.toString();
                                out.add(v);
                        } else if (o instanceof ChannelInfoItem) {
                                ChannelInfoItem ch = (ChannelInfoItem) o;
                                Vid v = new Vid();
                                v.isChannel  = true;
                                v.url        = ch.getUrl();
                                v.channelUrl = ch.getUrl();
                                v.title      = clean(ch.getName());
                                v.thumb      = pick(ch.getThumbnails());
                                long subs = ch.getSubscriberCount();
                                // Channels without a positive count show "Channel" instead.
                                v.meta = subs > 0 ? cnt(subs)+" subscribers" : "Channel";
                                out.add(v);
                        }
                }
                return out;
        }

        /**
         * Returns the URL of the tallest image, with ties keeping the earliest; null or empty
         * input gives null.
         */
        public static String pick(List<Image> images) {
                if (images == null || images.isEmpty()) return null;
                Image best = images.get(0);
                for (Image img : images) if (img.getHeight() > best.getHeight()) best = img;
                return best.getUrl();
        }

        /**
         * Reads the first run of digits, e.g. "1080p60" gives 1080; no digits or an int overflow
         * gives 0.
         */
        private static int height(String res) {
                if (res == null) return 0;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < res.length(); i++) {
                        char c = res.charAt(i);
                        if (c >= '0' && c <= '9') sb.append(c);
                        else if (sb.length() > 0) break;
                }
                if (sb.length() == 0) return 0;
                try { return Integer.parseInt(sb.toString()); } catch (Exception e) { return 0; }
        }

        public static String dur(long s) {
                // 3725 seconds gives "1:02:05"; 65 seconds gives "1:05" with no hour field.
                long h = s / 3600, m = (s % 3600) / 60, ss = s % 60;
                return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, ss)
                             : String.format(Locale.US, "%d:%02d", m, ss);
        }

        /**
         * 999 stays "999", 1000 gives "1K", 1,500,000 gives "1.5M".
         */
        public static String cnt(long n) {
                if (n >= 1_000_000) return trim(n / 1_000_000.0) + "M";
                if (n >= 1_000)     return trim(n / 1_000.0)     + "K";
                return String.valueOf(n);
        }

        private static String trim(double d) {
                // One decimal place, with a trailing ".0" dropped, so 2.0 gives "2" and 2.5 gives
                // "2.5".
                String s = String.format(Locale.US, "%.1f", d);
                return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
        }

        public static String clean(String raw) {
                if (raw == null) return "";
                // Line-break and paragraph-end tags become newlines before all other tags are
                // removed, so the line structure is kept while the markup is stripped.
                String t = raw.replaceAll("(?i)<br\\s*/?>", "\n")
                             .replaceAll("(?i)</p\\s*>",   "\n")
                             .replaceAll("(?i)<p[^>]*>",   "")
                             .replaceAll("<[^>]+>",        "");
                // Decodes HTML entities, with the newlines passed as <br> so the parser keeps them;
                // if this throws, the tag-stripped text is used as is.
                try { t = Html.fromHtml(t.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY).toString(); }
                catch (Throwable ignored) {}
                // Runs of three or more newlines collapse to one blank line.
                return t.replaceAll("\n{3,}", "\n\n").trim();
        }

        public static String fmtDate(String raw) {
                if (raw == null) return "";
                // Only strings of at least 19 characters with '-' at positions 4 and 7 and 'T' at
                // position 10 are parsed; all other input, including relative text, is returned
                // unchanged.
                if (raw.length() >= 19
                        && raw.charAt(4) == '-' && raw.charAt(7) == '-'
                        && raw.indexOf('T') == 10) {
                        try {
                                SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                                in.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // The first 19 characters are read as UTC; the output format uses
                                // the device's default time zone with English month abbreviations,
                                // and a parse failure falls back to the raw text.
                                Date d = in.parse(raw.substring(0, 19));
                                return new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(d);
                        } catch (Throwable ignored) {}
                }
                return raw;
        }

        public static String nz(String s) { return s == null ? "" : s; }

        public static String msg(Throwable t) {
                String m = t.getMessage();
                // An exception with no message yields its class's simple name, e.g.
                // "NullPointerException".
                return (m != null && !m.isEmpty()) ? m : t.getClass().getSimpleName();
        }
}
