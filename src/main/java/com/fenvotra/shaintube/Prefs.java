/*
 * The app's settings in SharedPreferences: the ledger of finished downloads (a JSON array), the
 * chosen quality (0 = Auto) and audio-only mode, and the speed and resume position kept per page
 * URL.
 */
package com.fenvotra.shaintube;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static SharedPreferences p(Context ctx) {
        return ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static String downloads(Context ctx) { return p(ctx).getString("downloads", "[]"); }
    public static void setDownloads(Context ctx, String json) { p(ctx).edit().putString("downloads", json).apply(); }

    public static int quality(Context ctx) { return p(ctx).getInt("quality", 0); }
    public static void setQuality(Context ctx, int q) { p(ctx).edit().putInt("quality", q).apply(); }

    public static boolean audioOnly(Context ctx) { return p(ctx).getBoolean("audioOnly", false); }
    public static void setAudioOnly(Context ctx, boolean on) { p(ctx).edit().putBoolean("audioOnly", on).apply(); }

    public static float speed(Context ctx, String url) { return p(ctx).getFloat("speed:" + url, 1f); }
    public static void setSpeed(Context ctx, String url, float s) { p(ctx).edit().putFloat("speed:" + url, s).apply(); }

    public static long resume(Context ctx, String url) { return p(ctx).getLong("resume:" + url, 0L); }
    public static void setResume(Context ctx, String url, long ms) { p(ctx).edit().putLong("resume:" + url, ms).apply(); }
}
