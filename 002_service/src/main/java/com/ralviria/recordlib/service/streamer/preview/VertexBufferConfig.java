/*
 * Static quad geometry for the overlay filters: positions as a float array, texture coordinates as
 * a ready direct buffer, and the count and stride values a draw call needs.
 */
package com.ralviria.recordlib.service.streamer.preview;

import java.nio.FloatBuffer;

/**
 * The quad the overlay filters draw: positions top edge first, with texture coordinates whose
 * (0, 0) is the first row of an uploaded bitmap.
 */
public class VertexBufferConfig {
    private static final int COORDS_PER_VERTEX = 2;
    private static final int SIZEOF_FLOAT = 4;

    /**
     * Top-left, top-right, bottom-left, bottom-right: the order that covers the quad as a
     * two-triangle strip.
     */
    public static float[] vertexCoords = {
            -1.0f, 1.0f,
            1.0f, 1.0f,
            -1.0f, -1.0f,
            1.0f, -1.0f,
    };

    public static final FloatBuffer TEXTURE_COORD_BUFFER = GLUtil.createFloatBuffer(new float[] {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    });
    /**
     * The same buffer object under a second name, so both names share one position.
     */
    public static final FloatBuffer textureCoordBuffer = TEXTURE_COORD_BUFFER;

    public static int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    public static int getVertexStride() {
        // 2 floats of 4 bytes give a stride of 8 bytes; getVertexCount gives 8 / 2 = 4.
        return COORDS_PER_VERTEX * SIZEOF_FLOAT;
    }

    public static int getVertexCount() {
        return vertexCoords.length / COORDS_PER_VERTEX;
    }
}
