/*
 * Same shape as Drawable, except the drawing method is draw2d.
 */
package com.lorriro.opengl;

import javax.microedition.khronos.opengles.GL10;

public interface Drawable2D
{
    public void draw2d(GL10 gl);
    public void recover(GL10 gl);
}
