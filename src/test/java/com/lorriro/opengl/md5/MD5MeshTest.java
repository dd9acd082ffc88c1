/*
 * Loads the test mesh through Character with GL calls going to the recorder, then checks the
 * vertex array and draw call that draw hands to GL.
 */
package com.lorriro.opengl.md5;

import static org.junit.Assert.*;

import com.lorriro.opengl.RecordingGL;
import com.lorriro.opengl.Renderer;
import com.lorriro.opengl.Texture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;

@RunWith(RobolectricTestRunner.class)
public class MD5MeshTest {
    private final RecordingGL recorder = new RecordingGL();

    @Before
    public void setUp() {
        Renderer.setContext(RuntimeEnvironment.getApplication());
        Texture.setContext(RuntimeEnvironment.getApplication());
        // Texture uses the same recorder, so textures created while loading are recorded too.
        Texture.setGL(recorder.gl);
    }

    /** The vertices that the mesh hands to GL when drawn. */
    private float[] drawnVertices() {
        // Takes the first glVertexPointer call; its fourth argument is the buffer GL would read.
        int i = recorder.names.indexOf("glVertexPointer");
        FloatBuffer buffer = (FloatBuffer) recorder.args.get(i)[3];
        float[] vertices = new float[buffer.capacity()];
        // The absolute bulk get reads the whole buffer without moving its position.
        buffer.get(0, vertices);
        return vertices;
    }

    @Test
    public void characterLoadsTheTestMeshWithItsSkeleton() {
        Character character = new Character();
        assertTrue(character.load("testmesh"));
        character.draw(recorder.gl);
        // the file's weights (x, y, z) become vertices (x, z, y)
        assertArrayEquals(new float[] {-1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0}, drawnVertices(), 1e-6f);
        // Exactly one indexed draw, so the mesh goes out in a single call.
        assertEquals(1, recorder.count("glDrawElements"));
    }
}
