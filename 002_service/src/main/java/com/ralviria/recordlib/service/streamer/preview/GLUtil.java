/*
 * Static helpers for GLES 2.0 code: making a texture that camera frames can stream into, turning
 * failed GL calls into exceptions, building vertex buffers GL can read, and logging missing shader
 * locations. Every GL call here must run on a thread with a current GL context.
 */
package com.ralviria.recordlib.service.streamer.preview;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Small GLES 2.0 helpers shared by the renderers and filters.
 */
public class GLUtil {
    private static final String TAG = "GLUtil";
    private static final int SIZEOF_FLOAT = 4;

    /**
     * Creates a texture for a SurfaceTexture to stream camera frames into. GL thread only.
     */
    public static int createExternalTexture() {
        int[] textures = new int[1];
        // Texture names belong to the current context and are only valid there.
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");

        int texId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        checkGlError("glBindTexture " + texId);

        // Linear filtering with clamp-to-edge wrapping; external textures accept only
        // clamp-to-edge wrapping.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
        // Unbinding leaves the external target free, so later texture calls on this thread do not
        // alter the new texture.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return texId;
    }

    /**
     * Logs and throws when the last GL call failed.
     */
    public static void checkGlError(String op) {
        // glGetError returns and clears one flag per call, so an error from an earlier unchecked
        // call can show up here under this label.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * A direct buffer in native order holding the coordinates, positioned at 0.
     */
    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Direct and in native order because GL reads the memory itself; 8 floats take 32 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * SIZEOF_FLOAT);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        // put leaves the position at the end, and GL would read from there.
        fb.position(0);
        return fb;
    }

    /**
     * Logs a location the program does not have (-1); GL ignores writes to it.
     */
    public static void checkLocation(int location, String label) {
        // Only logs, so drawing goes on with the missing attribute or uniform.
        if (location < 0) {
            Log.e(TAG, "Unable to locate '" + label + "' in program");
        }
    }
}
