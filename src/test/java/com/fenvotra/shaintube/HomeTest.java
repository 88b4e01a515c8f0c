package com.fenvotra.shaintube;

import static com.fenvotra.shaintube.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private String base;

    @Before public void start() throws Exception { base = site(); }

    @Test public void homeShowsEachSectionsRowsUnderItsTitle() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        waitFor(() -> texts(root).stream().filter("That's all for now"::equals).count() == 3);
        List<String> t = texts(root);
        int popular = t.indexOf("Popular in Egypt"), live = t.indexOf("Live now"), gaming = t.indexOf("Trending in gaming");
        // "مصر" with the videos filter: the one video with the word, and no channel row.
        assertEquals("ملوخية مصر في عشر دقائق", t.get(popular + 2));
        assertTrue(t.get(popular + 4).startsWith("980K views · "));
        assertEquals("Nile Gamers live: Egypt league night", t.get(live + 1));
        assertTrue(live < gaming && t.subList(gaming, t.size()).contains("Pyramid speedrun world record"));
        assertTrue(t.subList(gaming, t.size()).contains("1:02:05"));
    }

    @Test public void updateRowOpensTheNewRelease() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        waitShows(root, "Update available");
        assertTrue(shows(root, "Shahin Tube 3.1 (shahintube-3.1.apk)"));
        click(root, "Update now");
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(base + "/media/shahintube-3.1.apk", it.getDataString());
    }

    @Test public void onlyANewerVersionCountsAsAnUpdate() {
        assertTrue(Updater.newer("3.1", "3.0"));
        assertTrue(Updater.newer("3.10", "3.9"));
        assertTrue(Updater.newer("3.0.1", "3.0"));
        assertFalse(Updater.newer("3.0", "3.0"));
        assertFalse(Updater.newer("2.9", "3.0"));
    }

    @Test public void pagerFallsThroughRetriesTheLastFeedAndShowsEmptyWithoutFeeds() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout list = Ui.col(a);
        new Pager(a, list, Yt.kioskFeed("nope"), Yt.kioskFeed("live")).load();
        waitShows(list, "Nile Gamers live: Egypt league night");

        LinearLayout failing = Ui.col(a);
        new Pager(a, failing, Yt.kioskFeed("nope")).load();
        waitShows(failing, "Retry");
        assertTrue(shows(failing, "The site answered 404: No kiosk nope"));
        click(failing, "Retry");
        waitShows(failing, "Retry");
        assertEquals(1, failing.getChildCount());

        LinearLayout none = Ui.col(a);
        new Pager(a, none, (Yt.Feed) null).load();
        assertTrue(shows(none, "Nothing here right now"));
    }
}
