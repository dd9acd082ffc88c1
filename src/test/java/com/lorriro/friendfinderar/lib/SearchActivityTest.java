/*
 * Checks SearchActivity's intro dialog and its switch between map and AR, each test on fresh
 * singletons from reset. Both read the "SETTINGS" preferences: "dont_show_intro" decides whether
 * the intro comes up, and "map_ar" carries the chosen view from one activity to the next.
 */
package com.lorriro.friendfinderar.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.adwhirl.AdWhirlLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void introShowsUntilDontShowAgainIsTicked() {
        // setUp leaves "dont_show_intro" unset, so the intro shows on the first start.
        ActivityController<SearchActivity> first = Robolectric.buildActivity(SearchActivity.class).setup();
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(intro.isShowing());
        assertEquals("Welcome", shadowTitle(intro));

        // closing without the box keeps the intro
        intro.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The first activity is taken through pause, stop and destroy before a second one is
        // built, as on a restart.
        first.pause().stop().destroy();
        ActivityController<SearchActivity> next = Robolectric.buildActivity(SearchActivity.class).setup();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // A different dialog object means the intro was shown again.
        assertNotSame(intro, second);

        ((CheckBox) second.findViewById(R.id.dont_ask_again)).setChecked(true);
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTestSupport.context().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("dont_show_intro", false));
        next.pause().stop().destroy();
        Robolectric.buildActivity(SearchActivity.class).setup();
        // The latest dialog is still the second intro, so the third start showed no dialog at all.
        assertSame(second, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void toggleSwitchesMapAndArAndMovesTheAd() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity activity = controller.get();
        View map = activity.findViewById(R.id.mapview);
        View ar = activity.findViewById(R.id.arContainer);
        View ad = activity.findViewById(R.id.adLayout);
        // the free version holds the banner
        assertTrue(((android.view.ViewGroup) ad).getChildAt(0) instanceof AdWhirlLayout);

        // AR first: ad at the bottom
        assertEquals(View.VISIBLE, ar.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
        assertAdAt(ad, RelativeLayout.ALIGN_PARENT_BOTTOM);

        // One click swaps which view is visible and moves the ad from the bottom to the top.
        activity.findViewById(R.id.btn_map_ar).performClick();
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals(View.GONE, ar.getVisibility());
        assertAdAt(ad, RelativeLayout.ALIGN_PARENT_TOP);

        // the choice is kept on pause and restored on resume
        controller.pause();
        assertTrue(activity.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).getBoolean("map_ar", false));
        SearchActivity next = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals(View.VISIBLE, next.findViewById(R.id.mapview).getVisibility());
    }

    /**
     * Checks that the given parent rule is set and the opposite one cleared: for ALIGN_PARENT_TOP
     * it also requires ALIGN_PARENT_BOTTOM to be 0, and the other way round.
     */
    private static void assertAdAt(View ad, int rule) {
        int[] rules = ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[rule]);
        assertEquals(0, rules[rule == RelativeLayout.ALIGN_PARENT_TOP ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP]);
    }

    private static String shadowTitle(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }
}
