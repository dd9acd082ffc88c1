package com.lorriro.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.opengl.GLUtils;

import com.lorriro.common.Utils;

import java.nio.IntBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Wraps one GL texture handle. The resource-id cache, the GL pointer and the bind state are static
 * and shared by all instances.
 */
public class Texture {
	// The OpenGL ID
	int texture;

	// The 'TexelSize', U and V
	float texelWidth, texelHeight;

	// The list of already created textures and their ids
	static Vector<Integer> loadedTexResourceID = new Vector<Integer>();
	/**
	 * This list runs parallel to loadedTexResourceID: index i in both refers to the same texture.
	 */
	static Vector<Integer> loadedTexHandle = new Vector<Integer>();
	static int textureCount = 0;

	// The surface / activity context
	static Context context;

	// Helper var to avoid redundant glEnable / glDisable calls
	static boolean mEnabled = true;

	// The surface gl pointer
	static GL10 gl;

	// Active texture
	static int activeTexture;

	// Helper
	// Sometimes it is useful to start with a new clean texture list
	// For example if an surfaceview call was rebuilt and we have
	// Context and / or gl pointers changed
	static void cleanUp() {
		loadedTexResourceID.clear();
		loadedTexHandle.clear();

		// -1 makes the next bind() issue glBindTexture.
		activeTexture = -1;
		textureCount = 0;
	}

	public static void setContext(Context _context) {
		context = _context;
	}

	public static void setGL(GL10 _gl) {
		gl = _gl;
	}

	/**
	 * Returns false if the resource cannot be decoded. On a cache hit only texture is set;
	 * texelWidth and texelHeight keep their previous values.
	 */
	public boolean create(int resourceID) {
		boolean result = false;

		// indexOf compares the boxed Integers by value.
		int resIndex = loadedTexResourceID.indexOf(new Integer(resourceID)); // Check if we have already created this resourceID

		if (resIndex == -1) { // No we dont

			// Load the texture
			Bitmap image = BitmapFactory.decodeResource(context.getResources(), resourceID);

			if (image != null) {
				// get the texture dimensions
				int tile_height = image.getHeight();
				int tile_width = image.getWidth();

				// Calculate the TexelSize
				texelWidth = 1.0f / tile_width;
				texelHeight = 1.0f / tile_height;

				// Generate Texture
				IntBuffer textureList = IntBuffer.allocate(1);
				gl.glGenTextures(1, textureList);
				texture = textureList.get(0);
				// Bind texture
				gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);

				// Linear scale
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, image, 0);

				// Unbind texture
				gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				activeTexture = 0;

				result = true;

				// Store the resource id and the resolve handle
				textureCount++;

				// The lists only grow when textureCount exceeds their size. After cleanUp()
				// empties them, they grow again from zero.
				if (loadedTexResourceID.size() < textureCount) {
					loadedTexResourceID.setSize(textureCount);
					loadedTexHandle.setSize(textureCount);
				}

				loadedTexResourceID.set(textureCount - 1, new Integer(resourceID));
				loadedTexHandle.set(textureCount - 1, new Integer(texture));

			}
		} else { // Texture is already loaded
			texture = loadedTexHandle.elementAt(resIndex).intValue(); // Get the opengl  handle from the vector

			result = true;
		}

		return result;
	}

	/**
	 * Text textures are not cached, so every call generates a new GL texture, and deletes the text
	 * texture of an earlier call. The returned size is
	 * each text bound rounded up to a power of two, e.g. 150x30 becomes 256x32.
	 */
	public Vec2 create(String text) {
		Utils.log("Renderer", "create text texture");
		Paint paint = new Paint();
		paint.setTextSize(40);
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);
		paint.setARGB(0xff, 0xff, 0xff, 0xff);

		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);

		Vec2 result = new Vec2(); // the resulting size of our textures
		result.x = getNextPowerOfTwo(bounds.width());
		result.y = getNextPowerOfTwo(bounds.height());

		Bitmap bitmap = Bitmap.createBitmap((int) result.x, (int) result.y, Bitmap.Config.ARGB_4444);
		Canvas tempCanvas = new Canvas(bitmap);
		bitmap.eraseColor(Color.TRANSPARENT); // make the rest transparent
		paint.setTextAlign(Align.CENTER); // center the text on the canvas
		// The text is centred horizontally, with its baseline on the bottom edge of the bitmap.
		tempCanvas.drawText(text, (int) result.x / 2, (int) result.y, paint); // draw the text to the bitmap

		// a handle of the resource cache is shared, and stays
		if (texture != 0 && !loadedTexHandle.contains(texture))
			gl.glDeleteTextures(1, new int[] { texture }, 0);

		IntBuffer textureList = IntBuffer.allocate(1);
		gl.glGenTextures(1, textureList);
		texture = textureList.get(0);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		activeTexture = texture;

		// Nearest minification, linear magnification
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		// Clamp texture coordinates to the edge
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// The bitmap can be recycled once texImage2D has uploaded it.
		bitmap.recycle();

		return result;
	}

	/**
	 * Redundant GL calls are skipped using static state. Any glBindTexture or GL_TEXTURE_2D toggle
	 * made outside this class leaves that state out of step.
	 */
	public void bind(GL10 gl) {
		if (mEnabled == false) {
			mEnabled = true;
			gl.glEnable(GL10.GL_TEXTURE_2D); // Only call this if we need it
		}

		if (activeTexture != texture) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
			activeTexture = texture;
		}
	}

	public static void disable(GL10 gl) {
		if (mEnabled == true) {
			gl.glDisable(GL10.GL_TEXTURE_2D); // Only call this if we need it
			mEnabled = false;
		}
	}

	/**
	 * Returns 1 for num <= 1, and 128 for both 100 and 128. num must not exceed 2^30, or n
	 * overflows.
	 */
	public int getNextPowerOfTwo(int num) {
		int n = 1;
		while (n < num)
			n *= 2;

		return n;
	}
}
