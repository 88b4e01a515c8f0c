/*
 * The rows that lists are made of: loading, empty, error with Retry, the end marker, section
 * titles, and the video row (thumbnail with duration, title, channel and meta) that opens the
 * video, or the channel for a channel entry.
 */
package com.fenvotra.shaintube;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Rows {
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    public static View loading(Context ctx, String text) {
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER);
        Ui.pad(row, 14, 18, 14, 18);
        ProgressBar pb = new ProgressBar(ctx);
        row.addView(pb, new LinearLayout.LayoutParams(Ui.dp(ctx, 22), Ui.dp(ctx, 22)));
        TextView t = Ui.tv(ctx, text, 13, 0xFF9A9AA0, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
        lp.setMarginStart(Ui.dp(ctx, 10));
        row.addView(t, lp);
        return row;
    }

    public static View empty(Context ctx, String text) {
        TextView t = Ui.tv(ctx, text, 13, 0xFF9A9AA0, false);
        t.setGravity(Gravity.CENTER);
        Ui.pad(t, 24, 28, 24, 28);
        return t;
    }

    /** The message in red, and a Retry button that runs retry. */
    public static View error(Context ctx, String message, final Runnable retry) {
        LinearLayout col = Ui.col(ctx);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(col, 18, 18, 18, 18);
        TextView t = Ui.tv(ctx, message, 13, 0xFFE0574F, false);
        t.setGravity(Gravity.CENTER);
        col.addView(t);
        TextView b = Ui.ghostButton(ctx, "Retry", 13);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
        lp.topMargin = Ui.dp(ctx, 12);
        col.addView(b, lp);
        b.setOnClickListener(v -> retry.run());
        return col;
    }

    public static View end(Context ctx) {
        TextView t = Ui.tv(ctx, "That's all for now", 12, 0xFF5E5E64, false);
        t.setGravity(Gravity.CENTER);
        Ui.pad(t, 14, 14, 14, 20);
        return t;
    }

    public static View sectionTitle(Context ctx, String title) {
        TextView t = Ui.tv(ctx, title, 16.5f, 0xFFF4F4F5, true);
        Ui.pad(t, 14, 20, 14, 8);
        return t;
    }

    /** Clips the view to a circle. */
    public static void circle(ImageView v) {
        v.setBackground(Ui.round(0xFF141417, 999, v.getContext()));
        v.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline o) {
                o.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        v.setClipToOutline(true);
    }

    /**
     * Thumbnail on the left (round for a channel, with the duration over a video's), text on the
     * right; a tap opens the video in PlayerActivity or the channel in ChannelActivity.
     */
    public static View video(final Context ctx, final Yt.Vid v) {
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.TOP);
        row.setBackground(Ui.pressable(0xFF0A0A0B, 0, ctx));
        Ui.pad(row, 12, 6, 12, 6);

        FrameLayout thumbBox = new FrameLayout(ctx);
        ImageView thumb = new ImageView(ctx);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int w = Ui.dp(ctx, 150), h = Ui.dp(ctx, 84);
        if (v.isChannel) {
            Rows.circle(thumb);
            thumbBox.addView(thumb, new FrameLayout.LayoutParams(h, h, Gravity.CENTER));
        } else {
            thumb.setBackground(Ui.round(0xFF141417, 8, ctx));
            thumb.setClipToOutline(true);
            thumbBox.addView(thumb, new FrameLayout.LayoutParams(MATCH, MATCH));
            if (v.dur != null && !v.dur.isEmpty()) {
                TextView d = Ui.tv(ctx, v.dur, 10.5f, 0xFFF4F4F5, true);
                d.setBackground(Ui.round(0xCC000000, 4, ctx));
                Ui.pad(d, 5, 1, 5, 1);
                FrameLayout.LayoutParams dl = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.END | Gravity.BOTTOM);
                dl.setMargins(0, 0, Ui.dp(ctx, 5), Ui.dp(ctx, 5));
                thumbBox.addView(d, dl);
            }
        }
        row.addView(thumbBox, new LinearLayout.LayoutParams(w, h));
        Img.load(thumb, v.thumb);

        LinearLayout text = Ui.col(ctx);
        TextView title = Ui.tv(ctx, v.title, 13.5f, 0xFFF4F4F5, true);
        title.setMaxLines(2);
        text.addView(title);
        if (!v.isChannel && v.channel != null && !v.channel.isEmpty()) {
            text.addView(Ui.tv(ctx, v.channel, 11.5f, 0xFFD4AF37, false));
        }
        if (v.meta != null && !v.meta.isEmpty()) text.addView(Ui.tv(ctx, v.meta, 11.5f, 0xFF9A9AA0, false));
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, WRAP, 1f);
        tl.setMarginStart(Ui.dp(ctx, 10));
        row.addView(text, tl);

        row.setOnClickListener(x -> {
            Intent it = v.isChannel
                    ? new Intent(ctx, ChannelActivity.class).putExtra(ChannelActivity.EXTRA_URL, v.url)
                    : new Intent(ctx, PlayerActivity.class)
                            .putExtra(PlayerActivity.EXTRA_URL, v.url);
            ctx.startActivity(it);
        });
        return row;
    }
}
