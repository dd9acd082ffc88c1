package com.lorriro.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

/**
 * Static helpers shared by the app and its libraries: logging, resource access and the UI
 * thread handler that shows toasts for background work.
 */
public class Utils {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * The integer PAID_VERSION is 0 in the free version.
	 */
	public static boolean isFreeVersion(Context context) {
		return getIntFromResource(R.integer.PAID_VERSION, context) == 0;
	}

	public static String getStringFromResource(int id, Context context) {
		return context.getResources().getString(id);
	}

	public static int getIntFromResource(int id, Context context) {
		return context.getResources().getInteger(id);
	}

	public static int getColorFromResource(int id, Context context) {
		return context.getResources().getColor(id);
	}

	public static Drawable getDrawableFromResource(int id, Context context) {
		return context.getResources().getDrawable(id);
	}

	/**
	 * Reads a plain float value, such as a dimen item of format float.
	 */
	public static float getFloatFromResource(int id, Context context) {
		TypedValue value = new TypedValue();
		context.getResources().getValue(id, value, true);
		return value.getFloat();
	}

	/**
	 * A bundle key that is unique to the app's package.
	 */
	public static String getBundleKey(String key, Context context) {
		return context.getPackageName() + "." + key;
	}

	public static float getDensityFactor(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Low-pass filter whose strength follows the time step: alpha is the weight of the new values
	 * after referenceDeltaTime, so a step twice as long weighs them twice as much (at most fully).
	 * Without earlier values the new ones pass through.
	 */
	public static float[] lowPass(float[] in, float[] out, float dt, float alpha, int referenceDeltaTime) {
		if (out == null) {
			return in.clone();
		}
		float weight = Math.min(1f, alpha * dt / referenceDeltaTime);
		for (int i = 0; i < in.length; i++) {
			out[i] = out[i] + weight * (in[i] - out[i]);
		}
		return out;
	}

	/**
	 * Shows a toast on the UI thread for a message with what == 1: obj is the context, arg1 the
	 * string id and arg2 the duration.
	 */
	public static final Handler UIHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText((Context) msg.obj, msg.arg1, msg.arg2).show();
			}
		}
	};
}
