/*
 * Something drawn with a GL10 context, plus a recover call taking that context.
 */
package com.lorriro.opengl;

import javax.microedition.khronos.opengles.GL10;

public interface Drawable
{
    public void draw(GL10 gl);
    public void recover(GL10 gl);
}
