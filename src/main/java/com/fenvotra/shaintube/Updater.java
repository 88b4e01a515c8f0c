/*
 * Checks the release feed for a newer version than the app's own (the manifest's versionName) and
 * hands the release to the callback on the main thread; it stays silent on any failure. The feed's
 * URL is the "update.feed" system property (the site stand-in in stubs/ serves one). open() hands
 * the release's download URL to another app.
 */
package com.fenvotra.shaintube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;
import org.schabi.newpipe.extractor.downloader.Response;

public class Updater {
    public interface Cb { void found(String name, String asset, String url); }

    public static void check(Context ctx, final Cb cb) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                Response r = new Net().get(System.getProperty("update.feed",
                        "http://localhost:8765/releases/latest"));
                if (r.responseCode() != 200) return;
                JSONObject o = new JSONObject(r.responseBody());
                String own = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
                if (!newer(o.getString("version"), own)) return;
                JSONObject asset = o.getJSONArray("assets").getJSONObject(0);
                final String name = o.optString("name", o.getString("version"));
                final String file = asset.getString("name"), url = asset.getString("url");
                Yt.MAIN.post(() -> cb.found(name, file, url));
            } catch (Exception ignored) {
                Diag.mark("Update check failed: " + ignored);
            }
        }, "updater").start();
    }

    /** Compares dotted numbers part by part: "3.10" is newer than "3.9", "3.0.1" than "3.0". */
    static boolean newer(String feed, String own) {
        String[] a = feed.split("\\."), b = own == null ? new String[0] : own.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D.*", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    public static void open(Context ctx, String url) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Toast.makeText(ctx, "No app on this phone can open the link", Toast.LENGTH_SHORT).show();
        }
    }
}
