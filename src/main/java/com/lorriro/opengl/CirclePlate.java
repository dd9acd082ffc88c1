/*
 * Builds a flat disc in the z=0 plane from one centre vertex and horizontalPieces rim vertices,
 * with one triangle per slice, and draws it with face culling switched off.
 */
package com.lorriro.opengl;

import javax.microedition.khronos.opengles.GL10;

public class CirclePlate extends Mesh
{
    public CirclePlate(float radius, int horizontalPieces)
    {
        double angle;

        angle = Math.toRadians(360.0f / horizontalPieces); 

        float[] vertices = new float[ (horizontalPieces + 1) * 3 ];
        vertices[0] = 0;
        vertices[1] = 0;
        vertices[2] = 0;
        // Rim vertex i sits at angle i*360/horizontalPieces, so 4 pieces put rim vertices at 90,
        // 180, 270 and 360 degrees.
        for(int i = 1; i <= horizontalPieces; i++)
        {
            vertices[i * 3 + 0] = (float)(Math.cos(i * angle) * radius);
            vertices[i * 3 + 1] = (float)(Math.sin(i * angle) * radius);
            vertices[i * 3 + 2] = 0;
        }
        
        short[] indices = new short[horizontalPieces * 3];
        for(int i = 0; i < horizontalPieces; i++)
        {
            indices[i * 3 + 0] = 0;
            
            indices[i * 3 + 1] = (short)(i + 1);
            // The last slice wraps back to rim vertex 1, so 4 pieces give triangles 0,1,2 0,2,3
            // 0,3,4 and 0,4,1.
            if(i != horizontalPieces - 1)
                indices[i * 3 + 2] = (short)(i + 2);
            else
                indices[i * 3 + 2] = 1;
        }
        
        super.init(vertices, null, indices);
    }


    @Override
    public void draw(GL10 gl)
    {
        // With culling off the plate shows from both sides; culling is switched back on afterwards
        // whatever its earlier state.
        gl.glDisable(GL10.GL_CULL_FACE);
        super.draw(gl);
        gl.glEnable(GL10.GL_CULL_FACE);
    }
}
