package com.lorriro.opengl;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextureTest {
    private final RecordingGL recorder = new RecordingGL();

    @Before
    public void setUp() {
        Texture.setContext(RuntimeEnvironment.getApplication());
        Texture.setGL(recorder.gl);
        Texture.cleanUp();
    }

    /** Whether binding the texture reaches GL, or is skipped as bound already. */
    private boolean bindReachesGL(Texture texture) {
        recorder.clear();
        texture.bind(recorder.gl);
        return recorder.count("glBindTexture") == 1;
    }

    @Test
    public void bindFollowsWhatCreatingATextureLeftBound() {
        Texture arrow = new Texture();
        arrow.create(R.drawable.direction);
        assertTrue(bindReachesGL(arrow));
        assertFalse(bindReachesGL(arrow));
        // loading a mesh's texture unbinds the arrow, and so does a new label
        new Texture().create(R.drawable.testtexture);
        assertTrue(bindReachesGL(arrow));
        Texture label = new Texture();
        label.create("Anna");
        assertTrue(bindReachesGL(arrow));

        // a new text for the label deletes the old text's texture, not the arrow's
        int anna = label.texture;
        recorder.clear();
        label.create("Ben");
        assertEquals(1, recorder.count("glDeleteTextures"));
        assertEquals(anna, ((int[]) recorder.args.get(recorder.names.indexOf("glDeleteTextures"))[1])[0]);
    }
}
