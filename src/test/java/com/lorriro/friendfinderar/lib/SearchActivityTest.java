package com.lorriro.friendfinderar.lib;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Test
    public void startsWithIntro() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
