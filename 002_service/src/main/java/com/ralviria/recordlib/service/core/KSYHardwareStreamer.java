/*
 * Wraps a HardwareStreamer recorder and a native RTC engine behind the Streamer and
 * StreamerControl interfaces, adding click debouncing, thread hand-off and call-state tracking.
 * setConfig builds the recorder, so it must run before any method that dereferences mRecorder
 * without a null check. Start, stop, pause, resume and release are queued on a single recorder
 * thread, and native RTC calls go through a separate single RTC thread, so each kind runs one at a
 * time in submission order. RTC flows from registerRTC through an HTTP auth reply, native init and
 * register, then startCall or an incoming call, with mRTCState recording each stage. A
 * picture-in-picture media player can feed decoded frames into the recorder as raw buffers.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.hardware.HardwareStreamer;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.streamer.StreamerControl;
import com.ralviria.recordlib.service.streamer.StreamStateListener;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.camera.CameraConfigApplier;
import com.ralviria.recordlib.service.util.CameraController;
import com.ralviria.recordlib.service.util.KSYHttpRequestCallback;
import com.ralviria.recordlib.service.util.KSYHttpTask;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.util.https.HttpRequest;
import com.ralviria.recordlib.service.util.https.HttpResponse;
import com.ralviria.recordlib.service.util.https.HttpResponseListener;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class KSYHardwareStreamer implements Streamer, StreamerControl, KSYMediaPlayer.OnVideoTextureListener {

    private static final String TAG = "KSYHardwareStreamer";
    private boolean isOpenFlash = false;
    private boolean mDefaultFront = false;
    private boolean mPaused;
    /**
     * True once a stream has started and false again after onDestroy; on every start after the
     * first, the stored config is pushed to the recorder again before streaming.
     */
    private boolean mStartedBefore = false;
    KSYStreamerConfig mConfig;
    private HardwareStreamer mRecorder;
    private KSYMediaPlayer mKsyMediaPlayer;
    /**
     * One thread for recorder lifecycle work, so a stop submitted after a start always runs after
     * it, and release queued by onDestroy runs after any pending start or stop.
     */
    private ExecutorService mRecorderService = Executors.newSingleThreadExecutor();
    /**
     * Separate single thread for native RTC calls, so init, register, makeCall, stopCall and
     * unregister never overlap; package-visible because the nested auth and call tasks submit to
     * it.
     */
    ExecutorService mRTCService = Executors.newSingleThreadExecutor();

    Context mActivity;
    /**
     * Shared by startStream and stopStream as a one-second debounce window; only the start branch
     * of startStream and a stop that passes its checks update it.
     */
    private long lastShootClickTime = 0;
    /**
     * Written on the recorder thread after startStreaming or stopStreaming returns and read on the
     * caller's thread, hence volatile; it turns true only once streaming has actually been
     * started.
     */
    private volatile boolean mRecording = false;
    private OnAudioRawDataListener mAudioRawDataListener;
    private OnBgmMixerListener mBgmMixerListener;
    private OnPipMixerListener mPipMixerListener;
    private boolean mMuteAudio = false;
    private float mVoiceVolume = 1.0f;
    private boolean mEnableEarMirror = false;

    /* RTC */

    // status: 0 idle, 1 registering, 2 registered, 3 unregistering, 5 incoming call, 6 in call, 7 stopping call
    AtomicInteger mRTCState = new AtomicInteger(0);
    private HttpRequest ksyRTCTokenTask;
    private HttpResponseListener ksyRTCTokenResponse;
    private static final String GET_DOMAIN_URL = "http://call-service.example:6000/querydomain?sipuid=";
    /**
     * True between a successful onCallStart and onCallStop; stopStream reads it to end an active
     * call before stopping the stream.
     */
    private volatile boolean mRTCConnecting = false;
    private boolean playerStarted = false;

    public KSYHardwareStreamer(Context context) {
        mActivity = context;
        mStartedBefore = false;
    }

    @Override
    public void setConfig(KSYStreamerConfig config) {
        // Replaces the config and builds a new recorder from it, forcing the audio sample rate to
        // 16000 Hz before the recorder is built.
        mConfig = config;
        if (mConfig.getDefaultFront()) {
            mDefaultFront = true;
        } else {
            mDefaultFront = false;
        }
        try {
            mConfig.setSampleAudioRateInHz(16000);
            mRecorder = new HardwareStreamer(mConfig);
            // The recorder holds this streamer only weakly, so it does not keep the streamer
            // alive.
            mRecorder.setOutputTarget(new WeakReference<Streamer>(this));
            // Front-camera state lives in shared static data, which isFrontCamera reads back.
            CameraSharedData.isFrontCamera = mConfig.getDefaultFront();
        } catch (IOException e) {
            // without its encoders this streamer can do nothing, so the caller learns it here
            throw new IllegalStateException("hardware encoder unavailable", e);
        }
    }

    @Override
    public void updateConfig(KSYStreamerConfig config) {
        // Unlike updateUrl, this pushes the new config to the recorder at once.
        mConfig = config;
        mRecorder.setConfig(config);
    }

    private GLSurfaceView mCameraPreview;

    @Override
    public void setDisplayPreview(GLSurfaceView glSurfaceView) {
        mCameraPreview = glSurfaceView;
        mRecorder.setGLSurfaceView(mCameraPreview);
    }

    @Override
    public void updateUrl(String rtmpUrl) {
        // Only the stored config changes here; on a restart, startStream pushes mConfig to the
        // recorder again.
        mConfig.setUrl(rtmpUrl);
    }

    @Override
    public void setPipPlayer(KSYMediaPlayer ksyMediaPlayer) {
        mKsyMediaPlayer = ksyMediaPlayer;
        // Playback starts only from the prepared callback, so startPlayer just configures and
        // prepares.
        mKsyMediaPlayer.setOnPreparedListener(mOnPreparedListener);
    }

    private IMediaPlayer.OnPreparedListener mOnPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            if (mKsyMediaPlayer != null) {
                // Clearing the display lets decoded frames go to the raw buffers added below. Each
                // buffer holds width*height*4 bytes; for a 640x360 video that is 921,600 bytes, so
                // the five buffers pool about 4.6 MB.
                mKsyMediaPlayer.setDisplay(null);
                int width = mKsyMediaPlayer.getVideoWidth();
                int height = mKsyMediaPlayer.getVideoHeight();
                ByteBuffer[] buffers = new ByteBuffer[5];
                for (int i = 0; i < buffers.length; i++) {
                    buffers[i] = ByteBuffer.allocate(width * height * 4);
                    mKsyMediaPlayer.addVideoRawBuffer(buffers[i].array());
                }
                mKsyMediaPlayer.start();
            }
        }
    };

    @Override
    public void startPlayer(String videoInputUrl) {
        if (mKsyMediaPlayer != null) {
            try {
                // Needs setPipPlayer first, otherwise nothing happens. Any exception while setting
                // the source, the listener, the option or preparing is turned into a PIP exception
                // status event.
                mKsyMediaPlayer.setDataSource(videoInputUrl);
                if (null != mRecorder) {
                    // The recorder itself receives the player's raw video frames, so it is only
                    // attached when setConfig has already built it.
                    mKsyMediaPlayer.setVideoRawDataListener(mRecorder);
                }
                mKsyMediaPlayer.setOption(4, "overlay-format", 842225234L);
                mKsyMediaPlayer.prepareAsync();
            } catch (Exception ex) {
                // the status listener learns that the picture-in-picture player did not start
                StreamStatusEventHandler.getInstance().emitEvent(RecorderConstants.KSYVIDEO_PIP_EXCEPTION, 0, 0, null);
            }
        }
    }

    @Override
    public void stopPlayer() {
        // Playback mode is ended in the recorder only; the player instance is left as it is.
        mRecorder.stopVideoPlayerMode();
    }

    @Override
    public boolean startStream() {
        boolean canStart = false;
        final long now = System.currentTimeMillis();
        // A second tap within one second is ignored, for example a tap at 1,500 ms after one at
        // 1,000 ms gives 500 < 1000 and returns false.
        if (now - lastShootClickTime < 1000) {
            return false;
        }

        // Acts as a toggle: while recording, the call stops the stream and returns false.
        if (mRecording) {
            stopStream();
        } else {
            lastShootClickTime = now;
            // The listeners, mute and ear-mirror settings stored so far are applied to the
            // recorder on every start, so values set before setConfig still take effect.
            mRecorder.setAudioRawDataListener(mAudioRawDataListener);
            mRecorder.setBgmMixerListener(mBgmMixerListener);
            mRecorder.setPipMixerListener(mPipMixerListener);
            mRecorder.setMuteAudio(mMuteAudio);
            mRecorder.setAudioMirror(mEnableEarMirror);
            try {
                mRecorderService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Only a restart reapplies mConfig, so changes made through updateUrl take
                        // effect on the next start; an IOException here is printed and streaming
                        // still starts with the previous settings.
                        if (mStartedBefore) {
                            try {
                                mRecorder.updateConfig(mConfig);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        mRecorder.startStreaming();
                        // Set only after startStreaming returns on the recorder thread, so true is
                        // returned before mRecording actually changes.
                        mRecording = true;
                        mStartedBefore = true;
                    }
                });
            } catch (Exception e) {
            }
            canStart = true;
        }
        return canStart;
    }

    @Override
    public boolean stopStream(boolean forceStop) {
        boolean canStop = false;
        final long now = System.currentTimeMillis();
        // forceStop skips both the debounce check and the not-recording check, so it can stop a
        // stream whose start task is still queued.
        if (now - lastShootClickTime < 1000 && !forceStop) {
            return canStop;
        } else {
            canStop = true;
        }
        if (!mRecording && !forceStop) {
            return false;
        }
        // An active RTC call is ended before streaming stops.
        if (mRTCConnecting) {
            stopCall();
        }
        lastShootClickTime = now;
        try {
            // The stop is queued behind any pending start, so a quick start-then-forced-stop still
            // runs in that order.
            mRecorderService.submit(new Runnable() {
                @Override
                public void run() {
                    mRecorder.stopStreaming();
                    mRecording = false;
                }
            });
            canStop = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }

        return canStop;
    }

    /**
     * Plain stop honours the debounce and requires mRecording to be true.
     */
    public boolean stopStream() {

        return stopStream(false);
    }


    @Override
    public void switchCamera() {
        mRecorder.switchCamera();
    }

    /**
     * The mode value goes to the recorder's setOrientation.
     */
    public void adjustVideoBitrate(int mode) {
        mRecorder.setOrientation(mode);
    }

    /**
     * The connected flag goes to the recorder's setAutoFocus.
     */
    public void onStreamerConnected(boolean connected) {

        mRecorder.setAutoFocus(connected);
    }

    @Override
    public void onResume() {
        // The resume is queued on the recorder thread; the activity orientation is read on the
        // caller's thread so later preview setup sees the current orientation.
        if (mRecorder != null) {
            try {
                mRecorderService.submit(new Runnable() {
                    @Override
                    public void run() {
                        mRecorder.resume();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
            }
        }
        if (null != mActivity) {
            CameraSharedData.activityOrientation = CameraConfigApplier.getActivityOrientation(mActivity);
        } else {
            Log.e(TAG, "mActivity=null may get incorrect preview image.");
        }
    }

    @Override
    public void onPause() {
        try {
            mRecorderService.submit(new Runnable() {
                @Override
                public void run() {
                    mRecorder.pause();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared so a later setConfig and start does not push the config again before its first
        // start.
        mStartedBefore = false;
        try {
            mRecorderService.submit(new Runnable() {
                @Override
                public void run() {
                    mRecorder.release();
                }
            });

            // shutdown lets the queued release still run, but later submissions to either executor
            // are rejected, so this streamer instance cannot be restarted after onDestroy.
            mRecorderService.shutdown();
            mRTCService.shutdown();
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }

    }

    @Override
    public void enableDebugLog(boolean enable) {
    }

    @Override
    public long getEncodedFrames() {
        if (mRecorder == null) {
            return 0;
        }
        return mRecorder.getEncodedFrames();
    }

    @Override
    public int getDroppedFrameCount() {
        if (mRecorder == null) {
            return 0;
        }
        return mRecorder.getDroppedFrameCount();
    }

    @Override
    public int getDroppedFrameCountAM() {
        if (mRecorder == null) {
            return 0;
        }
        return mRecorder.getEncoderDroppedFrames();
    }


    @Override
    public int getDroppedFrameCountBM() {
        if (mRecorder == null) {
            return 0;
        }
        return mRecorder.getLocalDroppedFrames();
    }

    @Override
    public int getDnsParseTime() {
        if (mRecorder == null) {
            return 0;
        }
        return mRecorder.getDnsParseTime();
    }

    @Override
    public int getConnectTime() {
        if (mRecorder == null) {
            return 0;
        }
        return mRecorder.getConnectTime();
    }

    @Override
    public float getCurrentBitrate() {
        if (mRecorder == null) {
            return 0;
        }
        return mRecorder.getCurrentBitrate();
    }

    @Override
    public long getCurrentUnixTime() {
        if (mRecorder == null) {
            return 0;
        }
        return mRecorder.getCurrentUnixTime();
    }

    @Override
    public int getEstimateBandWidth() {
        if (mRecorder == null) {
            return 0;
        }
        return mRecorder.getEstimateBandWidth();
    }

    @Override
    public void setOnAudioRawDataListener(OnAudioRawDataListener listener) {
        // Stored only; it reaches the recorder at the next startStream.
        mAudioRawDataListener = listener;
    }

    @Override
    public void setOnBgmMixerListener(OnBgmMixerListener listener) {
        // Applied at once when a recorder exists and again on every start.
        mBgmMixerListener = listener;
        if (null != mRecorder) {
            mRecorder.setBgmMixerListener(mBgmMixerListener);
        }
    }

    @Override
    public void setOnPipMixerListener(OnPipMixerListener listener) {
        mPipMixerListener = listener;
        if (null != mRecorder) {
            mRecorder.setPipMixerListener(mPipMixerListener);
        }
    }

    @Override
    public boolean isTorchSupported() {
        boolean isSupport = false;
        if (mRecorder != null) {
            isSupport = mRecorder.isTorchSupported();
        }
        return isSupport;
    }

    @Override
    public boolean isFrontCamera() {
        return CameraSharedData.isFrontCamera;
    }

    @Override
    public boolean toggleTorch(boolean on) {
        boolean isOpen = false;
        if (mRecorder != null) {
            isOpen = mRecorder.enableFlash(on);
        }
        return isOpen;
    }

    @Override
    public void setBeautyFilter(int filterType) {
        if (mRecorder != null) {
            // The int variant forwards its value to the recorder's setPipMode.
            mRecorder.setPipMode(filterType);
        }
    }

    @Override
    public void setBeautyFilter(final KSYImageFilter imageFilter) {
        if (mRecorder != null) {
            mRecorder.setImageFilter(imageFilter);
        }
    }

    @Override
    public void setBeautyFilter(final KSYImageFilter imageFilter, final int index) {
        if (mRecorder != null) {
            mRecorder.setFilterAt(imageFilter, index);
        }
    }


    @Override
    public void setMuteAudio(final boolean muteAudio) {
        mMuteAudio = muteAudio;
        if (null != mRecorder) {
            mRecorder.setMuteAudio(mMuteAudio);
        }
    }

    @Override
    public void setEnableEarMirror(boolean enableEarBack) {
        mEnableEarMirror = enableEarBack;
        if (null != mRecorder) {
            mRecorder.setAudioMirror(mEnableEarMirror);
        }
    }

    @Override
    public void setVoiceVolume(final float voiceVolume) {
        // Applied immediately when a recorder exists.
        mVoiceVolume = voiceVolume;
        if (null != mRecorder) {
            mRecorder.setMicGain(mVoiceVolume);
        }
    }

    @Override
    public void setEnableCameraMirror(boolean enableMirror) {
        // Written to the config too, so a config push on restart keeps the mirror setting.
        if (null != mConfig) {
            mConfig.setFrontCameraMirror(enableMirror);
        }
        if (null != mRecorder) {
            mRecorder.setFrontCameraMirror(enableMirror);
        }
    }

    @Override
    public void setIsSlightBeauty(boolean isSlightBeauty) {

    }

    @Override
    public void setEnableReverb(boolean enableReverb) {
        if (null != mRecorder) {
            mRecorder.setReverbEnabled(enableReverb);
        }
    }

    @Override
    public void setReverbLevel(final int reverbLevel) {
        if (null != mRecorder) {
            mRecorder.setReverbLevel(reverbLevel);
        }
    }

    @Override
    public void setInitDoneCallbackEnable(boolean enable) {
        if (null != mRecorder) {
            mRecorder.setInitDoneCallbackEnable(enable);
        }
    }

    @Override
    public int getUploadedKBytes() {
        if (null == mRecorder) {
            return 0;
        }
        return mRecorder.getUploadedKBytes();
    }

    @Override
    public String getRtmpHostIP() {
        if (null == mRecorder) {
            return "";
        }
        return mRecorder.getRtmpHostIP();
    }

    @Override
    public KSYStreamerConfig getConfig() {
        return mConfig;
    }

    @Override
    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        if (null != mRecorder) {
            mRecorder.setPreviewFrameListener(listener);
        }
    }

    public void setSurfaceTextureListener(StreamStateListener streamStateListener) {
        if (null != mRecorder) {
            mRecorder.setStreamStateListener(streamStateListener);
        }
    }

    @Override
    public CameraController getCameraProxy() {
        // The camera controller is the recorder's encoder object; this needs setConfig first.
        return mRecorder.getEncoder();
    }

    public void onVideoTextureAvailable(IMediaPlayer iMediaPlayer, SurfaceTexture surfaceTexture, int textureId) {
        // Hands the player's texture and its current video size to the recorder for drawing.
        mRecorder.setSurfaceTexture(surfaceTexture, textureId, iMediaPlayer.getVideoWidth(), iMediaPlayer.getVideoHeight());

    }


    @Override
    public void setLogInterval(int interval) {
        mRecorder.setLogInterval(interval);
    }

    @Override
    public void setWaterMarkLogo(String path, float pip_x, float pip_y, float pip_w, float pip_h, float pip_alpha) {
        // loadBitmap may return null when neither a file nor an asset decodes, and that null is
        // passed to the recorder as the overlay.
        Bitmap watermark = loadBitmap(mActivity, path);
        if (null != mRecorder) {
            mRecorder.setBitmapOverlay(watermark, pip_x, pip_y, pip_w, pip_h, pip_alpha);
        }
    }

    @Override
    public void setWaterMarkTime(Bitmap bitmap, float x, float y, float w, float alpha) {
        if (null != mRecorder) {
            mRecorder.setBitmapOverlayRect(bitmap, x, y, w, alpha);
        }
    }

    @Override
    public void showBitmap(Bitmap bitmap) {
        if (null != mRecorder) {
            mRecorder.setWatermarkBitmap(bitmap);
        }
    }

    @Override
    public void hideBitmap() {
        if (null != mRecorder) {
            mRecorder.clearOverlay();
        }
    }

    @Override
    public void showPipBitmap(Bitmap bitmap, float x, float y, float w, float h) {
        if (null != mRecorder) {
            mRecorder.startBitmapOverlay(bitmap, x, y, w, h);
        }
    }


    @Override
    public void hidePipBitmap() {
        if (null != mRecorder) {
            mRecorder.stopBitmapOverlay();
        }
    }


    @Override
    public void onDummySurfaceCreated() {
        if (mKsyMediaPlayer != null) {
            // Starts the player again once the dummy surface exists.
            mKsyMediaPlayer.start();
        }
    }

    @Override
    public void setPipTopLeftX(float x) {
        if (null != mRecorder) {
            mRecorder.setPipX(x);
        }
    }

    @Override
    public void setPipTopLeftY(float y) {
        if (null != mRecorder) {
            mRecorder.setPipY(y);
        }
    }

    @Override
    public void setPipWidth(float pipWidth) {
        if (null != mRecorder) {
            mRecorder.setPipWidth(pipWidth);
        }
    }

    @Override
    public void setPipHeight(float pipHeight) {
        if (null != mRecorder) {
            mRecorder.setPipHeight(pipHeight);
        }
    }

    @Override
    public int getActualWidth() {
        return mRecorder != null ? mRecorder.getActualWidth() : 0;
    }

    @Override
    public int getActualHeight() {
        return mRecorder != null ? mRecorder.getActualHeight() : 0;
    }

    @Override
    public int registerRTC() {
        // Registration can only begin from idle. Returns -1 when not idle, -2 when the auth URI,
        // auth string or RTC user id is empty, and 0 once the token request is sent.
        if (mRTCState.get() != 0) return -1;

        if (TextUtils.isEmpty(mConfig.getRTCAuthURI())
                || TextUtils.isEmpty(mConfig.getRTCAuthString())
                || TextUtils.isEmpty(mConfig.getRTCUID())) {
            return -2;
        }
        // The state stays 0 until the auth reply arrives; only the reply handler moves it to
        // registering.
        String authUrl = mConfig.getRTCAuthURI() + "/auth?" + mConfig.getRTCAuthString();
        // The listener keeps a reference to this streamer so its reply can submit native init and
        // register onto mRTCService.
        ksyRTCTokenResponse = new RTCAuthResponseListener(this);

        ksyRTCTokenTask = new HttpRequest();

        ksyRTCTokenTask.setResponseListener(ksyRTCTokenResponse);
        ksyRTCTokenTask.setConnectTimeout(5000);
        ksyRTCTokenTask.setReadTimeout(5000);
        ksyRTCTokenTask.setUrl(authUrl);
        ksyRTCTokenTask.execute();
        return 0;
    }

    @Override
    public int unregisterRTC() {
        // Accepted in registered, incoming call, in call and stopping states; idle, registering
        // and unregistering return -1.
        if (mRTCState.get() == 2
                || mRTCState.get() == 5
                || mRTCState.get() == 6
                || mRTCState.get() == 7
                ) {
            mRTCService.submit(new Runnable() {
                @Override
                public void run() {
                    // Runs on the RTC thread, so it is ordered after any queued call work; state
                    // passes through unregistering and ends at idle after uninit.
                    NativeRTC.unregister();
                    mRTCState.set(3);
                    NativeRTC.uninit();
                    mRTCState.set(0);
                }
            });
        } else {
            return -1;
        }
        return 0;
    }

    @Override
    public int startCall(final String sipUid) {
        if (mRTCState.get() == 2) {
            // Only from registered; the domain lookup and makeCall run asynchronously, and the
            // state is not changed here but by onCallStart.
            mRTCService.submit(new QueryDomainAndCallTask(this, sipUid));
            // The recorder is put into call type 1 immediately, before the call is actually set
            // up.
            mRecorder.setRtcCallType(1);
        } else {
            return -1;
        }
        return 0;
    }

    @Override
    public int stopCall() {
        if (mRTCState.get() == 6) {
            // The frame listener is cleared on the caller's thread before the native stop is
            // queued, so no more remote frames are delivered while the call ends.
            NativeRTC.setVideoRawDataListener(null);

            mRTCService.submit(new Runnable() {
                @Override
                public void run() {
                    mRTCState.set(7);
                    NativeRTC.stopCall();
                }
            });
            // The recorder's RTC preview stops on the caller's thread right away, which may be
            // before the queued native stopCall runs.
            mRecorder.stopRtcPreview();
        } else {
            return -1;
        }
        return 0;
    }

    @Override
    public int answerCall() {
        // Answer and reject are only allowed while an incoming call is pending; the state then
        // changes through the onCallStart or onCallStop callbacks.
        if (mRTCState.get() == 5) {
            mRTCService.submit(new Runnable() {
                @Override
                public void run() {
                    NativeRTC.answerCall();
                }
            });
        } else {
            return -1;
        }
        return 0;
    }

    @Override
    public int rejectCall() {
        if (mRTCState.get() == 5) {
            mRTCService.submit(new Runnable() {
                @Override
                public void run() {
                    NativeRTC.rejectCall();
                }
            });
        } else {
            return -1;
        }
        return 0;
    }

    @Override
    public void registerRTCEventListener(RTCEngineEventListener listener) {
        // The recorder is registered as a second listener so it receives the same RTC events as
        // the caller's listener.
        NativeRTC.registerEventListener(listener);
        if (null != mRecorder) {
            NativeRTC.registerEventListener(mRecorder);
        }
    }

    @Override
    public void unregisterAllRTCEventListeners() {
        NativeRTC.unRegisterAllEventListeners();
    }

    @Override
    public void onRegister(int code) {
        // A 200 reply moves to registered unless a call is active; a 200 during a call leaves the
        // state and is logged as a duplicate.
        if (code == 200 && mRTCState.get() != 6) {
            mRTCState.set(2);
        } else {
            Log.d(TAG, "onRegister failed " + code + " or duplicate");
        }
    }

    @Override
    public void onUnregister(int i) {
    }

    @Override
    public void onCallStart(int code) {
        // A successful start marks the call active and sets the flag stopStream checks; any other
        // code falls back to registered.
        if (code == 200) {
            mRTCState.set(6);
            mRTCConnecting = true;
        } else {
            mRTCState.set(2);
        }
    }

    @Override
    public void onCallStop(int code) {
        // Every call end, however it was started, clears the frame listener and returns to
        // registered.
        NativeRTC.setVideoRawDataListener(null);
        mRTCState.set(2);
        mRTCConnecting = false;
    }

    @Override
    public void onIncomingCall(String s) {
        // Sets incoming-call state whatever the current state is.
        mRTCState.set(5);
    }

    @Override
    public void onServiceError() {
    }

    public void onAuthFailed() {
    }

    /**
     * Tries the path as a file, then as an asset name. Returns null when both fail or when the
     * file fails and ctx is null.
     */
    public Bitmap loadBitmap(Context ctx, String file) {
        Bitmap result = null;
        // try the path as a file first
        if ((result = BitmapFactory.decodeFile(file)) != null)
            return result;
        if (ctx == null)
            return null;
        // fall back to assets
        InputStream is = null;
        try {
            is = ctx.getAssets().open(file);
            // Any open or decode error leaves result null, and the stream is closed in finally
            // whenever it was opened.
            result = BitmapFactory.decodeStream(is);
        } catch (Exception e1) {

        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e2) {
            }
        }

        return result;
    }

    @Override
    public void setEnableAudioEffect(boolean enable) {
        if (null != mRecorder) {
            mRecorder.setVoiceEffectEnabled(enable);
        }
    }

    @Override
    public void setTempo(float tempo) {
        if (null != mRecorder) {
            mRecorder.setTempo(tempo);
        }
    }

    @Override
    public void setPitch(float pitch) {
        if (null != mRecorder) {
            mRecorder.setPitch(pitch);
        }
    }

    @Override
    public void setSpeed(float speed) {
        if (null != mRecorder) {
            mRecorder.setSpeed(speed);
        }
    }

    @Override
    public int getAudioSampleSize() {
        // Without a recorder the AudioUtils defaults are reported instead.
        if (null != mRecorder) {
            return mRecorder.getAudioBufferSize();
        }
        return AudioUtils.getDefaultBufferMinSize();
    }

    @Override
    public int getAudioSampleRate() {
        if (null != mRecorder) {
            return mRecorder.getAudioSampleRate();
        }
        return AudioUtils.getDefaultSampleRate();
    }

    /**
     * Handles the RTC auth reply. A non-200 status, a missing JSON key, or an empty token, SIP
     * user id or domain reports auth failure to NativeRTC. Otherwise native init and register are
     * queued on the streamer's RTC thread.
     */
    static class RTCAuthResponseListener implements HttpResponseListener {

        RTCAuthResponseListener(KSYHardwareStreamer streamer){
            this.streamer = streamer;
        }
        final KSYHardwareStreamer streamer;
        @Override
        public void onHttpResponse(HttpResponse httpResponse) {
            if (httpResponse.getStatusCode() == 200) {
                try {
                    JSONObject reply = new JSONObject(httpResponse.getBody());
                    // JSONObject.get throws JSONException for a missing key, which the catch below
                    // turns into an auth failure.
                    final String token = (String) reply.get("token");
                    final String sipUid = (String) reply.get("sip_uid");
                    final String domain = (String) reply.get("domain");
                    final String turnServer = (String) reply.get("turn_server");
                    final String turnPort = (String) reply.get("turn_port");
                    final String turnUser = (String) reply.get("turn_user");
                    final String turnPassword = (String) reply.get("turn_password");
                    // For example a turn_server of host and a turn_port of 3478 give
                    // "turn:host:3478"; the TURN fields are not checked for emptiness.
                    final String turnUrl = "turn:" + turnServer + ":" + turnPort;
                    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(sipUid)
                            || TextUtils.isEmpty(domain)) {
                        NativeRTC.onAuthFailed();
                        return;
                    }
                    // Init and register run on the RTC thread so they stay ordered with later call
                    // and unregister tasks.
                    streamer.mRTCService.submit(new Runnable() {
                        @Override
                        public void run() {
                            NativeRTC.initializeAndroidGlobals(streamer.mActivity, true, true,false);
                            // TLS is enabled when the config asks for it or when
                            // Build.MANUFACTURER contains the fixed string shown. Video size comes
                            // from the shared camera data, and the bitrate is multiplied by 1024,
                            // so 500 becomes 512,000.
                            NativeRTC.init("sip:" + domain, true,
                                    Build.MANUFACTURER.contains("Xiaomi") || streamer.mConfig.isEnableTLS(),
                                    CameraSharedData.actualWidth, CameraSharedData.actualHeight,
                                    streamer.mConfig.getRTCFps(), streamer.mConfig.getRTCVideoBitrate() * 1024,
                                    streamer.mConfig.getRTCAudioSampleRate(), turnUrl,
                                    turnUser, turnPassword);
                            // State becomes registering just before register; onRegister later
                            // moves it to registered.
                            streamer.mRTCState.set(1);
                            NativeRTC.register(sipUid, domain, token);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "RTC init failed ");
                    e.printStackTrace();
                    NativeRTC.onAuthFailed();
                }

            } else {
                NativeRTC.onAuthFailed();
            }
        }
    }

    /**
     * Looks up the domain for a SIP user id over HTTP, then places the call with the returned
     * value as the domain.
     */
    static class QueryDomainAndCallTask implements Runnable {
        final String sipUid;
        QueryDomainAndCallTask(KSYHardwareStreamer streamer, String sipUid){
            this.streamer=streamer;
            this.sipUid = sipUid;
        }
        final KSYHardwareStreamer streamer;
        @Override
        public void run() {
            KSYHttpTask mKSYHttpsTask = new KSYHttpTask(new KSYHttpRequestCallback
                    () {
                @Override
                public void onRequest(final String s) {
                    // makeCall is queued back onto the RTC thread so it stays serialized with
                    // other native RTC calls.
                    streamer.mRTCService.submit(new Runnable() {
                        @Override
                        public void run() {
                            NativeRTC.makeCall(sipUid, s, streamer.mConfig.getRTCUniqueName(),
                                    streamer.mConfig.getRTCBandwidthUp(), streamer.mConfig.getRTCBandwidthDown());
                        }
                    });
                }
            });
            // The query URL is the fixed prefix followed directly by the SIP user id and then the
            // unique name, with no separator between them.
            mKSYHttpsTask.execute(GET_DOMAIN_URL + sipUid + streamer.mConfig.getRTCUniqueName());
        }
    }
}
