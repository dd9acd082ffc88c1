package com.lorriro.common;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Reads accelerometer and magnetometer, smooths the values and reports the
 * orientation relative to true north.
 */
public class Compass implements GeoLocationListener {

	private CompassListener mListener;


	private int screenRotation;
	private SensorManager mSensorManager;

	private MySensorListener mSensorListener;

	private float[] mGravity = null;

	private float[] mMagnetic = null;
	
	private double mLatitude = 0.0;
	
	private double mLongitude = 0.0;
	
    float inR[] = new float[16];
    float outR[] = new float[16];
    
    // Transformation array to transform compass reading into north based reading.
    private float[] mMagneticNorthToTrueNorth = new float[16];
	
	float inclinationMatrix[] = new float[9];

	/**
	 * Time used for the north compensation. Set once in init (approximated
	 * time).
	 */
	private long mApproximatedTime;

	/**
	 * Order matters: the time must be set before computeNorthCompensation. Until the first GPS fix
	 * arrives, the compensation uses latitude and longitude 0,0.
	 */
	public void init(Context context, CompassListener pListener) {
		mListener = pListener;

		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensorListener = new MySensorListener(context);

		GeoLocationFinder.getInstance().addListener(context, this);

		// Counts as accurate until the magnetometer reports otherwise.
		mSensorListener.compassAccurate = true;

		Sensor sGrav = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor sMagn = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Without both sensors nothing is registered, and the listener never gets orientation
		// callbacks.
		if (sGrav != null && sMagn != null) {
			// we have both sensors
			mSensorManager.registerListener(mSensorListener, sGrav, SensorManager.SENSOR_DELAY_GAME);
			mSensorManager.registerListener(mSensorListener, sMagn, SensorManager.SENSOR_DELAY_GAME);
		}
		
		mApproximatedTime = System.currentTimeMillis();
		computeNorthCompensation();
	}

	public void destroy() {
		mSensorManager.unregisterListener(mSensorListener);
		GeoLocationFinder.getInstance().removeListener(this);
	}

	public void setScreenRotation(int rotation) {
		screenRotation = rotation;
	}

	@Override
	public void onGPSChanged(double latitude, double longitude, int accuracy) {
		mLatitude = latitude;
		mLongitude = longitude;
		computeNorthCompensation();
	}

	/**
	 * Builds a 4x4 row-major rotation about the z axis by minus the declination. For example, a
	 * declination of 10° gives cos ≈ 0.985 and sin ≈ -0.174. Rows three and four stay identity.
	 */
	private void computeNorthCompensation() {
		GeomagneticField gmf = new GeomagneticField((float)mLatitude, (float)mLongitude, 0f, mApproximatedTime);
		double rad = Math.toRadians(-gmf.getDeclination());
		mMagneticNorthToTrueNorth[0] = (float)Math.cos(rad);
		mMagneticNorthToTrueNorth[1] = (float)-Math.sin(rad);
		mMagneticNorthToTrueNorth[2] = 0;
		mMagneticNorthToTrueNorth[3] = 0;
		mMagneticNorthToTrueNorth[4] = (float)Math.sin(rad);
		mMagneticNorthToTrueNorth[5] = (float)Math.cos(rad);
		mMagneticNorthToTrueNorth[6] = 0;
		mMagneticNorthToTrueNorth[7] = 0;
		mMagneticNorthToTrueNorth[8] = 0;
		mMagneticNorthToTrueNorth[9] = 0;
		mMagneticNorthToTrueNorth[10] = 1;
		mMagneticNorthToTrueNorth[11] = 0;
		mMagneticNorthToTrueNorth[12] = 0;
		mMagneticNorthToTrueNorth[13] = 0;
		mMagneticNorthToTrueNorth[14] = 0;
		mMagneticNorthToTrueNorth[15] = 1;
	}
	
	
	private class MySensorListener implements SensorEventListener {
		// Last change of sensor event
		private long[] mLastUpdateTimeGravity = new long[1];
		private long[] mLastUpdateTimeMagnetic = new long[1];

		boolean compassAccurate;
		
		Context mContext;
		
		private LinkedList<TimeStampedValues> mGravityHistory = new LinkedList<MySensorListener.TimeStampedValues>();
		private LinkedList<TimeStampedValues> mMagneticHistory = new LinkedList<MySensorListener.TimeStampedValues>();
		
		public MySensorListener(Context pContext) {
			mContext = pContext;
		}
		
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Only magnetometer accuracy changes the reported compass accuracy.
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

				// accuracy below medium counts as inaccurate
				if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
					compassAccurate = false;
				} else {
					compassAccurate = true;
				}

				// report the compass accuracy to the listener
				mListener.setCompassAccurate(compassAccurate);
			}
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// smooth the gravity values (filter out the noise)
				mGravity = dampLowPass(event.values, mGravity, mLastUpdateTimeGravity);
			}

			// Orientation is computed only on magnetometer events, and only after at least one
			// accelerometer reading exists.
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				// Smooth it
				mMagnetic = dampLowPass(event.values, mMagnetic, mLastUpdateTimeMagnetic);
				if (mGravity != null) {

					boolean noProblem = SensorManager.getRotationMatrix(inR,
							inclinationMatrix,
							dampHistory(mGravity, mLastUpdateTimeGravity[0], mGravityHistory),
							dampHistory(mMagnetic, mLastUpdateTimeMagnetic[0], mMagneticHistory));
					// A false result means the matrix could not be built, so this event is
					// skipped.
					if (noProblem) {

						switch (screenRotation) {
						case Surface.ROTATION_0:
							// outR now refers to the same array as inR, so the compensation below
							// writes into inR too.
							outR = inR;
							break;
						case Surface.ROTATION_90:
							SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_Y,
									SensorManager.AXIS_MINUS_X, outR);
							break;
						case Surface.ROTATION_180:
							SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_MINUS_X,
									SensorManager.AXIS_MINUS_Y, outR);
							break;
						case Surface.ROTATION_270:
							SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_MINUS_Y,
									SensorManager.AXIS_X, outR);
							break;
						}

						compensateMagneticNorth(outR);
						mListener.setOrientation(outR);

						float[] values = new float[3];
						SensorManager.getOrientation(outR, values);

						// getOrientation yields azimuth, pitch and roll in radians; they are
						// reported in degrees.
						values[0] = (float) Math.toDegrees(values[0]);
						values[1] = (float) Math.toDegrees(values[1]);
						values[2] = (float) Math.toDegrees(values[2]);

						mListener.onCompassChanged(values);
					}

				}
			}
		}
		
		/*
		 * Calculates the compensation to accunt for magnetic instead of true north.
		 */
		private void compensateMagneticNorth(float[] outR) {
			// A copy is needed because outR is overwritten while its old entries are still being
			// read.
			float[] tmp = outR.clone();
			for (int x = 0; x < 4; x++) {
				for (int y = 0; y < 4; y++) {
					// Computes outR = M · tmp in row-major order, where M is
					// mMagneticNorthToTrueNorth.
					outR[x*4+y] = tmp[y] * mMagneticNorthToTrueNorth[x*4] + tmp[y+4] * mMagneticNorthToTrueNorth[x*4+1] +
								  tmp[y+8] * mMagneticNorthToTrueNorth[x*4+2] + tmp[y+12] * mMagneticNorthToTrueNorth[x*4+3];
				}
			}
			
		}
		
		/**
		 * Applies a low pass filter once the reference delta time has passed
		 * since lastUpdateTime, and refreshes lastUpdateTime.
		 * 
		 * @param inValues
		 * @param outValues
		 * @param lastUpdateTime
		 * @return the filtered values, or inValues if there are none yet
		 */
		private float[] dampLowPass(float[] inValues, float[] outValues, long[] lastUpdateTime) {
			// Apply Damping
			if (lastUpdateTime[0] == 0) {
				// The first call stores the current time, so dt is 0 and the first values pass
				// through unfiltered.
				lastUpdateTime[0] = System.currentTimeMillis();
			}
			float dt = System.currentTimeMillis() - lastUpdateTime[0];
			// The timestamp is passed as a one-element array so the caller's copy is updated too.
			// It only advances when filtering actually runs.
			if (dt >= (Utils.getIntFromResource(R.integer.COMPASS_SMOOTH_REFERENCE_DELTATIME, mContext))) {
				outValues = Utils.lowPass(inValues, outValues, dt,
						Utils.getFloatFromResource(R.dimen.COMPASS_SMOOTH_REFERENCE_ALPHA, mContext),
						Utils.getIntFromResource(R.integer.COMPASS_SMOOTH_REFERENCE_DELTATIME, mContext));
				// after damping refresh update time
				lastUpdateTime[0] = System.currentTimeMillis();
			}
			if (outValues == null) {
				// a copy: the sensor framework reuses the event's array for later events
				outValues = inValues.clone();
			}
			return outValues;
		}

		/**
		 * Averages the stored samples no older than maxTime relative to timeStamp. For example,
		 * with maxTime 500 and timeStamp 1000, an entry at 400 is removed and one at 600 is kept.
		 */
		private float[] dampHistory(float[] values, long timeStamp, LinkedList<TimeStampedValues> history) {
			
			// store current values
			history.add(new TimeStampedValues(values, timeStamp));
			
			float[] newValues = new float[values.length];
			float count = 0;
			// create average of values (except of values with age > maxTime) 
			ListIterator<TimeStampedValues> iter = history.listIterator();
			long maxTime = Utils.getIntFromResource(R.integer.COMPASS_SMOOTH_HISTORY_MAXTIME, mContext);
			while(iter.hasNext()) {
				TimeStampedValues historyValues = iter.next();
				// The entry just added has age 0, so it always counts when maxTime is zero or
				// more.
				if (timeStamp - historyValues.timestamp > maxTime) {
					// old value - remove
					iter.remove();
				} else {
					// valid value - use for calculation
					count++;
					for (int i = 0; i < newValues.length; i++) {
						newValues[i] += historyValues.values[i];
					}
				}
			}
			// build average if any values have been found
			if (count > 0) {
				for (int i = 0; i < newValues.length; i++) {
					newValues[i] /= count;
				}
			} else {
				// otherwise take current values
				newValues = values;
			}
			return newValues;
		}
		
		/**
		 * Meachnism for saving a set of float values together with the respective timestamp.
		 *
		 */
		private class TimeStampedValues {
			
			public float[] values;
			public long timestamp;
			
			public TimeStampedValues(float[] newValues, long newTimeStamp) {
				// Cloned so later changes to the caller's array do not alter the stored sample.
				values = newValues.clone();
				timestamp = newTimeStamp;
			}
		}
	}

	@Override
	public boolean isAlertEnabled() {
		// The compass never asks for the alert shown when GPS is switched off.
		return false;
	}

}
