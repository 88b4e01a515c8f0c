/*
 * The app's icons. The icon art is missing, so each icon is a placeholder: one solid rounded
 * square in the icon's colour with a short word for its name in dark text, so each button reads
 * and a gold (selected) icon stands apart from a grey one; the word is also the icon's content
 * description, for screen readers. name() and color() change what shows.
 */
package com.fenvotra.shaintube;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public class Ico extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final int size;
    private String name;

    private Ico(Context ctx, String name, int color, int sizePx) {
        super(ctx);
        this.name = name;
        this.size = sizePx;
        fill.setColor(color);
        text.setColor(0xFF0A0A0B);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
        setContentDescription(word(name));
    }

    public static Ico of(Context ctx, String name, int color, int sizeDp) {
        return new Ico(ctx, name, color, Ui.dp(ctx, sizeDp));
    }

    public void color(int c) { fill.setColor(c); invalidate(); }

    public void name(String n) { name = n; setContentDescription(word(n)); invalidate(); }

    /** The word that stands for the icon. */
    static String word(String name) {
        switch (name) {
            case "home": return "Home";
            case "search": return "Find";
            case "download": return "Save";
            case "trash": return "Del";
            case "back": return "Back";
            case "channel": return "Chan";
            case "quality": return "HD";
            case "pip": return "PiP";
            case "share": return "Link";
            case "close": return "Close";
            case "full": return "Full";
            case "shrink": return "Exit";
            case "play": return "Play";
            case "pause": return "Pause";
            default: return name;
        }
    }

    @Override protected void onMeasure(int w, int h) {
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), w),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), h));
    }

    @Override protected void onDraw(Canvas c) {
        // The square is centred in the space inside the padding, which may be wider than tall.
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float s = Math.min(w, h), l = getPaddingLeft() + (w - s) / 2, t = getPaddingTop() + (h - s) / 2;
        box.set(l, t, l + s, t + s);
        c.drawRoundRect(box, s * 0.22f, s * 0.22f, fill);
        String label = word(name);
        text.setTextSize(s * 0.5f);
        // Shrinks the word until it fits inside the square with a small margin.
        float tw = text.measureText(label);
        if (tw > s * 0.9f) text.setTextSize(s * 0.5f * (s * 0.9f / tw));
        c.drawText(label, box.centerX(), box.centerY() - (text.ascent() + text.descent()) / 2, text);
    }
}
