/*
 * Declares what a streaming engine offers its holder: configuration and URL, start and stop,
 * lifecycle, statistics, audio hooks and effects, camera, torch and beauty filters, watermarks and
 * picture-in-picture, and RTC calls with their callbacks. Settings go in as one KSYStreamerConfig
 * and come back through getConfig, and the camera is exposed through getCameraProxy. A holder
 * calls setConfig and setDisplayPreview before starting, and routes the activity's resume, pause
 * and destroy to the engine.
 */
package com.ralviria.recordlib.service.core;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ksyun.media.player.KSYMediaPlayer;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.util.CameraController;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;

/**
 * 推流引擎: 软编{@link CameraStreamerImpl}与硬编{@link KSYHardwareStreamer}, 由{@link KSYStreamer}持有
 */
public interface Streamer {
    void setConfig(KSYStreamerConfig config);

    void updateConfig(KSYStreamerConfig config);

    void setDisplayPreview(GLSurfaceView surfaceView);

    void updateUrl(String url);

    /**
     * startStream and stopStream report success as a boolean; stopStream also takes whether to
     * stop immediately.
     */
    boolean startStream();

    boolean stopStream(boolean immediately);

    void switchCamera();

    void onResume();

    void onPause();

    void onDestroy();

    void enableDebugLog(boolean isEnable);

    long getEncodedFrames();

    int getDroppedFrameCount();

    int getDroppedFrameCountAM();

    int getDroppedFrameCountBM();

    int getDnsParseTime();

    int getConnectTime();

    float getCurrentBitrate();

    int getEstimateBandWidth();

    long getCurrentUnixTime();

    int getUploadedKBytes();

    String getRtmpHostIP();

    int getActualWidth();

    int getActualHeight();

    void setOnAudioRawDataListener(OnAudioRawDataListener audioRawDataListener);

    void setOnBgmMixerListener(OnBgmMixerListener bgmMixerListener);

    void setOnPipMixerListener(OnPipMixerListener pipMixerListener);

    void setVoiceVolume(float volume);

    void setMuteAudio(boolean mute);

    void setEnableEarMirror(boolean enable);

    void setEnableReverb(boolean enable);

    void setReverbLevel(int level);

    void setEnableAudioEffect(boolean enable);

    void setTempo(float tempo);

    void setPitch(float pitch);

    void setSpeed(float speed);

    /**
     * Per-read sample count and rate in Hz, the same kind of values AudioPipeline gives through
     * getAudioBufferSize and getAudioSampleRate.
     */
    int getAudioSampleSize();

    int getAudioSampleRate();

    boolean isTorchSupported();

    boolean isFrontCamera();

    boolean toggleTorch(boolean open);

    /**
     * Three ways to set the beauty filter: by a type constant, by a filter object, or by a filter
     * object at a given index.
     */
    void setBeautyFilter(int ksyFilterType);

    void setBeautyFilter(KSYImageFilter newFilter);

    void setBeautyFilter(KSYImageFilter newFilter, int index);

    void setIsSlightBeauty(boolean isSlightBeauty);

    void setEnableCameraMirror(boolean enable);

    void setInitDoneCallbackEnable(boolean enableCB);

    KSYStreamerConfig getConfig();

    void setOnPreviewFrameListener(OnPreviewFrameListener listener);

    CameraController getCameraProxy();

    void setLogInterval(int logInterval);

    void setWaterMarkLogo(String url, float scaleX, float scaleY, float scaleWidth, float scaleHeight, float alpha);

    void setWaterMarkTime(Bitmap bitmap, float scaleX, float scaleY, float scaleWidth, float alpha);

    void showBitmap(Bitmap bitmap);

    void hideBitmap();

    void showPipBitmap(Bitmap bitmap, float scaleX, float scaleY, float scaleWidth, float scaleHeight);

    void hidePipBitmap();

    void setPipPlayer(KSYMediaPlayer player);

    void startPlayer(String path);

    void stopPlayer();

    void setPipTopLeftX(float topLeftX);

    void setPipTopLeftY(float topLeftY);

    void setPipWidth(float width);

    void setPipHeight(float height);

    /**
     * RTC call control; each returns an int status, and listeners for call events are added with
     * registerRTCEventListener.
     */
    int registerRTC();

    int unregisterRTC();

    int startCall(String remoteSipName);

    int stopCall();

    int answerCall();

    int rejectCall();

    void registerRTCEventListener(RTCEngineEventListener listener);

    void unregisterAllRTCEventListeners();

    /**
     * Callbacks from the RTC side into the engine, each carrying an errno, a call type, a reason
     * or the remote name.
     */
    void onRegister(int errno);

    void onUnregister(int errno);

    void onCallStart(int type);

    void onCallStop(int reason);

    void onIncomingCall(String remoteName);

    void onServiceError();
}
