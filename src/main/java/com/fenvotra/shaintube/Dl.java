/*
 * Holds shared download state: the in-progress Job list, a persisted JSON ledger of finished Done
 * entries, and a single Watcher that is notified on the main thread. enqueue() only packs the
 * request into an intent for DlService. The ledger is read from Prefs and rewritten whole on each
 * addDone or removeDone. open() and playInside() turn a finished entry's URI into an intent,
 * either for an outside app or for PlayerActivity.
 */
package com.fenvotra.shaintube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Download bookkeeping: in-progress jobs, the persisted list of finished
 * downloads, and helpers to start, open and play them. Change notifications
 * to the UI are always posted to the main thread.
 */
public class Dl {
    /**
     * State codes for Job.state; KIND_* values go into Job.kind and Done.kind.
     */
    public static final int QUEUED = 0, RUNNING = 1, MUXING = 2, DONE = 3, FAILED = 4;
    public static final int KIND_VIDEO = 0, KIND_AUDIO = 1;

    public static class Job {
        public String title, label;
        public int state, kind, height;
        public long done, total;
        public String uri;
        public String error;
        public String videoUrl, audioUrl;
    }

    /** Finished downloads, persisted in app prefs. */
    public static class Done {
        public String title, uri, mime;
        public long size, time;
        public int kind;
    }

    /** In-progress jobs. */
    public static final List<Job> JOBS = Collections.synchronizedList(new ArrayList<Job>());

    public interface Watcher { void onDl(); }
    /**
     * One slot only: watch() replaces any earlier watcher, and passing null turns notifications
     * off, because changed() returns early.
     */
    private static Watcher watcher;

    public static void watch(Watcher w) { watcher = w; }

    /** Notify the active screen that the download list changed; always on main. */
    public static void changed() {
        // The watcher is read once into a local, so the one seen at this call runs even if watch()
        // replaces it before the posted task executes.
        final Watcher w = watcher;
        if (w == null) return;
        Yt.MAIN.post(new Runnable() {
            @Override public void run() { w.onDl(); }
        });
    }

    /** Queue a download in the download service; false when the service could not start. */
    public static boolean enqueue(Context ctx, String title, String videoUrl,
                                  String audioUrl, int kind, int height) {
        Intent it = new Intent(ctx, DlService.class);
        it.putExtra("title", title);
        it.putExtra("video", videoUrl);
        it.putExtra("audio", audioUrl);
        it.putExtra("kind", kind);
        it.putExtra("height", height);
        try {
            // If the foreground start throws, a plain startService is tried; a second failure
            // returns false.
            ctx.startForegroundService(it);
        } catch (Exception e) {
            // Fallback to a plain service start.
            try { ctx.startService(it); } catch (Exception ignore) { return false; }
        }
        return true;
    }

    // ── persisted ledger of finished downloads ──────────────────────────────
    public static List<Done> done(Context ctx) {
        List<Done> out = new ArrayList<>();
        try {
            // A parse error stops the loop but keeps the entries read before it; missing fields
            // fall back to "" or 0 through the opt* getters.
            JSONArray a = new JSONArray(Prefs.downloads(ctx));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Done d = new Done();
                d.title = o.optString("title");
                d.uri = o.optString("uri");
                d.mime = o.optString("mime");
                d.size = o.optLong("size");
                d.time = o.optLong("time");
                d.kind = o.optInt("kind");
                out.add(d);
            }
        } catch (Exception ignore) {}
        return out;
    }

    private static void writeDone(Context ctx, List<Done> list) {
        JSONArray a = new JSONArray();
        for (Done d : list) {
            JSONObject o = new JSONObject();
            try {
                o.put("title", d.title); o.put("uri", d.uri); o.put("mime", d.mime);
                o.put("size", d.size); o.put("time", d.time); o.put("kind", d.kind);
                a.put(o);
            } catch (Exception ignore) {}
        }
        Prefs.setDownloads(ctx, a.toString());
    }

    public static void addDone(Context ctx, Done d) {
        List<Done> list = done(ctx);
        // The list stays newest first and holds at most 200 entries; e.g. 200 stored entries plus
        // one new entry gives 201, and the oldest one is dropped.
        list.add(0, d); // newest first
        while (list.size() > 200) list.remove(list.size() - 1);
        writeDone(ctx, list);
    }

    public static void removeDone(Context ctx, Done d) {
        List<Done> in = done(ctx), out = new ArrayList<>();
        // Entries match by uri, so every stored entry with that URI is removed, duplicates
        // included.
        for (Done o : in) if (!o.uri.equals(d.uri)) out.add(o);
        writeDone(ctx, out);
    }

    /** Humanise a byte count: "148.3 MB" etc. Blank when unknown. */
    public static String human(long b) {
        // Zero or negative counts give an empty string; binary units are used, e.g. 155,500,000
        // bytes / 1,048,576 = 148.3, which shows as "148.3 MB".
        if (b <= 0) return "";
        if (b >= (1L << 30)) return String.format(Locale.US, "%.1f GB", b / (double) (1L << 30));
        if (b >= (1L << 20)) return String.format(Locale.US, "%.1f MB", b / (double) (1L << 20));
        return String.format(Locale.US, "%.0f KB", b / 1024.0);
    }

    /**
     * Hand the file to another app via ACTION_VIEW, using the stored MIME type
     * (or a default by kind). If nothing can open it, toast instead of crashing.
     */
    public static void open(Context ctx, Done d) {
        try {
            Uri u = Uri.parse(d.uri);
            String mime = d.mime;
            if (mime == null || mime.isEmpty()) {
                // With no stored MIME type, the kind decides between audio/mp4 and video/mp4.
                mime = d.kind == KIND_AUDIO ? "audio/mp4" : "video/mp4";
            }
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(u, mime);
            // NEW_TASK lets a Context that is not an Activity start the viewer; the read grant
            // lets the receiving app open a content URI.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(it);
        } catch (Exception e) {
            Toast.makeText(ctx, "No app on this phone can open the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Play the file inside the app via PlayerActivity. Distinct from
     * {@link #open}, which hands the file to an external app.
     */
    public static void playInside(Context ctx, Done d) {
        try {
            Uri u = Uri.parse(d.uri);
            Intent it = new Intent(ctx, PlayerActivity.class);
            // The URI travels as a string, with the title in its own extra.
            it.putExtra(PlayerActivity.EXTRA_LOCAL_URI, u.toString());
            it.putExtra(PlayerActivity.EXTRA_LOCAL_TITLE, d.title);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
        } catch (Exception e) {
            Toast.makeText(ctx, "Can't open this file", Toast.LENGTH_SHORT).show();
        }
    }
}
