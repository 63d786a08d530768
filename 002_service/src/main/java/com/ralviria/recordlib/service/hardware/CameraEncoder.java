/*
 * Runs one camera and a hardware H.264 encoder for a stream. The camera previews into a
 * SurfaceTexture made on the preview view's GL thread. Each new frame asks the view to render and,
 * while a VideoSession exists, queues drawFrame on that same thread. drawFrame switches to the
 * session's EGL surface, draws the layers and the camera filter, stamps the frame and swaps, then
 * restores the preview's EGL state. A per-session thread copies the encoded output to
 * StreamOutput. Camera calls lock on the instance, and GL objects are made and freed only through
 * GL-thread callbacks or runOnGLThread.
 */
package com.ralviria.recordlib.service.hardware;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.hardware.ksyfilter.BaseStreamer;
import com.ralviria.recordlib.service.hardware.ksyfilter.BitmapOverlayFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.ByteArrayFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.ByteArrayOverlayFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.WatermarkFilter;
import com.ralviria.recordlib.service.hardware.util.OrientationUtils;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.StreamStateListener;
import com.ralviria.recordlib.service.streamer.camera.CameraConfigApplier;
import com.ralviria.recordlib.service.streamer.camera.CameraDeviceManager;
import com.ralviria.recordlib.service.streamer.camera.CameraDisabledException;
import com.ralviria.recordlib.service.streamer.camera.CameraHardwareException;
import com.ralviria.recordlib.service.streamer.camera.CameraManager;
import com.ralviria.recordlib.service.streamer.camera.CameraParamsHelper;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.camera.CameraStateCallback;
import com.ralviria.recordlib.service.util.CameraController;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Camera and video encoder of the hardware path. The camera previews into a SurfaceTexture that
 * the preview renderer draws, and its NV21 frames go to the preview-frame listener. While encoding,
 * every camera frame is drawn with the stream layers into the input surface of an H.264 MediaCodec
 * encoder, whose output goes to the StreamOutput. GL work runs on the preview's GL thread.
 */
public class CameraEncoder extends BaseStreamer implements CameraController {
    private static final String TAG = "CameraEncoder";
    private static final String MIME_TYPE = "video/avc";
    /**
     * Event codes that openCamera emits when opening throws a hardware or a disabled exception;
     * the camera then stays closed.
     */
    private static final int CAMERA_HARDWARE_ERROR = -2001;
    private static final int CAMERA_DISABLED_ERROR = -2002;
    /**
     * Texture matrix that mirrors the drawn image horizontally (s becomes 1 - s).
     */
    private static final float[] FLIP_H = {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1};

    /**
     * Replaced by updateConfig and read again at the next openCamera, startEncoding or
     * setExtraFrameSize, so a new config does not change an open camera or a running encoder.
     */
    private KSYStreamerConfig config;
    private final StreamOutput streamOutput;
    private final CameraPreviewRenderer previewRenderer;
    /**
     * Null until setGLSurfaceView; while null, runOnGLThread runs its work at once on the caller's
     * thread and no frame is rendered or queued.
     */
    private GLSurfaceView glSurfaceView;
    /**
     * Only setGLSurfaceView sets this; openCamera and updateCameraInfo hand it to
     * CameraConfigApplier, so it is null until a view is given.
     */
    private Context context;

    // Camera; guarded by this
    private CameraDeviceManager.CameraProxy cameraDevice;
    private Camera.Parameters cameraParameters;
    /**
     * Stays -1 until the first successful open and keeps its value after closeCamera.
     */
    private int cameraId = -1;
    /**
     * Volatile because isPreviewReady reads it without taking the lock.
     */
    private volatile boolean previewing;
    /**
     * Registered as the error callback in openCamera and removed in closeCamera.
     */
    private final CameraStateCallback cameraCallback = new CameraStateCallback();
    private volatile OnPreviewFrameListener previewFrameListener;

    /**
     * Orientation of the stream: 0 or 180 gives a landscape size, as in StreamerRecorder. Set to the
     * preview degrees whenever the camera orientation is computed.
     */
    private int orientation;
    /**
     * Read on the GL thread in drawFrame and written from other threads by setFrontCameraMirror
     * and updateConfig.
     */
    private volatile boolean frontCameraMirror;

    // Camera texture, made on the GL thread
    private int textureId = -1;
    /**
     * Written on the GL thread by setTextureId and release, and read by the camera methods, so it
     * is volatile.
     */
    private volatile SurfaceTexture surfaceTexture;
    private SurfaceTexture playerSurfaceTexture;
    private int playerTextureId;

    // Encoding
    private volatile VideoSession session;
    /**
     * Both matrices are reused on every frame so drawing allocates nothing; only drawFrame on the
     * GL thread touches them.
     */
    private final float[] transformMatrix = new float[16];
    private final float[] mirroredMatrix = new float[16];
    /**
     * Filter that draws the camera into the stream; GL thread only.
     */
    private KSYImageFilter cameraFilter;
    /**
     * Set by addFilter or removeFilter on any thread and taken up by drawFrame at the next encoder
     * frame.
     */
    private volatile KSYImageFilter addedFilter;
    /**
     * Filled by makeCurrent and read by restoreCurrent; there is one saved set, so a second
     * makeCurrent before restoreCurrent would lose the preview's state.
     */
    private EGLDisplay savedDisplay;
    private EGLSurface savedDrawSurface;
    private EGLSurface savedReadSurface;
    private EGLContext savedContext;

    // Stream layers
    private volatile boolean externalVideoEnabled;
    private volatile ByteArrayOverlayFilter mainFrameFilter;
    private volatile byte[] mainFrame;
    private volatile int mainFrameLength;
    private volatile BitmapOverlayFilter overlayFilter;
    private volatile ByteArrayFilter extraFrameFilter;
    private volatile byte[] extraFrame;
    private volatile int extraFrameLength;
    private volatile BitmapOverlayFilter logoFilter;

    /**
     * One encoding run: the codec, its input surface, the thread that drains it and the EGL
     * surface drawn into it.
     */
    private static class VideoSession {
        final int width;
        final int height;
        /**
         * Base of the presentation timestamps, so the first frame of a run is stamped close to
         * zero.
         */
        final long startNanos = System.nanoTime();
        /**
         * Cleared by stopEncoding on its own thread and polled by the drain thread, hence
         * volatile.
         */
        volatile boolean running = true;
        MediaCodec codec;
        Surface inputSurface;
        Thread drainThread;
        /**
         * Written by createEglSurface and read by drawFrame and destroyEncoder, all on the GL
         * thread. eglDisplay is assigned last, and a null display means no EGL surface.
         */
        EGLDisplay eglDisplay;
        EGLContext eglContext;
        EGLSurface eglSurface;

        VideoSession(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The front-camera mirror flag starts from the config, and the watermarkFilter inherited from
     * the base class gets a new instance here.
     */
    public CameraEncoder(KSYStreamerConfig config, StreamOutput streamOutput) {
        this.config = config;
        this.streamOutput = streamOutput;
        this.frontCameraMirror = config.isFrontCameraMirror();
        watermarkFilter = new WatermarkFilter();
        previewRenderer = new CameraPreviewRenderer(this);
    }

    public KSYStreamerConfig getConfig() {
        return config;
    }

    /**
     * Resets the mirror flag from the new config and overrides any earlier setFrontCameraMirror
     * call.
     */
    public void updateConfig(KSYStreamerConfig config) {
        this.config = config;
        this.frontCameraMirror = config.isFrontCameraMirror();
    }

    public CameraPreviewRenderer getPreviewRenderer() {
        return previewRenderer;
    }

    /**
     * The view renders with OpenGL ES 2 through the preview renderer, only when asked to.
     */
    public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
        this.context = glSurfaceView.getContext();
        // GLSurfaceView takes the client version only before setRenderer, and setRenderMode only
        // after it, so these three calls stay in this order.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(previewRenderer);
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setPreviewFrameListener(OnPreviewFrameListener listener) {
        this.previewFrameListener = listener;
    }

    public void setStreamStateListener(StreamStateListener listener) {
        previewRenderer.setRenderListener(listener);
    }

    /**
     * Kept only; nothing draws the player's texture.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture, int textureId) {
        this.playerSurfaceTexture = surfaceTexture;
        this.playerTextureId = textureId;
    }

    /**
     * Arms the init-done event (1000) of the next drawn preview frame.
     */
    public void setInitDoneCallbackEnable(boolean enable) {
        previewRenderer.setFirstFrameReported(enable);
    }

    // ---- camera texture (GL thread) ----

    /**
     * Called by the preview renderer on the GL thread once the camera texture exists: makes the
     * SurfaceTexture on it and binds an open camera to it.
     */
    public void setTextureId(int textureId) {
        // The new texture is published before bindCamera so that startCameraPreview targets it.
        // The old one is released only after the camera has moved off it.
        this.textureId = textureId;
        SurfaceTexture old = surfaceTexture;
        SurfaceTexture texture = new SurfaceTexture(textureId);
        texture.setOnFrameAvailableListener(frameAvailableListener);
        surfaceTexture = texture;
        bindCamera();
        if (old != null) {
            old.release();
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    /**
     * True once the texture exists and the camera previews.
     */
    public boolean isPreviewReady() {
        return surfaceTexture != null && previewing;
    }

    /**
     * The display may have turned with the surface, so the camera orientation is computed again.
     */
    public synchronized void onSurfaceChanged() {
        // Without an open camera nothing is done; the next openCamera computes the orientation
        // anyway.
        if (cameraDevice != null) {
            updateCameraInfo();
        }
    }

    /**
     * Fires once per camera frame. In when-dirty mode the preview draws only because of
     * requestRender, and the encoder gets a frame only because drawFrameTask is queued here.
     */
    private final SurfaceTexture.OnFrameAvailableListener frameAvailableListener =
            new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    GLSurfaceView view = glSurfaceView;
                    if (view != null) {
                        view.requestRender();
                        // Checked here so no task is queued while not encoding; drawFrame checks
                        // the session again, since it may end before the task runs.
                        if (session != null) {
                            view.queueEvent(drawFrameTask);
                        }
                    }
                }
            };

    /**
     * With buffered callbacks the camera fills only the buffers queued to it, and
     * startCameraPreview queues a single one. A listener that holds on to the buffer therefore
     * stops further callbacks, and a slow listener makes frames drop.
     */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            OnPreviewFrameListener listener = previewFrameListener;
            if (listener != null) {
                // The size comes from CameraSharedData, which applyCameraParameters fills with the
                // size the device accepted. The last argument tells the listener whether encoding
                // is running.
                listener.onPreviewFrame(data, CameraSharedData.previewWidth,
                        CameraSharedData.previewHeight, session != null);
            }
            // The buffer goes back to the camera once the listener returns.
            camera.addCallbackBuffer(data);
        }
    };

    // ---- camera ----

    /**
     * Opens the camera CameraSharedData.isFrontCamera names, if none is open.
     */
    public synchronized void resume() {
        if (cameraDevice == null) {
            openCamera();
        }
    }

    public synchronized void pause() {
        closeCamera();
    }

    /**
     * Turns to the other camera; the facing flag is flipped before this returns. Without another
     * camera nothing changes.
     */
    public synchronized void switchCamera() {
        // Looks up the id of the opposite facing; a negative id means there is none. The flag is
        // flipped even with the camera closed, so the next resume opens the other one. Example:
        // front in use and back id 0 gives false, then the camera is reopened on id 0.
        int newId = CameraSharedData.isFrontCamera ? CameraManager.getInstance().getBackCameraId()
                : CameraManager.getInstance().getFrontCameraId();
        if (newId < 0) {
            return;
        }
        CameraSharedData.isFrontCamera = !CameraSharedData.isFrontCamera;
        if (cameraDevice != null) {
            closeCamera();
            openCamera();
        }
    }

    /**
     * A missing front camera falls back to the back one, as in CameraStreamerImpl.
     */
    private void openCamera() {
        // Runs only under the lock of its synchronized callers. On either open exception an event
        // is emitted and cameraDevice, cameraId and the parameters keep their old values.
        // Parameters are applied before the orientation is set and the preview starts.
        int id;
        if (CameraSharedData.isFrontCamera) {
            id = CameraManager.getInstance().getFrontCameraId();
            if (id < 0) {
                id = CameraManager.getInstance().getBackCameraId();
                CameraSharedData.isFrontCamera = false;
            }
        } else {
            id = CameraManager.getInstance().getBackCameraId();
        }
        try {
            cameraDevice = CameraConfigApplier.openCamera(context, id);
        } catch (CameraHardwareException e) {
            StreamStatusEventHandler.getInstance().emitEvent(CAMERA_HARDWARE_ERROR, 0, 0, null);
            return;
        } catch (CameraDisabledException e) {
            StreamStatusEventHandler.getInstance().emitEvent(CAMERA_DISABLED_ERROR, 0, 0, null);
            return;
        }
        // The id is recorded only after the open succeeded.
        cameraId = id;
        CameraSharedData.cameraId = id;
        cameraParameters = cameraDevice.getParameters();
        applyCameraParameters();
        updateCameraInfo();
        cameraDevice.setErrorCallback(cameraCallback);
        startCameraPreview();
    }

    /**
     * NV21 at the preset size, fps and focus as CameraStreamerImpl sets them; the preview size
     * the device took goes to CameraSharedData.
     */
    private void applyCameraParameters() {
        CameraConfigApplier.applyPreviewFormat(cameraParameters);
        CameraConfigApplier.applyPreviewSize(config, cameraParameters);
        int[] fpsRange = CameraConfigApplier.applyFpsRange(cameraParameters, config.getFrameRate());
        CameraParamsHelper.applyFocusMode(cameraParameters);
        CameraParamsHelper.applyWhiteBalance(cameraParameters);
        CameraParamsHelper.applyAntibanding(cameraParameters);
        // When the device refuses the whole set, the range applyFpsRange returned is set again
        // explicitly and the parameters are tried once more; the second result is not checked.
        if (!cameraDevice.trySetParameters(cameraParameters) && fpsRange != null) {
            cameraParameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            cameraDevice.trySetParameters(cameraParameters);
        }
        // Read back so that the stored parameters and the shared preview size hold what the device
        // took. Example: if 1280x720 is asked for and 640x480 is kept, the listener gets 640x480
        // and the callback buffer is sized from that.
        cameraParameters = cameraDevice.getParameters();
        Camera.Size size = cameraParameters.getPreviewSize();
        CameraSharedData.previewWidth = size.width;
        CameraSharedData.previewHeight = size.height;
    }

    /**
     * Needs an open camera. It also overwrites orientation, so a value given to setOrientation
     * lasts only until the next open or surface change.
     */
    private void updateCameraInfo() {
        int displayOrientation = OrientationUtils.getDisplayOrientation(
                CameraConfigApplier.getDisplayRotation(context), cameraId);
        CameraSharedData.previewDegrees = OrientationUtils.getPreviewDegrees(displayOrientation, cameraId);
        CameraSharedData.displayOrientationForCamera = displayOrientation;
        orientation = CameraSharedData.previewDegrees;
        cameraDevice.setDisplayOrientation(displayOrientation);
    }

    /**
     * Previews into the texture when it exists; one NV21 buffer of the preview size is queued.
     */
    private void startCameraPreview() {
        // Before the GL thread has made the texture, the preview starts without a target;
        // setTextureId later calls bindCamera, which restarts it on the texture.
        if (surfaceTexture != null) {
            try {
                cameraDevice.getCamera().setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                Log.e(TAG, "setPreviewTexture failed", e);
            }
        }
        cameraDevice.setPreviewCallbackWithBuffer(previewCallback);
        Camera.Size size = cameraParameters.getPreviewSize();
        // NV21 takes 12 bits per pixel: 1280x720 needs 1280*720*3/2 = 1382400 bytes.
        cameraDevice.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
        cameraDevice.startPreview();
        previewing = true;
    }

    /**
     * A new texture needs the preview restarted on it.
     */
    private synchronized void bindCamera() {
        // Synchronized because the GL thread calls it while other threads may open or close the
        // camera.
        if (cameraDevice != null) {
            if (previewing) {
                cameraDevice.stopPreview();
                previewing = false;
            }
            startCameraPreview();
        }
    }

    /**
     * Callbacks are detached before the preview stops, so no late frame reaches the listener or
     * the error callback. cameraParameters is kept, so the torch methods answer from the last
     * camera opened.
     */
    private void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.setPreviewCallbackWithBuffer(null);
            cameraDevice.setErrorCallback(null);
            if (previewing) {
                cameraDevice.stopPreview();
            }
            CameraManager.getInstance().release();
            cameraDevice = null;
            previewing = false;
        }
    }

    /**
     * Supported once an opened camera listed the torch flash mode.
     */
    public boolean isTorchSupported() {
        // Null until the first open.
        if (cameraParameters == null) {
            return false;
        }
        List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();
        return supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * As CameraStreamerImpl.toggleTorch: torch or off when the camera lists the mode, applied while
     * a camera is open.
     */
    public synchronized boolean enableFlash(boolean on) {
        // False when no camera was ever opened or the mode is not listed. With the camera closed,
        // the change stays only in the kept parameters, which the next openCamera replaces.
        if (null == cameraParameters) {
            return false;
        }
        if (!CameraParamsHelper.applyFlashMode(cameraParameters, on)) {
            return false;
        }
        if (cameraDevice != null) {
            cameraDevice.setParameters(cameraParameters);
        }
        return true;
    }

    /**
     * The front camera is mirrored in the stream only with this set (as HardwareStreamer's
     * frontMirror rule); a filter given to addFilter does its own mirroring.
     */
    public void setFrontCameraMirror(boolean mirror) {
        // updateConfig sets this again from the config.
        this.frontCameraMirror = mirror;
    }

    /**
     * Orientation the next encoding run sizes the stream by (0 or 180: landscape).
     */
    public void setOrientation(int orientation) {
        // updateCameraInfo replaces this value whenever the camera orientation is computed.
        this.orientation = orientation;
    }

    /**
     * True runs one focus pass; false cancels focusing.
     */
    public synchronized void setAutoFocus(boolean autoFocus) {
        if (cameraDevice == null) {
            return;
        }
        if (autoFocus) {
            // The focus result is ignored.
            cameraDevice.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        } else {
            cameraDevice.cancelAutoFocus();
        }
    }

    @Override
    public synchronized void startPreview() {
        // These do not rebind the texture. They keep previewing in step with the camera so that
        // bindCamera and closeCamera know whether a stop is needed.
        if (cameraDevice != null) {
            cameraDevice.startPreview();
            previewing = true;
        }
    }

    @Override
    public synchronized void stopPreview() {
        if (cameraDevice != null) {
            cameraDevice.stopPreview();
            previewing = false;
        }
    }

    @Override
    public synchronized void setFocusArea(Rect rect) {
        if (cameraDevice != null) {
            cameraDevice.setFocusArea(rect);
        }
    }

    @Override
    public synchronized Camera getCamera() {
        // Null while the camera is closed.
        return cameraDevice != null ? cameraDevice.getCamera() : null;
    }

    // ---- encoding ----

    /**
     * Sizes the stream as StreamerRecorder does, connects the output and starts the H.264
     * encoder. An encoder that cannot be made leaves the output connected without video.
     */
    public void startEncoding() {
        // The stream size follows the resolution and the current orientation and is published to
        // CameraSharedData before the encoder is made.
        int[] size = CameraConfigApplier.getStreamSize(config.getVideoResolution(), orientation);
        int videoWidth = size[0];
        int videoHeight = size[1];
        CameraSharedData.actualWidth = videoWidth;
        CameraSharedData.actualHeight = videoHeight;

        // The session exists before the codec so the catch block can release a half-made codec.
        final VideoSession s = new VideoSession(videoWidth, videoHeight);
        streamOutput.start();
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // The config rate is multiplied by 1000: 800 gives 800000 bits per second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, config.getInitAverageVideoBitrate() * 1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFrameRate());
            // The config interval is divided by 1000 in integers: 2000 gives 2 and 1500 gives 1,
            // and anything under 1000 gives 0.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getIFrameInterval() / 1000);
            s.codec = MediaCodec.createEncoderByType(MIME_TYPE);
            s.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            s.inputSurface = s.codec.createInputSurface();
            s.codec.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot create the video encoder", e);
            if (s.codec != null) {
                s.codec.release();
            }
            // The session is still published with a null codec; it gets no EGL surface, so
            // drawFrame skips every frame and stopEncoding only stops the output.
            s.codec = null;
        }
        if (s.codec != null) {
            // The drain thread starts before the EGL surface exists; it only waits on output until
            // frames arrive.
            s.drainThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    drainEncoder(s);
                }
            }, "VideoEncoderDrain");
            s.drainThread.start();
            // The encoder's EGL context must share the preview's, which is current only on the GL
            // thread.
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    createEglSurface(s);
                }
            });
        }
        // Published last, so onFrameAvailable queues draws only for a session whose codec and
        // surface setup has been started.
        session = s;
    }

    /**
     * Stops draining, then the output; the encoder and its EGL surface go on the GL thread.
     */
    public void stopEncoding() {
        // The session is cleared first so no new frame draw is queued or passes drawFrame's check.
        // The drain thread then exits within one dequeue timeout and is joined, so no writeVideo
        // follows streamOutput.stop. The codec is freed on the GL thread after its EGL surface.
        final VideoSession s = session;
        session = null;
        if (s == null) {
            return;
        }
        s.running = false;
        if (s.drainThread != null) {
            try {
                s.drainThread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that join cleared; teardown goes on regardless.
                Thread.currentThread().interrupt();
            }
        }
        streamOutput.stop();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                destroyEncoder(s);
            }
        });
    }

    /**
     * Closes the camera, stops encoding and frees the stream layers, the preview renderer and the
     * camera texture on the GL thread.
     */
    public void release() {
        // The camera is closed first so no frame arrives while the encoder and the GL objects go
        // away. Nulling the layer fields on the GL thread keeps later draws from using freed
        // filters.
        pause();
        stopEncoding();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                KSYImageFilter[] layers = {mainFrameFilter, overlayFilter, extraFrameFilter, logoFilter};
                for (KSYImageFilter layer : layers) {
                    if (layer != null) {
                        layer.release();
                    }
                }
                mainFrameFilter = null;
                overlayFilter = null;
                extraFrameFilter = null;
                logoFilter = null;
                watermarkFilter.release();
                previewRenderer.release();
                SurfaceTexture texture = surfaceTexture;
                surfaceTexture = null;
                if (texture != null) {
                    texture.release();
                }
            }
        });
    }

    /**
     * Without a view there is no GL thread, so the work runs at once.
     */
    private void runOnGLThread(Runnable task) {
        // Read once so a concurrent change of the field cannot leave a null view between the check
        // and the call.
        GLSurfaceView view = glSurfaceView;
        if (view != null) {
            view.queueEvent(task);
        } else {
            task.run();
        }
    }

    /**
     * Runs on its own thread for one session. The timeout is in microseconds, so running is
     * checked at least every 10 ms. Negative indexes, which signal a timeout or a format or buffer
     * change, are passed over. Empty buffers are released without being written.
     */
    private void drainEncoder(VideoSession s) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (s.running) {
                int index = s.codec.dequeueOutputBuffer(info, 10000);
                if (index >= 0) {
                    ByteBuffer data = s.codec.getOutputBuffer(index);
                    if (data != null && info.size > 0) {
                        streamOutput.writeVideo(data, info);
                    }
                    s.codec.releaseOutputBuffer(index, false);
                }
            }
        } catch (IllegalStateException e) {
            // Ends the drain thread; the session itself is torn down only by stopEncoding.
            Log.e(TAG, "video encoder failed", e);
        }
    }

    /**
     * GL thread: an EGL context sharing the preview's, and a window surface on the encoder input.
     */
    private void createEglSurface(VideoSession s) {
        // Must run with the preview's context current so the new context shares its objects,
        // including the camera texture. The recordable flag asks for a config whose surfaces
        // MediaCodec can take. Only the first matching config is used. A runtime failure is logged
        // and leaves eglDisplay null, so drawFrame skips the session.
        try {
            EGLContext sharedContext = EGL14.eglGetCurrentContext();
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0);
            s.eglContext = EGL14.eglCreateContext(display, configs[0], sharedContext,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            s.eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], s.inputSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            s.eglDisplay = display;
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot create the encoder EGL surface", e);
        }
    }

    /**
     * GL thread. The camera filter is freed in the encoder context (a filter group's framebuffers
     * live there) and set up again in the next one.
     */
    private void destroyEncoder(VideoSession s) {
        // The filter is released with the encoder context current, and the preview's state is
        // restored before the surface and context are destroyed, so neither is current when freed.
        // With cameraFilter null, the next session's first draw sets a filter up again; an added
        // filter counts as new and is re-initialised.
        if (s.eglDisplay != null) {
            makeCurrent(s);
            if (cameraFilter != null) {
                cameraFilter.release();
                cameraFilter = null;
            }
            restoreCurrent();
            EGL14.eglDestroySurface(s.eglDisplay, s.eglSurface);
            EGL14.eglDestroyContext(s.eglDisplay, s.eglContext);
        }
        if (s.codec != null) {
            // The codec is released after the EGL surface that draws into its input surface, and
            // that input surface is released last.
            s.codec.release();
        }
        if (s.inputSurface != null) {
            s.inputSurface.release();
        }
    }

    /**
     * One task instance is reused for every frame instead of allocating per frame.
     */
    private final Runnable drawFrameTask = new Runnable() {
        @Override
        public void run() {
            drawFrame();
        }
    };

    /**
     * GL thread: draws the stream frame, bottom up: main frame, background, camera, extra frame,
     * full-frame bitmap, logo and time.
     */
    private void drawFrame() {
        // Volatile fields are read into locals once so a concurrent stop or texture release cannot
        // change them mid-draw. Without a session, an EGL surface or a texture the frame is
        // skipped. drawFrame never latches a new camera image itself; it draws whatever the
        // texture holds.
        VideoSession s = session;
        SurfaceTexture texture = surfaceTexture;
        if (s == null || s.eglDisplay == null || texture == null) {
            return;
        }
        makeCurrent(s);
        // The viewport is the stream size of the run, for example 640x360, whatever the preview
        // size.
        GLES20.glViewport(0, 0, s.width, s.height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        try {
            ByteArrayOverlayFilter main = mainFrameFilter;
            if (externalVideoEnabled && main != null) {
                byte[] data = mainFrame;
                if (data != null) {
                    // The data is given again on every draw, so a new array from updateMainFrame
                    // is picked up at the next frame.
                    main.setData(data, mainFrameLength);
                }
                main.updateLayout();
            }
            BitmapOverlayFilter overlay = overlayFilter;
            if (externalVideoEnabled && overlay != null) {
                overlay.updateLayout();
            }

            KSYImageFilter added = addedFilter;
            if (added != null) {
                // An added filter is taken up once: the current filter, from updateFilter or from
                // an earlier add, is released, then the new one is initialised and sized for the
                // stream.
                if (cameraFilter != added) {
                    if (cameraFilter != null) {
                        cameraFilter.release();
                    }
                    cameraFilter = added;
                    cameraFilter.init();
                    cameraFilter.onSizeChanged(s.width, s.height);
                }
            } else if (dirty || cameraFilter == null) {
                cameraFilter = updateFilter(cameraFilter, 1);
                cameraFilter.onSizeChanged(s.width, s.height);
            }
            texture.getTransformMatrix(transformMatrix);
            float[] matrix = transformMatrix;
            // Only the front camera is flipped, only with mirroring off, and never through an
            // added filter. The flip runs before the texture transform: s = 0.2 becomes 0.8.
            if (added == null && CameraSharedData.isFrontCamera && !frontCameraMirror) {
                Matrix.multiplyMM(mirroredMatrix, 0, transformMatrix, 0, FLIP_H, 0);
                matrix = mirroredMatrix;
            }
            cameraFilter.draw(textureId, matrix);

            ByteArrayFilter extra = extraFrameFilter;
            if (extra != null) {
                byte[] data = extraFrame;
                if (data != null) {
                    extra.setData(data, extraFrameLength);
                }
                extra.updateLayout();
            }
            BitmapOverlayFilter logo = logoFilter;
            if (logo != null) {
                logo.updateLayout();
            }
            watermarkFilter.draw();
        } catch (RuntimeException e) {
            Log.e(TAG, "stream frame draw failed", e);
        }
        // Nanoseconds since the run started: a frame 33 ms in is stamped 33000000.
        EGLExt.eglPresentationTimeANDROID(s.eglDisplay, s.eglSurface, System.nanoTime() - s.startNanos);
        EGL14.eglSwapBuffers(s.eglDisplay, s.eglSurface);
        restoreCurrent();
    }

    /**
     * Makes the encoder surface current and keeps what was current (the preview's) to restore.
     */
    private void makeCurrent(VideoSession s) {
        // Must be followed by restoreCurrent on the same thread before the next makeCurrent.
        savedDisplay = EGL14.eglGetCurrentDisplay();
        savedDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        savedReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        savedContext = EGL14.eglGetCurrentContext();
        EGL14.eglMakeCurrent(s.eglDisplay, s.eglSurface, s.eglSurface, s.eglContext);
    }

    private void restoreCurrent() {
        EGL14.eglMakeCurrent(savedDisplay, savedDrawSurface, savedReadSurface, savedContext);
    }

    /**
     * The caller swaps its field at once; only the filter's release is deferred to the GL thread.
     * Null is ignored.
     */
    private void releaseFilter(final KSYImageFilter filter) {
        if (filter != null) {
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    filter.release();
                }
            });
        }
    }

    // ---- stream layers ----

    /**
     * The camera is drawn into the stream through this filter until removeFilter takes it back.
     */
    public void addFilter(KSYImageFilter filter) {
        // Takes effect at the next encoder frame, where drawFrame releases the filter it replaces.
        addedFilter = filter;
    }

    /**
     * Removing the filter in use goes back to the filter manager's slot 1.
     */
    public void removeFilter(KSYImageFilter filter) {
        // Only the filter in use is removed; any other argument is ignored.
        if (addedFilter == filter) {
            addedFilter = null;
            dirty = true;
        }
    }

    /**
     * The main frame and the background are drawn only while external video is enabled.
     */
    public void setExternalVideoEnabled(boolean enabled) {
        externalVideoEnabled = enabled;
    }

    public void setMainFrameSize(int width, int height) {
        // The new filter is built on the caller's thread, and the old one is freed on the GL
        // thread.
        ByteArrayOverlayFilter filter = new ByteArrayOverlayFilter();
        filter.setSize(width, height);
        releaseFilter(mainFrameFilter);
        mainFrameFilter = filter;
    }

    /**
     * RGBA frame of the main-frame size, drawn under the camera; the array is read at each draw.
     */
    public void updateMainFrame(byte[] data, int length) {
        // The array is kept, not copied; the length is passed with it to setData at every draw.
        mainFrame = data;
        mainFrameLength = length;
    }

    public void clearMainFrame() {
        releaseFilter(mainFrameFilter);
        mainFrameFilter = null;
        mainFrame = null;
        // Also turns the preview renderer's active flag off.
        previewRenderer.setActive(false);
    }

    /**
     * The extra frame is drawn over the camera in the config's RTC rect.
     */
    public void setExtraFrameSize(int width, int height) {
        // The rect is read from the config at this call, so a later updateConfig does not move an
        // existing filter.
        ByteArrayFilter filter = new ByteArrayFilter(false,
                config.getRTCPipLeft(), config.getRTCPipTop(),
                config.getRTCPipWidth(), config.getRTCPipHeight());
        filter.setSize(width, height);
        releaseFilter(extraFrameFilter);
        extraFrameFilter = filter;
    }

    public void updateExtraFrame(byte[] data, int length) {
        extraFrame = data;
        extraFrameLength = length;
    }

    public void clearExtraFrame() {
        releaseFilter(extraFrameFilter);
        extraFrameFilter = null;
        extraFrame = null;
        // Also turns the preview renderer's mirrored flag off.
        previewRenderer.setMirrored(false);
    }

    /**
     * Background bitmap under the camera; the preview renderer keeps its copy while paused.
     */
    public void setOverlayBitmap(Bitmap bitmap) {
        releaseFilter(overlayFilter);
        // Each call makes a new filter for the bitmap and pauses the preview renderer.
        overlayFilter = new BitmapOverlayFilter(bitmap);
        previewRenderer.setPaused(true);
    }

    public void clearOverlayBitmap() {
        releaseFilter(overlayFilter);
        overlayFilter = null;
        // Resumes the preview renderer paused by setOverlayBitmap.
        previewRenderer.setPaused(false);
    }

    /**
     * Bitmap over the whole stream frame.
     */
    public void setWatermarkBitmap(Bitmap bitmap) {
        releaseFilter(logoFilter);
        // Made with its second argument true; the old logo filter is freed on the GL thread.
        logoFilter = new BitmapOverlayFilter(bitmap, true);
    }

    public void clearWatermark() {
        releaseFilter(logoFilter);
        logoFilter = null;
    }

    /**
     * Logo in the stream: rect and alpha as fractions of the frame.
     */
    public void setBitmapOverlay(Bitmap bitmap, float x, float y, float width, float height, float alpha) {
        // Kept in watermarkFilter, which drawFrame draws last in every encoder frame.
        watermarkFilter.setPreviewWatermark(bitmap, x, y, width, height, alpha);
    }

    /**
     * Time mark in the stream: the height follows the bitmap's aspect ratio.
     */
    public void setBitmapOverlayRect(Bitmap bitmap, float x, float y, float width, float alpha) {
        // Also kept in watermarkFilter and drawn last in every encoder frame.
        watermarkFilter.setDisplayWatermark(bitmap, x, y, width, alpha);
    }
}
