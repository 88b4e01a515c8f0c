package com.fenvotra.shaintube;

import static com.fenvotra.shaintube.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private static ChannelActivity open(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class)
                .putExtra(ChannelActivity.EXTRA_URL, url);
        return Robolectric.buildActivity(ChannelActivity.class, i).setup().get();
    }

    @Test public void channelShowsItsHeaderAndVideosAndOpensOne() throws Exception {
        String base = site();
        ChannelActivity a = open(base + "/channel/nilegamers");
        View root = a.getWindow().getDecorView();
        waitShows(root, "Pyramid speedrun world record");
        assertTrue(shows(root, "Nile Gamers"));
        assertTrue(shows(root, "845K subscribers"));
        assertTrue(shows(root, "Channel videos"));
        assertFalse(shows(root, "Koshari the Egypt way"));

        click(root, "Desert racing game review");
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(base + "/watch?v=racing05", it.getStringExtra("url"));
        click(root, "Back");
        assertTrue(a.isFinishing());
    }

    @Test public void unknownChannelShowsTheErrorWithRetry() throws Exception {
        ChannelActivity a = open(site() + "/channel/nobody");
        View root = a.getWindow().getDecorView();
        waitShows(root, "The site answered 404: No channel nobody");
        find(root, "Retry").performClick();
        assertTrue(shows(root, "Opening channel…"));
        waitShows(root, "Retry");
    }
}
