/*
 * Renderer that feeds camera frames from a SurfaceTexture into the GL view. Frame-available
 * callbacks and the SurfaceTexture creation request go through a RenderHandler on a dedicated
 * HandlerThread. That thread builds the SurfaceTexture over the GL texture, tells the streamer,
 * and asks the GLSurfaceView to render. On the GL thread, onDrawFrame latches the newest image,
 * then draws either the listener's texture or the camera texture, followed by the watermark.
 * setGLSurfaceView must be called before frames arrive, since each frame ends in requestRender on
 * that view.
 */
package com.ralviria.recordlib.service.streamer.preview;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ralviria.recordlib.service.core.CameraStreamerImpl;
import com.ralviria.recordlib.service.hardware.ksyfilter.WatermarkFilter;

import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SoftSurfaceRenderer extends BaseSurfaceRenderer
        implements SurfaceTexture.OnFrameAvailableListener {
    private SurfaceTexture surfaceTexture;
    private boolean textureReady = false;
    private GLSurfaceView glSurfaceView;

    /**
     * Started in the constructor and quit in release; every handler message runs on this thread.
     */
    private HandlerThread renderThread = new HandlerThread("SurfaceRender");
    private RenderHandler renderHandler;
    private CameraStreamerImpl source;


    public SoftSurfaceRenderer(CameraStreamerImpl streamer) {
        super();
        // configure also creates the matrixHelper that onSurfaceCreated needs.
        configure(streamer.getConfig());
        source = streamer;

        renderThread.start();
        // getLooper waits until the started thread has its looper, so the handler can be bound
        // right away.
        renderHandler = new RenderHandler(this, renderThread.getLooper());
    }

    /**
     * Null until the handler thread has processed the creation message, and null again after
     * release.
     */
    public SurfaceTexture getSurfaceTexture () {
        return surfaceTexture;
    }


    public WatermarkFilter getWaterMarkRenderer() {
        return watermarkFilter;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public SoftSurfaceRenderer setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
        return this;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        // The base call has just created textureId; the SurfaceTexture that wraps it is built on
        // the handler thread, not here.
        renderHandler.sendMessage(
                renderHandler.obtainMessage(RenderHandler.MSG_SOFT_SURFACR_CREATED_SUCCESS));

        if (renderListener != null) {
            // Runs on every surface creation, not only the first.
            renderListener.onStart();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        if (surfaceTexture != null) {
            try {
                // Latches the newest camera image into textureId; this needs the GL context, which
                // is why it runs here on the GL thread.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(transformMatrix);
                // With a listener returning a different texture, that texture is drawn; otherwise
                // the camera texture is drawn, both with the same transformed matrix.
                if (hasNewFrame()) {
                    imageFilter.draw(processedTextureId, matrixHelper.transform(transformMatrix));

                } else {
                    imageFilter.draw(textureId, matrixHelper.transform(transformMatrix));
                }

                if (watermarkFilter != null) {
                    watermarkFilter.draw();
                }

            } catch (Exception ex) {
                // Any exception from the update or the draws is logged and that frame is skipped.
                Log.e("SoftSurfaceRenderer", "updateTexImage failed");
            }
        }
    }

    /**
     * Runs on the handler thread in response to the creation message posted from onSurfaceCreated.
     */
    private void createSurfaceTexture () {
        // A surface created after the first comes with a new GL context, where the old
        // SurfaceTexture can be neither detached nor attached: a new one wraps the new texture id,
        // the streamer binds the camera to it, and the old one is released. textureReady is set
        // up on the first creation.
        if (surfaceTexture != null) {
            SurfaceTexture old = surfaceTexture;
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            source.onSurfaceTextureReady();
            old.release();
            Log.i("SoftSurfaceRenderer", " SurfaceTexture created. pre mSurfaceTexture!=null");

        } else {
            surfaceTexture = new SurfaceTexture(textureId);
            Log.i("SoftSurfaceRenderer", " SurfaceTexture created. pre setOnFrameAvailableListener");
            surfaceTexture.setOnFrameAvailableListener(this);
            textureReady = true;
            source.onSurfaceTextureReady();
        }
    }


    /**
     * Runs on the handler thread. Frames before the first creation are dropped, and a mismatching
     * SurfaceTexture is only logged before rendering is still requested.
     */
    private void handleFrameAvailable(SurfaceTexture surface) {
        if (!textureReady) {
            Log.i("SoftSurfaceRenderer", "Ignoring available frame, not ready");
            return;
        }

        if (!surface.equals(surfaceTexture)) {
            Log.w("SoftSurfaceRenderer", "SurfaceTexture from OnFrameAvailable " +
                    "does not match saved SurfaceTexture!");
        }

        glSurfaceView.requestRender();
    }

    @Override
    public void release() {
        // Quitting the thread and clearing queued messages keeps frame and creation messages from
        // reaching a released renderer. There is no SurfaceTexture yet when the GL surface was
        // never created.
        renderThread.quit();
        renderHandler.removeCallbacksAndMessages(null);
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = null;
        Log.i("SoftSurfaceRenderer", "release... complete.");
        if (renderListener != null) {
            renderListener.onStop();
        }
    }


    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Hands the frame off to the handler thread, carrying the SurfaceTexture as the message
        // object.
        renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_SOFT_FRAME_AVAILABLE, surfaceTexture));
    }


    /**
     * Keeps the renderer only through a WeakReference, so queued messages do not keep it
     * reachable.
     */
    private static class RenderHandler extends Handler {
        private final static int MSG_SOFT_SURFACR_CREATED_SUCCESS = 0x03;
        private final static int MSG_SOFT_FRAME_AVAILABLE = 0x02;
        private WeakReference rendererRef;

        public RenderHandler(SoftSurfaceRenderer renderer, Looper looper) {
            super(looper);
            rendererRef = new WeakReference(renderer);
        }

        public void handleMessage(Message inputMessage) {
            int what = inputMessage.what;
            Object obj = inputMessage.obj;
            // Once the renderer has been collected, messages are dropped.
            SoftSurfaceRenderer renderer = (SoftSurfaceRenderer) rendererRef.get();
            if (renderer == null) {
                Log.w("SoftSurfaceRenderer", "EncoderHandler.handleMessage: encoder is null");
                return;
            }
            try {
                // keeps the IOException handler below reachable for the compiler
                if (false) {
                    throw (IOException) null;
                }
                switch (what) {
                    case MSG_SOFT_FRAME_AVAILABLE:
                        renderer.handleFrameAvailable((SurfaceTexture) obj);
                        break;
                    case MSG_SOFT_SURFACR_CREATED_SUCCESS:
                        try {
                            // RuntimeExceptions from creating or replacing the SurfaceTexture
                            // are printed and swallowed, so the handler thread keeps running.
                            renderer.createSurfaceTexture();
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    default:
                        // Unknown codes throw out of handleMessage on the handler thread.
                        throw new RuntimeException("Unexpected msg what=" + what);
                }
            } catch (IOException ioe) {
                Log.e("SoftSurfaceRenderer", "Unable to reset! Could be trouble creating MediaCodec encoder");
                ioe.printStackTrace();
            }
        }
    }
}
