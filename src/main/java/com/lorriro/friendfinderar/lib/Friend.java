/*
 * Holds one contact's request, share and location state and draws that contact in the AR view.
 * When a request is active and a nonzero location is known, draw renders a colored 3D arrow mesh
 * placed by an AR_GeoTransformation. draw2d then draws the name label above that spot's screen
 * projection, or a centered direction pointer when the projection is missing or off the viewport.
 * The request, pending and share setters call FriendsManager.instance.notifyDataSetChanged only
 * when their flag actually changes. GL objects are built lazily inside the draw calls, and recover
 * drops the mesh and textures so the next draw rebuilds them.
 */
package com.lorriro.friendfinderar.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.lorriro.argeoviewer.AR_GeoTransformation;
import com.lorriro.common.Utils;
import com.lorriro.opengl.Drawable;
import com.lorriro.opengl.Drawable2D;
import com.lorriro.opengl.GLCamera;
import com.lorriro.opengl.Quad;
import com.lorriro.opengl.Renderer;
import com.lorriro.opengl.Texture;
import com.lorriro.opengl.Vec2;
import com.lorriro.opengl.Vec3;
import com.lorriro.opengl.md5.MD5Mesh;

import javax.microedition.khronos.opengles.GL10;

public class Friend implements Drawable, Drawable2D {

    /**
     * Value of msg.what that mHandler acts on: arg1 == 1 turns sharing on, and any other arg1
     * turns it off.
     */
    public static final int MSG_SETSHARE = 1;

    /**
     * Built on the first draw that has an active request and a location, and cleared again by
     * recover.
     */
    private MD5Mesh mTargetMesh = null;
    private Quad mQuad = null;
    private Texture mDirectionTexture = null;
    /**
     * 0 means no color has been assigned yet. setRequest asks FriendsManager for a color only
     * while this is 0, so a friend keeps the same color across repeated request on/off toggles.
     */
    private int mColor = 0;

    private int mContactId;
    private int mShareId;
    private int mShareSecId;
    private int mRequestId;
    private String mShareKey;
    private String mRequestKey;
    private boolean mRequest;
    private boolean mRequestPending;
    /**
     * Set from System.currentTimeMillis whenever the pending flag is set to true;
     * getRequestPending measures its expiry from here.
     */
    private long mRequestPendingTime;
    private boolean mShare;
    private String mName;
    private String mPhoneNumber;
    private int mShareDuration;
    private boolean mIsShareDialogVisible;

    /**
     * Built once from mName on the first visible label draw; mTextSize is the size returned by
     * create and also sizes mTextQuad.
     */
    private Texture mTextTexture = null;
    private Vec2 mTextSize;
    private Quad mTextQuad = null;

    private AR_GeoTransformation mTransformation;

    /**
     * Both draw methods treat a latitude or longitude of exactly 0 as "no location yet" and draw
     * nothing.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * Stays null until setRequest assigns a color; draw skips material setup while it is null, and
     * draw2d skips tinting.
     */
    private float[] mDiffuseColor;
    private float[] mAmbientColor;
    private float mSpecular;
    private float mShininess;

    private int mAccuracy;
    private String mTimestamp;

    /**
     * None of the initial setters notifies FriendsManager, because every flag already starts false
     * and nothing changes. Passing a null context to setRequest is fine here, since the color
     * lookup only runs when a request turns on.
     */
    public Friend() {
        mTransformation = new AR_GeoTransformation();
        mTransformation.enablePerspectiveCompensation(true, 500, 100000.0f);
        setRequest(false, null);
        setRequestPending(false);
        setShare(false);
        setShareDialogVisible(false);
    }

    public void setContactId(int contactId) {
        mContactId = contactId;
    }

    public int getContactId() {
        return mContactId;
    }

    public void setRequestId(int requestId) {
        mRequestId = requestId;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public void setShareId(int shareId) {
        mShareId = shareId;
    }

    public int getShareId() {
        return mShareId;
    }

    public void setShareSecId(int shareSecId) {
        mShareSecId = shareSecId;
    }

    public int getShareSecId() {
        return mShareSecId;
    }

    public void setShareKey(String shareKey) {
        mShareKey = shareKey;
    }

    public String getShareKey() {
        return mShareKey;
    }

    public void setRequestKey(String requestKey) {
        mRequestKey = requestKey;
    }

    public String getRequestKey() {
        return mRequestKey;
    }

    /**
     * Textures are disabled first because the arrow mesh is drawn with material colors and no
     * texture.
     */
    public void draw(GL10 gl) {
        if (getRequest() && mLatitude != 0 && mLongitude != 0)
        {
            Texture.disable(gl);
            if (mTargetMesh == null)
            {
               
                mTargetMesh = new MD5Mesh();
                mTargetMesh.setCCW_VertexWinding(true);
                mTargetMesh.load(R.raw.arrow);
                mTargetMesh.setTransformation(mTransformation);
               
            }

            if (mDiffuseColor != null && mAmbientColor != null) {
                gl.glShadeModel(GL10.GL_SMOOTH);
                
                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,
                    mDiffuseColor, 0); 
                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,
                        mAmbientColor, 0); 
                // Uses the same specular term for red, green and blue, so highlights stay grey
                // whatever the friend's color is.
                float[] specular = {mSpecular, mSpecular, mSpecular, 1.0f};
                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR,
                        specular, 0); 
                gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS,
                        mShininess);
            }
            
            // GL_NORMALIZE makes GL rescale normals after the modelview transform, which keeps the
            // lighting correct if that transform scales. It is switched off right after the draw
            // so other drawables are not affected.
            if (mTransformation.isPerspectiveCompensationEnabled()) {
                gl.glEnable(GL10.GL_NORMALIZE);
            }
            mTargetMesh.draw(gl);
            if (mTransformation.isPerspectiveCompensationEnabled()) {
                gl.glDisable(GL10.GL_NORMALIZE);
            }

        }
    }

    /**
     * The label anchor is the friend's transformed position offset by (0, 0, 13), projected to
     * screen space. The label is then drawn one text height above that point.
     */
    public void draw2d(GL10 gl) {
        if (getRequest() && mLatitude != 0 && mLongitude != 0) {
            GLCamera cam3D = Renderer.instance.getActive3DCamera();
            if (cam3D != null) {
                Vec3 offset = new Vec3(0, 0, 13);
                Vec2 screenPos = cam3D.getTransformationInScreenSpace(mTransformation, offset);
                boolean visible = true;
                if (screenPos != null) {
                    if (mTextTexture == null) {
                        mTextTexture = new Texture();
                        mTextSize = mTextTexture.create(mName);
                    }
                    if (mTextQuad == null) {
                        // quad centered on the origin
                        mTextQuad = new Quad();
                        mTextQuad.init(-(float) mTextSize.x / 2, -(float) mTextSize.y / 2,
                                (float) mTextSize.x, (float) mTextSize.y);
                    }
                    mTextTexture.bind(gl);
                    gl.glLoadIdentity();
                    gl.glTranslatef((float) screenPos.x, (float) (screenPos.y + mTextSize.y), 0);
                    mTextQuad.draw(gl);
                }
               
                // The pointer is shown when there is no projection, or when the projection is
                // outside the viewport. For example, with an 800x480 viewport and screenPos (900,
                // 200), x is greater than 800, so the pointer is drawn.
                if (screenPos == null) {
                    visible = false;
                } else {
                    Vec2 viewportSize = cam3D.getViewportSize();
                    if (screenPos.x < 0
                            || screenPos.x > viewportSize.x
                            || screenPos.y < 0
                            || screenPos.y > viewportSize.y) {
                        visible = false;
                    }
                }
                if (!visible) {

                    if (mDirectionTexture == null) {
                        mDirectionTexture = new Texture();
                        mDirectionTexture.create(R.drawable.direction);
                    }
                    mDirectionTexture.bind(gl);

                    Vec2 direction = mTransformation.getPointerAngle();
                    direction.normalize();

                    // The pointer's rotation about z is the angle between screen-up (0, 1) and the
                    // normalized direction from the transformation.
                    Vec2 up = new Vec2(0, 1);
                    float angle = (float) up.getAngleBetween(direction);

                    // The quad side is the smaller screen dimension. At 800x480 that gives a
                    // 480x480 quad centered at (400, 240).
                    float texSize = Math.min(Renderer.resX, Renderer.resY);
                    if (mQuad == null) {
                        // quad centered on the origin
                        mQuad = new Quad();
                        mQuad.init(-texSize * 0.5f
                                , -texSize * 0.5f, texSize, texSize);
                    }
  
                    gl.glLoadIdentity();
                    gl.glTranslatef(Renderer.resX * 0.5f
                            , Renderer.resY * 0.5f, 0);
                    gl.glRotatef(angle, 0, 0, 1);
                    if (mDiffuseColor != null) {
                        gl.glColor4f(mDiffuseColor[0], mDiffuseColor[1], mDiffuseColor[2], 1.0f);
                    }
                    mQuad.draw(gl);
                    // Resets the color to white so that quads drawn later are not tinted with this
                    // friend's color.
                    gl.glColor4f(1, 1, 1, 1);

                }
            }
        }
    }

    /**
     * Called so that GL objects are rebuilt on the next draw. Only the mesh and the two textures
     * are cleared; the quads are kept.
     */
    public void recover(GL10 gl) {
        mTargetMesh = null;
        mDirectionTexture = null;
        mTextTexture = null;
    }

    /**
     * Altitude and the other values are forwarded to the transformation, but altitude itself is
     * not stored in a field here.
     */
    public void setLocation(double latitude, double longitude, double altitude, int accuracy, String timestamp) {
        Utils.log("Friend", "lat/lng="+Double.toString(latitude)+"/"+Double.toString(longitude)+", altitude="+Double.toString(altitude)+", accuracy="+Integer.toString(accuracy)+", timestamp="+timestamp);
        mLatitude = latitude;
        mLongitude = longitude;
        mAccuracy = accuracy;
        mTimestamp = timestamp;
        mTransformation.setLocation(mLatitude, mLongitude, altitude);
    }

    /**
     * The color and material setup runs only on a false-to-true edge and only while mColor is 0,
     * and that is the only time context is used. For example, turning a request on for the first
     * time assigns a color, and turning it off and on again reuses that color. Turning a request
     * on also clears the pending flag.
     */
    public void setRequest(boolean request, Context context) {
        boolean oldValue = mRequest;
        mRequest = request;

        if (mRequest && !oldValue) {
            if (mColor == 0) {
                mColor = FriendsManager.instance.getNextColor(context);
                mDiffuseColor = new float[]{Color.red(mColor) / 255.0f, Color.green(mColor) / 255.0f,
                        Color.blue(mColor) / 255.0f, 1.0f};
                float amb = Utils.getFloatFromResource(R.dimen.ARROW_AMBIENT_TERM, context);
                mAmbientColor = new float[]{Color.red(mColor) / 255.0f *amb, Color.green(mColor) / 255.0f * amb,
                        Color.blue(mColor) / 255.0f * amb, 1.0f};
                mSpecular = Utils.getFloatFromResource(R.dimen.ARROW_SPECULAR_TERM, context);
                mShininess = Utils.getFloatFromResource(R.dimen.ARROW_SHININESS_TERM, context);
            }
            setRequestPending(false);
        }

        if (mRequest != oldValue) {
            FriendsManager.instance.notifyDataSetChanged();
        }
    }

    public boolean getRequest() {
        return mRequest;
    }

    /**
     * Setting this to true refreshes the timestamp even if the flag was already pending, which
     * restarts the expiry window.
     */
    public void setRequestPending(boolean pending) {
        boolean oldValue = mRequestPending;
        mRequestPending = pending;
        if (mRequestPending) {
            mRequestPendingTime = System.currentTimeMillis();
        }

        if (mRequestPending != oldValue) {
            FriendsManager.instance.notifyDataSetChanged();
        }
    }

    /**
     * Expiry is checked lazily: once the elapsed milliseconds exceed the REQUEST_PENDING_TIME
     * resource, this getter clears the flag. That in turn notifies FriendsManager as a side
     * effect.
     */
    public boolean getRequestPending(Context context) {
        if (mRequestPending
                && System.currentTimeMillis() - mRequestPendingTime > Utils.getIntFromResource(R.integer.REQUEST_PENDING_TIME, context)) {
            setRequestPending(false);
        }
        return mRequestPending;
    }

    public void setShare(boolean share) {
        boolean oldValue = mShare;
        mShare = share;

        if (mShare != oldValue) {
            FriendsManager.instance.notifyDataSetChanged();
        }
    }
    
    public boolean getShare() {
        return mShare;
    }

    public void setName(String name) {
        mName = name;
    }
    
    public String getName() {
        return mName;
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }
    
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setShareDuration(int duration) {
        mShareDuration = duration;
    }

    public int getShareDuration() {
        return mShareDuration;
    }

    public boolean getShareDialogVisible() {
        return mIsShareDialogVisible;
    }

    public void setShareDialogVisible(boolean visible) {
        mIsShareDialogVisible = visible;
    }

    public int getColor() {
        return mColor;
    }

    public double getLatitude() {
        return mLatitude;
    }
    
    public double getLongitude() {
        return mLongitude;
    }

    public int getAccuracy() {
        return mAccuracy;
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates this Friend, so
     * setShare runs on that thread when the message is handled.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SETSHARE: {
                    if (msg.arg1 == 1) {
                        setShare(true);
                    } else {
                        setShare(false);
                    }
                    break;
                }
            }
        }
    };
      
}
