package com.lorriro.argeoviewer;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.lorriro.common.Compass;
import com.lorriro.common.CompassListener;
import com.lorriro.common.GeoLocationFinder;
import com.lorriro.common.GeoLocationListener;
import com.lorriro.opengl.Drawable;
import com.lorriro.opengl.Drawable2D;
import com.lorriro.opengl.GLCamera;
import com.lorriro.opengl.GLCamera2D;
import com.lorriro.opengl.Renderer;
import com.lorriro.opengl.Texture;
import com.lorriro.opengl.Vec4;

/**
 * The camera (AR) view: the camera preview under a translucent GL view whose 3D camera is turned
 * by the compass, with the scene placed around my own position.
 */
public class AR_GeoViewer implements CompassListener, GeoLocationListener {

	/**
	 * 3D camera whose view matrix is the compass rotation (world: x east, y north, z up).
	 */
	static class GeoCamera extends GLCamera {
		void setView(float[] rotationMatrix) {
			mTransformation.setMatrix(rotationMatrix);
		}

		Vec4 toEyeSpace(Vec4 v) {
			return mTransformation.multiply(v);
		}
	}

	private final Activity mActivity;
	private final Renderer mRenderer = new Renderer();
	private final GLSurfaceView mGLView;
	private final CameraSurfaceView mCameraView;
	private final GeoCamera mCamera3D = new GeoCamera();
	private final Compass mCompass = new Compass();
	private boolean mResumed = false;

	public AR_GeoViewer(Activity activity, FrameLayout container) {
		mActivity = activity;
		Renderer.setContext(activity);
		Texture.setContext(activity);

		// the preview reports here once it runs, with the camera's field of view
		mCameraView = new CameraSurfaceView(activity, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// getFOV is half the vertical angle
				mCamera3D.setFov(2 * mCameraView.getFOV());
				mCamera3D.setRatio(mCameraView.getRatio());
				mRenderer.disable3DRatioUpdateOnSurfaceChange();
			}
		});

		mGLView = new GLSurfaceView(activity);
		mGLView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		mGLView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		mGLView.setZOrderMediaOverlay(true);
		mGLView.setRenderer(mRenderer);

		container.addView(mCameraView);
		container.addView(mGLView);

		mRenderer.setActive3DCamera(mCamera3D);
	}

	public void addDrawable(Drawable drawable) {
		mRenderer.addDrawable(drawable);
	}

	public void addDrawable2D(Drawable2D drawable) {
		mRenderer.addDrawable2D(drawable);
	}

	public void setActive2DCamera(GLCamera2D camera) {
		mRenderer.setActive2DCamera(camera);
	}

	public void setScreenRotation(int rotation) {
		mCompass.setScreenRotation(rotation);
	}

	/**
	 * Starts the GL view, the preview, the compass and the location updates; a second call
	 * without onPause in between does nothing.
	 */
	public void onResume() {
		if (mResumed)
			return;
		mResumed = true;
		mGLView.onResume();
		mCameraView.onResume();
		mCompass.init(mActivity, this);
		GeoLocationFinder.getInstance().addListener(mActivity, this);
	}

	public void onPause() {
		if (!mResumed)
			return;
		mResumed = false;
		mGLView.onPause();
		mCameraView.onPause();
		mCompass.destroy();
		GeoLocationFinder.getInstance().removeListener(this);
	}

	@Override
	public void setCompassAccurate(boolean accurate) {
		// the view follows the compass either way
	}

	@Override
	public void setOrientation(float[] rotationMatrix) {
		mCamera3D.setView(rotationMatrix);
	}

	@Override
	public void onCompassChanged(float[] values) {
		// the rotation matrix from setOrientation turns the camera
	}

	@Override
	public void onGPSChanged(double latitude, double longitude, int accuracy) {
		Location location = GeoLocationFinder.getInstance().getLastKnownLocation();
		double altitude = location != null && location.hasAltitude() ? location.getAltitude() : 0;
		AR_GeoTransformation.setOrigin(latitude, longitude, altitude);
	}

	@Override
	public boolean isAlertEnabled() {
		// the AR view needs my position, so it asks for GPS
		return true;
	}
}
