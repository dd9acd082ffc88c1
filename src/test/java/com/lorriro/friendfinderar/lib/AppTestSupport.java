/*
 * Gives each Robolectric test fresh app singletons, a contacts provider seeded with phone rows,
 * simulated GPS fixes and a wait for background work. reset belongs in every test's setup: it
 * pauses the previous test's NotificationHandler and FriendsManager, then swaps the static
 * instances for new objects built through their no-argument constructors, so no friends or check
 * state carry over. Every helper works through the Robolectric application context. Work posted to
 * the main looper runs only when a helper idles it, which simulateMyLocation and waitFor do.
 */
package com.lorriro.friendfinderar.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;

import com.lorriro.common.GeoLocationFinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.ContactsProvider;

/**
 * Fresh app singletons and the contacts stand-in for each test, and a wait that runs the main
 * looper while background work finishes.
 */
public class AppTestSupport {

    /**
     * The pause calls must come before the swap, because afterwards the old objects can no longer
     * be reached through the static fields. The static fields of GeoLocationFinder and HttpRequest
     * are reset through reflection, the timestamp to 0, so their values from an earlier test do
     * not carry over.
     */
    public static void reset() throws Exception {
        // the earlier test's activities were not paused: stop their notification checks and polls
        NotificationHandler.instance.onPause();
        FriendsManager.instance.onPause();
        FriendsManager.instance = newInstance(FriendsManager.class);
        NotificationHandler.instance = newInstance(NotificationHandler.class);
        setStatic(GeoLocationFinder.class, "mInstance", newInstance(GeoLocationFinder.class));
        setStatic(Class.forName("com.lorriro.common.HttpRequest"), "lastErrorToastTimestamp", 0L);
        // Registers a new ContactsProvider for the contacts authority, so later resolver calls for
        // contacts in this test reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    public static void addContact(int id, String name, String number) {
        addContact(id, name, number, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
    }

    /**
     * Inserts one Data row that holds the contact id, display name, phone MIME type, number and
     * phone type together; the type parameter lets a test add numbers that are not mobile.
     */
    public static void addContact(int id, String name, String number, int type) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        context().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** A GPS fix of my own position, delivered to the location listeners. */
    public static void simulateMyLocation(double latitude, double longitude, double altitude, float accuracy) {
        Location me = new Location(LocationManager.GPS_PROVIDER);
        me.setLatitude(latitude);
        me.setLongitude(longitude);
        me.setAltitude(altitude);
        me.setAccuracy(accuracy);
        // Wall time and boot time are both set to now, so the fix is current on either clock.
        me.setTime(System.currentTimeMillis());
        me.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow location manager hands the fix to the registered listeners, and idling runs
        // whatever they posted to the main looper before this call returns.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(me);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 10000 ms from the call. Each round first idles the main
        // looper, so results that background threads posted are applied before the condition is
        // read. The 20 ms sleep gives those threads time to work. The timeout check follows the
        // condition, so a condition that is met in the last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    /**
     * setAccessible lets the private constructors of the singletons be used; a class with no
     * no-argument constructor fails with NoSuchMethodException.
     */
    private static <T> T newInstance(Class<T> type) throws Exception {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * A null target sets the static field, and Field.set unboxes a wrapper such as the Long from
     * 0L into a primitive long field.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
