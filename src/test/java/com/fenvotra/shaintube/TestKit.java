package com.fenvotra.shaintube;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import site.SiteServer;

/** Shared by the tests: the site stand-in on a free port, waiting, and finding views by text. */
final class TestKit {
    /** One server for the JVM: each Robolectric sandbox has its own statics, not its own properties. */
    static String site() throws Exception {
        if (System.getProperty("site.base") == null) SiteServer.start(0);
        return System.getProperty("site.base");
    }

    /** Runs the main looper until cond holds, while the app's threads work; fails after 10 s. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out, null);
        return out;
    }

    /** The first shown view with the text, or with it as content description (the icons). */
    static View find(View root, String text) {
        List<View> hits = new ArrayList<>();
        collect(root, null, hits);
        for (View v : hits) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
            if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        }
        return null;
    }

    /** Starts the video screen with the intent and waits until the player plays. */
    static ActivityController<PlayerActivity> openPlayer(Intent it) {
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, it).setup();
        waitFor(() -> Play.player != null && Play.player.isPlaying());
        return c;
    }

    /** The bottom sheet shown last. */
    static View sheet() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    static boolean shows(View root, String text) { return find(root, text) != null; }

    static void waitShows(View root, String text) { waitFor(() -> shows(root, text)); }

    /** Clicks the nearest clickable view that holds the text. */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collect(View v, List<String> out, List<View> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (views != null) views.add(v);
        if (v instanceof TextView && out != null) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out, views);
        }
    }
}
