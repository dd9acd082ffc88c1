/*
 * Each GL11 method called on gl lands in invoke, which stores the call's name and a copy of its
 * arguments at the same index of names and args, so a test finds a call's arguments with
 * args.get(names.indexOf(name)). Until glFrustumf has been called, a projection read-back gives
 * all zeros.
 */
package com.lorriro.opengl;

import android.opengl.Matrix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

/**
 * A GL context stand-in for tests, as a device's GL would be driven: it records every call and
 * answers the projection matrix set by glFrustumf, since GLCamera reads it back, and hands out
 * texture handles 1, 2, 3, ...
 */
public class RecordingGL implements InvocationHandler {
    /**
     * Parallel to args: entry i of both lists describes the same call.
     */
    public final List<String> names = new ArrayList<>();
    public final List<Object[]> args = new ArrayList<>();
    private final float[] mProjection = new float[16];
    private int mLastTexture = 0;
    public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] {GL11.class}, this);

    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) {
        String name = method.getName();
        if (name.equals("glFrustumf")) {
            // Builds the same frustum matrix that GL would, so a later glGetFloatv read-back
            // matches.
            Matrix.frustumM(mProjection, 0, (float) arguments[0], (float) arguments[1], (float) arguments[2],
                    (float) arguments[3], (float) arguments[4], (float) arguments[5]);
        } else if (name.equals("glGetFloatv") && (int) arguments[0] == GL11.GL_PROJECTION_MATRIX) {
            // Writes at the caller's offset (the third argument), not at index 0.
            System.arraycopy(mProjection, 0, (float[]) arguments[1], (int) arguments[2], 16);
        } else if (name.equals("glGenTextures")) {
            ((IntBuffer) arguments[1]).put(0, ++mLastTexture);
        }
        names.add(name);
        // A shallow copy: arrays and buffers passed as arguments are still shared with the caller.
        // Calls without arguments arrive as null and are stored as an empty array.
        args.add(arguments == null ? new Object[0] : arguments.clone());
        Class<?> type = method.getReturnType();
        // Returning null for an int or boolean result would fail when unboxed, so these get 0 and
        // false.
        if (type == int.class) return 0;
        if (type == boolean.class) return false;
        return null;
    }

    /**
     * The projection and the texture counter are kept, so handles keep rising across clears.
     */
    public void clear() {
        names.clear();
        args.clear();
    }

    public int count(String name) {
        int n = 0;
        for (String call : names) if (call.equals(name)) n++;
        return n;
    }
}
