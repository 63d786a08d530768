/*
 * Draws the camera preview on the GL render thread and layers bitmap and byte-array filters over
 * it. When the surface is created, the texture id made by the base class goes to the camera
 * encoder. Each frame first releases the bitmap filters queued by setOverlayBitmap or
 * setLogoBitmap. Once the encoder reports the preview ready, it lays out the logo, overlay and
 * main filters, latches and draws the camera image, then lays out the inset filter.
 * HardwareStreamer builds the byte-array filters and turns active and mirrored on.
 */
package com.ralviria.recordlib.service.hardware;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.ralviria.recordlib.service.hardware.ksyfilter.BitmapOverlayFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.ByteArrayFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.ByteArrayOverlayFilter;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.streamer.preview.BaseSurfaceRenderer;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CameraPreviewRenderer extends BaseSurfaceRenderer {

    private CameraEncoder cameraEncoder;
    /**
     * While true, the next frame drawn with a ready preview emits KSYVIDEO_INIT_DONE and sets it
     * to false. setFirstFrameReported(true) arms it again.
     */
    private boolean firstFrameReported = true;
    private BitmapOverlayFilter pipOverlayFilter;
    /**
     * Logo and overlay filters that a new bitmap replaced; the next draw releases them on the GL
     * thread, where their textures can be deleted.
     */
    private final List<BitmapOverlayFilter> replacedFilters = new ArrayList<BitmapOverlayFilter>();

    /**
     * Settings come from the encoder's config. createPipFilter later reads the inset rectangle
     * from that config.
     */
    public CameraPreviewRenderer(CameraEncoder cameraEncoder) {
        this.cameraEncoder = cameraEncoder;
        configure(cameraEncoder.getConfig());
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        super.onSurfaceCreated(gl10, eglConfig);
        // Runs after super, which sets textureId, so the encoder gets the id that the preview
        // draws from.
        cameraEncoder.setTextureId(textureId);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        super.onSurfaceChanged(gl10, width, height);
        GLES20.glViewport(0, 0, width, height);

        if (cameraEncoder != null) {
            cameraEncoder.onSurfaceChanged();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // A failing base draw is reported as KSYVIDEO_RENDER_EXCEPTION, but the rest of this frame
        // still runs.
        try {
            super.onDrawFrame(gl10);
        } catch (Exception e) {
            e.printStackTrace();
            StreamStatusEventHandler.getInstance().emitEvent(RecorderConstants.KSYVIDEO_RENDER_EXCEPTION, 0, 0, null);
        }

        // Runs before any drawing, so filters swapped out since the last frame are released on
        // this GL thread. The lock matches replace(), which adds to the same list.
        synchronized (replacedFilters) {
            for (BitmapOverlayFilter replaced : replacedFilters) {
                replaced.release();
            }
            replacedFilters.clear();
        }

        // Nothing below runs until the encoder reports the preview ready, so the first-frame event
        // and all overlay layout wait for it.
        if (cameraEncoder.isPreviewReady()) {
            if (firstFrameReported) {
                StreamStatusEventHandler.getInstance().emitEvent(RecorderConstants.KSYVIDEO_INIT_DONE, 0, 0, null);
                firstFrameReported = false;
            }

            try {
                if (bitmapFilter != null) {
                    bitmapFilter.updateLayout();
                }

                // The overlay bitmap filter is laid out only while paused. Once paused is off, the
                // next ready frame releases it and clears it.
                if (paused && secondBitmapFilter != null) {
                    secondBitmapFilter.updateLayout();
                } else if (!paused && secondBitmapFilter != null) {
                    secondBitmapFilter.release();
                    secondBitmapFilter = null;
                }

                // If the main byte-array filter throws during layout, it is released and set to
                // null, so it stays off until createTextureFilter builds another one. Turning
                // active off also releases it.
                if (active && mainFilter != null) {
                    try {
                        mainFilter.updateLayout();
                    } catch (Exception e) {
                        mainFilter.release();
                        mainFilter = null;
                    }
                } else if (!active && mainFilter != null) {
                    mainFilter.release();
                    mainFilter = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                StreamStatusEventHandler.getInstance().emitEvent(RecorderConstants.KSYVIDEO_PIP_EXCEPTION, 0, 0, null);
            }

            try {
                // Latches the newest camera image before this frame draws it.
                cameraEncoder.getSurfaceTexture().updateTexImage();
            } catch (Exception e) {
                e.printStackTrace();
            }

            cameraEncoder.getSurfaceTexture().getTransformMatrix(transformMatrix);

            // Draws the processed texture when hasNewFrame reports one, otherwise the raw camera
            // texture. Both go through the SurfaceTexture matrix passed via matrixHelper.
            if (hasNewFrame()) {
                imageFilter.draw(processedTextureId, matrixHelper.transform(transformMatrix));
            } else {
                imageFilter.draw(textureId, matrixHelper.transform(transformMatrix));
            }

            try {
                if (pipOverlayFilter != null) {
                    pipOverlayFilter.updateLayout();
                }

                // The inset filter follows mirrored the way mainFilter follows active: it is laid
                // out while the flag is set, and released when the flag is cleared or when its
                // layout throws.
                if (mirrored && extraFilter != null) {
                    try {
                        extraFilter.updateLayout();
                    } catch (Exception e) {
                        extraFilter.release();
                        extraFilter = null;
                    }
                } else {
                    if (!mirrored && extraFilter != null) {
                        extraFilter.release();
                        extraFilter = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setFirstFrameReported(boolean reported) {
        firstFrameReported = reported;
    }

    public void createTextureFilter(int width, int height) {
        // Width and height are the size of the first raw frame that HardwareStreamer received.
        mainFilter = new ByteArrayOverlayFilter();
        mainFilter.setSize(width, height);
    }

    public void createPipFilter(int width, int height) {
        // The first argument is false, and the rectangle is the RTC picture-in-picture area from
        // config.
        extraFilter = new ByteArrayFilter(false,
            config.getRTCPipLeft(), config.getRTCPipTop(),
            config.getRTCPipWidth(), config.getRTCPipHeight());
        extraFilter.setSize(width, height);
    }

    /**
     * Queues the current overlay filter for release on the draw thread before swapping in the new
     * one, so its texture is deleted where the GL context lives.
     */
    public void setOverlayBitmap(Bitmap bitmap) {
        replace(secondBitmapFilter);
        secondBitmapFilter = new BitmapOverlayFilter(bitmap);
    }

    /**
     * Same hand-off as setOverlayBitmap. The second constructor argument is true only for the
     * logo.
     */
    public void setLogoBitmap(Bitmap bitmap) {
        replace(bitmapFilter);
        bitmapFilter = new BitmapOverlayFilter(bitmap, true);
    }

    private void replace(BitmapOverlayFilter filter) {
        // A null slot queues nothing, so the first call for a slot only installs the new filter.
        if (filter != null) {
            synchronized (replacedFilters) {
                replacedFilters.add(filter);
            }
        }
    }

    /**
     * Unlike setLogoBitmap, this releases the filter at once on the calling thread rather than
     * queuing it. Later frames skip the logo because the field is null.
     */
    public void releaseLogo() {
        if (bitmapFilter != null) {
            bitmapFilter.release();
            bitmapFilter = null;
        }
    }
}
