/*
 * A 4x4 matrix is stored as doubles in OpenGL column-major order, with the translation in elements
 * 12 to 14. translate, scale and rotate post-multiply through multMatrix, so the last call acts
 * first on vertices, as with the fixed-function GL calls. apply converts the matrix to floats and
 * multiplies it onto the current GL matrix.
 */
package com.lorriro.opengl;

import javax.microedition.khronos.opengles.GL10;

public class GL_Transformation
{
    public double[] mElement = new double[16];
    /**
     * Float copy that every apply call refills for glMultMatrixf.
     */
    public float[]  mElementf = new float[16];

    public GL_Transformation()
    {
        loadIdentity();
    }

    public void apply(GL10 gl)
    {
        // perform necessary type conversions. from double to float
        for(int i = 0; i < 16; i++)
            mElementf[i] = (float)mElement[i];

        gl.glMultMatrixf(mElementf, 0);
    }

    public void loadIdentity()
    {
        mElement[0] = 1;  mElement[1] = 0;  mElement[2]  = 0; mElement[3]  = 0;
        mElement[4] = 0;  mElement[5] = 1;  mElement[6]  = 0; mElement[7]  = 0;
        mElement[8] = 0;  mElement[9] = 0;  mElement[10] = 1; mElement[11] = 0;
        mElement[12] = 0; mElement[13] = 0; mElement[14] = 0; mElement[15] = 1;
    }

    public void translate(double tx, double ty, double tz)
    {
        double[] translateMatrix = { 1, 0, 0, 0,
                                     0, 1, 0, 0,
                                     0, 0, 1, 0,
                                     tx,ty,tz,1 };
        multMatrix(translateMatrix);
    }

    public void scale(double scaleFactor)
    {
        double[] scaleMatrix = { scaleFactor, 0, 0, 0,
                                  0, scaleFactor, 0, 0,
                                  0, 0, scaleFactor, 0,
                                  0, 0, 0, 1 };
        multMatrix(scaleMatrix);
    }



    // rotation angle is in degrees
    public void rotate(double angle, double x, double y, double z)
    {
        float singleStep = (float)Math.toRadians(angle);

        float c   = (float)Math.cos(singleStep);
        float s   = (float)Math.sin(singleStep);
        // The axis is normalized here, so any non-zero length works; a zero axis divides by zero
        // and fills the matrix with NaN.
        float len = (float)Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));

        x /= len;
        y /= len;
        z /= len;

        // The axis-angle rotation is written column by column; for 90 degrees about (0,0,1), c is
        // about 0 and s is 1, so the first column is (0,1,0) and x maps to y.
        double[] rotationMatrix = { x * x * (1.0f - c) + c,     y * x * (1.0f - c) + z * s, x * z * (1.0f - c) - y * s, 0,
                                    x * y * (1.0f - c) - z * s, y * y * (1.0f - c) + c,     y * z * (1.0f - c) + x * s, 0,
                                    x * z * (1.0f - c) + y * s, y * z * (1.0f - c) - x * s, z * z * (1.0f - c) + c,     0,
                                    0, 0, 0, 1 };

        multMatrix(rotationMatrix);
    }

    /**
     * Scratch copy shared by every multMatrix call.
     */
    private double[] tmpMatrix = new double[16];

    public void multMatrix(double[] m1)
    {
        // first, make copy of our current matrix...
        for(int i = 0; i < 16; i++)
            tmpMatrix[i] = mElement[i];

        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 4; j++)
            {
                // The entry at column i, row j is row j of the old matrix times column i of m1, so
                // the result is old * m1.
                mElement[(i*4) + j] = tmpMatrix[j]    * m1[(i*4)]     +
                                      tmpMatrix[j + 4]  * m1[(i*4) + 1] +
                                      tmpMatrix[j + 8]  * m1[(i*4) + 2] +
                                      tmpMatrix[j + 12] * m1[(i*4) + 3];
            }
        }
    }

    public Vec3 multiply(Vec3 v)
    {
        Vec3 sceneCoord = new Vec3();
        // The point is taken with w=1 and the bottom row is ignored, so no perspective divide
        // happens.
        sceneCoord.x = v.x * mElement[0] + v.y * mElement[4] + v.z * mElement[8] + mElement[12];
        sceneCoord.y = v.x * mElement[1] + v.y * mElement[5] + v.z * mElement[9] + mElement[13];
        sceneCoord.z = v.x * mElement[2] + v.y * mElement[6] + v.z * mElement[10] + mElement[14];
        return sceneCoord;
    }
    
    public Vec4 multiply(Vec4 v)
    {
        Vec4 sceneCoord = new Vec4();
        sceneCoord.x = v.x * mElement[0] + v.y * mElement[4] + v.z * mElement[8] + v.w * mElement[12];
        sceneCoord.y = v.x * mElement[1] + v.y * mElement[5] + v.z * mElement[9] + v.w * mElement[13];
        sceneCoord.z = v.x * mElement[2] + v.y * mElement[6] + v.z * mElement[10] + v.w * mElement[14];
        sceneCoord.w = v.x * mElement[3] + v.y * mElement[7] + v.z * mElement[11] + v.w * mElement[15];
        return sceneCoord;
    }

    public Vec3 rotateVecInverse(Vec3 v)
    {
        Vec3 result = new Vec3();
        // Multiplies by the transpose of the upper-left 3x3 and skips the translation; this equals
        // the inverse rotation only while that block has no scale.
        result.x = v.x * mElement[0] + v.y * mElement[1] + v.z * mElement[2];
        result.y = v.x * mElement[4] + v.y * mElement[5] + v.z * mElement[6];
        result.z = v.x * mElement[8] + v.y * mElement[9] + v.z * mElement[10];
        return result;
    }

    public double[] getArray()
    {
        // Returns the live backing array, so writes to it change this transformation.
        return mElement;
    }

    public void setMatrix(float[] e)
    {
        // Each of the first 16 floats is widened to double; e needs at least 16 entries.
        for(int i = 0; i < 16; i++)
            mElement[i] = e[i];
    }

    public double getDistFromOrigin()
    {
        // Length of the translation part; a translation of (3, 4, 0) gives 5.
        return Math.sqrt(Math.pow(mElement[12], 2) + Math.pow(mElement[13], 2) + Math.pow(mElement[14], 2));
    }
    
    public Vec3 getTranslation()
    {
        return new Vec3(mElement[12], mElement[13], mElement[14]);
    }
}
