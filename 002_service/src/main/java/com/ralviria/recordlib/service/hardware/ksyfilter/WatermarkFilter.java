/*
 * Draws up to two bitmap overlays, preview and display, each as a textured quad whose alpha the
 * fragment shader scales by a per-overlay factor. Setters copy the caller's bitmap and build a
 * clip-space quad from fractional position and size. draw uploads pending copies through
 * updateTextures, then draws preview before display. Clearing a bitmap through a setter makes the
 * next draw delete its texture. displayTextureId is static, so all instances share one display
 * texture.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import com.ralviria.recordlib.service.hardware.filter.TextureLoader;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.preview.GLUtil;
import com.ralviria.recordlib.service.streamer.preview.VertexBufferConfig;

import java.nio.FloatBuffer;

/**
 * 可控透明度的Filter，主要添加水印使用。
 */
public class WatermarkFilter extends KSYImageFilter {

    /**
     * Static and shared by all instances; it only gates the error log in drawTexture.
     */
    public static boolean logEnabled = true;
    private volatile int alphaLocation = -1;

    /**
     * Fields are volatile so a setter's write is seen by the next draw even from another thread.
     */
    private volatile Bitmap displayBitmap;

    private volatile int previewTextureId = -1;
    private static volatile int displayTextureId = -1;
    private volatile float previewAlpha = 1.0f;
    private volatile float displayAlpha = 1.0f;
    private volatile Bitmap previewBitmap;

    private volatile FloatBuffer previewVertices;
    private volatile FloatBuffer displayVertices;


    public WatermarkFilter() {
        super(
                "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position =  aPosition;\n" +
                        "    vTextureCoord = aTextureCoord.xy;\n" +
                        "}\n",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform  float alpha;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "void main() {\n" +
                        " vec4 tc = texture2D(sTexture, vTextureCoord); tc.a = tc.a * alpha;" +
                        "    gl_FragColor =  tc;\n" +
                        "}\n");

    }

    @Override
    public void onInitialized() {
        // The fragment shader multiplies each sampled alpha by this uniform, so 0.5 halves the
        // overlay's opacity.
        alphaLocation = getUniformLocation("alpha");
        // Since the field is static, this also forgets the display texture for every other
        // instance.
        displayTextureId = -1;
        // An id of an earlier GL context means nothing here, so the next upload makes a new one.
        previewTextureId = -1;


    }

    /**
     * 用给定的顶点坐标和透明度绘制一张纹理
     */
    public void drawTexture(int textID, FloatBuffer pVertexArray, float alpha) {
        // Nothing is drawn for a texture not yet uploaded or a quad never built.
        if (textID == -1 || pVertexArray == null) {

            if (logEnabled) {
                Log.e("WaterMarkDrawer", "drawTexture textID or pVertexArray==null ,abandon");
            }
            return;
        }
        GLUtil.checkGlError("draw start");
        GLES20.glUseProgram(mGLProgId);
        GLUtil.checkGlError("glUseProgram");
        runPendingOnDrawTasks();

        // The sTexture sampler keeps its default unit 0, so the overlay texture is bound there.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textID);

        // Enable the "aPosition" vertex attribute.
        GLES20.glEnableVertexAttribArray(mAttribPosition);
        GLUtil.checkGlError("glEnableVertexAttribArray");
        // Connect vertexBuffer to "aPosition".
        int coordsPerVertex = VertexBufferConfig.getCoordsPerVertex();
        int vertexStride = VertexBufferConfig.getVertexStride();
        GLES20.glVertexAttribPointer(
                mAttribPosition, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, pVertexArray);
        GLUtil.checkGlError("glVertexAttribPointer");

        GLES20.glEnableVertexAttribArray(mAttribTextureCoord);
        GLUtil.checkGlError("glEnableVertexAttribArray");
        // Texture coordinates are two floats per vertex, hence the 8-byte stride.
        GLES20.glVertexAttribPointer(mAttribTextureCoord, 2, GLES20.GL_FLOAT, false, 8, VertexBufferConfig.TEXTURE_COORD_BUFFER);
        GLUtil.checkGlError("glVertexAttribPointer");


        GLES20.glUniform1f(alphaLocation, alpha);

        // The quad from buildVertexBuffer is ordered top-left, top-right, bottom-left,
        // bottom-right to suit a triangle strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, mFirstVertex, VertexBufferConfig.getVertexCount());
        GLUtil.checkGlError("glDrawArrays");


        GLES20.glDisableVertexAttribArray(mAttribPosition);
        GLES20.glDisableVertexAttribArray(mAttribTextureCoord);

    }

    public void draw() {
        // The first call only initializes and draws nothing; overlays appear from the second call.
        if (!mIsInitialized) {
            initialize();
        } else {
            // Uploads run here rather than in the setters, keeping GL calls on the drawing thread.
            updateTextures();
            if (previewTextureId != -1) {
                drawTexture(previewTextureId, previewVertices, previewAlpha);
            }
            if (displayTextureId != -1) {
                drawTexture(displayTextureId, displayVertices, displayAlpha);
            }
        }
    }

    /**
     * Uploads pending bitmaps and removes textures whose bitmap was cleared. Each bitmap is
     * recycled after upload but the field stays set, so it is not uploaded again and its texture
     * is kept until a setter clears the field. Each field is read once, so a bitmap a setter
     * stores during an upload is uploaded on the next call instead of being recycled unseen.
     */
    private boolean updateTextures() {
        Bitmap display = displayBitmap;
        Bitmap preview = previewBitmap;
        // With no bitmap set at all, both textures are deleted and nothing is uploaded.
        if (preview == null && display == null) {
            deleteTextures(1);
            return false;
        }
        if (displayTextureId != -1 && display == null) {
            deleteTextures(3);
        } else {
            if (display != null && !display.isRecycled()) {
                displayTextureId = TextureLoader.loadTexture(display, displayTextureId, false);
                display.recycle();
            }
        }


        if (previewTextureId != -1 && preview == null) {
            deleteTextures(2);
        } else {
            if (preview != null && !preview.isRecycled()) {
                previewTextureId = TextureLoader.loadTexture(preview, previewTextureId, false);
                preview.recycle();
            }
        }

        return true;

    }

    /**
     * which selects 1 for both textures, 2 for preview only, 3 for display only; ids of -1 are
     * skipped, every touched id ends at -1, and other values do nothing.
     */
    private void deleteTextures(int which) {
        switch (which) {
            case 1:
                if (displayTextureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{displayTextureId}, 0);
                }
                if (previewTextureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{previewTextureId}, 0);
                }
                displayTextureId = -1;
                previewTextureId = -1;
                break;
            case 2:
                if (previewTextureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{previewTextureId}, 0);
                }
                previewTextureId = -1;
                break;
            case 3:
                if (displayTextureId != -1) {
                    GLES20.glDeleteTextures(1, new int[]{displayTextureId}, 0);
                }
                displayTextureId = -1;
                break;
        }

    }

    /**
     * Positions are fractions of the frame from its top-left corner. A null or recycled bitmap
     * only clears the field, keeping the old quad and alpha, and the next draw deletes the preview
     * texture.
     */
    public void setPreviewWatermark(Bitmap bitmap, float startX, float startY, float width, float height, float alpha) {
        if (bitmap == null || bitmap.isRecycled()) {
            previewBitmap = null;
            return;
        }
        // A mutable copy is kept because updateTextures recycles what it uploads, so the caller's
        // bitmap is not the one recycled.
        previewBitmap = bitmap.copy(bitmap.getConfig(), true);


        previewVertices = buildVertexBuffer(startX, startY, width, height);
        this.previewAlpha = alpha;

    }

    public void setDisplayWatermark(Bitmap bitmap, float startX, float startY,
                                    float width, float alpha) {
        // Until displayWidth is positive the call does nothing, not even clearing an earlier
        // watermark.
        if (CameraSharedData.displayWidth <= 0) {
            return;
        }

        if (bitmap == null || bitmap.isRecycled()) {
            displayBitmap = null;
            return;
        }
        float xyratio = (float) CameraSharedData.displayWidth / (float) CameraSharedData.displayHeight;
        displayBitmap = bitmap.copy(bitmap.getConfig(), true);
        // Keeps the bitmap's aspect on screen: width 0.2, a 200x100 bitmap and a 1080x1920 display
        // give 0.2/200*100*0.5625 = 0.05625, which is 216x108 pixels.
        float height = width / bitmap.getWidth() * bitmap.getHeight() * xyratio;
        displayVertices = buildVertexBuffer(startX, startY, width, height);
        this.displayAlpha = alpha;


    }

    private static FloatBuffer buildVertexBuffer(float startX, float startY, float width, float height) {
        // Maps fractions with a top-left origin to clip space with y up: startX 0.1, startY 0.1,
        // width 0.2, height 0.05625 give left -0.8, right -0.4, top 0.8, bottom 0.6875.
        float left = -1.0f + 2.0f * startX;
        float right = left + 2.0f * width;
        float top = 1.0f - 2.0f * startY;
        float bottom = top - 2.0f * height;
        return GLUtil.createFloatBuffer(new float[]
                {left, top, right, top, left, bottom, right, bottom});
    }

    @Override
    public void onDestroy() {
        // Deletes both textures, including the shared static display one.
        deleteTextures(1);
    }

}
