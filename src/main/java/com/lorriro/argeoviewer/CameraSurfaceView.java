package com.lorriro.argeoviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorriro.common.Utils;

import java.io.IOException;
import java.util.List;

/**
 * The surface grabbing the camera preview represented by a SurfaceView. 
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	// The up to date instance of the camera object displaying the camera preview stream 
	private Camera mCamera;
	
	// Holder capturing the camera preview bitmap from the Android camera
	private SurfaceHolder mCameraSurfaceHolder;

	// Keep track of the status of the camera (running / paused)
	private boolean isCameraRunning = false;
	
	// A reference to the main thread's handler, to inform it once the preview has been started
	private Handler mHandler;
	
	// The field of view of the camera in degrees, derived from the horizontal view angle and the display aspect ratio
	private float mFOV;
	
	// The ratio between the horizontal and vertical field of view 
	private float mRatio;
	
	// A reference to the context in which the class is instantiated
	Context mContext;
	
	/**
	 * Creates a new instance of the class
	 * @param context - a reference to the context this instance will be bound to
	 * @param handler - a reference to the handler of the main thread
	 */
	public CameraSurfaceView( Context context, Handler handler ) {
		super( context );
		mHandler = handler;
		mContext = context;
		mCameraSurfaceHolder = getHolder();
		mCameraSurfaceHolder.addCallback( this );
		// Older Android versions need push buffers for a camera preview surface.
		mCameraSurfaceHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
	}
	
	@Override
	public void onDraw( Canvas canvas ) {
		super.onDraw( canvas );
		Utils.log( "camera", "draw!!" );
	}
	
	@Override
	public void surfaceChanged( SurfaceHolder holder, int format, int w, int h ) {		
		// The preview is stopped before its size is changed and restarted below.
		if ( isCameraRunning ) mCamera.stopPreview();
				
		// find the preview size that matches best to the display
		Camera.Parameters p = mCamera.getParameters();
		List<Camera.Size> previewSizes = p.getSupportedPreviewSizes();
		// Treat width and height as always presented as landscape -> change if not so
		if ( w < h ) { int temp = w; w = h; h = temp; }
		int currentBest_wh_Index = 0;
		int currentBest_wh_value = 0;
		for ( int i = 0; i < previewSizes.size(); i++ ) {
			int sW = previewSizes.get( i ).width;
			int sH = previewSizes.get( i ).height;
			// Distance is the summed absolute difference of both sides, e.g. display 800x480
			// against size 800x600 gives 0 + 120 = 120.
			int current_wh_value = Math.abs( w - sW ) + Math.abs( h - sH );
			// The first entry seeds the best value; on ties the earlier size is kept. An empty
			// list fails at get below.
			if ( i == 0 ) currentBest_wh_value = current_wh_value;
			if ( current_wh_value < currentBest_wh_value ) {
				currentBest_wh_value = current_wh_value;
				currentBest_wh_Index = i;
			}
		}
		p.setPreviewSize( previewSizes.get( currentBest_wh_Index ).width, previewSizes.get( currentBest_wh_Index ).height );
		mCamera.setParameters( p );
		
		// ... and store the field of view and the aspect ratio - frustum params also depend on the physical display size 
		float hFov = 0.5f * p.getHorizontalViewAngle();
		float vFov = 0.5f * p.getVerticalViewAngle();
		mRatio = (float) ( Math.tan( Math.toRadians( hFov ) ) / Math.tan( Math.toRadians( vFov ) ) );
		// Half vertical angle in degrees from the half horizontal angle and the display aspect,
		// e.g. view angle 60 gives hFov 30, tan 0.577; for 800x480 that is 0.577 / 1.667 = 0.346,
		// giving about 19.1.
		mFOV = (float) Math.toDegrees(  Math.atan( Math.tan( Math.toRadians( hFov ) ) / ( (float) w / h )  )  );
				
		// setting updated preview and starting preview - then return
		try {
			mCamera.setPreviewDisplay( holder );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		mCamera.startPreview();
		isCameraRunning = true;
		// ... and notify the main thread that the preview is running
		if ( mHandler != null ) mHandler.sendEmptyMessage( 0 );
	}
	
	@Override
	public void surfaceCreated( SurfaceHolder holder ) {
		mCamera = Camera.open();
	}
	
	@Override
	public void surfaceDestroyed( SurfaceHolder holder ) {
		if ( mCamera != null ) {
    		mCamera.stopPreview();
    		mCamera.setPreviewCallback( null );
    		isCameraRunning = false;
    		mCamera.release();
    		// Clearing the reference makes onPause and onResume do nothing until the surface is
    		// created again.
    		mCamera = null;
    	}
	}
	
	/**
	 * Stops the camera preview
	 */
	public void onPause() {
		if ( mCamera != null ) {
			mCamera.stopPreview();
			isCameraRunning = false;
		}
	}

	/**
	 * Starts the camera preview again
	 */
	public void onResume() {
		if ( mCamera != null ) {
			mCamera.startPreview();
			isCameraRunning = true;
		}
	}
	
	/**
	 * To be called by other model classes to get the current field of view in degrees
	 */
	public float getFOV() {
		return mFOV;
	}

	/**
	 * To be called by other model classes to get the ratio between
	 * the currently set horizontal and vertical field of view of the camera preview
	 */
	public float getRatio() {
		return mRatio;
	}

}
