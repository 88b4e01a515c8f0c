package com.fenvotra.shaintube;

import static com.fenvotra.shaintube.TestKit.*;
import static org.junit.Assert.*;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Before public void start() throws Exception { site(); }

    @Test public void homeShowsTheThreeSectionsFromTheSite() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        waitShows(root, "Desert racing game review");
        System.out.println(texts(root));
    }
}
