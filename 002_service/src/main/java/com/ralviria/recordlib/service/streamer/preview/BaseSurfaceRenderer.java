/*
 * Base GL renderer that draws a camera texture through an image filter and lets a render listener
 * swap in its own processed texture each frame. onSurfaceChanged stores the display size in the
 * static CameraSharedData fields, and onDrawFrame reads it back for the filter and the listener.
 * onSurfaceCreated rebuilds all GL state for each new context. configure must run before
 * onSurfaceCreated, because it creates the matrixHelper that onSurfaceCreated initializes. release
 * frees the image, watermark and overlay filters.
 */
package com.ralviria.recordlib.service.streamer.preview;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.hardware.filter.TextureLoader;
import com.ralviria.recordlib.service.hardware.ksyfilter.BaseStreamer;
import com.ralviria.recordlib.service.hardware.ksyfilter.BitmapOverlayFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.ByteArrayFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.ByteArrayOverlayFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.WatermarkFilter;
import com.ralviria.recordlib.service.hardware.matrix.TextureMatrix;
import com.ralviria.recordlib.service.streamer.StreamStateListener;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class BaseSurfaceRenderer extends BaseStreamer
        implements GLSurfaceView.Renderer {
    /**
     * image filter that draws the camera texture
     */
    protected KSYImageFilter imageFilter = null;
    /**
     * 4x4 matrix that SoftSurfaceRenderer refills from its SurfaceTexture on every frame before
     * drawing.
     */
    protected final float[] transformMatrix = new float[16];

    /**
     * Created by GLUtil.createExternalTexture in onSurfaceCreated; configure sets it to -1 until
     * then.
     */
    protected int textureId;
    /**
     * texture returned by the render listener, -10 until one was returned
     */
    public int processedTextureId = -10;
    /**
     * Counts onDrawFrame calls since the last onSurfaceCreated, which resets it to zero.
     */
    protected int frameCount;
    protected boolean prepared;
    /**
     * Copied from CameraSharedData once in configure; later changes to the shared values are not
     * picked up.
     */
    protected int targetWidth;
    protected int targetHeight;

    protected KSYStreamerConfig config;
    protected TextureMatrix matrixHelper;

    protected StreamStateListener renderListener;

    /**
     * Overlay filters, released and set to null by release, so the getters return null afterwards.
     */
    protected ByteArrayOverlayFilter mainFilter;
    protected BitmapOverlayFilter bitmapFilter;
    protected BitmapOverlayFilter secondBitmapFilter;
    protected ByteArrayFilter extraFilter;

    /**
     * active flag
     */
    protected volatile boolean active;
    /**
     * pause flag
     */
    protected volatile boolean paused;
    /**
     * mirror flag
     */
    protected volatile boolean mirrored;


    public BaseSurfaceRenderer() {
        // watermarkFilter is inherited from BaseStreamer; creating it here lets every
        // onSurfaceCreated call init on it.
        watermarkFilter = new WatermarkFilter();
    }

    public void setRenderListener(StreamStateListener listener) {
        renderListener = listener;
    }


    /**
     * Runs on the GL thread and publishes the new size to CameraSharedData, where onDrawFrame
     * reads it when rebuilding the filter and calling the listener.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("BaseSurfaceRenderer", "onSurfaceChanged " + width + "x" + height);
        GLES20.glViewport(0, 0, width, height);
        CameraSharedData.displayHeight = height;
        CameraSharedData.displayWidth = width;
        if (renderListener != null) {
            renderListener.onSizeChange(width, height);
        }
        if (imageFilter != null) {
            imageFilter.onSizeChanged(width, height);
        }
    }


    /**
     * Runs for each new GL context, so the texture loader, matrix, filter and camera texture are
     * all recreated here. The listener is sent the preview size, not the display size.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        TextureLoader.init();
        matrixHelper.init();
        imageFilter = updateFilter(imageFilter, 0);
        textureId = GLUtil.createExternalTexture();
        frameCount = 0;
        // -10 never equals the newly created texture id, so hasNewFrame is true until the listener
        // first returns textureId itself.
        processedTextureId = -10;
        if (renderListener != null) {
            renderListener.onSizeChange(CameraSharedData.previewWidth, CameraSharedData.previewHeight);
        }
        if (watermarkFilter != null) {
            watermarkFilter.init();
        }
    }

    /**
     * Draws nothing itself: it rebuilds the filter when the inherited dirty flag is set or no
     * filter exists yet. It then passes the camera texture to the listener, whose return value
     * becomes processedTextureId for the subclass to draw.
     */
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        if ((dirty) || (imageFilter == null)) {
            imageFilter = updateFilter(imageFilter, 0);
            imageFilter.onSizeChanged(CameraSharedData.displayWidth, CameraSharedData.displayHeight);
        }
        frameCount++;
        if (renderListener != null) {
            processedTextureId = renderListener.onFrameResult(textureId, CameraSharedData.displayWidth, CameraSharedData.displayHeight);
        }
    }

    protected void configure(KSYStreamerConfig config) {
        textureId = -1;
        this.config = config;
        this.targetWidth = CameraSharedData.targetWidth;
        this.targetHeight = CameraSharedData.targetHeight;
        prepared = false;
        matrixHelper = new TextureMatrix();
    }

    /**
     * True only with a listener whose last result differs from the camera texture. For example,
     * with textureId 5, a returned 5 gives false and the camera texture is drawn, while a returned
     * 9 gives true.
     */
    public boolean hasNewFrame() {
        if ((renderListener != null) && (textureId != processedTextureId))  {
            return true;
        }
        return false;
    }


    /**
     * imageFilter and watermarkFilter are released but kept, unlike the overlay filters, which are
     * nulled.
     */
    public void release() {
        if (imageFilter != null) {
            imageFilter.release();
        }
        if (watermarkFilter != null) {
            watermarkFilter.release();
        }
        if (mainFilter != null) {
            mainFilter.release();
            mainFilter = null;
        }
        if (extraFilter != null) {
            extraFilter.release();
            extraFilter = null;
        }
        if (bitmapFilter != null) {
            bitmapFilter.release();
            bitmapFilter = null;
        }
        if (secondBitmapFilter != null) {
            secondBitmapFilter.release();
            secondBitmapFilter = null;
        }
    }

    public ByteArrayOverlayFilter getMainFilter() {
        return mainFilter;
    }

    public ByteArrayFilter getExtraFilter() {
        return extraFilter;
    }


    /**
     *  set render state to active or not
     * @param active true to activate the renderer
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * @return true if the renderer is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param paused true to pause the renderer, otherwise false
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * @return true if the surfaceRenderer is pasued
     */
    public boolean isPaused() {
        return this.paused;
    }

    /**
     * @param mirrored true to set the mirror flag
     */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * @return true if the mirror flag is set
     */
    public boolean isMirrored() {
        return this.mirrored;
    }


}
