/*
 * Builds the app's main screen entirely in code: a content frame fills the space above a
 * three-item bottom bar, and tapping an item calls showTab, which recolors the bar and replaces
 * the frame's view with a freshly built Home, Search or Downloads view. Home stacks a hero banner,
 * an optional update row and three feed sections, each fed by a Pager that is asked to load again
 * as the user scrolls near the bottom. Search creates a new Pager for each query. Downloads lists
 * Dl jobs and finished files, registers refreshDl with Dl.watch, and rebuilds through refreshDl
 * after a delete. The fields tab, updName/updUrl and dlList carry state between these builders,
 * and any Throwable during onCreate swaps the whole screen for a diagnostic view.
 */
package com.fenvotra.shaintube;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen with a bottom bar switching between the Home, Search and
 * Downloads tabs.
 */
public class MainActivity extends Activity {

    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;

    private FrameLayout content;
    /**
     * Filled by item() for indexes 0 to 2 while buildBar runs; showTab recolors all three entries,
     * so the bar must be built before the first showTab call.
     */
    private final Ico[] icons = new Ico[3];
    private final TextView[] labels = new TextView[3];
    /**
     * Starts at -1, an index no tab has, so the guard in showTab lets the first showTab(0)
     * through.
     */
    private int tab = -1;
    /**
     * Set by downloadsTab; refreshDl returns early while it is still null.
     */
    private LinearLayout dlList;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            Diag.mark("MainActivity.onCreate start");

            LinearLayout root = Ui.col(this);
            root.setBackgroundColor(0xFF0A0A0B);
            // Forces left-to-right so the bar keeps the order Home, Search, Downloads under a
            // right-to-left locale.
            root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

            content = new FrameLayout(this);
            // Height 0 with weight 1 makes the frame take all the height the bottom bar leaves
            // over.
            root.addView(content, new LinearLayout.LayoutParams(MATCH, 0, 1f));
            root.addView(buildBar());
            Diag.mark("content + bottom bar built");

            setContentView(root);
            Diag.mark("setContentView done");

            // Runs after buildBar has filled icons and labels, which showTab reads for every
            // index.
            showTab(0);
            Diag.mark("first tab built");

            checkUpdate();

            // The runtime notification permission exists from API 33 on, so older versions skip
            // the request; an exception from the request is ignored so startup continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                try { requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 10); }
                catch (Exception ignore) { }
            }
            Diag.mark("onCreate finished");
        } catch (Throwable t) {
            /* Rather than a silent close, show the stack on screen
             * and save a report. */
            Diag.mark("onCreate FAILED: " + t);
            // The report is written before the error screen is built, so the saved file exists
            // even if building that screen throws.
            Diag.write(this, Diag.report(this, "MainActivity.onCreate", t));
            showStartupError(t);
        }
    }

    /** Renders the diagnostic as a plain screen when startup fails, so the
     *  real cause is readable without a crash dialog or ADB access. */
    private void showStartupError(Throwable t) {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xFF0A0A0B);
        Ui.pad(root, 18, 48, 18, 18);
        root.addView(Ui.tv(this, "Nova Tube couldn't start",
                18, 0xFFD4AF37, true));
        // String.valueOf turns a null message into the text null instead of failing.
        TextView top = Ui.tv(this,
                t.getClass().getName() + "\n" + String.valueOf(t.getMessage()),
                12, 0xFFE0574F, false);
        Ui.pad(top, 0, 12, 0, 10);
        root.addView(top);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(Ui.tv(this,
                Diag.log() + "\n" + Diag.stack(t), 10, 0xFF9A9AA0, false));
        // Weight 1 lets the log scroll inside the leftover space while the hint below stays on
        // screen.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));

        TextView hint = Ui.tv(this,
                "Full report saved to Download/VistaTube/crash.txt",
                11, 0xFFF4F4F5, false);
        Ui.pad(hint, 0, 10, 0, 8);
        root.addView(hint);
        setContentView(root);
    }

    private View buildBar() {
        LinearLayout wrap = Ui.col(this);
        wrap.addView(Ui.divider(this));
        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(0xFF141417);
        bar.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 5));
        bar.addView(item(0, "Home", "home"));
        bar.addView(item(1, "Search", "search"));
        bar.addView(item(2, "Downloads", "download"));
        wrap.addView(bar);
        return wrap;
    }

    /**
     * Stores the icon and label at idx, the same index showTab uses to pick the selected entry;
     * width 0 with weight 1 gives the three entries equal widths.
     */
    private View item(final int idx, String label, String iconName) {
        LinearLayout col = Ui.col(this);
        col.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        col.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));

        icons[idx] = Ico.of(this, iconName, 0xFF9A9AA0, 21);
        col.addView(icons[idx]);

        TextView t = Ui.tv(this, label, 11, 0xFF9A9AA0, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
        lp.topMargin = Ui.dp(this, 3);
        col.addView(t, lp);
        labels[idx] = t;
        col.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP, 1f));
        col.setOnClickListener(v -> showTab(idx));
        return col;
    }

    /**
     * Re-selecting the current tab does nothing. Any other index recolors the bar and builds a new
     * tab view, dropping the old one along with its scroll position and search results. Indexes
     * other than 0 and 1 fall through to Downloads.
     */
    private void showTab(int i) {
        if (i == tab) return;
        tab = i;
        for (int j = 0; j < 3; j++) {
            boolean on = j == i;
            icons[j].color(on ? 0xFFD4AF37 : 0xFF9A9AA0);
            labels[j].setTextColor(on ? 0xFFD4AF37 : 0xFF9A9AA0);
        }
        content.removeAllViews();
        if (i == 0) content.addView(homeTab());
        else if (i == 1) content.addView(searchTab());
        else content.addView(downloadsTab());
    }

    // ── Update notifier (silent) ─────────────────────────────────────────
    /** Set when an update is found; drives the home banner. */
    private String updName, updUrl;

    private void checkUpdate() {
        Updater.check(this, (name, asset, url) -> {
            updName = name + " (" + asset + ")";
            updUrl = url;
            // If Home is showing, it is rebuilt at once so the banner appears; on other tabs the
            // fields are just kept, and homeTab adds the banner the next time Home is built.
            if (tab == 0) { content.removeAllViews(); content.addView(homeTab()); }
        });
    }

    private View updateRow() {
        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.roundStroke(0x1AD4AF37, 0xFFD4AF37, 12, 1, this));
        Ui.pad(row, 14, 12, 14, 12);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(MATCH, WRAP);
        rl.setMargins(Ui.dp(this, 12), Ui.dp(this, 12),
                Ui.dp(this, 12), Ui.dp(this, 2));
        row.setLayoutParams(rl);

        LinearLayout txt = Ui.col(this);
        txt.addView(Ui.tv(this, "Update available", 13.5f, 0xFFD4AF37, true));
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(WRAP, WRAP);
        sl.topMargin = Ui.dp(this, 3);
        txt.addView(Ui.tv(this, updName, 11.5f, 0xFF9A9AA0, false), sl);
        // Weight 1 on the text column pushes the button to the right end of the row.
        row.addView(txt, new LinearLayout.LayoutParams(0, WRAP, 1f));

        TextView upd = Ui.goldButton(this, "Update now", 12.5f);
        upd.setOnClickListener(v -> Updater.open(this, updUrl));
        row.addView(upd);
        return row;
    }

    // ── Hero banner ──────────────────────────────────────────────────────
    private View hero() {
        FrameLayout box = new FrameLayout(this);
        box.setLayoutParams(new LinearLayout.LayoutParams(MATCH, Ui.dp(this, 196)));

        /* Background image, cropped to fill. */
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        img.setImageResource(R.drawable.hero);
        box.addView(img, new FrameLayout.LayoutParams(MATCH, MATCH));

        /* Vertical scrim: light at the top, solid background at the bottom. */
        View scrim = new View(this);
        // The last stop matches the page background, so the banner's bottom edge blends into the
        // content below it.
        scrim.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x22000000, 0x99000000, 0xFF0A0A0B}));
        box.addView(scrim, new FrameLayout.LayoutParams(MATCH, MATCH));

        /* Brand mark. */
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.mark_gold);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams ml = new FrameLayout.LayoutParams(
                Ui.dp(this, 56), Ui.dp(this, 56), Gravity.START | Gravity.BOTTOM);
        ml.setMargins(Ui.dp(this, 14), 0, 0, Ui.dp(this, 12));
        box.addView(mark, ml);

        LinearLayout texts = Ui.col(this);
        TextView title = Ui.tv(this, "Nova Tube", 25f, 0xFFD4AF37, true);
        TextView tag = Ui.tv(this, "YouTube, without the ads", 12.5f, 0xFFD9D9DE, false);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(WRAP, WRAP);
        tl.topMargin = Ui.dp(this, 2);
        texts.addView(title);
        texts.addView(tag, tl);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(WRAP, WRAP, Gravity.START | Gravity.BOTTOM);
        // A start margin of 82 is the mark's margin of 14 plus its width of 56 plus a gap of 12,
        // placing the text just right of the mark.
        tp.setMargins(Ui.dp(this, 82), 0, 0, Ui.dp(this, 16));
        box.addView(texts, tp);
        return box;
    }

    // ── Home (rails: Popular / Live / Trending) ──────────────────────────
    private View homeTab() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0A0A0B);
        LinearLayout col = Ui.col(this);
        scroll.addView(col, new FrameLayout.LayoutParams(MATCH, WRAP));

        col.addView(hero());
        // Shown only once checkUpdate's callback has set updUrl.
        if (updUrl != null) col.addView(updateRow());

        /* Scrolling near the bottom loads more of the last section. */
        List<Pager> pagers = new ArrayList<>();
        addSection(col, pagers, "Popular in Egypt",
                Yt.popularFeed("\u0645\u0635\u0631"),          // مصر
                Yt.popularFeed("trending egypt"),
                Yt.kioskFeed("live"));
        addSection(col, pagers, "Live now",
                Yt.kioskFeed("live"),
                Yt.kioskFeed("trending_gaming"));
        addSection(col, pagers, "Trending in gaming",
                Yt.kioskFeed("trending_gaming"),
                Yt.kioskFeed("trending_podcasts_episodes"));
        scroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> {
            // sy > oy limits this to downward scrolls, and the subtraction measures the content
            // still below the viewport. With content 5000 px tall, a 2000 px viewport and sy at
            // 2600, 400 px remain, and a load starts if that is under the Ui.dp(this, 700)
            // threshold. Only the last section's pager is asked, since the earlier sections sit
            // above it.
            if (sy > oy && col.getHeight() - v.getHeight() - sy < Ui.dp(this, 700)
                    && !pagers.isEmpty()) pagers.get(pagers.size() - 1).load();
        });
        return scroll;
    }

    private void addSection(LinearLayout col, List<Pager> pagers, String title,
                            Yt.Feed... feeds) {
        col.addView(Rows.sectionTitle(this, title));
        // The title is added before the pager is created and loaded; the pager receives its own
        // column under the title, so each section's rows stay below that section's title.
        LinearLayout rows = Ui.col(this);
        col.addView(rows);
        Pager p = new Pager(this, rows, feeds);
        // Kept so the scroll listener in homeTab can reach the last pager.
        pagers.add(p);
        p.load();
    }

    // ── Search (load-on-scroll) ──────────────────────────────────────────
    private View searchTab() {
        LinearLayout col = Ui.col(this);
        col.setBackgroundColor(0xFF0A0A0B);

        LinearLayout sbar = Ui.row(this);
        Ui.pad(sbar, 12, 12, 12, 8);
        EditText q = new EditText(this);
        q.setHint("Search YouTube");
        q.setTextColor(0xFFF4F4F5);
        q.setHintTextColor(0xFF9A9AA0);
        q.setTextSize(15);
        q.setSingleLine(true);
        q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        q.setBackground(Ui.roundStroke(0xFF141417, 0xFF2B2B30, 24, 1, this));
        Ui.pad(q, 16, 9, 16, 9);
        sbar.addView(q, new LinearLayout.LayoutParams(0, WRAP, 1f));
        TextView go = Ui.goldButton(this, "Search", 14);
        LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(WRAP, WRAP);
        gl.setMarginStart(Ui.dp(this, 8));
        sbar.addView(go, gl);
        col.addView(sbar);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0A0A0B);
        LinearLayout results = Ui.col(this);
        scroll.addView(results, new FrameLayout.LayoutParams(MATCH, WRAP));
        col.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1f));
        results.addView(Rows.empty(this, "Type a video or channel name above, then press Search."));

        // A one-element array, because the lambdas below need an effectively final variable while
        // each search replaces the pager inside it.
        final Pager[] pager = new Pager[1];
        Runnable doSearch = () -> {
            String s = q.getText().toString().trim();
            // A blank or whitespace-only query returns here and leaves the current results in
            // place.
            if (s.isEmpty()) return;
            results.removeAllViews();
            pager[0] = new Pager(this, results, Yt.searchFeed(s));
            pager[0].load();
        };
        go.setOnClickListener(v -> doSearch.run());
        q.setOnEditorActionListener((v, id, e) -> {
            // Returning true marks the keyboard's search action as consumed; other actions go back
            // to default handling.
            if (id == EditorInfo.IME_ACTION_SEARCH) { doSearch.run(); return true; }
            return false;
        });
        scroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> {
            // Does nothing before the first search, while pager[0] is still null; after that it
            // uses the same near-bottom test as Home.
            if (pager[0] != null && sy > oy
                    && results.getHeight() - v.getHeight() - sy < Ui.dp(this, 700))
                pager[0].load();
        });
        return col;
    }

    // ── Downloads ────────────────────────────────────────────────────────
    private View downloadsTab() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xFF0A0A0B);
        // Assigned before refreshDl runs, since refreshDl returns early on a null list.
        dlList = Ui.col(this);
        scroll.addView(dlList, new FrameLayout.LayoutParams(MATCH, WRAP));
        // onDestroy later passes null to this same call.
        Dl.watch(this::refreshDl);
        refreshDl();
        return scroll;
    }

    private void refreshDl() {
        if (dlList == null) return;
        dlList.removeAllViews();
        // The loop below walks this copy of Dl.JOBS rather than the shared collection itself.
        List<Dl.Job> jobs = new ArrayList<>(Dl.JOBS);
        if (!jobs.isEmpty()) {
            dlList.addView(Rows.sectionTitle(this, "Downloading now"));
            for (Dl.Job j : jobs) dlList.addView(jobRow(j));
        }
        List<Dl.Done> done = Dl.done(this);
        // With three finished items the title reads Downloads (3); with none it is plain
        // Downloads.
        dlList.addView(Rows.sectionTitle(this,
                "Downloads" + (done.isEmpty() ? "" : " (" + done.size() + ")")));
        // Shows a placeholder and stops, so an empty list gets no rows.
        if (done.isEmpty()) {
            dlList.addView(Rows.empty(this, "No downloads yet.\nOpen any video and press Download."));
            return;
        }
        for (Dl.Done d : done) dlList.addView(doneRow(d));
    }

    private View jobRow(Dl.Job j) {
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(0xFF141417, 12, this));
        Ui.pad(card, 14, 12, 14, 12);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(MATCH, WRAP);
        cl.setMargins(Ui.dp(this, 12), Ui.dp(this, 4),
                Ui.dp(this, 12), Ui.dp(this, 4));
        card.setLayoutParams(cl);

        TextView tt = Ui.tv(this, j.title, 13, 0xFFF4F4F5, true);
        tt.setMaxLines(2);
        card.addView(tt);

        String status = j.state == Dl.FAILED
                ? "Failed: " + (j.error == null ? "" : j.error)
                : j.state == Dl.MUXING
                        ? "Merging audio and video…"
                : j.total > 0
                        ? (j.done * 100 / j.total) + "% · "
                                + Dl.human(j.done) + " of " + Dl.human(j.total)
                        : Dl.human(j.done);
        // The status comes from the chain above. A failed job shows the error text, empty if
        // null; a merging job shows the merge message; a positive total gives a percentage with
        // sizes; otherwise only the bytes done are shown. For done 512 and total 2048 the text
        // starts with 25%, and the integer division rounds down.
        TextView s = Ui.tv(this, j.label + " · " + status, 11.5f,
                j.state == Dl.FAILED ? 0xFFE0574F : 0xFF9A9AA0, false);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(WRAP, WRAP);
        sl.topMargin = Ui.dp(this, 6);
        card.addView(s, sl);

        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(100);
        // The bar uses the same percentage as the status text, cast to int. Without a positive
        // total the bar is indeterminate, and the guard also keeps the division from running on
        // zero.
        if (j.total > 0) pb.setProgress((int) (j.done * 100 / j.total));
        else pb.setIndeterminate(true);
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(MATCH, Ui.dp(this, 4));
        pl.topMargin = Ui.dp(this, 10);
        card.addView(pb, pl);
        return card;
    }

    private View doneRow(Dl.Done d) {
        LinearLayout card = Ui.col(this);
        card.setBackground(Ui.round(0xFF141417, 12, this));
        Ui.pad(card, 14, 12, 14, 12);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(MATCH, WRAP);
        cl.setMargins(Ui.dp(this, 12), Ui.dp(this, 4),
                Ui.dp(this, 12), Ui.dp(this, 4));
        card.setLayoutParams(cl);

        TextView tt = Ui.tv(this, d.title, 13, 0xFFF4F4F5, true);
        tt.setMaxLines(2);
        card.addView(tt);
        // KIND_AUDIO is labelled Audio, and every other value Video.
        TextView meta = Ui.tv(this,
                (d.kind == Dl.KIND_AUDIO ? "Audio" : "Video") + " · " + Dl.human(d.size),
                11.5f, 0xFF9A9AA0, false);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(WRAP, WRAP);
        ml.topMargin = Ui.dp(this, 5);
        card.addView(meta, ml);

        LinearLayout actions = Ui.row(this);
        LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(MATCH, WRAP);
        al.topMargin = Ui.dp(this, 10);
        card.addView(actions, al);

        TextView play = Ui.goldButton(this, "Play", 12.5f);
        actions.addView(play);
        play.setOnClickListener(v -> Dl.playInside(this, d));

        TextView openBtn = Ui.ghostButton(this, "Open", 12.5f);
        LinearLayout.LayoutParams obl = new LinearLayout.LayoutParams(WRAP, WRAP);
        obl.setMarginStart(Ui.dp(this, 8));
        actions.addView(openBtn, obl);
        openBtn.setOnClickListener(v -> Dl.open(this, d));

        Ico del = Ico.of(this, "trash", 0xFF9A9AA0, 20);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(
                Ui.dp(this, 34), Ui.dp(this, 34));
        dl.setMarginStart(Ui.dp(this, 10));
        del.setLayoutParams(dl);
        del.setPadding(Ui.dp(this, 7), Ui.dp(this, 7),
                Ui.dp(this, 7), Ui.dp(this, 7));
        actions.addView(del);
        // Rebuilds the whole list after removal so the rows and the count in the title match.
        del.setOnClickListener(v -> { Dl.removeDone(this, d); refreshDl(); });
        return card;
    }

    @Override
    protected void onDestroy() {
        // Passes null to the same call that downloadsTab used to register refreshDl, before the
        // activity is torn down.
        Dl.watch(null);
        super.onDestroy();
    }
}
