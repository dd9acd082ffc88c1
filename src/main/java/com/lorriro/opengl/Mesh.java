package com.lorriro.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * 
 * Represents a set of vertex arrays (vertices, normals, texture coordinates) which can be drawn via DrawElements.
 */
public class Mesh implements Drawable {
	/**
	 * Each vertex holds three floats here, each texture coordinate two and each normal three.
	 * Every three indices form one triangle.
	 */
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mTexCoordBuffer;
	private FloatBuffer mNormalBuffer;
	private ShortBuffer mIndexBuffer;
	/**
	 * When true, draw sets up no arrays and draws nothing of its own.
	 */
	boolean useHardwareBuffers = false;
	/**
	 * Both draw and computeNormals read this. Changing it after init does not recompute the stored
	 * normals.
	 */
	private boolean mCCW_VertexWinding = true;
	
	private GL_Transformation mTransformation = null;

	/**
	 * All meshes share this field. draw uses its own parameter instead.
	 */
	static GL10 gl;

	public void setCCW_VertexWinding(boolean CCW_VertexWinding) {
		this.mCCW_VertexWinding = CCW_VertexWinding;
	}
	
	/**
	 * transformations
	 */
	public void setTransformation(GL_Transformation mTransformation) {
		this.mTransformation = mTransformation;
	}

	public void recover(GL10 gl) {

	}

	public static void setGL(GL10 _gl) {
		gl = _gl;
	}

	/**
	 * Builds the mesh from vectors. The vectors are converted to arrays of primitives first.
	 * 
	 * @param vertices
	 * @param texCoords
	 * @param indices
	 */
	public void init(Vector<Float> vertices, Vector<Float> texCoords, Vector<Short> indices) {
		init(vertices, texCoords, null, indices);
	}
	
	
	/**
	 * Builds the mesh from vectors. The vectors are converted to arrays of primitives first.
	 * 
	 * @param vertices
	 * @param texCoords
	 * @param normals
	 * @param indices
	 */
	public void init(Vector<Float> vertices, Vector<Float> texCoords, Vector<Float> normals, Vector<Short> indices) {

		// storing values in arrays of primitives
		float[] primVertices = new float[vertices.size()];
		// texCoords and indices must not be null on this path; only normals may be.
		float[] primTexCoords = new float[texCoords.size()];
		float[] primNormals = null;
		
		short[] primIndices = new short[indices.size()];
		for (int i = 0; i < vertices.size(); i++)
			primVertices[i] = vertices.elementAt(i);
		for (int i = 0; i < texCoords.size(); i++)
			primTexCoords[i] = texCoords.elementAt(i);
		if (normals != null)
		{
			primNormals = new float[normals.size()];
			for (int i = 0; i < normals.size(); i++)
				primNormals[i] = normals.elementAt(i);
		}
		for (int i = 0; i < indices.size(); i++)
			primIndices[i] = indices.elementAt(i);

		init(primVertices, primTexCoords, primNormals, primIndices);
	}

	public void init(FloatBuffer _mVertexBuffer, FloatBuffer _mTexCoordBuffer, ShortBuffer _mIndexBuffer) {
		init(_mVertexBuffer, _mTexCoordBuffer, null, _mIndexBuffer);
	}
	
	/**
	 * if you have prepared your data in buffers you can use this method.
	 * 
	 * @param _mVertexBuffer
	 * @param _mTexCoordBuffer
	 * @param normalBuffer 
	 * @param _mIndexBuffer
	 */
	public void init(FloatBuffer _mVertexBuffer, FloatBuffer _mTexCoordBuffer, FloatBuffer normalBuffer, ShortBuffer _mIndexBuffer) {
		
		// The buffers are kept by reference, so rewinding them to 0 also moves the caller's
		// position. All four are assigned before computeNormals, which reads the vertex and index
		// buffers.
		mVertexBuffer = _mVertexBuffer;
		mTexCoordBuffer = _mTexCoordBuffer;
		mNormalBuffer = normalBuffer;
		mIndexBuffer = _mIndexBuffer;

		mVertexBuffer.position(0);
		mTexCoordBuffer.position(0);
		mIndexBuffer.position(0);
		if (mNormalBuffer != null)
			mNormalBuffer.position(0);
		else
		{
			// NO NORMALS -> COMPUTE THEM!
			computeNormals();
		}
		
	}
	
	public void init(float[] vertices, float[] texCoords, short[] indices) {
		init(vertices, texCoords, null, indices);
	}

	/**
	 * if your source data is in arrays of primitives you can use this method.
	 * 
	 * @param vertices
	 * @param texCoords
	 * @param normals
	 * @param indices
	 */
	public void init(float[] vertices, float[] texCoords, float[] normals, short[] indices) {
		// a float is 4 bytes, therefore we multiply the number if
		// vertices with 4.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		// Direct, native-order buffers let GL read the floats in place, in the platform's byte
		// order.
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asFloatBuffer();
		// put leaves the position at the end; the rewind below lets GL start at the first element.
		mVertexBuffer.put(vertices);
		mVertexBuffer.position(0);

		// texture mapping:
		if (texCoords != null)
		{
			// With null texCoords, any previous texture buffer is kept.
			ByteBuffer tbb = ByteBuffer.allocateDirect(texCoords.length * 4);
			tbb.order(ByteOrder.nativeOrder());
			mTexCoordBuffer = tbb.asFloatBuffer();
			mTexCoordBuffer.put(texCoords);
			mTexCoordBuffer.position(0);
		}
		
		// index buffer
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		// Two bytes per short, e.g. 6 indices take 12 bytes.
		ibb.order(ByteOrder.nativeOrder());
		mIndexBuffer = ibb.asShortBuffer();
		mIndexBuffer.put(indices);
		mIndexBuffer.position(0);

		
		// computing normals can take a while for larger meshes!
		if (normals != null)
		{
			ByteBuffer nbb = ByteBuffer.allocateDirect(normals.length * 4);
			nbb.order(ByteOrder.nativeOrder());
			mNormalBuffer = nbb.asFloatBuffer();
			mNormalBuffer.put(normals);
			mNormalBuffer.position(0);
		}
		else
		{
			// NO NORMALS -> COMPUTE THEM!
			computeNormals();
		}

	}

	/**
	 * This method makes an OpenGL call which draws the stored data as a mesh
	 */
	public void draw(GL10 gl) {
		// Clockwise front faces apply only to this mesh; the last step restores CCW.
		if (!mCCW_VertexWinding)
			gl.glFrontFace(GL10.GL_CW);
		// check whether we have transformations -> if so apply them!
		if (mTransformation != null) {
			// Pushed so the transformation stays local to this mesh; matched by the pop below.
			gl.glPushMatrix();
			mTransformation.apply(gl);
						
		}
		
		if (mVertexBuffer != null || mTexCoordBuffer != null || mIndexBuffer != null) {
			if (!useHardwareBuffers) {
				// Client states are global, so each one is switched on or off on every draw rather
				// than left over from the previous mesh.
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				if (mTexCoordBuffer != null)
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				else
					gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				if (mNormalBuffer != null)
					gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
				else
					gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);

				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
				if (mTexCoordBuffer != null)
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
				if (mNormalBuffer != null)
					gl.glNormalPointer(GL10.GL_FLOAT, 0, mNormalBuffer);
				// The whole capacity is the count, so the index buffer must hold a multiple of
				// three indices.
				gl.glDrawElements(GL10.GL_TRIANGLES, mIndexBuffer.capacity(), GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
			}
		}
		if (mTransformation != null)
			gl.glPopMatrix();	
				
		if (!mCCW_VertexWinding)
			gl.glFrontFace(GL10.GL_CCW);

	}

	public GL_Transformation getTransformation() {
		return mTransformation;
	}
	

	/**
	 * computes normals based on the index and vertex buffers. uses CW or CCW vertex winding
	 */
	private void computeNormals() {
		// Averages face normals into smooth per-vertex normals; every triangle counts equally,
		// whatever its area. Indices must be below the vertex count.
		Vec3 v1 = new Vec3();
		Vec3 v2 = new Vec3();

		// One accumulator per vertex, e.g. 12 vertex floats give 4.
		ArrayList<Vec3> vertexNormals = new ArrayList<Vec3>(mVertexBuffer.capacity()/3);
		
		
		// create list of corresponding normals faces for later averaging
		for (int i = 0; i < mVertexBuffer.capacity()/3; i++) {
			Vec3 v = new Vec3();
			v.x = 0.0;
			v.y = 0.0;
			v.z = 0.0;
			vertexNormals.add(v);
		}

		// iterate over all triangles determine the normal for a triangle. Therefore use the cross product of two vectors!  
		for (int i = 0; i < mIndexBuffer.capacity(); i += 3) {
			int indexV1 = mIndexBuffer.get(i);
			int indexV2 = mIndexBuffer.get(i + 1);
			int indexV3 = mIndexBuffer.get(i + 2);
			
			// edge vectors from the first vertex of the triangle
			v1.x = mVertexBuffer.get(indexV2 * 3) - mVertexBuffer.get(indexV1 * 3);
			v1.y = mVertexBuffer.get(indexV2 * 3 + 1) - mVertexBuffer.get(indexV1 * 3 + 1);
			v1.z = mVertexBuffer.get(indexV2 * 3 + 2) - mVertexBuffer.get(indexV1 * 3 + 2);
			v2.x = mVertexBuffer.get(indexV3 * 3) - mVertexBuffer.get(indexV1 * 3);
			v2.y = mVertexBuffer.get(indexV3 * 3 + 1) - mVertexBuffer.get(indexV1 * 3 + 1);
			v2.z = mVertexBuffer.get(indexV3 * 3 + 2) - mVertexBuffer.get(indexV1 * 3 + 2);

			// taking CW or CCW vertex winding into account
			Vec3 newNormal;
			// V1=(0,0,0), V2=(1,0,0), V3=(0,1,0) gives (1,0,0)×(0,1,0) = (0,0,1), facing the
			// viewer for a counterclockwise triangle. Swapping the operands flips it for CW
			// winding.
			if (mCCW_VertexWinding)
				newNormal = v1.cross(v2).normalize();
			else
				newNormal = v2.cross(v1).normalize();

			// adding face normal to corresponding vertices...
			vertexNormals.set(indexV1, vertexNormals.get(indexV1).add(newNormal));
			// A vertex shared by several triangles collects each of their face normals.
			vertexNormals.set(indexV2, vertexNormals.get(indexV2).add(newNormal));
			vertexNormals.set(indexV3, vertexNormals.get(indexV3).add(newNormal));
		}

		// noting it all down in the array
		ByteBuffer nbb = ByteBuffer.allocateDirect(mVertexBuffer.capacity() * 4);
		nbb.order(ByteOrder.nativeOrder());
		mNormalBuffer = nbb.asFloatBuffer();

		// normalize averaged normals and write it to buffer
		for (int i = 0; i < vertexNormals.size(); i++)
		{
			Vec3 v = vertexNormals.get(i).normalize();
			mNormalBuffer.put(new float[] {(float) v.x, (float) v.y, (float) v.z});
		}
		mNormalBuffer.position(0);
	}

}
