/*
 * Declares the contract for a streaming core: it takes a KSYStreamerConfig and a GLSurfaceView for
 * preview, starts and stops the stream, and exposes camera, torch, audio, beauty filter, watermark
 * and picture-in-picture controls. Callers receive events through listener objects passed to the
 * setters, and they read transfer statistics through plain getters.
 */
package com.ralviria.recordlib.service.core;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ksyun.media.player.KSYMediaPlayer;

public interface StreamerCore {
    void setConfig(KSYStreamerConfig config);

    void setDisplayPreview(GLSurfaceView cameraView);

    /**
     * Marked deprecated, so any caller of this method compiles with a deprecation warning.
     */
    @Deprecated
    void updateUrl(String url);

    boolean startStream();

    boolean stopStream(boolean b);

    void switchCamera();

    void onResume();

    void onPause();

    void onDestroy();

    void enableDebugLog(boolean enable);

    void setOnStatusListener(OnStatusListener onStatusListener);

    OnStatusListener getOnStatusListener();

    void setOnAudioRawDataListener(OnAudioRawDataListener onAudioRawDataListener);

    void setOnBgmMixerListener(OnBgmMixerListener onBgmMixerListener);

    void setOnPipMixerListener(OnPipMixerListener onPipMixerListener);

    void setVoiceVolume(float vol);

    boolean isFrontCamera();

    boolean isTorchSupported();

    boolean toggleTorch(boolean b);

    /**
     * The three setBeautyFilter overloads accept an int degree alone, a KSYImageFilter alone, or
     * both together.
     */
    void setBeautyFilter(int degree);

    void setBeautyFilter(KSYImageFilter ksyBeautyFilter);

    void setBeautyFilter(KSYImageFilter ksyBeautyFilter, int degree);

    void setMuteAudio(boolean enable);

    void setEnableEarMirror(boolean enable);

    /**
     * Marked deprecated like updateUrl, so callers get a compile-time warning.
     */
    @Deprecated
    void setEnableCameraMirror(boolean enable);

    void setEnableReverb(boolean enableReverb);

    void setReverbLevel(int reverbLevel);

    void setInitDoneCallbackEnable(boolean enable);

    /**
     * These statistics getters use different return types: int, String, long and float. Callers
     * must match each type, for example long for encoded frames.
     */
    int getUploadedKBytes();

    String getRtmpHostIP();

    long getEncodedFrames();

    int getDroppedFrameCount();

    int getDnsParseTime();

    int getConnectTime();

    float getCurrentBitrate();

    KSYStreamerConfig getConfig();

    void setOnPreviewFrameListener(OnPreviewFrameListener onPreviewFrameListener);

    com.ralviria.recordlib.service.util.CameraController getCameraProxy();

    void setLogInterval(int interval);

    /**
     * The logo is given as a file path, while the time mark below takes a Bitmap. Both place the
     * mark with margin and size ratios rather than pixel counts.
     */
    void setWaterMarkLogo(String path, float topMarginRatio, float rightMarginRatio, float widthRatio, float heightRatio, float alpha);

    void setWaterMarkTime(Bitmap bmp, float topMarginRatio, float rightMarginRatio, float widthRatio, float heightRatio);

    void showBitmap(Bitmap bmp);

    void hideBitmap();

    /**
     * Sets the picture-in-picture bitmap with its position and size in one call; the four setters
     * below change each of these values separately.
     */
    void showPipBitmap(Bitmap bmp, float x, float y, float width, float height);

    void hidePipBitmap();

    void setPipPlayer(KSYMediaPlayer player);

    void startPlayer(String url);

    void stopPlayer();

    void setPipTopLeftX(float pip_top_left_x);

    void setPipTopLeftY(float pip_top_left_y);

    void setPipWidth(float pip_width);

    void setPipHeight(float pip_height);
    /**
     * 获取编码器真实输出的宽，摄像头返回的宽有可能与真实推流的宽高不一致
     * 可获取一些具体参数并在相关的组件中使用
     */
    int getActualWidth();

    /**
     * 获取编码器真实输出的高，摄像头返回的高有可能与真实推流的宽高不一致
     * 可获取一些具体参数并在相关的组件中使用
     */
    int getActualHeight();

    void setIsSlightBeauty(boolean isSlightBeauty);
}
