package com.lorriro.opengl;

public class Quad extends Mesh {

static float screenWidth, screenHeight;
	
	/**
	 * Full-screen quad; screenWidth and screenHeight must be set first.
	 */
	void init()
	{
		init(0,0,screenWidth,screenHeight);
	}
	
	/**
	 *  creates a quad at the given position with the given size.
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	public void init(float x, float y, float width, float height) {
		// All four corners lie in the plane z = -1.
		float vertices[] = { x, y, -1.0f, // V1
				x+width, y, -1.0f, // V2
				x+width, y + height, -1.0f, // V3
				x, y + height, -1.0f // V4
		}; 
		
		// texture coordinates for V1..V4; v runs opposite to the vertex y axis
		float texVertices[] = { 0.0f, 1.0f, 
				1.0f, 1.0f, 
				1.0f, 0.0f, 
				0.0f, 0.0f,
		};
		// Java zero-fills the array. Both triangles, 0-1-2 and 0-2-3, run counterclockwise for
		// positive width and height.
		short indices[] = new short[2 * 3];

		// this is the kind of triangle mesh we have: -> (see below)
		// 3 <- 2
		// ^    |
		// |    v
		// 0 -> 1

		// triangle 1 (index 0 stays 0 -> V1)
		indices[1] = 1; // V2
		indices[2] = 2; // V3

		// triangle 2 (index 3 stays 0 -> V1)
		indices[4] = 2; // V3
		indices[5] = 3; // V4

		super.init(vertices, texVertices, indices);

	}

}
