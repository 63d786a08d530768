/*
 * Puts pixel data into 2D textures and returns the texture id to draw with. Both upload paths go
 * through bindTexture, which either binds the given id or creates and configures a new one, and
 * then replace the texture's whole level-0 image. The texture stays bound to GL_TEXTURE_2D
 * afterwards.
 */
package com.ralviria.recordlib.service.hardware.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;

/**
 * Uploads bitmaps and RGBA byte frames into 2D textures. GL thread only. A reuse id of -1 makes a
 * new texture; any other id is uploaded again in full, since the size may have changed.
 */
public class TextureLoader {

    /**
     * Per-context setup, called when a GL surface is created: byte frames are tightly packed.
     */
    public static void init() {
        // Unpack alignment is per-context GL state, so it has to be set again for each new
        // context.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    public static int loadTexture(Bitmap bitmap, int reuseId, boolean recycle) {
        return loadBitmapTexture(bitmap, reuseId, recycle);
    }

    public static int loadBitmapTexture(Bitmap bitmap, int reuseId, boolean recycle) {
        int textureId = bindTexture(reuseId);
        // The internal format and type come from the bitmap itself.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Recycling after the upload is possible because glTexImage2D has already copied the
        // pixels.
        if (recycle) {
            bitmap.recycle();
        }
        return textureId;
    }

    /**
     * data holds width x height RGBA pixels. format is not read: callers pass a length or a
     * rotation there, and the data is always RGBA.
     */
    public static int loadDataTexture(byte[] data, int width, int height, int format, int reuseId) {
        int textureId = bindTexture(reuseId);
        // data must hold at least width*height*4 bytes: 640x480 needs 1228800.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
        return textureId;
    }

    /**
     * Binds the reused texture, or a new one with linear filtering and clamped edges.
     */
    private static int bindTexture(int reuseId) {
        // A reused id keeps the filtering and wrap settings it had; only new textures get the
        // parameters below.
        if (reuseId != -1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, reuseId);
            return reuseId;
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
