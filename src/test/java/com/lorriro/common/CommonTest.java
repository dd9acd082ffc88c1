/*
 * Robolectric tests of the shared helpers: the throttled "no network" toast, replies that count as
 * failures, the GPS-off alert with its "don't ask again" box, the lowPass filter, and the
 * AsyncGeocoder with Geocoder shadowed. Each test starts from AppTestSupport.reset(). Work that
 * finishes on other threads is awaited with waitFor, and idling the main looper runs what was
 * posted to the UI thread, such as toasts and click handling.
 */
package com.lorriro.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;

import com.lorriro.friendfinderar.lib.AppTestSupport;
import com.lorriro.friendfinderar.lib.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import standin.LocationServer;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {
    private final Context context = AppTestSupport.context();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void noNetworkToastAtMostOncePerSleepTime() throws Exception {
        // nothing listens on port 1
        HttpRequest first = new HttpRequest(context);
        // The first failed request shows the toast; it appears later, so the test waits for it.
        first.sendRequest("http://localhost:1/", null);
        AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(context.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

        HttpRequest second = new HttpRequest(context);
        second.sendRequest("http://localhost:1/", null, false);
        HttpRequest quiet = new HttpRequest(context);
        quiet.disableHttpErrorToast();
        // With the timestamp at 0 the throttle no longer holds back a toast, so the quiet request
        // stays silent only because of disableHttpErrorToast.
        HttpRequest.lastErrorToastTimestamp = 0;
        quiet.sendRequest("http://localhost:1/", null, false);
        shadowOf(Looper.getMainLooper()).idle();
        // One toast so far: the second request failed inside the sleep time after the first toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // Setting the last toast 1 ms further back than the sleep time puts the next failure
        // outside the window, so it toasts again and the count becomes 2.
        HttpRequest.lastErrorToastTimestamp = System.currentTimeMillis() - context.getResources().getInteger(R.integer.INTERNETERRORTOAST_SLEEP_TIME) - 1;
        second.sendRequest("http://localhost:1/", null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void errorRepliesAreFailedRequests() throws Exception {
        // Stopped in finally, so its port is released even when an assertion fails.
        LocationServer server = new LocationServer(LocationServer.PORT, 1, "", 0).start();
        try {
            // the server has no such page: 404
            HttpRequest missing = new HttpRequest(context);
            missing.sendRequest("http://localhost:" + LocationServer.PORT + "/missing", null);
            AppTestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
            // A 404 answer counts as a failed request and shows the same toast as no connection at
            // all.
            assertFalse(missing.mHttpRequestSuccessful);
        } finally {
            server.stop();
        }
        // an elevation reply without a height hands no altitude on
        new AltitudeRequest(context, altitude -> fail()).parse(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<error>no data</error>".getBytes())));
    }

    @Test
    public void gpsOffAlertOffersSettingsUntilDontAskAgain() {
        context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().putBoolean("dont_show_intro", true).commit();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Reporting the GPS provider as disabled is what brings up the alert.
        GeoLocationFinder.getInstance().onProviderDisabled(LocationManager.GPS_PROVIDER);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // The positive button is "Settings", which starts the location settings screen.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // shown once until reset; ticking "don't ask again" ends it
        GeoLocationFinder.getInstance().resetAlertShown();
        GeoLocationFinder.getInstance().onProviderDisabled(LocationManager.GPS_PROVIDER);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // After resetAlertShown the next disabled report builds a new dialog and does not reuse
        // the old one.
        assertNotSame(alert, again);
        ((CheckBox) again.findViewById(R.id.dont_ask_again)).setChecked(true);
        // Closing with the box ticked makes the dismiss listener store "dontaskagain"; idling runs
        // that dismissal.
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GeoLocationFinder.getInstance().resetAlertShown();
        GeoLocationFinder.getInstance().onProviderDisabled(LocationManager.GPS_PROVIDER);
        // With that flag stored, no new dialog appears even after a reset, so the latest dialog is
        // still the old one.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lowPassPassesFirstValuesAndWeighsByTimeStep() {
        float[] first = {10f, -4f};
        // Without earlier values the input is returned as it is.
        assertArrayEquals(first, Utils.lowPass(first, null, 20, 0.25f, 20), 0f);
        // Weight = min(1, 0.25 × 20 / 20) = 0.25, so 0 + 0.25 × (10 − 0) = 2.5.
        assertArrayEquals(new float[] {2.5f}, Utils.lowPass(new float[] {10f}, new float[] {0f}, 20, 0.25f, 20), 1e-6f);
        // Twice the time step doubles the weight to 0.5, giving 5.
        assertArrayEquals(new float[] {5f}, Utils.lowPass(new float[] {10f}, new float[] {0f}, 40, 0.25f, 20), 1e-6f);
        // 0.25 × 400 / 20 = 5 is capped at 1, so the output jumps to the input, 10.
        assertArrayEquals(new float[] {10f}, Utils.lowPass(new float[] {10f}, new float[] {0f}, 400, 0.25f, 20), 1e-6f);
    }

    /** The device's geocoder: it knows the addresses in FOUND, by place name and by position. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Addresses the shadowed geocoder knows, filled by the test before it looks anything up.
         */
        static final List<Address> FOUND = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // A reverse lookup matches addresses within 0.01 degrees of the position on both axes.
            List<Address> result = new ArrayList<>();
            for (Address address : FOUND)
                if (Math.abs(address.getLatitude() - latitude) < 0.01 && Math.abs(address.getLongitude() - longitude) < 0.01)
                    result.add(address);
            return result;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // A forward lookup matches the locality exactly.
            List<Address> result = new ArrayList<>();
            for (Address address : FOUND)
                if (address.getLocality().equals(name))
                    result.add(address);
            return result;
        }
    }

    @Test
    @Config(shadows = GeocoderShadow.class)
    public void asyncGeocoderHandsWhatTheGeocoderFoundToTheCallback() throws Exception {
        Address zurich = new Address(Locale.GERMANY);
        zurich.setLocality("Zurich");
        zurich.setLatitude(47.3769);
        zurich.setLongitude(8.5417);
        GeocoderShadow.FOUND.add(zurich);

        final List<List<Address>> reverse = new ArrayList<>(), forward = new ArrayList<>();
        AsyncGeocoderCallback callback = new AsyncGeocoderCallback() {
            @Override
            public void getFromLocationCallback(List<Address> addresses) {
                reverse.add(addresses);
            }

            @Override
            public void getFromLocationNameCallback(List<Address> addresses) {
                forward.add(addresses);
            }
        };
        AsyncGeocoder geocoder = new AsyncGeocoder(context);
        geocoder.getFromLocation(47.3769, 8.5417, 1, callback);
        geocoder.getFromLocationName("Zurich", 1, callback);
        // Both results arrive later through the callback, so the test waits until each list holds
        // one.
        AppTestSupport.waitFor(() -> reverse.size() == 1 && forward.size() == 1);
        assertEquals("Zurich", reverse.get(0).get(0).getLocality());
        assertEquals(8.5417, forward.get(0).get(0).getLongitude(), 0);
    }
}
