/*
 * Robolectric tests of the AR view with one friend, Anna, whose location is shared just north of
 * my own. Sensor events fed to the shadowed SensorManager turn the compass, and each frame is
 * drawn into RecordingGL, which records GL call names and their arguments. The tests then find, in
 * that record, the arrow's translation, the label's screen position, the direction arrow's
 * rotation and the perspective compensation scale.
 */
package com.lorriro.friendfinderar.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lorriro.opengl.RecordingGL;
import com.lorriro.opengl.Renderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class ARViewTest {
    private static final double LATITUDE = 47.3769, LONGITUDE = 8.5417;
    private SearchActivity activity;
    private SensorManager sensors;
    private Sensor accelerometer, magnetometer;
    private final RecordingGL recorder = new RecordingGL();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        // With only this one contact, get(0) on the friends list in the tests is always Anna.
        AppTestSupport.addContact(1, "Anna", "+41791110001");
        Context context = AppTestSupport.context();
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);

        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();

        // my position, and Anna 0.001 degrees north of it with her location shared
        AppTestSupport.simulateMyLocation(LATITUDE, LONGITUDE, 400, 10);
        Friend anna = FriendsManager.instance.getFriends(activity).get(0);
        anna.setRequest(true, activity);
        // 0.001° of latitude is toRadians(0.001) × 6371000 ≈ 111.19 m north, with no east offset
        // and the same altitude of 400 m.
        anna.setLocation(LATITUDE + 0.001, LONGITUDE, 400, 20, "1");

        Renderer.instance.onSurfaceCreated(recorder.gl, null);
        // A 480 × 800 surface, so the screen centre checked later is (240, 400).
        Renderer.instance.onSurfaceChanged(recorder.gl, 480, 800);
    }

    /** Sensor readings of a phone held upright facing north (true) or lying flat (false). */
    private void holdPhone(boolean upright) throws InterruptedException {
        // Upright puts gravity along the device's y axis, and flat puts it along z; each field
        // reading is paired with its gravity reading for that pose.
        float[] gravity = upright ? new float[] {0, 9.81f, 0} : new float[] {0, 0, 9.81f};
        float[] field = upright ? new float[] {0, -40, -20} : new float[] {0, 20, -40};
        for (int i = 0; i < 3; i++) {
            // Each accelerometer event is followed by a magnetometer event, so the compass has
            // both vectors for every reading.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(field).build());
            Thread.sleep(30);
        }
        // the compass smooths over its history, so the last readings are one pose only
        Thread.sleep(600);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(field).build());
    }

    @Test
    public void frameDrawsTheFriendsArrowAtItsOffsetWithItsLabel() throws InterruptedException {
        holdPhone(true);
        recorder.clear();
        Renderer.instance.onDrawFrame(recorder.gl);

        // the arrow is translated 111 m north of me
        boolean placed = false;
        for (int i = 0; i < recorder.names.size(); i++) {
            if (recorder.names.get(i).equals("glMultMatrixf")) {
                float[] m = (float[]) recorder.args.get(i)[0];
                // In the column-major matrix, elements 12, 13 and 14 are the translation east,
                // north and up, so Anna's arrow must sit about 111.19 m north, level with me.
                placed |= Math.abs(m[12]) < 0.5 && Math.abs(m[13] - 111.19) < 0.5 && Math.abs(m[14]) < 0.01;
            }
        }
        assertTrue(placed);
        assertTrue(recorder.count("glDrawElements") >= 2);
        // in view: the label is drawn, the direction arrow is not
        int label = recorder.names.indexOf("glTranslatef");
        float labelX = (float) recorder.args.get(label)[0], labelY = (float) recorder.args.get(label)[1];
        // The label's first translation must fall in x 120–360 and y 400–800 of the 480 × 800
        // surface.
        assertTrue(labelX > 120 && labelX < 360 && labelY > 400 && labelY < 800);
        assertTrue(recorder.names.subList(label, recorder.names.size()).contains("glDrawElements"));
        // No glRotatef means the direction arrow was not drawn while the friend is in view.
        assertEquals(0, recorder.count("glRotatef"));

        // looking at the ground, the direction arrow at the centre points up, toward the friend
        holdPhone(false);
        recorder.clear();
        Renderer.instance.onDrawFrame(recorder.gl);
        int rotate = recorder.names.indexOf("glRotatef");
        assertTrue(rotate > 0);
        assertEquals(0f, Math.abs((float) recorder.args.get(rotate)[0]), 5f);
        // The call before the rotation moves the direction arrow to the screen centre, and its
        // angle of about 0° (within 5°) points it straight up.
        assertArrayEquals(new Object[] {240f, 400f, 0f}, recorder.args.get(rotate - 1));
    }

    /** The scale of the arrow's transformation in the frame. */
    private double drawnScale() {
        recorder.clear();
        Renderer.instance.onDrawFrame(recorder.gl);
        for (int i = 0; i < recorder.names.size(); i++) {
            float[] m = recorder.names.get(i).equals("glMultMatrixf") ? (float[]) recorder.args.get(i)[0] : null;
            // Only the far arrow has more than 1000 m north in element 13; its element 0 is the
            // uniform scale, because the matrix is a translation followed by a scale.
            if (m != null && m[13] > 1000) return m[0];
        }
        throw new AssertionError("arrow not drawn");
    }

    @Test
    public void farFriendIsDrawnAsLargeAsOne500mAwayUpTo100km() throws InterruptedException {
        holdPhone(true);
        Friend anna = FriendsManager.instance.getFriends(activity).get(0);
        anna.setLocation(LATITUDE + 0.01, LONGITUDE, 400, 20, "1");
        // 0.01° north is about 1111.95 m, beyond the 500 m compensation distance, so the scale is
        // 1111.95 / 500 ≈ 2.22.
        assertEquals(1111.95 / 500, drawnScale(), 0.01);
        anna.setLocation(LATITUDE + 2, LONGITUDE, 400, 20, "1");
        // 2° north is about 222 km; the distance is capped at 100 km, so the scale is 100000 / 500
        // = 200.
        assertEquals(200, drawnScale(), 0.01);
    }
}
