/*
 * Shows a channel page: a header with banner, back button, avatar, name and subscriber text,
 * followed by the channel's videos that a Pager appends as the user scrolls down. The channel URL
 * arrives as an intent extra and is resolved through Yt.channel. On success the header is rebuilt
 * and a Pager is created on the videos-tab feed. On failure an error row appears whose retry runs
 * the same load again. The header and the pager both use the single list column inside the
 * ScrollView, so the header scrolls away with the content.
 */
package com.fenvotra.shaintube;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Channel page: banner header + the channel's videos (infinite scroll). */
public class ChannelActivity extends Activity {
    /**
     * Intent extra key for the channel URL, which is passed unchanged to Yt.channel.
     */
    public static final String EXTRA_URL = "url";

    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP  = ViewGroup.LayoutParams.WRAP_CONTENT;

    private ScrollView scroll;
    /**
     * list is the scrolling content column; header is its first child and the only part cleared on
     * a reload.
     */
    private LinearLayout list, header;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        final String url = getIntent().getStringExtra(EXTRA_URL);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A0A0B);
        // Pin the layout direction to left-to-right.
        root.setLayoutDirection(android.util.LayoutDirection.LTR);
        scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0A0A0B);
        list = Ui.col(this);
        scroll.addView(list, new FrameLayout.LayoutParams(MATCH, WRAP));
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, MATCH));
        setContentView(root);

        header = Ui.col(this);
        list.addView(header);
        header.addView(Rows.loading(this, "Opening channel…"));

        // Holds the active channel pager; assigned once the channel has resolved.
        final Pager[] pager = new Pager[1];
        scroll.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int x, int y, int ox, int oy) {
                // Nothing happens before a pager exists, and upward or zero scrolls (y <= oy) are
                // ignored, so only downward movement can request more rows.
                if (pager[0] == null || y <= oy) return;
                // Distance left below the viewport; e.g. content 5000 px, viewport 1800 px, y 2600
                // gives 600 px, which is under 700dp on any density of 1 or more, so the next page
                // is requested.
                int remaining = list.getHeight() - v.getHeight() - y;
                if (remaining < Ui.dp(ChannelActivity.this, 700)) pager[0].load();
            }
        });

        load(url, pager);
    }

    /** (Re)load the channel header + its video list — used for initial open and retries. */
    private void load(final String url, final Pager[] pager) {
        // Clearing first drops a previous error row, so retries don't stack rows.
        header.removeAllViews();
        header.addView(Rows.loading(this, "Opening channel…"));
        Yt.channel(url, new Yt.Cb<Yt.Chan>() {
            @Override public void ok(Yt.Chan chan) {
                header.removeAllViews();
                header.addView(headerView(chan));
                // Without a videos tab the pager stays null, so the scroll listener keeps doing
                // nothing and only the empty message shows.
                if (chan.videosTab != null) {
                    header.addView(Rows.sectionTitle(ChannelActivity.this, "Channel videos"));
                    // The pager is given the same list column that holds the header, so new rows
                    // go below it.
                    pager[0] = new Pager(ChannelActivity.this, list, Yt.channelFeed(chan.videosTab));
                    pager[0].load();
                } else {
                    header.addView(Rows.empty(ChannelActivity.this, "This channel has no visible videos."));
                }
            }
            @Override public void err(String e) {
                header.removeAllViews();
                // Retry button re-runs this channel call.
                header.addView(Rows.error(ChannelActivity.this, e, new Runnable() {
                    // The retry reuses the same URL and the same shared pager slot.
                    @Override public void run() { load(url, pager); }
                }));
            }
        });
    }

    private View headerView(Yt.Chan ch) {
        FrameLayout fl = new FrameLayout(this);
        // Fixed 168dp banner height; the FrameLayout draws its children in the order they are
        // added, so banner, shade, back button, avatar and names stack upward in that order.
        fl.setLayoutParams(new LinearLayout.LayoutParams(MATCH, Ui.dp(this, 168)));

        ImageView banner = new ImageView(this);
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        fl.addView(banner, new FrameLayout.LayoutParams(MATCH, MATCH));
        // Without a banner URL the bundled hero drawable is shown instead.
        if (ch.banner != null && !ch.banner.isEmpty()) Img.load(banner, ch.banner);
        else banner.setImageResource(R.drawable.hero);

        // darkening gradient so avatar + name read well
        View shade = new View(this);
        // The last gradient stop equals the page background colour, so the banner fades into the
        // list below it.
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x44000000, 0xAA000000, 0xFF0A0A0B}));
        fl.addView(shade, new FrameLayout.LayoutParams(MATCH, MATCH));

        // back button (top left)
        LinearLayout back = Ui.row(this);
        back.setGravity(Gravity.CENTER);
        back.setBackground(Ui.round(0xB3000000, 20, this));
        back.addView(Ico.of(this, "back", 0xFFD4AF37, 20));
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(Ui.dp(this, 38), Ui.dp(this, 38), Gravity.TOP | Gravity.START);
        bp.setMargins(Ui.dp(this, 12), Ui.dp(this, 12), 0, 0);
        fl.addView(back, bp);
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finish(); } });

        // avatar + name block at the bottom
        ImageView av = new ImageView(this);
        av.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Rows.circle(av);
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(Ui.dp(this, 66), Ui.dp(this, 66), Gravity.BOTTOM | Gravity.START);
        ap.setMargins(Ui.dp(this, 14), 0, 0, Ui.dp(this, 12));
        fl.addView(av, ap);
        Img.load(av, ch.avatar);

        LinearLayout names = Ui.col(this);
        TextView nm = Ui.tv(this, ch.name, 17, 0xFFF4F4F5, true);
        nm.setMaxLines(2);
        names.addView(nm);
        TextView sub = Ui.tv(this, ch.subs, 12, 0xFFD4AF37, false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP, WRAP);
        sp.topMargin = Ui.dp(this, 3);
        names.addView(sub, sp);
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM | Gravity.START);
        // The 92dp left margin is the avatar's 14dp margin plus its 66dp width plus a 12dp gap,
        // which places the name to the right of the avatar.
        np.setMargins(Ui.dp(this, 92), 0, Ui.dp(this, 14), Ui.dp(this, 16));
        fl.addView(names, np);

        return fl;
    }
}
