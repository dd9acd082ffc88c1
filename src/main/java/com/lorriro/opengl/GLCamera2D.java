/*
 * Orthographic variant that maps one unit to one pixel over the viewport, origin bottom-left, with
 * sizes truncated to whole pixels.
 */
package com.lorriro.opengl;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

public class GLCamera2D extends GLCamera
{
    @Override
    protected void updateProjection(GL10 gl)
    {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluOrtho2D(gl, 0, (int)mViewportSize.x, 0, (int)mViewportSize.y);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        mUpdateProjection = false;
    }
}
