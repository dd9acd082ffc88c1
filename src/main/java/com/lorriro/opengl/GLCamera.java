/*
 * Perspective camera: draw rebuilds the projection only after a setter or forceUpdateProjection
 * has flagged it, then resets the modelview and multiplies mTransformation in as the view. On GL11
 * contexts the projection is also read back into mProjMatrix. getTransformationInScreenSpace
 * combines mProjMatrix with the object and view matrices to turn scene points into viewport pixel
 * positions. On other contexts mProjMatrix stays identity.
 */
package com.lorriro.opengl;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLCamera implements Drawable
{
    protected float  mFov               = 45.0f;
    protected float  mNearPlane         = 1.0f;
    protected float  mFarPlane          = 15000000.0f;
    protected float  mRatio             = 2.5f;     
    protected Vec2   mViewportSize      = new Vec2(1.0, 1.0);
    protected boolean  mUpdateProjection  = true;     

    private float[] mProjMatrixFloats = new float[16];
    private GL_Transformation mProjMatrix = new GL_Transformation();

    protected GL_Transformation mTransformation = new GL_Transformation();


    @Override
    public void draw(GL10 gl)
    {
        if(mUpdateProjection)
            updateProjection(gl);

        // glLoadIdentity acts on the current matrix mode, which updateProjection leaves set to
        // modelview.
        gl.glLoadIdentity();
        mTransformation.apply(gl);
    }

    @Override
    public void recover(GL10 gl)
    {

    }

    protected void updateProjection(GL10 gl)
    {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, mFov, mRatio, mNearPlane, mFarPlane);
        mProjMatrix.loadIdentity();

        // Reading the matrix back needs GL11; on a plain GL10 context mProjMatrix stays identity.
        if(gl instanceof GL11)
        {
            GL11 gl11 = (GL11) gl;
            gl11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, mProjMatrixFloats, 0);
            mProjMatrix.setMatrix(mProjMatrixFloats);
        }

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        mUpdateProjection = false;
    }

    public void setFov(float fov)
    {
        mFov = fov;
        forceUpdateProjection();
    }

    public void setNearPlane(float nearPlane)
    {
        mNearPlane = nearPlane;
        forceUpdateProjection();
    }

    public void setFarPlane(float farPlane)
    {
        mFarPlane = farPlane;
        forceUpdateProjection();
    }

    public void setRatio(float ratio)
    {
        mRatio = ratio;
        forceUpdateProjection();
    }

    /**
     * This does not set mUpdateProjection, so call forceUpdateProjection when the new size must
     * reach the projection.
     */
    public void setViewPort(float width, float height)
    {
        mViewportSize.x = width;
        mViewportSize.y = height;
    }

    public void forceUpdateProjection()
    {
        mUpdateProjection = true;
    }

    public Vec3 getViewVector()
    {
        Vec3 forward = new Vec3(0, 0, -1);
        // rotateVecInverse applies the transposed rotation, which carries the camera's -Z look
        // direction back into scene space.
        Vec3 vec = mTransformation.rotateVecInverse(forward);
        return vec.normalize();
    }


    public Vec2 getTransformationInScreenSpace(GL_Transformation trans, Vec3 referenceVec)
    {
        Vec4 sceneCoord = new Vec4(referenceVec.x, referenceVec.y, referenceVec.z);

        sceneCoord = trans.multiply(sceneCoord);
        sceneCoord = mTransformation.multiply(sceneCoord);
        sceneCoord = mProjMatrix.multiply(sceneCoord);

        // behind this camera?
        if(sceneCoord.w < 0)
            return null;
        
        sceneCoord = sceneCoord.divideByW();

        // Maps normalized coordinates from -1..1 to 0..viewport size, with y pointing up; x=0 on a
        // 480-wide viewport gives 240.
        return new Vec2( (sceneCoord.x + 1.0) * 0.5 * mViewportSize.x, (sceneCoord.y + 1.0) * 0.5 * mViewportSize.y );
    }
    
    public Vec2 getViewportSize()
    {
        return mViewportSize;
    }
}
