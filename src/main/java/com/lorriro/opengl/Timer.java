package com.lorriro.opengl;

/**
 * Frame timer: update() sets dT to the milliseconds since the last update. The first update after
 * lastTime was reset to 0 gives a dT of 0.
 */
public class Timer {
	public static long dT = 0;
	public static long lastTime = 0;

	public static void update() {
		long now = System.currentTimeMillis();
		dT = lastTime == 0 ? 0 : now - lastTime;
		lastTime = now;
	}
}
