/*
 * Builds a crop matrix from the shared camera preview size, preview degrees and display size,
 * caches the inputs it was built from, and multiplies it into each camera texture transform.
 * transform reads CameraSharedData on every call and rebuilds the crop only when those values
 * change and are all positive. init clears the cache so the next transform rebuilds.
 */
package com.ralviria.recordlib.service.hardware.matrix;

import android.opengl.Matrix;

import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

/**
 * Turns the camera texture transform into the one that fills the display without stretching: the
 * preview (width and height swapped at 90 and 270 degrees) is scaled about its centre and the
 * overhanging side is cropped, as view.CameraGLSurfaceView assumes for tap to focus.
 */
public class TextureMatrix {
    /**
     * Maps texture coordinates toward the centre; identity until the first valid sizes arrive.
     */
    private final float[] cropMatrix = new float[16];
    private final float[] result = new float[16];
    /**
     * Inputs the current crop was built from; 0 after init, which no valid size matches, so the
     * next valid sizes always rebuild.
     */
    private int previewWidth;
    private int previewHeight;
    private int previewDegrees;
    private int displayWidth;
    private int displayHeight;

    public TextureMatrix() {
        init();
    }

    /**
     * Starts over with no crop; the crop is computed again from the next sizes.
     */
    public void init() {
        Matrix.setIdentityM(cropMatrix, 0);
        previewWidth = 0;
        previewHeight = 0;
        previewDegrees = 0;
        displayWidth = 0;
        displayHeight = 0;
    }

    /**
     * Returns matrix x crop, in a buffer reused by the next call. While a size is 0 the crop
     * stays as it was.
     */
    public float[] transform(float[] matrix) {
        // The shared fields are read every call, so a size change takes effect on the next frame
        // without notifying this class.
        updateCrop(CameraSharedData.previewWidth, CameraSharedData.previewHeight,
                CameraSharedData.previewDegrees,
                CameraSharedData.displayWidth, CameraSharedData.displayHeight);
        // The crop is the right operand, so it acts on the texture coordinate first and the camera
        // matrix acts after it.
        Matrix.multiplyMM(result, 0, matrix, 0, cropMatrix, 0);
        return result;
    }

    private void updateCrop(int pw, int ph, int degrees, int dw, int dh) {
        if (pw <= 0 || ph <= 0 || dw <= 0 || dh <= 0) {
            return;
        }
        // Same inputs as last time: the cached crop is kept.
        if (pw == previewWidth && ph == previewHeight && degrees == previewDegrees
                && dw == displayWidth && dh == displayHeight) {
            return;
        }
        previewWidth = pw;
        previewHeight = ph;
        previewDegrees = degrees;
        displayWidth = dw;
        displayHeight = dh;

        // At 90 or 270 degrees the preview is compared as portrait: 1280x720 at 90 gives 720 /
        // 1280 = 0.5625.
        float previewRatio = degrees % 180 == 0 ? (float) pw / ph : (float) ph / pw;
        float viewRatio = (float) dw / dh;
        float scaleX = 1f;
        float scaleY = 1f;
        if (viewRatio > previewRatio) {
            // The view is wider: the width fills it and only the middle of the height shows.
            scaleY = previewRatio / viewRatio;
        } else {
            // The view is narrower or equal: full height, middle of the width. A 1080x2160 view
            // (0.5) against 0.5625 gives scaleX 0.889; equal ratios give 1.
            scaleX = viewRatio / previewRatio;
        }
        Matrix.setIdentityM(cropMatrix, 0);
        // Scales about (0.5, 0.5): u becomes 0.5 + s(u - 0.5), so with s = 0.889 it runs from
        // 0.056 to 0.944, cutting equal strips off both sides.
        Matrix.translateM(cropMatrix, 0, 0.5f, 0.5f, 0f);
        Matrix.scaleM(cropMatrix, 0, scaleX, scaleY, 1f);
        Matrix.translateM(cropMatrix, 0, -0.5f, -0.5f, 0f);
    }
}
