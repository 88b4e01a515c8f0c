/*
 * Drives MainActivity's search under Robolectric against the test site. It checks the hint for a
 * blank query, the results for a real one, the next page loaded by a scroll, and a channel tap
 * opening ChannelActivity with the channel's address.
 */
package com.fenvotra.shaintube;

import static com.fenvotra.shaintube.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test public void searchListsChannelsAndVideosAndPagesOnScroll() throws Exception {
        String base = site();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        click(root, "Search");
        // The query box is found by empty text: an EditText is a TextView, and before typing it is
        // the first visible one whose text is "".
        EditText q = (EditText) find(root, "");
        // A query of spaces only counts as empty and shows the hint instead of searching.
        q.setText("   ");
        click(root, "Search");
        assertTrue(shows(root, "Type a video or channel name above, then press Search."));

        q.setText("cairo kitchen");
        click(root, "Search");
        waitShows(root, "Fetir meshaltet at home");
        assertTrue(shows(root, "1.5M subscribers"));
        // This title is on the second page, which is not loaded yet.
        assertFalse(shows(root, "Trending in Egypt: street food tour"));

        // A scroll near the bottom asks for the next page.
        ScrollView scroll = (ScrollView) ((View) find(root, "Fetir meshaltet at home").getParent()
                .getParent().getParent()).getParent();
        // onScrollChanged is protected on View, so reflection calls it directly with a vertical
        // offset of 40 to notify the scroll's listener without any real layout scrolling.
        Method m = View.class.getDeclaredMethod("onScrollChanged", int.class, int.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(scroll, 0, 40, 0, 0);
        waitShows(root, "Trending in Egypt: street food tour");
        // The end marker appears once no further page is left.
        assertTrue(shows(root, "That's all for now"));

        click(root, "Cairo Kitchen");
        // Robolectric records the started activity instead of launching it, so its intent can be
        // read back here.
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(base + "/channel/cairokitchen", it.getStringExtra(ChannelActivity.EXTRA_URL));
    }
}
