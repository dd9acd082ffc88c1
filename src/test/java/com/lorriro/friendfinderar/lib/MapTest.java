/*
 * Draws and taps the map view of SearchActivity with one friend at a known point. Rendering uses
 * native graphics, so the pixels read back match what was drawn. setUp switches the activity from
 * AR to map and gives the first friend an active request and a location with 50 m accuracy. It
 * then centres the map on that point and keeps its screen position, which every test uses as the
 * anchor for pixel reads and taps.
 */
package com.lorriro.friendfinderar.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    private SearchActivity activity;
    private MapView map;
    private Friend anna;
    private Point annaOnScreen;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        AppTestSupport.addContact(1, "Anna", "+41791110001");
        AppTestSupport.addContact(2, "Ben", "+41791110002");
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The activity starts in AR, so one click shows the map.
        activity.findViewById(R.id.btn_map_ar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        map = activity.findViewById(R.id.mapview);

        anna = FriendsManager.instance.getFriends(activity).get(0);
        anna.setRequest(true, activity);
        anna.setLocation(47.3769, 8.5417, 400, 50, "1");
        FriendsManager.instance.notifyDataSetChanged();
        // GeoPoint takes microdegrees: 47.3769 × 1000000 = 47376900 and 8.5417 × 1000000 =
        // 8541700, the friend's location.
        GeoPoint point = new GeoPoint(47376900, 8541700);
        map.getController().animateTo(point);
        // The point is projected after centring, so it matches what the tests draw and tap.
        annaOnScreen = map.getProjection().toPixels(point, null);
    }

    @Test
    public void friendIsAMarkerInItsColourWithItsAccuracyCircle() {
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        int colour = anna.getColor();
        // The first friend gets the first friend colour.
        assertEquals(activity.getResources().getColor(R.color.friendcolor1), colour);
        // the marker stands above the point, tinted in the friend's colour
        assertEquals(colour, bitmap.getPixel(annaOnScreen.x, annaOnScreen.y - 8));
        // 50 m at zoom 15 and this latitude are about 15 pixels: inside the circle, the background
        // is tinted toward the friend's colour, outside it is not
        int inside = bitmap.getPixel(annaOnScreen.x + 10, annaOnScreen.y + 6);
        // Measured from the friend's point, (10, 6) lies about 11.7 px away, inside the roughly 15
        // px circle, and (25, 6) lies about 25.7 px away, outside it, where the plain background
        // colour must show.
        int outside = bitmap.getPixel(annaOnScreen.x + 25, annaOnScreen.y + 6);
        assertEquals(0xFFE8E4D8, outside);
        assertTrue(Color.red(inside) > Color.green(inside) + 30);
    }

    @Test
    public void tapOnMarkerSelectsTheFriendAndTapOnTheMapClearsIt() {
        // A tap 8 px above the point hits the marker, and the selection sets the active contact id
        // to that friend's id, 1.
        tap(annaOnScreen.x, annaOnScreen.y - 8);
        assertEquals(1, FriendsManager.instance.getActiveContactId());
        assertEquals("Anna", ((TextView) activity.findViewById(R.id.txt_name)).getText().toString());
        // the popup is drawn right above the marker, after the map moved to show it
        shadowOf(Looper.getMainLooper()).idle();
        Point marker = map.getProjection().toPixels(new GeoPoint(47376900, 8541700), null);
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        // The offset (17, −38) from the marker falls inside the popup, whose pixel there must have
        // a blue channel above 245.
        assertTrue(Color.blue(bitmap.getPixel(marker.x + 17, marker.y - 38)) > 245);

        // A tap in the corner, away from any marker, clears the selection to −1.
        tap(5, 5);
        assertEquals(-1, FriendsManager.instance.getActiveContactId());
    }

    @Test
    public void tapOnARowBorderSelectsThatRowsFriendAndASecondTapClearsIt() {
        // A second friend with its own location gives the list two active rows.
        Friend ben = FriendsManager.instance.getFriends(activity).get(1);
        ben.setRequest(true, activity);
        ben.setLocation(47.38, 8.55, 400, 50, "1");
        FriendsManager.instance.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.friendslist);
        // The first click on the row's border selects that row's friend, and a second click on the
        // same border clears it; idling in between lets the list redraw.
        list.getChildAt(0).findViewById(R.id.active_border).performClick();
        assertEquals(1, FriendsManager.instance.getActiveContactId());
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(R.id.active_border).performClick();
        assertEquals(-1, FriendsManager.instance.getActiveContactId());
    }

    /**
     * A DOWN and an UP at the same point, 50 ms apart with no move between them, so the map sees a
     * tap and not a drag.
     */
    private void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
