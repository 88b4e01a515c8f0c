/*
 * Appends video rows from a list of feeds into a LinearLayout, one page per load() call, while
 * keeping at most one status row (loading or error) at the bottom. Feeds are tried in order, and a
 * failure moves on to the next one. Later pages continue from the feed that last succeeded.
 */
package com.fenvotra.shaintube;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Loads one or MORE feeds as an ordered array, falling through to the next
 *  when one fails. */
public class Pager {
    private final Context context;
    private final LinearLayout list;
    private final List<Yt.Feed> feeds = new ArrayList<>();
    /**
     * loading blocks overlapping requests. done stops any further loads once the end is reached.
     */
    private boolean loading, done;
    private boolean firstPage = true;
    private int idx;
    private View status;

    /**
     * Null feeds are dropped.
     */
    public Pager(Context ctx, LinearLayout list, Yt.Feed... feeds) {
        this.context = ctx; this.list = list;
        for (Yt.Feed f : feeds) if (f != null) this.feeds.add(f);
    }

    public void load() {
        if (loading || done) return;
        // With every feed dropped there is nothing to load, so the list shows the empty row.
        if (feeds.isEmpty()) {
            done = true; list.addView(Rows.empty(context, "Nothing here right now")); return;
        }
        loading = true;
        setStatus(Rows.loading(context, "Loading from YouTube…"));
        feeds.get(idx).loadMore(new Yt.Cb<Yt.Items<Yt.Vid>>() {
            @Override
            public void ok(Yt.Items<Yt.Vid> p) {
                loading = false; clearStatus();
                // The empty placeholder is shown only when the very first page has no items.
                if (p.items.isEmpty() && firstPage)
                    list.addView(Rows.empty(context, "Nothing here right now"));
                for (Yt.Vid v : p.items) list.addView(Rows.video(context, v));
                firstPage = false;
                // A page that reports more but has no items also ends paging, without adding the
                // end row.
                if (!p.more) { done = true; list.addView(Rows.end(context)); }
                else if (p.items.isEmpty()) done = true;
            }
            @Override
            public void err(String message) {
                loading = false; clearStatus();
                // On error the next feed is tried at once. When the last feed fails, an error row
                // is shown whose retry reloads that same feed.
                if (idx + 1 < feeds.size()) { idx++; load(); return; }
                setStatus(Rows.error(context, message, new Runnable() {
                    @Override
                    public void run() { clearStatus(); load(); }
                }));
            }
        });
    }

    /**
     * Removing the previous status first keeps at most one status view in the list.
     */
    private void setStatus(View v) { clearStatus(); status = v; list.addView(v); }
    private void clearStatus() { if (status != null) { list.removeView(status); status = null; } }
}
