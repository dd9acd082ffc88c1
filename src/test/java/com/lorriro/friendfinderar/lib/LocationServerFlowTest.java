/*
 * Runs the app against a local LocationServer through several flows. A location share is sent by
 * SMS and carried on by ShareService, and a second device reads it, its altitude and its expiry.
 * The tests also cover a reply without shared locations and the update check. The server's now()
 * returns wall time plus serverClockOffset, so a test moves the server past a share's duration by
 * raising the offset instead of waiting. Tests that need the server start their own through
 * startServer, and tearDown stops it.
 */
package com.lorriro.friendfinderar.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.ListView;

import com.lorriro.argeoviewer.AR_GeoTransformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.LocationServer;

@RunWith(RobolectricTestRunner.class)
public class LocationServerFlowTest {
    private LocationServer server;
    /**
     * Added in now(), so a change applies to every later now() call on the server.
     */
    private long serverClockOffset = 0;
    /**
     * Passed to the server as the height it answers with, and expected back as the receiving
     * friend's altitude after a move.
     */
    private static final double HEIGHT = 375;

    /**
     * newestVersion is the version the server reports to the update check: 2 brings up the update
     * dialog, 1 does not.
     */
    private void startServer(int newestVersion) throws Exception {
        server = new LocationServer(LocationServer.PORT, newestVersion, "http://localhost/app", HEIGHT) {
            @Override
            protected long now() {
                return System.currentTimeMillis() + serverClockOffset;
            }
        }.start();
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        // The intro dialog is switched off so that it never becomes the latest dialog, which the
        // share click and the update tests read.
        AppTestSupport.context().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("dont_show_intro", true).commit();
    }

    @After
    public void tearDown() {
        // Null when a test, such as the parse test, never started a server.
        if (server != null)
            server.stop();
    }

    @Test
    public void sharedLocationReachesTheFriendUntilTheDurationRunsOut() throws Exception {
        startServer(1);
        AppTestSupport.addContact(1, "Anna", "+41791110001");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The first fix, which the receiving side later reads back with the same coordinates and
        // accuracy.
        AppTestSupport.simulateMyLocation(47.3769, 8.5417, 0, 12);

        // share with Anna for the first duration, 15 minutes
        ListView list = activity.findViewById(R.id.friendslist);
        list.getChildAt(0).findViewById(R.id.btn_share).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Button) dialog.findViewById(R.id.btn_positive)).performClick();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric does not run a started service by itself, so the test builds it from the
        // recorded intent and calls onStartCommand with flags 0 and start id 1.
        ServiceController<ShareService> service = Robolectric.buildService(ShareService.class, started).create().startCommand(0, 1);

        Friend anna = FriendsManager.instance.getFriends(activity).get(0);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Both conditions are awaited because the SMS and the share flag can come from background
        // work, in either order.
        AppTestSupport.waitFor(() -> sms.getLastSentTextMessageParams() != null && anna.getShare());
        assertEquals("+41791110001", sms.getLastSentTextMessageParams().getDestinationAddress());
        String text = sms.getLastSentTextMessageParams().getText();
        assertTrue(text.startsWith(activity.getString(R.string.sms_share_msg_identifier)));
        // The SMS ends with "#" and then the share id and key separated by a comma; the second
        // device below uses these as its request id and key.
        assertTrue(text.endsWith("#" + anna.getShareId() + "," + anna.getShareKey()));

        // a second device requests the shared location with the id and key of the SMS
        Friend sharer = new Friend();
        // This friend has no row in the contacts; only the request id and key copied from the
        // share tie it to the shared location.
        sharer.setName("Sharer");
        sharer.setContactId(2);
        sharer.setRequestId(anna.getShareId());
        sharer.setRequestKey(anna.getShareKey());
        sharer.setRequest(true, activity);
        FriendsManager.instance.addFriend(sharer);
        // The object is not kept, so the wait below relies on construction alone to start the
        // request.
        new RequestHttpRequest(activity, FriendsManager.instance.getFriends(activity));
        // The latitude stays 0 until a location arrives.
        AppTestSupport.waitFor(() -> sharer.getLatitude() != 0);
        assertEquals(47.3769, sharer.getLatitude(), 0);
        assertEquals(8.5417, sharer.getLongitude(), 0);
        assertEquals(12, sharer.getAccuracy());
        // my next GPS fix, 3 s later and 11 m north: the service looks up the height there, and
        // the friend receives it as my altitude
        SystemClock.sleep(3000);
        AppTestSupport.simulateMyLocation(47.3770, 8.5417, 0, 12);
        // The exact comparison holds because the server's height arrives unchanged as HEIGHT.
        AppTestSupport.waitFor(() -> altitudeOf(sharer) == HEIGHT);

        // after 15 minutes the share is over: the service stops, the receiving side drops it
        serverClockOffset = 16 * 60 * 1000;
        // All three parts must notice the end: the sharing friend's flag, the service stopping
        // itself, and the receiving friend's request.
        AppTestSupport.waitFor(() -> !anna.getShare() && shadowOf(service.get()).isStoppedBySelf() && !sharer.getRequest());
    }

    @Test
    public void shareReplyWithoutSharedLocationsIsIgnored() throws Exception {
        // Passes if parse throws nothing for a reply whose root is an error element holding no
        // shared locations.
        ShareHttpRequest share = new ShareHttpRequest(AppTestSupport.context());
        share.parse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<error>no such share</error>".getBytes())));
    }

    /**
     * Reads the private altitude of the friend's AR_GeoTransformation by reflection. Reflective
     * failures become an AssertionError, so they fail the test even inside waitFor.
     */
    private static double altitudeOf(Friend friend) {
        try {
            Field transformation = Friend.class.getDeclaredField("mTransformation");
            transformation.setAccessible(true);
            Field altitude = AR_GeoTransformation.class.getDeclaredField("mAltitude");
            altitude.setAccessible(true);
            return altitude.getDouble(transformation.get(friend));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void updateCheckOffersANewerVersionOnly() throws Exception {
        // The server reports 2, which is newer than the app, so an update dialog is expected.
        startServer(2);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The check runs in the background, so the test waits for the dialog instead of reading it
        // at once.
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Update opens the download link as an activity intent; idling lets the work posted by the
        // click run first.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost/app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateCheckIsSilentWhenUpToDate() throws Exception {
        startServer(1);
        Robolectric.buildActivity(SearchActivity.class).setup();
        // The 1500 ms give the background check time to answer before the looper runs. Because the
        // intro is off, a null latest dialog means no update dialog came.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
