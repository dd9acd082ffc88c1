/*
 * Drives a GLSurfaceView frame loop. Each frame it advances the Timer, passes the elapsed time to
 * any Updateables, and draws the 3D drawables under the active 3D camera. It then draws the 2D
 * drawables under the 2D camera with depth testing off. Surface changes store the resolution and
 * aspect ratio in static fields and push them to both cameras. Surface creation resets GL state
 * and the texture cache, then lets the drawables recover. The constructor publishes the latest
 * instance in a static field.
 */
package com.lorriro.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.lorriro.common.Utils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {

	private GLCamera			mCamera2D;
	private GLCamera			mCamera3D;

	private Drawable[]			mDrawables;
	private Drawable2D[]		mDrawables2D;
	private Updateable[]		mUpdateables;

	private float				mRatio;
	/**
	 * When false, surface changes and setActive3DCamera leave the 3D camera's ratio untouched but
	 * still set its viewport.
	 */
	private boolean				m3DRatioUpdateEnabled = true;

	float rot = 0.0f;

	public static Renderer instance = null;

	public Renderer() {
		super();
		Renderer.instance = this;
	}

	/**
	 * A value of -1 means no surface size has arrived yet, and setActive3DCamera and
	 * setActive2DCamera check for it before applying a ratio.
	 */
	public static float resX = -1, resY = -1;

	// Context management
	static Context mContext;

	public static void setContext(Context _context) {
		mContext = _context;
	}

	public static Context getContext() {
		return mContext;
	}

	public static void reset() {
	}

	public void disable3DRatioUpdateOnSurfaceChange() {
		m3DRatioUpdateEnabled = false;
	}
	
	/**
	 * The array grows by exactly one on each call and the old entries are copied over, so addition
	 * order is draw order and each add costs time proportional to the count.
	 */
	public void addDrawable(Drawable pDrawable) {
		int newSize = 1;

		Drawable[] temp = new Drawable[1];
		if (mDrawables != null) {
			temp = mDrawables.clone();
			newSize = mDrawables.length + 1;
		}

		mDrawables = new Drawable[newSize];

		for (int i = 0; i < newSize - 1; i++)
			mDrawables[i] = temp[i];

		mDrawables[newSize - 1] = pDrawable;
	}

	public void addDrawable2D(Drawable2D drawable) {
		int newSize = 1;

		Drawable2D[] temp = new Drawable2D[1];
		if (mDrawables2D != null) {
			temp = mDrawables2D.clone();
			newSize = mDrawables2D.length + 1;
		}

		mDrawables2D = new Drawable2D[newSize];

		for (int i = 0; i < newSize - 1; i++)
			mDrawables2D[i] = temp[i];

		mDrawables2D[newSize - 1] = drawable;
	}

	public void onDrawFrame(GL10 gl) {
		Timer.update();

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// Timer.dT is scaled by 0.001 before it reaches updateables, so a dT of 16 becomes 0.016.
		float dt = Timer.dT * (float) 0.001;

		if (mUpdateables != null) {
			for (int i=0; i<mUpdateables.length; i++) {
				mUpdateables[i].update(dt);
			}
		}

		if (mDrawables != null) {
			if (mCamera3D != null) {
				mCamera3D.draw(gl);
			}

			for (int i = 0; i < mDrawables.length; i++) {
				mDrawables[i].draw(gl);
			}

			if (mCamera2D != null)
				mCamera2D.forceUpdateProjection();
		}

		if (mDrawables2D != null) {
			// Overlays draw without depth test or lighting so they cover the 3D scene. Afterwards
			// only depth test is re-enabled, and lighting stays off as onSurfaceCreated also
			// leaves it.
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glDisable(GL10.GL_LIGHTING);

			if (mCamera2D != null) {
				mCamera2D.draw(gl);
			}

			for (int i = 0; i < mDrawables2D.length; i++) {
				mDrawables2D[i].draw2d(gl);
			}

			if (mCamera3D != null)
				mCamera3D.forceUpdateProjection();

			gl.glEnable(GL10.GL_DEPTH_TEST);
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Utils.log("Renderer", "onSurfaceChanged");
		Utils.log("Renderer width", Integer.toString(width));
		Utils.log("Renderer height", Integer.toString(height));

		gl.glViewport(0, 0, width, height);

		resX = width;
		resY = height;

		// For example, 1080x1920 gives 0.5625, and a height of zero gives Infinity.
		mRatio = (float) width / (float) height;

		if (mCamera3D != null) {
			if (m3DRatioUpdateEnabled)
				mCamera3D.setRatio(mRatio);
			mCamera3D.setViewPort(width, height);
		}

		if (mCamera2D != null) {
			mCamera2D.setRatio(mRatio);
			mCamera2D.setViewPort(width, height);
		}

		Quad.screenWidth = 1.0f;
		Quad.screenHeight = mRatio;
	}

	public float getRatio() {
		return mRatio;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Utils.log("Renderer", "onSurfaceCreate");

		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0, 0, 0, 0);

		// enable backface culling
		gl.glEnable(GL10.GL_CULL_FACE);

		// enable alpha blending
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);

		// Reset gl pointer of all classes that use it
		Texture.cleanUp();
		// The cache is cleared first because handles from a lost context are invalid. The new gl
		// is set before drawables recover so their recreated textures and meshes use it.
		Texture.setGL(gl);
		Mesh.setGL(gl);

		if (mDrawables != null) {
			for (int i = 0; i < mDrawables.length; i++) {
				mDrawables[i].recover(gl);
			}
		}

		if (mDrawables2D != null) {
			for (int i = 0; i < mDrawables2D.length; i++) {
				mDrawables2D[i].recover(gl);
			}
		}

		// We need to re-activateClientStates, if the surface was recreated.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// Reset the last time so the timer restarts after the surface was created.
		Timer.lastTime = 0;
	}

	public void setActive3DCamera(GLCamera camera) {
		mCamera3D = camera;
		// The ratio and viewport are applied only once a surface size is known; otherwise the next
		// onSurfaceChanged applies them.
		if (mCamera3D != null && resX != -1 && resY != -1) {
			mRatio = (float) resX / (float) resY;

			if (m3DRatioUpdateEnabled)
				mCamera3D.setRatio(mRatio);

			mCamera3D.setViewPort(resX, resY);
		}
	}

	public void setActive2DCamera(GLCamera camera) {
		mCamera2D = camera;
		// Unlike the 3D camera, the 2D camera's ratio always follows the surface, whatever
		// m3DRatioUpdateEnabled is.
		if (mCamera2D != null && resX != -1 && resY != -1) {
			mRatio = (float) resX / (float) resY;
			mCamera2D.setRatio(mRatio);
			mCamera2D.setViewPort(resX, resY);
		}
	}

	public GLCamera getActive3DCamera() {
		return mCamera3D;
	}
	
	public GLCamera getActive2DCamera() {
		return mCamera2D;
	}
}
