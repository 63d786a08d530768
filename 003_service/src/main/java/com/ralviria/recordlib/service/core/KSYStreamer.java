/*
 * Runs a camera preview and a live stream. The Activity's lifecycle calls are queued onto one
 * recorder thread. Resuming starts a start-up thread that opens the camera, applies preview size,
 * frame rate and focus settings, and starts the preview into a GL renderer. Each preview frame
 * goes to the SoftRecorder, and its buffer is handed back to the camera. Results from the start-up
 * thread arrive as messages on MainHandler, which finishes preview setup or reports failure
 * through OnStatusListener. setConfig and setDisplayPreview must come before onResume, and
 * startStream creates the recorder that later pause, stop and destroy calls use.
 */
package com.ralviria.recordlib.service.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ralviria.recordlib.service.recorder.camera.CameraDisabledException;
import com.ralviria.recordlib.service.recorder.camera.CameraErrorCallback;
import com.ralviria.recordlib.service.recorder.camera.CameraHardwareException;
import com.ralviria.recordlib.service.recorder.camera.CameraHolder;
import com.ralviria.recordlib.service.recorder.camera.CameraManager;
import com.ralviria.recordlib.service.recorder.camera.CameraRenderer;
import com.ralviria.recordlib.service.recorder.camera.CameraSharedData;
import com.ralviria.recordlib.service.recorder.camera.Util;
import com.ralviria.recordlib.service.recorder.camera.soft.SoftRecorder;
import com.ralviria.recordlib.service.recorder.camera.utils.CamcorderUtil;
import com.ralviria.recordlib.service.util.LibQYVideoAuth;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 直播入口类：基于安卓摄像头与GLSurfaceView进行预览，并通过SoftRecorder推流
 */
public class KSYStreamer implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "QYRecordClient";
    private GLSurfaceView mCameraPreview;
    private volatile SurfaceHolder mCameraSurfaceHolder = null;
    private CameraSharedData mCameraSharedData = new CameraSharedData();
    /**
     * setCameraState is only ever passed PREVIEW_STOPPED or IDLE. startPreview and stopPreview
     * test for PREVIEW_STOPPED to decide whether the camera's stopPreview must be called.
     */
    private static final int PREVIEW_STOPPED = 0;
    private static final int IDLE = 1; // preview is active
    private static final int FOCUSING = 2;
    private static final int SNAPSHOT_IN_PROGRESS = 3;
    private static final int SWITCHING_CAMERA = 4;
    private int mCameraState = PREVIEW_STOPPED;
    private int mDisplayRotation;
    private int mDisplayOrientation;
    CameraStartUpThread mCameraStartUpThread;
    /**
     * Gate that surfaceCreated opens. The start-up thread waits on it before it applies parameters
     * and starts the preview.
     */
    ConditionVariable mStartPreviewPrerequisiteReady = new ConditionVariable();
    /**
     * Torch state from the last successful toggleTorch. resetFlash replays it after the camera
     * reopens.
     */
    private boolean isOpenFlash = false;
    private CameraManager.CameraProxy mCameraDevice;
    /**
     * Stays -1 until the first resume picks a camera. It is kept through a pause, so a camera
     * chosen by switchCamera is the one reopened on resume.
     */
    private int mCameraId = -1;
    /**
     * One Parameters object read from the open camera. toggleTorch and setCameraParameters edit it
     * in place and push it back with setParameters.
     */
    private Camera.Parameters mParameters;
    private boolean mDefaultFront = false;
    private boolean mPaused;
    private final CameraErrorCallback mErrorCallback = new CameraErrorCallback();
    /**
     * Set by the failure messages and never cleared in this class, so every later resume returns
     * before opening a camera.
     */
    private boolean mOpenCameraFail;
    private boolean mCameraDisabled;
    private KSYStreamerConfig mConfig;
    /**
     * What codes for MainHandler. Several cases, such as FIRST_TIME_INIT and CAMERA_OPEN_DONE, do
     * nothing when they arrive.
     */
    private static final int SETUP_PREVIEW = 1;
    private static final int FIRST_TIME_INIT = 2;
    private static final int CLEAR_SCREEN_DELAY = 3;
    private static final int CHECK_DISPLAY_ROTATION = 4;
    private static final int SWITCH_CAMERA = 5;
    private static final int SWITCH_CAMERA_START_ANIMATION = 6;
    private static final int CAMERA_OPEN_DONE = 7;
    private static final int START_PREVIEW_DONE = 8;
    private static final int OPEN_CAMERA_FAIL = 9;
    private static final int CAMERA_DISABLED = 10;
    /**
     * Bit flags for setCameraParameters. INITIALIZE tests bit 1 and PREFERENCE tests bit 2. ALL is
     * -1, which has every bit set, so both updates run; 0 runs neither.
     */
    private static final int UPDATE_PARAM_INITIALIZE = 1;
    private static final int UPDATE_PARAM_PREFERENCE = 2;
    private static final int UPDATE_PARAM_ALL = -1;
    /**
     * Stays null until startStream. Each startStream call replaces it with a new instance.
     */
    private SoftRecorder mRecorder;
    public OnStatusListener mOnErrorListener;
    // 创建分配线程池
    private ExecutorService mRecorderService = Executors.newSingleThreadExecutor();
    private CameraRenderer mRenderer;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds
     * KSYStreamer, so the start-up thread's results are handled on that thread.
     */
    private final Handler mHandler = new MainHandler();
    private Activity mActivity;
    private int mCurrentOrientation = 0;
    /**
     * Display size captured by setPreviewSize. While it is still 0, startStream does not pass a
     * screen size to the recorder.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    public KSYStreamer(Activity activity) {
        this.mActivity = activity;
        // Only the Activity and the auth context are set here; the camera and recorder come later.
        LibQYVideoAuth.getInstance().setContext(this.mActivity.getApplicationContext());
    }


    public void setConfig(KSYStreamerConfig config) {
        this.mConfig = config;
        // mDefaultFront matters only for the first camera choice, made while mCameraId is still
        // -1. mConfig is also read whenever camera parameters are applied, so it must be set
        // before the camera opens.
        if (config.getDefaultFront()) {
            mDefaultFront = true;
        } else {
            mDefaultFront = false;
        }
    }

    /**
     * 直播预览
     */
    public void setDisplayPreview(GLSurfaceView preview) {
        mCameraPreview = preview;
        mRenderer = new CameraRenderer(mCameraPreview);
        mRenderer.setScaleType(CameraRenderer.ScaleType.CENTER_CROP);
        // setEGLContextClientVersion must be called before setRenderer, and GLSurfaceView accepts
        // setRenderer only once, so this method suits one call per view. Registering this object
        // as the holder callback makes surfaceCreated open the preview gate.
        mCameraPreview.setEGLContextClientVersion(2);
        mCameraPreview.setRenderer(mRenderer);
        mCameraPreview.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        mCameraPreview.getHolder().addCallback(KSYStreamer.this);
    }

    public void updateUrl(String url) {
        mConfig.setUrl(url);
    }

    public void startStream() {
        mRecorder = new SoftRecorder(mCameraSharedData, mConfig);
        if (mScreenWidth > 0) {
            mRecorder.setScreenSize(mScreenWidth, mScreenHeight);
        }
        // The recorder shares mCameraSharedData with this class, so preview size, rotation and
        // camera facing written here reach it without extra calls.
        mRecorder.setWeakReference(new WeakReference<KSYStreamer>(KSYStreamer.this));
        try {
            // The single thread runs start, stop, pause, resume and release in the order they
            // were submitted. After onDestroy shuts it down, submit throws and the call does nothing.
            mRecorderService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sleeps 300 ms on the recorder thread before starting, which also delays
                        // every task queued after this one.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mRecorder.start();
                }
            });
        } catch (Exception e) {
        }
    }

    public void stopStream() {
        try {
            // Queued behind any pending start, so the stop runs after the recorder has started.
            // mRecorder is used without a null check, so startStream must have run first.
            mRecorderService.submit(new Runnable() {
                @Override
                public void run() {
                    mRecorder.stop();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * 切换前后置摄像头
     */
    public void switchCamera() {
        // doSwitchCamera reopens the camera on the calling thread. When paused, or when there is
        // no other camera, it returns early and the recorder receives the unchanged isFrontCamera.
        doSwitchCamera();
        if (mRecorder != null) {
            mRecorder.switchCamera(mCameraSharedData.isFrontCamera);
        }
    }

    private void onOrientationChanged(int orientation) {
        // Rounds to the nearest multiple of 90: 100 gives 145/90*90 = 90, and 350 gives 360, which
        // % 360 turns into 0. OrientationEventListener's unknown value -1 gives 44/90 = 0.
        int newOrientation = (orientation + 45) / 90 * 90;
        mCurrentOrientation = newOrientation % 360;
        mRecorder.onOrientationChanged(mCurrentOrientation);
    }

    public void onResume() {
        try {
            mRecorderService.submit(new Runnable() {
                @Override
                public void run() {
                    // Resume runs on the recorder thread like pause, so a pause queued before it
                    // runs first and cannot close the camera this resume opens.
                    onResumeAfterSuper();
                    if (mRecorder != null) {
                        mRecorder.onResumeAfterSuper();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
        // Runs at once on the caller's thread, before the queued resume. On the first resume
        // mParameters is null and it returns; later it uses the parameters kept from before the
        // pause. START_PREVIEW_DONE calls it again once the new preview runs.
        setPreviewSize();
    }

    /**
     * 暂停：在录制线程中释放摄像头并暂停录制
     */
    public void onPause() {
        try {
            mRecorderService.submit(new Runnable() {
                @Override
                public void run() {
                    onPauseAfterSuper();
                    // mRecorder is called without a null check, so startStream must already have
                    // created it.
                    mRecorder.onPauseAfterSuper();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    /**
     * 释放资源
     */
    public void onDestroy() {
        try {
            mRecorderService.submit(new Runnable() {
                @Override
                public void run() {
                    mRecorder.release();
                }
            });
            // shutdown lets the queued release finish but refuses any task submitted afterwards.
            mRecorderService.shutdown();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    public void enableDebugLog(boolean enable) {
        if (mRecorder != null) {
            // Has an effect only after startStream, because the recorder is created there.
            mRecorder.setNativeLog(enable);
        }
    }

    // 获取编码帧数
    public long getEncodedFrames() {
        if (mRecorder != null) {
            return mRecorder.getEncodedFrames();
        } else {
            return 0;
        }
    }

    // 设定状态监听器
    public void setOnStatusListener(OnStatusListener listener) {
        mOnErrorListener = listener;
    }

    // 判断是否支持闪光
    public boolean isTorchSupported() {
        // False until the start-up thread has read the camera's parameters.
        if (null == mParameters) {
            return false;
        }
        // getSupportedFlashModes returns null on a camera without flash, which the check below
        // treats as no torch.
        List<String> supportedFlash = mParameters.getSupportedFlashModes();
        if (null == supportedFlash || supportedFlash.size() == 0) {
            return false;
        } else {
            if (supportedFlash.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                return true;
            }
        }
        return false;
    }

    // 打开或关闭闪光
    public boolean toggleTorch(boolean torch) {
        // Cleared first so that every false return leaves the torch recorded as off.
        isOpenFlash = false;
        if (null == mParameters) {
            return false;
        }
        List<String> supportedFlash = mParameters.getSupportedFlashModes();
        if (null == supportedFlash || supportedFlash.size() == 0) {
            return false;
        } else {
            // Only an alias, so the flash mode is written straight into mParameters.
            Camera.Parameters parameters = mParameters;
            if (torch) {
                if (supportedFlash.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    return false;
                }
            } else {
                if (supportedFlash.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else {
                    return false;
                }
            }
            // With 0 no update bit is set, so only the resolution block runs. It sends the edited
            // mParameters, flash mode included, to the camera.
            setCameraParameters(0);
            isOpenFlash = torch;
        }
        return true;
    }

    public int getUploadedKBytes() {
        if (mRecorder != null) {
            return mRecorder.getUploadedKBytes();
        }
        return 0;
    }

    /**
     * 重新打开摄像头：选择摄像头并在后台线程中启动
     * 之前打开失败或摄像头被禁用时不再尝试
     */
    private void onResumeAfterSuper() {
        // mPaused is cleared before the failure check, so switchCamera still runs even when this
        // resume opens nothing.
        mPaused = false;
        if (mOpenCameraFail || mCameraDisabled) {
            return;
        }
        // Example: mDefaultFront set on a device with no front camera makes getFrontCameraId
        // return a negative id, so the back id is used and mDefaultFront drops to false.
        if (mCameraId < 0) {
            if (mDefaultFront) {
                mCameraId = CameraHolder.instance().getFrontCameraId();
                if (mCameraId < 0) {
                    mCameraId = CameraHolder.instance().getBackCameraId();
                    mDefaultFront = false;
                }
            } else {
                mCameraId = CameraHolder.instance().getBackCameraId();
            }
        }
        mCameraSharedData.cameraId = mCameraId;
        // 开启摄像头的准备，启动标识
        mCameraStartUpThread = new CameraStartUpThread();
        mCameraStartUpThread.start();
    }

    /**
     * 释放摄像头的资源
     */
    private void onPauseAfterSuper() {
        mPaused = true;
        // The start-up thread is cancelled and joined first, so it cannot open the camera or start
        // a preview after the close below.
        waitCameraStartUpThread();
        if (mCameraDevice != null && mCameraState != PREVIEW_STOPPED) {
            mCameraDevice.cancelAutoFocus();
        }
        stopPreview();
        closeCamera();
        // Drops queued messages so that a START_PREVIEW_DONE or switch posted before the pause
        // cannot act on the closed camera. CLEAR_SCREEN_DELAY is not removed.
        mHandler.removeMessages(SETUP_PREVIEW);
        mHandler.removeMessages(FIRST_TIME_INIT);
        mHandler.removeMessages(CHECK_DISPLAY_ROTATION);
        mHandler.removeMessages(SWITCH_CAMERA);
        mHandler.removeMessages(SWITCH_CAMERA_START_ANIMATION);
        mHandler.removeMessages(CAMERA_OPEN_DONE);
        mHandler.removeMessages(START_PREVIEW_DONE);
        mHandler.removeMessages(OPEN_CAMERA_FAIL);
        mHandler.removeMessages(CAMERA_DISABLED);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mRecorder != null) {
            // The frame goes to the recorder before its buffer is returned. startPreview queues a
            // single buffer, and the camera discards frames while no buffer is queued, so the next
            // frame is captured only after this call returns.
            mRecorder.onPreviewFrame(data, camera);
        }
        if (null != mCameraDevice) {
            mCameraDevice.addCallbackBuffer(data);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.v(TAG, "surfaceCreated: " + holder);
        // Once opened the gate stays open, so later start-ups do not wait for a new surface.
        mStartPreviewPrerequisiteReady.open();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w,
                               int h) {
        Log.v(TAG, "surfaceChanged:" + holder + " width=" + w + ". height=" + h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.v(TAG, "surfaceDestroyed: " + holder);
        // Stops the preview but leaves the camera open; onPause closes it.
        stopPreview();
    }

    /**
     * 取消并等待摄像头启动线程结束
     */
    private void waitCameraStartUpThread() {
        try {
            if (mCameraStartUpThread != null) {
                // cancel sets the flag and interrupts. The thread checks the flag between steps,
                // so join can wait for a step in progress, such as the camera open, to finish.
                mCameraStartUpThread.cancel();
                mCameraStartUpThread.join();
                mCameraStartUpThread = null;
                // The only caller, onPauseAfterSuper, calls stopPreview right after, which sets
                // PREVIEW_STOPPED.
                setCameraState(IDLE);
            }
        } catch (InterruptedException e) {
            // ignore
        }
    }

    private void doSwitchCamera() {
        if (mPaused) {
            return;
        }
        // Example: with back id 0 and front id 1, current id 0 gives 1 and current id 1 gives 0.
        // An id of -1 ends the switch with nothing changed.
        int cameraId = mCameraId == CameraHolder.instance().getBackCameraId() ? CameraHolder
                .instance().getFrontCameraId() : CameraHolder.instance()
                .getBackCameraId();
        if (cameraId == -1) {
            return;
        }
        mCameraId = cameraId;
        mCameraSharedData.isFrontCamera = (cameraId == CameraHolder
                .instance().getFrontCameraId());
        mCameraSharedData.cameraId = cameraId;
        Log.v(TAG, "Start to switch camera. id=" + cameraId);
        // The old camera is released before the new one opens. closeCamera also clears the
        // renderer's image, and onCameraDeviceOpen binds the new camera to the renderer.
        closeCamera();
        try {
            mCameraDevice = Util.openCamera(mActivity, cameraId);
            onCameraDeviceOpen();
            // Read again because each camera has its own supported modes and sizes.
            mParameters = mCameraDevice.getParameters();
        } catch (CameraHardwareException e) {
            // These messages set mOpenCameraFail or mCameraDisabled, so later resumes do not try
            // to open a camera.
            mHandler.sendEmptyMessage(OPEN_CAMERA_FAIL);
            return;
        } catch (CameraDisabledException e) {
            mHandler.sendEmptyMessage(CAMERA_DISABLED);
            return;
        } catch (Exception e) {
            mHandler.sendEmptyMessage(OPEN_CAMERA_FAIL);
            return;
        }
        // Starts the preview directly without sending START_PREVIEW_DONE, so setPreviewSize and
        // resetFlash are not run after a switch.
        setupPreview();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mHandler.sendEmptyMessage(SWITCH_CAMERA_START_ANIMATION);
        }
    }

    private void resetFlash() {
        // Re-applies a torch that was on before the pause, once the reopened camera previews.
        if (isOpenFlash) {
            toggleTorch(isOpenFlash);
        }
    }

    private void autoFocus() {
        // Runs only when CamcorderUtil chose auto focus mode. The callback cancels focus after the
        // first pass reports.
        if (!TextUtils.isEmpty(CamcorderUtil.focusMode) && CamcorderUtil.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
                && mCameraDevice != null) {
            mCameraDevice.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean focused,
                                        Camera camera) {
                    mCameraDevice.cancelAutoFocus();
                }
            });
        }
    }

    private void setupPreview() {
        startPreview();
        setCameraState(IDLE);
    }

    private void startPreview() {
        Log.d(TAG, "startPreview");
        if (mCameraDevice == null) {
            return;
        }
        mCameraDevice.setErrorCallback(mErrorCallback);
        // If we're previewing already, stop the preview first (this will blank the screen).
        if (mCameraState != PREVIEW_STOPPED) {
            stopPreview();
        }
        // The size passed to the renderer here comes from the last
        // updateCameraParametersPreference call; on start-up that ran just before startPreview.
        setDisplayOrientation();
        setCameraParameters(UPDATE_PARAM_ALL);
        mCameraDevice.setDisplayOrientation(mDisplayOrientation);
        if (mCameraSurfaceHolder != null) {
            mCameraDevice.setPreviewDisplay(mCameraSurfaceHolder);
        }
        mCameraDevice.setPreviewCallbackWithBuffer(this);
        Camera.Size size = mParameters.getPreviewSize();
        try {
            // Sized for one 12-bit-per-pixel YUV 4:2:0 frame such as NV21, the default preview
            // format: 640x480 gives 640*480*3/2 = 460800 bytes.
            mCameraDevice.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
        } catch (Exception e) {
            // If the buffer cannot be allocated, the method returns before the camera's
            // startPreview, so no frames are delivered.
            return;

        } catch (OutOfMemoryError e) {
            return;

        }
        mCameraDevice.startPreview();
        // Only the back camera gets an autofocus pass.
        if (mCameraId == CameraHolder.instance().getBackCameraId()) {
            autoFocus();
        }
    }

    private void stopPreview() {
        // The state check skips the call when no preview is running. The state is reset to
        // PREVIEW_STOPPED either way.
        if (mCameraDevice != null && mCameraState != PREVIEW_STOPPED) {
            Log.v(TAG, "stopPreview");
            mCameraDevice.stopPreview();
        }
        setCameraState(PREVIEW_STOPPED);
    }

    private void closeCamera() {
        if (mCameraDevice != null) {
            // Callbacks are removed before release, so no frame or error reaches this object for a
            // camera that is being closed.
            mCameraDevice.setPreviewCallbackWithBuffer(null);
            mCameraDevice.setZoomChangeListener(null);
            mCameraDevice.setErrorCallback(null);
            CameraHolder.instance().release();
            mCameraDevice = null;
            setCameraState(PREVIEW_STOPPED);
            onCameraDeviceClose();
        }
    }

    private void setDisplayOrientation() {
        mDisplayRotation = Util.getDisplayRotation(mActivity);
        mDisplayOrientation = Util.getDisplayOrientation(mDisplayRotation, mCameraId);
        // Example: a back camera with display orientation 90 gives 90; a front camera with 270
        // gives (270 + 180) % 360 = 90.
        mCameraSharedData.previewDegrees = (mCameraId == CameraHolder
                .instance().getBackCameraId() ? mDisplayOrientation
                : mDisplayOrientation + 180) % 360;
        onPreviewSizeConfirm();
    }

    private void setCameraParameters(int updateSet) {
        // UPDATE_PARAM_ALL (-1) passes both tests. toggleTorch passes 0, which skips both and only
        // reapplies the resolution below.
        if ((updateSet & UPDATE_PARAM_INITIALIZE) != 0) {
            updateCameraParametersInitialize();
        }
        if ((updateSet & UPDATE_PARAM_PREFERENCE) != 0) {
            updateCameraParametersPreference();
        }
        if (mCameraDevice != null) {
            // videoResolution 2 maps to 1280x720, 1 maps to 864x480 (or 640x480 when that size was
            // not found among the supported ones), and any other value maps to 640x480.
            int width = 640, height = 480;
            if (mConfig.getVideoResolution() == 2) {
                width = 1280;
                height = 720;
            } else if (mConfig.getVideoResolution() == 1) {
                width = 864;
                height = 480;
                // SUPPORT_MEDIUM_RESOLUTION is set by updateCameraParametersPreference. With
                // UPDATE_PARAM_ALL that runs above, before this check.
                if (mParameters != null && !Util.SUPPORT_MEDIUM_RESOLUTION) {
                    width = 640;
                }
            }
            CamcorderUtil.setFocusModeForCamera(mParameters);
            CamcorderUtil.setWhiteBalance(mParameters);
            CamcorderUtil.setVideoStabilization(mParameters);
            // This size is set last, so it is the preview size sent to the camera, replacing the
            // one chosen in updateCameraParametersPreference.
            mParameters.setPreviewSize(width, height);
            mCameraDevice.setParameters(mParameters);
        }
    }

    /**
     * 将预览帧率设置为支持的最大值
     * 关闭录制提示和视频防抖
     */
    private void updateCameraParametersInitialize() {
        if (mParameters == null) {
            return;
        }
        List<Integer> frameRates = mParameters.getSupportedPreviewFrameRates();
        if (frameRates != null) {
            // Picks the highest supported rate: a list of 15, 24 and 30 gives 30.
            mParameters.setPreviewFrameRate(Collections.max(frameRates));
        }
        // These are raw vendor parameter keys set by name, since they have no typed setters here.
        mParameters.set("recording-hint", "false");
        if ("true".equals(mParameters.get("video-stabilization-supported"))) {
            mParameters.set("video-stabilization", "false");
        }
    }

    /**
     * 设置预览帧的尺寸，速率
     */
    private void updateCameraParametersPreference() {
        if (mParameters == null) {
            return;
        }

        // Ranges are in frames per second times 1000, so 20000 means 20 fps.
        List<int[]> supportedPreviewFpsRanges = null;
        try {
            supportedPreviewFpsRanges = mParameters.getSupportedPreviewFpsRange();
        } catch (Exception e) {

        }
        int[] minimumRange = Util
                .getOptimalPreviewFps(supportedPreviewFpsRanges);
        if (minimumRange != null) {
            // Example: a range of 15000 to 30000 holds 20000, so the rate is fixed at 20 fps. A
            // range of 7000 to 15000 does not, so both ends are set to its maximum, 15000.
            if (minimumRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] >= 20000
                    && minimumRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] <= 20000) {
                mParameters.setPreviewFpsRange(20000, 20000);
            } else {
                mParameters
                        .setPreviewFpsRange(
                                minimumRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX],
                                minimumRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            }
        }
        List<Camera.Size> previewSizes = mParameters.getSupportedPreviewSizes();
        // A static flag that is only ever set to true here, so once any camera lists 864x480 it
        // stays true.
        for (Camera.Size size : previewSizes) {
            if (size.width == 864 && size.height == 480) {
                Util.SUPPORT_MEDIUM_RESOLUTION = true;
            }
        }
        Camera.Size previewSize = Util.getOptimalPreviewSizeSoft(mActivity, previewSizes,
                mConfig.getVideoResolution());
        Camera.Size originalPreviewSize = mParameters.getPreviewSize();
        // The size is changed only when the chosen one differs from the current one.
        if (previewSize != null && !originalPreviewSize.equals(previewSize)) {
            mParameters.setPreviewSize(previewSize.width, previewSize.height);

        }
        try {
            // The try also covers a null previewSize. In that case the shared width and height
            // keep their earlier values and the CamcorderUtil calls are skipped.
            mCameraSharedData.previewWidth = previewSize.width;
            mCameraSharedData.previewHeight = previewSize.height;
            CamcorderUtil.setFocusModeForCamera(mParameters);
            CamcorderUtil.setWhiteBalance(mParameters);
            CamcorderUtil.setVideoStabilization(mParameters);
        } catch (Exception e) {
        }
        mCameraDevice.setParameters(mParameters);
        // Read back so that mParameters holds what the camera actually accepted.
        mParameters = mCameraDevice.getParameters();
    }

    private void setCameraState(int state) {
        // Only stores the state; the switch acts on no value.
        mCameraState = state;
        switch (state) {
            default:
                break;
        }
    }

    private void setPreviewSize() {
        if (mParameters == null) {
            return;
        }
        Camera.Size picSize = mParameters.getPreviewSize();
        if (picSize != null) {
            DisplayMetrics metrics = mActivity.getResources()
                    .getDisplayMetrics();
            // Stored for startStream, which hands the size to a new recorder.
            mScreenWidth = metrics.widthPixels;
            mScreenHeight = metrics.heightPixels;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    mScreenWidth, mScreenHeight);
            mCameraPreview.setLayoutParams(params);
            mCameraPreview.invalidate();
            // getWidth and getHeight report the size from the latest layout pass; the params set
            // above apply at the next pass.
            mCameraSharedData.displayWidth = mCameraPreview.getWidth();
            mCameraSharedData.displayHeight = mCameraPreview.getHeight();
        }
    }

    private void onCameraDeviceOpen() {
        // Connects the opened camera to the renderer's surface texture and asks for a frame to be
        // drawn.
        mRenderer.setUpSurfaceTexture(mCameraDevice.getCamera());
        mCameraPreview.requestRender();
    }

    private void onCameraDeviceClose() {
        mRenderer.deleteImage();
    }

    private void onPreviewSizeConfirm() {
        // The renderer uses the preview size and rotation to scale and turn the camera image for
        // CENTER_CROP display.
        mRenderer.setImageSize(mCameraSharedData.previewWidth, mCameraSharedData.previewHeight
                , mCameraSharedData.previewDegrees);
    }

    private void releaseAudio() {
        // Releases only the recorder's audio capture, and only when a recorder exists.
        if (mRecorder != null) {
            mRecorder.releaseAudioRecord();
        }
    }

    private class OrientationObserver extends OrientationEventListener {

        public OrientationObserver(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
            // Starts disabled, so no readings arrive until enable is called.
            disable();
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Forwards the reading to the outer method, which uses mRecorder, so enabling this
            // needs a recorder from startStream.
            KSYStreamer.this.onOrientationChanged(orientation);
        }

    }

    /**
     * 主线程消息处理：预览设置、摄像头开启结果及错误回调
     */
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_DISPLAY_ROTATION: {
                    // Recomputes orientation only when the display rotation has changed since
                    // setDisplayOrientation last stored it.
                    if (Util.getDisplayRotation(mActivity) != mDisplayRotation) {
                        setDisplayOrientation();
                    }
                    break;
                }
                case SETUP_PREVIEW: {
                    setupPreview();
                    break;
                }
                case CLEAR_SCREEN_DELAY: {
                    mActivity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                }
                case FIRST_TIME_INIT: {
                    break;
                }
                case SWITCH_CAMERA: {
                    doSwitchCamera();
                    break;
                }
                case SWITCH_CAMERA_START_ANIMATION: {
                    break;
                }
                case OPEN_CAMERA_FAIL: {
                    // Clearing the reference makes waitCameraStartUpThread skip the join for a
                    // thread that has already ended.
                    mCameraStartUpThread = null;
                    mOpenCameraFail = true;
                    if (mOnErrorListener != null) {
                        // Status -2001 reports a camera that could not be opened.
                        mOnErrorListener.onStatus(-2001, 0, 0, null);
                    }
                    break;
                }
                case CAMERA_DISABLED: {
                    mCameraStartUpThread = null;
                    mCameraDisabled = true;
                    if (mOnErrorListener != null) {
                        // Status -2002 reports a camera that the system has disabled.
                        mOnErrorListener.onStatus(-2002, 0, 0, null);
                    }
                    break;
                }
                case CAMERA_OPEN_DONE: {
                    break;
                }
                case START_PREVIEW_DONE: {
                    // The start-up thread has finished, so its reference is dropped and a later
                    // pause does not join it.
                    mCameraStartUpThread = null;
                    setCameraState(IDLE);
                    // Before Honeycomb the preview display is set again from this thread, using
                    // the async call.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                            && (mCameraDevice != null) && (mCameraSurfaceHolder != null)) {
                        mCameraDevice
                                .setPreviewDisplayAsync(mCameraSurfaceHolder);
                    }
                    // By now mParameters holds the open camera's values, so the layout and screen
                    // size can be set.
                    setPreviewSize();
                    resetFlash();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 在后台线程中打开摄像头并启动预览
     */
    private class CameraStartUpThread extends Thread {
        /**
         * Volatile so that a cancel from the pausing thread is seen by this thread at its next
         * check.
         */
        private volatile boolean mCancelled;

        public void cancel() {
            mCancelled = true;
            interrupt();
        }

        public boolean isCanceled() {
            return mCancelled;
        }

        @Override
        public void run() {
            try {
                if (mCancelled) {
                    return;
                }
                // mCancelled is checked between steps so a pause can stop the start-up at the next
                // boundary.
                mCameraDevice = Util.openCamera(mActivity, mCameraId);
                if (mCancelled) {
                    return;
                }
                onCameraDeviceOpen();
                if (mCancelled) {
                    return;
                }
                mParameters = mCameraDevice.getParameters();
                // Blocks until surfaceCreated opens the gate. Nothing in this class closes it
                // again, so after the first surfaceCreated every later start-up passes straight
                // through. block() ignores interrupts, so the wait wakes every 100 ms to see a
                // cancel.
                while (!mStartPreviewPrerequisiteReady.block(100)) {
                    if (mCancelled) {
                        return;
                    }
                }
                if (mCancelled) {
                    return;
                }
                // Applies every parameter update once the surface exists. startPreview below
                // applies them again with the display orientation.
                setCameraParameters(UPDATE_PARAM_ALL);
                mHandler.sendEmptyMessage(CAMERA_OPEN_DONE);
                if (mCancelled) {
                    return;
                }
                startPreview();
                // The handler receives START_PREVIEW_DONE before CHECK_DISPLAY_ROTATION, so layout
                // and torch are restored before rotation is checked.
                mHandler.sendEmptyMessage(START_PREVIEW_DONE);
                mHandler.sendEmptyMessage(CHECK_DISPLAY_ROTATION);
            } catch (CameraHardwareException e) {
                // Hardware errors and any unexpected exception are both reported as
                // OPEN_CAMERA_FAIL; only a disabled camera gets its own message.
                mHandler.sendEmptyMessage(OPEN_CAMERA_FAIL);
            } catch (CameraDisabledException e) {
                mHandler.sendEmptyMessage(CAMERA_DISABLED);
            } catch (Exception e) {
                mHandler.sendEmptyMessage(OPEN_CAMERA_FAIL);
            }
        }
    }

    public KSYStreamerConfig getConfig() {
        return mConfig;
    }

    public interface OnStatusListener {
        /**
         * This class calls it with status -2001 or -2002, zero args and a null message.
         */
        void onStatus(int status, int arg1, int arg2, String msg);
    }
}
