/*
 * Per-frame logic callback that receives the elapsed time of each frame.
 */
package com.lorriro.opengl;

public interface Updateable {

	public void update(float dt);
		
}
