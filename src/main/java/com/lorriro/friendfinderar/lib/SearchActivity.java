/*
 * Hosts the friend search screen, which shows either a map or an augmented-reality view of
 * friends. onCreate builds the AR viewer, the friends selector and the map manager, hands each to
 * the FriendsManager singleton, and starts its HTTP requests. Each resume adds a light, a 2D
 * camera and the friends to the AR viewer, restores the last map/AR choice from the SETTINGS
 * preferences, and resumes the managers. Each pause stores that choice and pauses them. A toggle
 * button switches the view, and in the free version it moves the ad container between top and
 * bottom.
 */
package com.lorriro.friendfinderar.lib;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.adwhirl.AdWhirlLayout;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.lorriro.adwhirl.AdWhirlContainerLayout;
import com.lorriro.argeoviewer.AR_GeoViewer;
import com.lorriro.common.DontAskAgainAlertBuilder;
import com.lorriro.common.UpdateCheck;
import com.lorriro.common.Utils;
import com.lorriro.opengl.GLCamera2D;
import com.lorriro.opengl.Light;

import java.util.Iterator;

public class SearchActivity extends MapActivity implements View.OnClickListener, AdWhirlLayout.AdWhirlInterface {
    private MapView mapView;
    private Light mLightSource;
    private ToggleButton btn_map_ar;
    private FrameLayout mArContainer;
    private AdWhirlContainerLayout mAdContainer;
    private MapManager mMapManager;
    private AR_GeoViewer mArViewer;
    private FriendsSelector mFriendsSelector;
    private SharedPreferences sharedPreferencesSettings;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.search);
        
        Utils.log("Renderer","create searchactivity");
        
        // Get AR viewer
        mArContainer=(FrameLayout)findViewById(R.id.arContainer);
        // The viewer draws into arContainer, the frame that showAR makes visible and showMap
        // hides.
        mArViewer=new AR_GeoViewer(this,mArContainer);
        
        // Hook up AR viewer with friends manager
        FriendsManager.instance.setARViewer(mArViewer);
        FriendsManager.instance.startHttpRequests(this);
        
        // get friends selector
        mFriendsSelector=new FriendsSelector(this,findViewById(R.id.friendsSelector));
        FriendsManager.instance.setFriendsSelector(mFriendsSelector);
        
        mapView=(MapView)findViewById(R.id.mapview);
        mMapManager = new MapManager(mapView,this);
    	FriendsManager.instance.setMapManager(mMapManager);
        
        // get map/ar button and attach click listener
        btn_map_ar=(ToggleButton)findViewById(R.id.btn_map_ar);
        btn_map_ar.setOnClickListener(this);

        // in the free version, get the ad container
        if(Utils.isFreeVersion(this)) {
        	// mAdContainer is set only in the free version; showMap and showAR touch it only
        	// behind the same check.
        	mAdContainer=(AdWhirlContainerLayout)findViewById(R.id.adLayout);
        }
        
        // get some settings
       sharedPreferencesSettings = getSharedPreferences("SETTINGS",MODE_PRIVATE);
       // The intro keeps showing until dont_show_intro is true; the dialog builder is given the
       // preferences and that key.
       if(!sharedPreferencesSettings.getBoolean("dont_show_intro", false)) {
    	   DontAskAgainAlertBuilder introdialog= new DontAskAgainAlertBuilder(this,sharedPreferencesSettings,"dont_show_intro",R.layout.introduction,
    			   Utils.getStringFromResource(R.string.intro_head, this),null,Utils.getStringFromResource(R.string.close_intro, this));   	   
    	   introdialog.create().show();
       }
 
    }
    
    private void addLightSource() {	
		mLightSource = new Light();
		mLightSource.setDiffuse(1f, 1f, 1f);
		mArViewer.addDrawable(mLightSource);
	}
    
	/**
	 * Each friend is added twice, as a 3D drawable and as a 2D overlay; with no viewer nothing is
	 * added.
	 */
	private void addFriendsToRenderer() {
		if(mArViewer!=null) {
			Iterator<Friend> i=FriendsManager.instance.getFriends(this).iterator();
			while(i.hasNext()) {
				Friend f=i.next();
				
				// add friend to viewer as Drawable3D and Drawable2D
				mArViewer.addDrawable(f);
				mArViewer.addDrawable2D(f);
			}
		}
	}
	
	private void setup2DCamera() {
		GLCamera2D camera2d = new GLCamera2D();
		mArViewer.setActive2DCamera(camera2d);
	}
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	addLightSource();
    	setup2DCamera();
    	addFriendsToRenderer();
    	mArViewer.onResume();
    	
    	// Passes the current display rotation on every resume, because the screen may have turned
    	// while the activity was paused.
    	mArViewer.setScreenRotation(getWindow().getWindowManager().getDefaultDisplay().getRotation());
    	
    	// check if map or AR should get displayed
    	if(sharedPreferencesSettings.getBoolean("map_ar", false)) {
    		// Both branches set the toggle and then call onClick directly, since setChecked alone
    		// does not fire the click listener; a stored true shows the map, and false, the
    		// default, shows the AR view.
    		btn_map_ar.setChecked(true); 
    		onClick(btn_map_ar);
    	} else {
    		btn_map_ar.setChecked(false);
    		onClick(btn_map_ar);
    	}

    	FriendsManager.instance.onResume();
    	
    	NotificationHandler.instance.onResume(this);
    	
    	mMapManager.onResume();
    	
    	UpdateCheck uc=new UpdateCheck(this);
    	uc.checkForUpdate();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	mArViewer.onPause();
    	
    	FriendsManager.instance.onPause();
    	
    	NotificationHandler.instance.onPause();
    	
    	// store map/ar state
    	sharedPreferencesSettings=getSharedPreferences("SETTINGS", MODE_PRIVATE);
    	SharedPreferences.Editor editor=sharedPreferencesSettings.edit();
    	editor.putBoolean("map_ar", btn_map_ar.isChecked());
    	// commit writes synchronously, so the choice is stored before onPause returns.
    	editor.commit();
    	
    	mMapManager.onPause();
    }

	public void onClick(View v) {
		switch(v.getId()) {
		// The checked state alone decides the view: checked shows the map, unchecked shows AR,
		// whatever was shown before.
		case R.id.btn_map_ar:
			// toggle between map and AR view
			if(btn_map_ar.isChecked()) showMap();
			else showAR();
			break;
		}
	}
	public void onReceiveRequest(String name) {
    	Utils.log("SearchActivity", "request received from: "+name);
    	NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	// Cancels the request notification by its resource-defined id before handling the request.
    	nm.cancel(Utils.getIntFromResource(R.integer.NOTIFICATION_ID_REQUEST, this));
    	createAndshowReceivedRequestDialog();
    }
		
	private void createAndshowReceivedRequestDialog() {
    }

	private void showMap() {
		mapView.setVisibility(View.VISIBLE);
		mArContainer.setVisibility(View.GONE);
		if(Utils.isFreeVersion(this)) {
			RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams) mAdContainer.getLayoutParams();
			// On the map the ad sits at the top of the parent, and in AR at the bottom; a rule
			// value of 0 switches off the opposite rule.
			p.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
		}
		// The AR viewer is paused while hidden and is resumed again in showAR.
		mArViewer.onPause();
	}
	
	private void showAR() {
		mArContainer.setVisibility(View.VISIBLE);
		mapView.setVisibility(View.GONE);
		if(Utils.isFreeVersion(this)) {
			RelativeLayout.LayoutParams p=(RelativeLayout.LayoutParams) mAdContainer.getLayoutParams();
			p.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		}
		mArViewer.onResume();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on the map; MapActivity requires subclasses to report this.
		return false;
	}


	@Override
	public void adWhirlGeneric() {
	}


    
}
