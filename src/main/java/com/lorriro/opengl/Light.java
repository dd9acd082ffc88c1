/*
 * Sets up fixed-function light 0 on each draw: lighting is switched on, and only the colour or
 * position already set is pushed to GL.
 */
package com.lorriro.opengl;

import javax.microedition.khronos.opengles.GL10;

public class Light implements Drawable
{
    private float[] mDiffuse  = null;
    private float[] mPosition = null;

    public Light()
    {
    }   

    @Override
    public void draw(GL10 gl)
    {
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);

        if(mDiffuse != null)
        {
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, mDiffuse, 0);
            // The diffuse colour doubles as the ambient term.
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, mDiffuse, 0);
        }
        if(mPosition != null)
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, mPosition, 0);
    }

    @Override
    public void recover(GL10 gl)
    {
    }

    public void setDiffuse(float red, float green, float blue)
    {
        mDiffuse = new float[] {red, green, blue, 1.0f};
    }

    public void setPosition(float x, float y, float z)
    {
        // w=1 makes this a positional light, which GL transforms by the modelview that is current
        // at draw time.
        mPosition = new float[] {x, y, z, 1.0f};
    }
}
