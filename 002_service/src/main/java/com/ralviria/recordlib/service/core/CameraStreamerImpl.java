/*
 * Runs a legacy android.hardware.Camera preview into a GLSurfaceView and hands each preview frame
 * to a StreamerRecorder for live streaming. Three threads share the work: a single-thread executor
 * runs resume, pause, destroy, stream start and stop, and SurfaceTexture binding in the order they
 * were submitted; a HandlerThread opens and switches the camera; CameraEventHandler, on the
 * constructing thread's looper, reacts to the results and emits status events. Opening blocks on
 * cameraReady until surfaceCreated fires, and pause and open take the object lock so they cannot
 * interleave. Settings are kept in fields, pushed to the current streamer if there is one, and
 * copied into each new streamer by startStream. setConfig must come before setDisplayPreview,
 * which must come before onResume.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.ralviria.recordlib.service.hardware.util.OrientationUtils;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilterManager;
import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.streamer.StreamStateListener;
import com.ralviria.recordlib.service.streamer.StreamerRecorder;
import com.ralviria.recordlib.service.streamer.camera.CameraConfigApplier;
import com.ralviria.recordlib.service.streamer.camera.CameraDeviceManager;
import com.ralviria.recordlib.service.streamer.camera.CameraDisabledException;
import com.ralviria.recordlib.service.streamer.camera.CameraHardwareException;
import com.ralviria.recordlib.service.streamer.camera.CameraManager;
import com.ralviria.recordlib.service.streamer.camera.CameraParamsHelper;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.camera.CameraStateCallback;
import com.ralviria.recordlib.service.streamer.preview.SoftSurfaceRenderer;
import com.ralviria.recordlib.service.util.CameraController;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ksyun.media.player.KSYMediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements PreviewCallback so that camera frames arrive in onPreviewFrame through a reused
 * callback buffer. Implements SurfaceHolder.Callback so that surfaceCreated can release the camera
 * open that waits in openCamera.
 */
public class CameraStreamerImpl
        implements Streamer, Camera.PreviewCallback, SurfaceHolder.Callback {
    private GLSurfaceView defaultViewFinder;
    /**
     * Only read, by startPreview and the open-done handler; while it is null, neither sets a
     * preview display on the device.
     */
    private volatile SurfaceHolder mSurfaceHolder = null;
    /**
     * Passed to every StreamerRecorder this class creates, carrying camera id, facing, preview
     * size, preview degrees and view size that the camera code writes here.
     */
    private CameraSharedData sharedData = new CameraSharedData();
    /**
     * Either STATE_IDLE or STATE_PREVIEW; stopPreview and pauseCamera call into the device only
     * when this is not idle.
     */
    private int cameraState = STATE_IDLE;

    private int displayRotation;
    /**
     * Value handed to setDisplayOrientation, derived in updateCameraInfo from the display rotation
     * and the camera id.
     */
    private int displayOrientation;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREVIEW = 1;

    /**
     * M_CAMERA_SWITCH and M_CAMERA_OPEN are handled by cameraHandler on the camera thread; the
     * remaining codes go to CameraEventHandler.
     */
    private static final int M_RESTART_PREVIEW = 1;
    private static final int M_CFG_CHANGE = 4;
    private static final int M_CAMERA_SWITCH = 5;
    private static final int M_CAMERA_SWITCH_DONE = 6;
    private static final int M_CAMERA_PARAMS_SET = 7;
    private static final int M_CAMERA_OPEN_DONE = 8;
    private static final int M_CAMERA_HARDWARE_ERROR = 9;
    private static final int M_CAMERA_DISABLED_ERROR = 10;
    private static final int M_CAMERA_INIT_DONE = 11;
    private static final int M_CAMERA_OPEN = 100;

    /**
     * Codes emitted through StreamStatusEventHandler: the two negative ones when opening fails,
     * CAMERA_INIT_DONE after the first preview frame.
     */
    private static final int CAMERA_HARDWARE_ERROR = -2001;
    private static final int CAMERA_DISABLED_ERROR = -2002;
    private static final int CAMERA_INIT_DONE = 1000;

    /**
     * Opening and switching run on this thread, so the blocking device open and the wait on
     * cameraReady do not stall the caller or the executor.
     */
    HandlerThread cameraThread;
    Handler cameraHandler;
    /**
     * Opened by surfaceCreated; nothing in this class closes it again, so after the first surface
     * every later open passes straight through.
     */
    ConditionVariable cameraReady = new ConditionVariable();
    /**
     * Torch state that the user asked for, replayed by restoreTorch once a newly opened device has
     * its parameters.
     */
    private boolean torchOn = false;
    private CameraDeviceManager.CameraProxy cameraDevice;
    /**
     * -1 means no camera chosen yet; openCameraAsync picks one on the first resume and the choice
     * then survives pauses and is changed only by switching.
     */
    private int cameraId = -1;
    private Camera.Parameters cameraParameters;
    private boolean useFrontCamera = false;
    /**
     * Set under the object lock by pauseCamera and checked by openCamera and switchCameraInternal;
     * openCameraAsync clears it.
     */
    private boolean paused;
    /**
     * One-shot flag: the next preview frame emits CAMERA_INIT_DONE and clears it.
     */
    private boolean initCallbackEnabled = true;
    private OnPreviewFrameListener mPreviewFrameListener = null;

    private final CameraStateCallback cameraCallback;

    /**
     * Latched by CameraEventHandler on an open failure; while either is set, openCameraAsync no
     * longer posts an open.
     */
    private boolean cameraError;
    private boolean cameraDisabled;
    private KSYStreamerConfig config;
    private StreamerRecorder streamer;
    /**
     * A single worker means tasks run strictly in submission order, which is what keeps resume,
     * pause, stream start and stop, and texture binding from overlapping.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private SoftSurfaceRenderer previewRenderer;
    private final Handler eventHandler = new CameraEventHandler();
    private Context context;
    private int reserved = 0;
    /**
     * Filled in by updatePreviewSize; both stay zero until then, and startStream passes them to
     * the streamer only when positive.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Time of the last accepted start or stop, used to ignore stream actions less than 1000 ms
     * apart.
     */
    private long lastStreamActionTime = 0;
    /**
     * Written on the executor thread after beginStreaming or endStreaming returns, and read from
     * the caller's thread, hence volatile.
     */
    private volatile boolean streaming = false;
    /**
     * True once the current camera's preview texture is set to the renderer's SurfaceTexture;
     * cleared on release, on resume and when a new texture arrives.
     */
    private volatile boolean previewBound = false;
    private StreamStateListener renderListener;
    private boolean beautyEnabled = false;
    /**
     * Stored and copied into each new streamer, and also pushed to the current one when changed.
     */
    private int logInterval = 9999;
    private KSYImageFilterManager filterManager;
    private OnAudioRawDataListener audioRawDataListener;
    private OnBgmMixerListener bgmMixerListener;
    private OnPipMixerListener pipMixerListener;
    private boolean muteAudio = false;
    private float voiceVolume = 1.0f;
    private boolean earMirrorEnabled = false;


    /**
     * Remembered by setWaterMarkLogo so that startStream can decode the logo again for every new
     * streamer.
     */
    private String watermarkPath;
    private float watermarkWidth;
    private float watermarkHeight;
    private float watermarkX;
    private float watermarkY;
    private float watermarkAlpha;

    /**
     * Builds the filter manager and starts the camera thread, which runs until onDestroy quits it.
     */
    public CameraStreamerImpl(final Context context) {
        this.context = context;
        cameraCallback = new CameraStateCallback();
        filterManager = new KSYImageFilterManager();

        cameraThread = new HandlerThread("camera_setup_thread", Thread.NORM_PRIORITY);
        cameraThread.start();
        // Only the switch and open codes are handled here; any other message on this handler is
        // ignored.
        cameraHandler = new Handler(cameraThread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case M_CAMERA_SWITCH:
                        switchCameraInternal();
                        break;
                    case M_CAMERA_OPEN:
                        openCamera();
                        break;
                }
            }
        };
    }

    /**
     * Chooses the initial facing from the config; setDisplayPreview throws if this has not been
     * called first.
     */
    @Override
    public void setConfig(KSYStreamerConfig config) {
        this.config = config;
        if (config.getDefaultFront()) {
            useFrontCamera = true;
        } else {
            useFrontCamera = false;
        }
        // The streamer reads facing from sharedData, so both fields must agree before the first
        // open.
        sharedData.isFrontCamera = this.config.getDefaultFront();
    }

    /**
     * Replaces the config without changing facing; the camera picks up its preview size and frame
     * rate the next time parameters are applied.
     */
    @Override
    public void updateConfig(KSYStreamerConfig config) {
        this.config = config;
    }

    /**
     * The renderer is registered as observer 0 of the filter manager, so filter changes reach the
     * preview. Adding this class as holder callback is what lets surfaceCreated release the camera
     * open.
     */
    @Override
    public void setDisplayPreview(GLSurfaceView surfaceView) {
        if (this.config == null) {
            throw new IllegalStateException("should invoke setConfig() first");
        }
        this.defaultViewFinder = surfaceView;
        previewRenderer = new SoftSurfaceRenderer(this);
        previewRenderer.setGLSurfaceView(surfaceView);
        previewRenderer.setRenderListener(renderListener);
        filterManager.addObserver(previewRenderer, 0);

        defaultViewFinder.setEGLContextClientVersion(2);
        defaultViewFinder.setRenderer(previewRenderer);
        // Frames are drawn only when requestRender is called, which bindSurfaceTexture does after
        // binding.
        defaultViewFinder.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        defaultViewFinder.getHolder().addCallback(this);
    }

    @Override
    public void updateUrl(String url) {
        // Writes into the shared config object, from which startStream builds the next streamer.
        config.setUrl(url);
    }

    /**
     * Returns true once a start has been queued. For example, a start at t=0 returns true; a call
     * at t=500 is rejected by the debounce; a call at t=1500 while streaming queues
     * stopStream(false), which passes its own 1000 ms check, and still returns false, so repeated
     * calls toggle the stream.
     */
    @Override
    public boolean startStream() {
        long current = System.currentTimeMillis();
        if (current - this.lastStreamActionTime < 1000) {
            return false;
        }
        if (streaming) {
            stopStreamNow();
            return false;
        }

        this.lastStreamActionTime = current;
        // A new StreamerRecorder is built on every start, so every stored setting below has to be
        // copied into it again.
        this.streamer = new StreamerRecorder(this.sharedData, config);
        if (this.screenWidth > 0) {
            this.streamer.setInputSize(this.screenWidth,
                    this.screenHeight);
        }
        this.streamer.setPreviewFrameListener(this.mPreviewFrameListener);
        this.streamer.setAudioRawDataListener(this.audioRawDataListener);
        this.streamer.setBgmMixerListener(bgmMixerListener);
        this.streamer.setPipMixerListener(pipMixerListener);
        this.streamer.setWeakReference(new WeakReference<>(CameraStreamerImpl.this));
        this.streamer.setBeauty(this.beautyEnabled);
        this.streamer.setMuteAudio(muteAudio);
        this.streamer.setAudioPlayback(earMirrorEnabled);
        this.streamer.setAudioVolume(voiceVolume);
        this.streamer.setLogInterval(this.logInterval);

        // The watermark is decoded from its path again for each new streamer; with no path set,
        // none is applied.
        if(!TextUtils.isEmpty(watermarkPath)) {
            this.streamer.setWatermark(loadBitmap(context, watermarkPath), watermarkX, watermarkY,
                    watermarkWidth, watermarkHeight, watermarkAlpha);
        }

        if (this.streamer != null) {
            this.streamer.setFrontCamera(sharedData.isFrontCamera);
        }
        try {
            // beginStreaming runs after any earlier executor task, and streaming becomes true only
            // after it returns, not when this method returns. An exception thrown inside the task
            // is kept by the ignored Future; once the executor has shut down, submit throws and
            // the catch swallows it.
            executor.submit(new Runnable() {
                public void run() {
                    CameraStreamerImpl.this.streamer.beginStreaming();
                    CameraStreamerImpl.this.streaming = true;
                }
            });
        } catch (Exception ignored) {

        }
        return true;
    }

    @Override
    public boolean stopStream(boolean immediately) {
        long current = System.currentTimeMillis();
        if ((current - this.lastStreamActionTime < 1000) && !immediately) {
            return false;
        }
        if (!this.streaming && !immediately) {
            return false;
        }
        this.lastStreamActionTime = current;
        try {
            // Queued behind any pending beginStreaming, so a start followed at once by a forced
            // stop still runs begin and then end.
            executor.submit(new Runnable() {
                public void run() {
                    CameraStreamerImpl.this.streamer.endStreaming();
                    CameraStreamerImpl.this.streaming = false;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
        return true;
    }

    /**
     * Passes immediately as false, so both the debounce and the streaming check apply.
     */
    public boolean stopStreamNow() {
        return stopStream(false);
    }

    @Override
    public void switchCamera() {
        // The switch runs later on the camera thread; a pause that comes before it runs removes it
        // through cancelPendingCameraTasks.
        if (cameraHandler != null) {
            cameraHandler.obtainMessage(M_CAMERA_SWITCH).sendToTarget();
        }
    }

    /**
     * On the first resume the parameters are still null, so updatePreviewSize returns early. It
     * runs again when the open completes. The open and the microphone start run on the executor
     * like a pause, so a pause queued before this resume runs first and cannot undo it.
     */
    @Override
    public void onResume() {
        try {
            executor.submit(new Runnable() {
                public void run() {
                    // Only posts M_CAMERA_OPEN to the camera thread, so the camera is not open
                    // when this task finishes.
                    openCameraAsync();
                    if (CameraStreamerImpl.this.streamer != null) {
                        CameraStreamerImpl.this.streamer.startAudio();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }


        // Runs on the caller's thread at once, before the queued open has fetched any parameters.
        updatePreviewSize();
    }

    /**
     * Queued behind an earlier resume; pauseCamera takes the object lock, so it also waits for any
     * locked step of an open in progress on the camera thread.
     */
    @Override
    public void onPause() {
        try {
            executor.submit(new Runnable() {
                public void run() {
                    pauseCamera();
                    CameraStreamerImpl.this.streamer.stopAudio();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Teardown runs after every task queued before it, and shutdown comes last so that
            // work already queued finishes; later submits are rejected.
            executor.submit(new Runnable() {
                public void run() {
                    // none before setDisplayPreview
                    if (CameraStreamerImpl.this.previewRenderer != null) {
                        CameraStreamerImpl.this.previewRenderer.release();
                    }
                    if (CameraStreamerImpl.this.streamer != null) {
                        CameraStreamerImpl.this.streamer.releaseResources();
                    }
                    filterManager.clearObservers();
                    executor.shutdown();
                }
            });
            if (null != cameraThread) {
                // Runs on the caller's thread right away; HandlerThread.quit drops messages still
                // queued on the camera thread.
                cameraThread.quit();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void enableDebugLog(boolean isEnable) {
        if (this.streamer != null) {
            this.streamer.setNativeLog(isEnable);
        }
    }

    @Override
    public long getEncodedFrames() {
        long frames = 0;
        if (this.streamer != null) {
            frames = this.streamer.getEncodedFrames();
        }
        return frames;
    }

    @Override
    public int getDroppedFrameCount() {
        int frames = 0;
        if (this.streamer != null) {
            frames = this.streamer.getTotalDroppedFrames();
        }
        return frames;
    }

    @Override
    public int getDroppedFrameCountAM() {
        int frames = 0;
        if (this.streamer != null) {
            frames = this.streamer.getEncoderDroppedFrames();
        }
        return frames;
    }

    @Override
    public int getDroppedFrameCountBM() {
        int frames = 0;
        if (this.streamer != null) {
            frames = this.streamer.getLocalDroppedFrames();
        }
        return frames;
    }

    @Override
    public int getDnsParseTime() {
        int time = 0;
        if (this.streamer != null) {
            time = this.streamer.getDnsParseTime();
        }
        return time;
    }

    @Override
    public int getConnectTime() {
        int time = 0;
        if (this.streamer != null) {
            time = this.streamer.getConnectTime();
        }
        return time;
    }

    @Override
    public float getCurrentBitrate() {
        float bitrate = 0;
        if (this.streamer != null) {
            bitrate = this.streamer.getCurrentBitrate();
        }
        return bitrate;
    }

    @Override
    public int getEstimateBandWidth() {
        int bandwidth = 0;
        if (this.streamer != null) {
            bandwidth = this.streamer.getEstimateBandWidth();
        }
        return bandwidth;
    }

    @Override
    public long getCurrentUnixTime() {
        long unixTime = 0;
        if (this.streamer != null) {
            unixTime = this.streamer.getCurrentUnixTime();
        }
        return unixTime;
    }

    @Override
    public void setOnAudioRawDataListener(OnAudioRawDataListener audioRawDataListener) {
        // Only stored, so the listener takes effect with the next startStream, unlike the mixer
        // listeners below, which also update the running streamer.
        this.audioRawDataListener = audioRawDataListener;
    }

    @Override
    public void setOnBgmMixerListener(OnBgmMixerListener bgmMixerListener) {
        this.bgmMixerListener = bgmMixerListener;
        if (this.streamer != null) {
            this.streamer.setBgmMixerListener(this.bgmMixerListener);
        }
    }

    @Override
    public void setOnPipMixerListener(OnPipMixerListener pipMixerListener) {
        this.pipMixerListener = pipMixerListener;
        if (this.streamer != null) {
            this.streamer.setPipMixerListener(this.pipMixerListener);
        }
    }

    @Override
    public void setVoiceVolume(float volume) {
        voiceVolume = volume;
        if (this.streamer != null) {
            this.streamer.setAudioVolume(voiceVolume);
        }
    }

    @Override
    public boolean isTorchSupported() {
        if (null == cameraParameters) {
            return false;
        }
        List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();
        if (null == supportedFlashModes || supportedFlashModes.size() == 0) {
            return false;
        }

        if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isFrontCamera() {
        if (this.streamer != null) {
            return this.streamer.isFrontCamera();
        } else {
            return this.sharedData.isFrontCamera;
        }
    }

    @Override
    public boolean toggleTorch(boolean on) {
        torchOn = false;
        if (null == cameraParameters) {
            return false;
        }
        if (!CameraParamsHelper.applyFlashMode(cameraParameters, on)) {
            return false;
        }
        // Flag 0 skips the format and frame-rate steps but still applies preview size, focus,
        // white balance and antibanding before pushing the parameters.
        applyCameraParameters(0);
        torchOn = on;
        return true;
    }

    @Override
    public void setBeautyFilter(int ksyFilterType) {
        beautyEnabled = (ksyFilterType == 19);
        if (beautyEnabled) {
            filterManager.setFilterType(ksyFilterType);
        } else {
            filterManager.setFilterType(0);
        }
        if (this.streamer != null) {
            this.streamer.setBeauty(beautyEnabled);
        }
    }

    @Override
    public void setBeautyFilter(KSYImageFilter newFilter) {
        // The filter manager notifies its observers, which include the preview renderer once
        // setDisplayPreview has run.
        filterManager.setFilter(newFilter);
    }

    @Override
    public void setBeautyFilter(KSYImageFilter newFilter, int index) {
        filterManager.replaceFilter(newFilter, index);
    }

    @Override
    public void setMuteAudio(boolean mute) {
        muteAudio = mute;
        if (streamer != null) {
            streamer.setMuteAudio(muteAudio);
        }
    }

    @Override
    public void setEnableEarMirror(boolean enable) {
        earMirrorEnabled = enable;
        if (this.streamer != null) {
            this.streamer.setAudioPlayback(earMirrorEnabled);
        }
    }

    @Override
    public void setIsSlightBeauty(boolean isSlightBeauty) {
        if (this.streamer != null) {
            this.streamer.setSlightBeauty(isSlightBeauty);
        }
    }

    @Override
    public void setEnableCameraMirror(boolean enable) {
        // Written into the config as well, so a streamer built later from that config gets the
        // same mirroring.
        if (this.config != null) {
            this.config.setFrontCameraMirror(enable);
        }
        if (this.streamer != null) {
            this.streamer.setFrontCameraMirror(enable);
        }
    }

    @Override
    public void setInitDoneCallbackEnable(boolean enableCB){
        // Setting it to true again makes the next preview frame emit CAMERA_INIT_DONE once more.
        initCallbackEnabled = enableCB;
    }

    @Override
    public void setEnableReverb(boolean enable) {
        if (this.streamer != null) {
            this.streamer.setReverbEnabled(enable);
        }
    }

    @Override
    public void setReverbLevel(int level) {
        if (this.streamer != null) {
            this.streamer.setReverbLevel(level);
        }
    }

    @Override
    public int getUploadedKBytes() {
        if (this.streamer != null) {
            return this.streamer.getUploadedKBytes();
        }else {
            return 0;
        }
    }

    @Override
    public String getRtmpHostIP() {
        if (this.streamer != null) {
            return this.streamer.getRtmpHostIp();
        }else {
            return null;
        }
    }

    /**
     * Runs on the executor. On the first run it prefers the front camera when asked and falls back
     * to the back one: with a default-front config on a device whose front id is negative, the
     * back id is used and useFrontCamera is cleared.
     */
    private void openCameraAsync() {
        paused = false;
        previewBound = false;
        if (!cameraError && !cameraDisabled) {
            if (cameraId < 0) {
                if (useFrontCamera) {
                    cameraId = CameraManager.getInstance().getFrontCameraId();
                    if (cameraId < 0) {
                        cameraId = CameraManager.getInstance().getBackCameraId();
                        useFrontCamera = false;
                    }
                } else {
                    cameraId = CameraManager.getInstance().getBackCameraId();
                }
            }
            sharedData.cameraId = cameraId;
            if (cameraHandler != null) {
                // Removing before sending collapses repeated resumes into one pending open.
                cameraHandler.removeMessages(M_CAMERA_OPEN);
                cameraHandler.sendEmptyMessage(M_CAMERA_OPEN);
            }
        }
    }

    /**
     * Runs on the camera thread in two locked phases around the wait for the surface. bindPreview
     * only queues texture binding on the executor; if the renderer's texture does not exist yet,
     * onSurfaceTextureReady binds it later.
     */
    void openCamera() {
        try {
            // A pause that comes while this runs waits for these steps (pauseCamera holds the same
            // lock) and then releases the device; one that came first leaves it closed.
            synchronized (this) {
                if (paused) return;
                cameraDevice = CameraConfigApplier.openCamera(context, cameraId);
                bindPreview();
                cameraParameters = cameraDevice.getParameters();
            }
            // the camera is configured only once the preview surface exists
            cameraReady.block();
            synchronized (this) {
                // released by a pause during the wait
                if (cameraDevice == null) return;
                // -1 has every bit set, so (-1 & 1) and (-1 & 2) are both non-zero and the preview
                // format and frame rate are applied along with the rest.
                applyCameraParameters(-1);
                // CameraEventHandler has no case for M_CAMERA_PARAMS_SET, so only the open-done
                // and config-change messages have an effect.
                eventHandler.sendEmptyMessage(M_CAMERA_PARAMS_SET);
                startPreview();
                eventHandler.sendEmptyMessage(M_CAMERA_OPEN_DONE);
                eventHandler.sendEmptyMessage(M_CFG_CHANGE);
            }
        } catch (CameraHardwareException e) {
            eventHandler.sendEmptyMessage(M_CAMERA_HARDWARE_ERROR);
        } catch (CameraDisabledException e) {
            eventHandler.sendEmptyMessage(M_CAMERA_DISABLED_ERROR);
        } catch (Exception e) {
            eventHandler.sendEmptyMessage(M_CAMERA_HARDWARE_ERROR);
        }
    }

    private synchronized void pauseCamera() {
        // paused is set first, under the same lock as openCamera, so an open that has not reached
        // its checks sees it and stops.
        paused = true;
        // This leaves cameraState at STATE_PREVIEW, so the cancelAutoFocus and stopPreview steps
        // below reach any device that is still open.
        cancelPendingCameraTasks();
        if (cameraDevice != null && cameraState != STATE_IDLE) {
            cameraDevice.cancelAutoFocus();
        }
        stopPreview();
        releaseCamera();
        // Drops open results still queued for CameraEventHandler, so a late open-done or config
        // change from the released device is not acted on.
        eventHandler.removeMessages(M_RESTART_PREVIEW);
        eventHandler.removeMessages(2);
        eventHandler.removeMessages(M_CFG_CHANGE);
        eventHandler.removeMessages(M_CAMERA_SWITCH);
        eventHandler.removeMessages(M_CAMERA_SWITCH_DONE);
        eventHandler.removeMessages(M_CAMERA_PARAMS_SET);
        eventHandler.removeMessages(M_CAMERA_OPEN_DONE);
        eventHandler.removeMessages(M_CAMERA_HARDWARE_ERROR);
        eventHandler.removeMessages(M_CAMERA_DISABLED_ERROR);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructed CameraStreamerImpl.
     */
    private class CameraEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case M_RESTART_PREVIEW:
                    restartPreview();
                    break;
                case M_CFG_CHANGE:
                    // displayRotation holds the last display rotation seen, so the orientation is
                    // recomputed only when the rotation has changed.
                    if (CameraConfigApplier.getDisplayRotation(context) != displayRotation) {
                        updateCameraInfo();
                    }
                    break;
                case M_CAMERA_OPEN_DONE:
                    // State becomes previewing only here, after startPreview has run on the camera
                    // thread.
                    setState(STATE_PREVIEW);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && cameraDevice != null && mSurfaceHolder != null)
                        cameraDevice.setPreviewDisplayAsync(mSurfaceHolder);

                    // Parameters now exist, so this second attempt measures the screen, which
                    // startStream later uses as the streamer's input size.
                    updatePreviewSize();
                    // the open has set the new device's parameters, so the torch goes on after it
                    restoreTorch();
                    break;
                case M_CAMERA_HARDWARE_ERROR:
                    // Latched until this object is discarded; openCameraAsync skips opening from
                    // now on.
                    cameraError = true;
                    StreamStatusEventHandler.getInstance().emitEvent(CAMERA_HARDWARE_ERROR, 0, 0, null);
                    break;
                case M_CAMERA_DISABLED_ERROR:
                    cameraDisabled = true;
                    StreamStatusEventHandler.getInstance().emitEvent(CAMERA_DISABLED_ERROR, 0, 0, null);
                    break;

                case M_CAMERA_INIT_DONE:
                    StreamStatusEventHandler.getInstance().emitEvent(CAMERA_INIT_DONE, 0, 0, null);
                    break;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Releases openCamera's wait; because cameraReady stays open, a surface recreated later
        // does not gate anything.
        cameraReady.open();

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the preview but keeps the device open, on whatever thread delivers surface
        // callbacks and without the object lock.
        stopPreview();
    }

    private static final String TAG = "QYRecordClient";

    private static final int FLAG_CAMERA_SET_PARAM_PREVIEW_FORMAT = 0x1;

    private void cancelPendingCameraTasks() {
        if (cameraHandler != null) {
            // A null token removes every pending open and switch; an open already running is not
            // interrupted.
            cameraHandler.removeCallbacksAndMessages(null);
            setState(STATE_PREVIEW);
        }
    }

    /**
     * Runs on the camera thread, holding the same lock as pauseCamera, and does nothing while
     * paused.
     */
    private synchronized void switchCameraInternal() {
        if (paused)
            return;

        // Toggles between the two ids: with back 0 and front 1, cameraId 0 becomes 1 and cameraId
        // 1 becomes 0. If the target id is -1, the current camera stays as it is.
        int newCameraId = (cameraId == CameraManager.getInstance()
                .getBackCameraId()) ? CameraManager.getInstance()
                .getFrontCameraId() : CameraManager.getInstance()
                .getBackCameraId();


        if (newCameraId == -1) {
            return;
        }

        cameraId = newCameraId;
        sharedData.isFrontCamera = (cameraId == CameraManager.getInstance().getFrontCameraId());
        sharedData.cameraId = cameraId;
        // The old device is released before the new one is opened, so a failed open leaves no
        // camera open until the next resume.
        releaseCamera();
        try {
            cameraDevice = CameraConfigApplier.openCamera(context, cameraId);
            bindPreview();
            cameraParameters = cameraDevice.getParameters();
            if (cameraParameters == null) {
                throw new CameraDisabledException();
            }
        } catch (CameraHardwareException e) {
            eventHandler.sendEmptyMessage(M_CAMERA_HARDWARE_ERROR);
            return;
        } catch (CameraDisabledException e) {
            eventHandler.sendEmptyMessage(M_CAMERA_DISABLED_ERROR);
            return;
        } catch (Exception e) {
            eventHandler.sendEmptyMessage(M_CAMERA_HARDWARE_ERROR);
            return;
        }

        // No wait on cameraReady here: the surface already exists from the first open, and
        // restartPreview applies all parameters and starts the preview.
        restartPreview();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            eventHandler.sendEmptyMessage(M_CAMERA_SWITCH_DONE);
        }

        if (this.streamer != null) {
            // Tells the running streamer the new facing; a streamer created later reads it from
            // sharedData instead.
            this.streamer.switchCamera(sharedData.isFrontCamera);
        }
    }

    private void restoreTorch() {
        // Called after an open has set the new device's parameters, so the flash mode is applied
        // on top of them.
        if (torchOn)
            toggleTorch(torchOn);
    }

    private void enableAutoFocus() {
        // Runs one focus pass only when the helper's focus mode is FOCUS_MODE_AUTO, and cancels
        // focus in its callback so the next autoFocus can start.
        if (!TextUtils.isEmpty(CameraParamsHelper.focusMode) && CameraParamsHelper.focusMode
                .equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            if (cameraDevice != null) {
                cameraDevice.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        cameraDevice.cancelAutoFocus();
                    }
                });
            }
        }
    }


    private void restartPreview() {
        // Unlike the open path, this sets STATE_PREVIEW right away on the camera thread.
        startPreview();
        setState(STATE_PREVIEW);
    }

    /**
     * Stops an existing preview first, recomputes orientation, applies every parameter, then
     * attaches display and callback before starting.
     */
    private void startPreview() {
        if (cameraDevice == null) {
            return;
        }

        cameraDevice.setErrorCallback(cameraCallback);
        if (cameraState != STATE_IDLE) {
            stopPreview();
        }
        updateCameraInfo();

        applyCameraParameters(-1);

        cameraDevice.setDisplayOrientation(displayOrientation);
        if (mSurfaceHolder != null) {
            cameraDevice.setPreviewDisplay(mSurfaceHolder);
        }
        cameraDevice.setPreviewCallbackWithBuffer(this);
        if (cameraParameters != null) {
            Camera.Size s = cameraParameters.getPreviewSize();
            try {
                // Sized for a 12-bit-per-pixel YUV 4:2:0 frame: 1280x720 gives 1280*720*3/2 =
                // 1,382,400 bytes. Only one buffer is queued, and onPreviewFrame hands it back
                // after each frame; if allocation fails, the preview is not started.
                byte[] callbackBuffer = new byte[s.width * s.height * 3 / 2];
                cameraDevice.addCallbackBuffer(callbackBuffer);
            } catch (Exception e) {
                return;
            } catch (OutOfMemoryError e) {
                return;
            }
        }

        cameraDevice.startPreview();


        // Autofocus is triggered only for the back camera.
        if (cameraId == CameraManager.getInstance().getBackCameraId()) {
            enableAutoFocus();
        }
    }


    private void stopPreview() {
        if (cameraDevice != null && cameraState != STATE_IDLE) {
            cameraDevice.stopPreview();
        }

        // State is idle after this whether or not the device was stopped.
        setState(STATE_IDLE);
    }

    private void releaseCamera() {
        if (cameraDevice != null) {
            // Callbacks are detached before the release through CameraManager so that no frame or
            // error reaches this object afterward.
            cameraDevice.setPreviewCallbackWithBuffer(null);
            cameraDevice.setZoomChangeListener(null);
            cameraDevice.setErrorCallback(null);
            CameraManager.getInstance().release();
            cameraDevice = null;
            setState(STATE_IDLE);

            // The next device must have the SurfaceTexture set again, which bindSurfaceTexture
            // does only while this is false.
            previewBound = false;
        }
    }


    /**
     * displayRotation holds the raw display rotation, and the config-change check compares against it.
     */
    private void updateCameraInfo() {
        displayRotation = CameraConfigApplier.getDisplayRotation(context);
        // Orientation depends on both rotation and camera id, so it is recomputed on each start of
        // the preview and after a switch.
        displayOrientation = OrientationUtils.getDisplayOrientation(displayRotation, cameraId);
        // Stored in sharedData for the streamer, alongside the orientation the camera was set to.
        sharedData.previewDegrees = OrientationUtils.getPreviewDegrees(displayOrientation, cameraId);


        sharedData.displayOrientationForCamera = displayOrientation;



    }


    // only records the state; no state triggers any further action
    private void setState(int cameraState) {
        this.cameraState = cameraState;
        switch (cameraState) {

            case STATE_IDLE:
                break;
            case STATE_PREVIEW:
                break;
            default:
                break;
        }
    }


    /**
     * Bit 1 applies the preview format and bit 2 runs configureFps. Example: toggleTorch passes 0
     * and the open path passes -1. The part after that runs only while a device is open.
     */
    private void applyCameraParameters(int updateSet) {
        if ((updateSet & FLAG_CAMERA_SET_PARAM_PREVIEW_FORMAT) != 0) {
            CameraConfigApplier.applyPreviewFormat(cameraParameters);
        }
        if ((updateSet & 2) != 0) {
            configureFps();
        }
        if (cameraDevice != null) {
            // The preview size chosen for the config is copied into sharedData, which the streamer
            // reads.
            Camera.Size s = CameraConfigApplier.applyPreviewSize(config, cameraParameters);
            if (s != null) {
                sharedData.previewHeight = s.height;
                sharedData.previewWidth = s.width;
            } else {
                Log.e(TAG, "[setCameraParameters]getPreviewSize is null");
            }
            CameraParamsHelper.applyFocusMode(cameraParameters);
            CameraParamsHelper.applyWhiteBalance(cameraParameters);
            CameraParamsHelper.applyAntibanding(cameraParameters);
            cameraDevice.setParameters(cameraParameters);
        }
    }

    /**
     * Asks for the config's frame rate. If the device rejects the full set of parameters, it
     * retries with the fps range returned by applyFpsRange set directly, then re-reads parameters
     * so cameraParameters holds what the device accepted.
     */
    private void configureFps() {
        if (cameraParameters == null) {
            return;
        }

        int[] fpsRange = CameraConfigApplier.applyFpsRange(cameraParameters, config.getFrameRate());

        Camera.Size s = CameraConfigApplier.applyPreviewSize(config, cameraParameters);
        try {
            if (s != null) {
                sharedData.previewWidth = s.width;
                sharedData.previewHeight = s.height;
            }

            CameraParamsHelper.applyFocusMode(cameraParameters);
            CameraParamsHelper.applyWhiteBalance(cameraParameters);
            CameraParamsHelper.applyAntibanding(cameraParameters);
        } catch (Exception e) {
        }

        if (!cameraDevice.trySetParameters(cameraParameters)) {
            cameraParameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            cameraDevice.trySetParameters(cameraParameters);
        }

        cameraParameters = cameraDevice.getParameters();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (streamer != null) {
            streamer.onPreviewFrame(data, camera);
        }
        if (null != this.cameraDevice) {
            cameraDevice.addCallbackBuffer(data);
        }

        // Emits CAMERA_INIT_DONE through the event handler for the first frame only, until
        // setInitDoneCallbackEnable re-arms it.
        if(initCallbackEnabled) {
            eventHandler.obtainMessage(M_CAMERA_INIT_DONE).sendToTarget();
            initCallbackEnabled = false;
        }
    }


    /**
     * Returns early until both an open has fetched parameters and setDisplayPreview has supplied
     * the view, which is why onResume calls it before the open and the open-done handler calls it
     * again.
     */
    private void updatePreviewSize() {
        if (cameraParameters == null || defaultViewFinder == null) {
            Log.e(TAG, "mParameters or mCameraPreview is null");
            return;
        }

        if (cameraParameters.getPreviewSize() == null) {
            return;
        }

        DisplayMetrics localDisplayMetrics = context.getResources()
                .getDisplayMetrics();
        screenWidth = localDisplayMetrics.widthPixels;
        screenHeight = localDisplayMetrics.heightPixels;
        // Sizes the view to the full screen in pixels.
        defaultViewFinder.setLayoutParams(new RelativeLayout.LayoutParams(
                screenWidth, screenHeight));
        defaultViewFinder.invalidate();
        // getWidth and getHeight report the size from the last completed layout; the layout params
        // just set take effect on the next layout pass.
        this.sharedData.displayWidth = defaultViewFinder.getWidth();
        this.sharedData.displayHeight = defaultViewFinder.getHeight();
    }

    private void bindPreview() {
        bindSurfaceTexture();
    }


    @Override
    public KSYStreamerConfig getConfig() {
        return config;
    }


    @Override
    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        this.mPreviewFrameListener = listener;

        if (this.streamer != null) {
            this.streamer.setPreviewFrameListener(mPreviewFrameListener);
        }
    }

    @Override
    public CameraController getCameraProxy() {
        // Null whenever no camera is open, for example before the first open or after a pause.
        return cameraDevice;
    }

    @Override
    public void setLogInterval(int logInterval) {
        this.logInterval = logInterval;
        if (this.streamer != null) {
            this.streamer.setLogInterval(this.logInterval);
        }
    }

    @Override
    public void setWaterMarkLogo(String url, float scaleX, float scaleY, float scaleWidth,
                                 float scaleHeight, float alpha) {
        // Stored so that startStream can apply the logo to streamers created later.
        watermarkPath = url;
        watermarkX = scaleX;
        watermarkY = scaleY;
        watermarkWidth = scaleWidth;
        watermarkHeight = scaleHeight;
        watermarkAlpha = alpha;

        // Decoded once here and shared by the running streamer and the preview. previewRenderer is
        // dereferenced without a check, so call this after setDisplayPreview.
        Bitmap b = loadBitmap(context, url);
        if (this.streamer != null) {
            this.streamer.setWatermark(b, scaleX, scaleY,
                    scaleWidth, scaleHeight, alpha);
        }
        if(previewRenderer.getWaterMarkRenderer() != null) {
            previewRenderer.getWaterMarkRenderer().setPreviewWatermark(b,scaleX, scaleY,
                    scaleWidth, scaleHeight, alpha);
        }
    }

    @Override
    public void setWaterMarkTime(Bitmap bitmap, float scaleX, float scaleY,
                                 float scaleWidth, float alpha) {
        // Not stored in a field, so a streamer created later does not get this watermark.
        if (this.streamer != null) {
            this.streamer.setTimeWatermark(bitmap, scaleX, scaleY,
                    scaleWidth, alpha);
        }
        // the time watermark may be shown or hidden before setDisplayPreview
        if(previewRenderer != null && previewRenderer.getWaterMarkRenderer() != null) {
            previewRenderer.getWaterMarkRenderer().setDisplayWatermark(bitmap, scaleX, scaleY, scaleWidth, alpha);
        }
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
    }

    @Override
    public void hideBitmap() {
    }

    @Override
    public void showPipBitmap(Bitmap bitmap, float scaleX, float scaleY, float scaleWidth, float scaleHeight) {
    }

    @Override
    public void hidePipBitmap() {
    }

    @Override
    public void setPipPlayer(KSYMediaPlayer player) {
    }

    @Override
    public void startPlayer(String path) {
    }

    @Override
    public void stopPlayer() {
    }

    @Override
    public void setPipTopLeftX(float topLeftX) {
    }

    @Override
    public void setPipTopLeftY(float topLeftY) {
    }

    @Override
    public void setPipWidth(float width) {
    }

    @Override
    public void setPipHeight(float height) {
    }

    @Override
    public int getActualWidth() {
        return this.streamer != null ? this.streamer.getActualWidth() : 0;
    }

    @Override
    public int getActualHeight() {
        return this.streamer != null ? this.streamer.getActualHeight() : 0;
    }

    @Override
    public int registerRTC() {
        return 0;
    }

    @Override
    public int unregisterRTC() {
        return NativeRTC.unregister();
    }

    @Override
    public int startCall(String remoteSipName) {
        return 0;
    }

    @Override
    public int stopCall() {
        return NativeRTC.stopCall();
    }

    @Override
    public int answerCall() {
        return NativeRTC.answerCall();
    }

    @Override
    public int rejectCall() {
        return NativeRTC.rejectCall();
    }

    @Override
    public void registerRTCEventListener(RTCEngineEventListener listener) {
        NativeRTC.registerEventListener(listener);
    }

    @Override
    public void unregisterAllRTCEventListeners() {
        NativeRTC.unRegisterAllEventListeners();
    }

    /**
     * RTC event callbacks with empty bodies; none of them changes any state here.
     */
    @Override
    public void onRegister(int errno) {
    }

    @Override
    public void onUnregister(int errno) {

    }

    @Override
    public void onCallStart(int type) {

    }

    @Override
    public void onCallStop(int reason) {

    }

    @Override
    public void onIncomingCall(String remoteName) {

    }

    @Override
    public void onServiceError() {

    }

    /**
     * Called by the renderer once its SurfaceTexture exists, so a camera opened earlier gets bound.
     * A SurfaceTexture made for a new GL surface replaces the one bound before.
     */
    public void onSurfaceTextureReady() {
        previewBound = false;
        bindSurfaceTexture();
    }

    /**
     * Runs on the executor so binding is ordered with resume and pause. It binds only when a
     * texture and a device both exist and binding has not happened yet, and it requests a render
     * whenever the view exists.
     */
    public void bindSurfaceTexture() {
        executor.submit(new Runnable() {
            public void run() {
                if (!previewBound && previewRenderer.getSurfaceTexture() != null && cameraDevice != null) {
                    try {
                        cameraDevice.getCamera().setPreviewTexture(previewRenderer.getSurfaceTexture());
                    } catch (IOException e) {
                        // The error is only printed; previewBound is still set to true below, so
                        // the same texture is not tried again.
                        e.printStackTrace();
                    }

                    Log.e(TAG, "do bindSurfaceTextureAndRender.. done");

                    previewBound = true;
                }

                if (defaultViewFinder != null) {
                    defaultViewFinder.requestRender();
                }
            }
        });
    }

    /**
     * Tries the string as a file path first, then as an asset path; returns null when context is
     * null or the asset cannot be opened. The stream is closed in finally either way.
     */
    public Bitmap loadBitmap(Context context, String url) {
        Bitmap bitmap = BitmapFactory.decodeFile(url);
        if (bitmap != null) {
            return bitmap;
        } else {
            if (context == null) {
                return null;
            } else {
                InputStream inputStream = null;

                Bitmap bitmap1;
                try {
                    inputStream = context.getAssets().open(url);
                    bitmap1 = BitmapFactory.decodeStream(inputStream);
                } catch (Exception e) {
                    return null;
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception ignored) {
                    }

                }

                return bitmap1;
            }
        }
    }

    @Override
    public void setEnableAudioEffect(boolean enable) {
        if (this.streamer != null) {
            this.streamer.setVoiceEffectEnabled(enable);
        }
    }

    @Override
    public void setTempo(float tempo) {
        if (this.streamer != null) {
            this.streamer.setTempo(tempo);
        }
    }

    @Override
    public void setPitch(float pitch) {
        if (this.streamer != null) {
            this.streamer.setPitch(pitch);
        }
    }

    @Override
    public void setSpeed(float speed) {
        if (this.streamer != null) {
            this.streamer.setSpeed(speed);
        }
    }

    @Override
    public int getAudioSampleSize() {
        // Without a streamer, the minimum AudioRecord buffer in bytes for mono 16-bit audio at the
        // default rate is halved into a sample count: a 3840-byte minimum gives 1920 samples.
        if (this.streamer != null) {
            return this.streamer.getAudioFrameSize();
        } else {
            return AudioRecord.getMinBufferSize(RecorderConstants.DEFAULT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) / 2;
        }
    }

    @Override
    public int getAudioSampleRate() {
        // Without a streamer, returns the default rate from AudioUtils.
        if (this.streamer != null) {
            return this.streamer.getAudioSampleRate();
        }
        return AudioUtils.getDefaultSampleRate();
    }
}
