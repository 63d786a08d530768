/*
 * Acts as the single entry point for live streaming. It builds a software or hardware Streamer
 * from the config's encode method and forwards most calls to it once setConfig has run. It also
 * keeps stream-level state: isStreaming becomes true only when the status listener sees an
 * open-success code and false on any stop, and a statistics session starts on each startStream.
 * Background-music, picture-in-picture and RTC audio are resampled to the streamer's sample rate,
 * buffered in AudioMixerSync queues, and pulled back by mixer callbacks the streamer invokes with
 * each voice frame. A Timer redraws a timestamp watermark once a second while enabled.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.rtc.AudioRawDataListener;
import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.stats.LogReportManager;
import com.ralviria.recordlib.service.stats.OnLogEventListener;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.stats.device.DeviceInfo;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.streamer.StreamStateListener;
import com.ralviria.recordlib.service.streamer.camera.CameraConfigApplier;
import com.ralviria.recordlib.service.util.CameraController;
import com.ralviria.recordlib.service.util.TextBitmaps;
import com.ralviria.recordlib.service.util.audio.AudioMixerSync;
import com.ralviria.recordlib.service.util.audio.AudioResample;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.KSYBgmPlayer;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.view.CameraGLSurfaceView;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 直播推流的总入口
 */
public class KSYStreamer implements RTCEngineEventListener, AudioRawDataListener {
    private static final String TAG = "KSYStreamer";
    private static final boolean DEBUG = false;

    private static final String VERSION = "3.4.0.3";
    /**
     * Holds the application context, so the caller's Activity is not retained; it stays null when
     * the constructor got null, and setConfig then throws.
     */
    private Context applicationContext;
    private KSYStreamerConfig mConfig;
    /**
     * The software or hardware implementation chosen in setConfig; it is null until then, which is
     * what checkEnvironment guards against.
     */
    private Streamer ksyStreamer;
    /**
     * Rebuilt on every setConfig around the new streamer; its session only starts in startStream.
     */
    private LogReportManager mLogReportManager;
    public OnLogEventListener mOnLogListener;
    /**
     * Regenerated from the config URL on each startStream; when null, no statistics session is
     * started for that stream.
     */
    private volatile String mActionID; // 每次startStream时重新生成
    private volatile String mUUID;  // 每次startStream时重新生成
    /**
     * Written by the status callback and the stop paths and read by the audio callbacks and
     * getters, which may run on other threads, hence volatile.
     */
    private volatile boolean isStreaming = false;
    /**
     * The three mixer callbacks only add BGM, PIP or RTC audio when this is true; otherwise they
     * return the voice frame unchanged.
     */
    private boolean mHeadsetPluged = false;

    // 画中画
    private KSYMediaPlayer mPipPlayer;
    /**
     * Shared by the PIP player and by RTC calls. startPlayer creates it at the streamer's rate,
     * startCall at 16000 if it does not exist yet.
     */
    private AudioMixerSync mPipMixerSync;
    /**
     * Created lazily from the first PCM callback's format, and released on stopPlayer or
     * switchFile so the next file gets a fresh one.
     */
    private AudioResample mPipResample;

    // 背景音乐
    private KSYBgmPlayer mBgmPlayer;
    private AudioMixerSync mBgmMixerSync;
    /**
     * Converts background music from 44100 Hz to the streamer's sample rate; created lazily on the
     * first PCM callback during a stream.
     */
    private AudioResample mBgmResample;
    /**
     * Kept here so a volume set before setConfig, or before a later setConfig, is reapplied to
     * each new streamer.
     */
    private float mVoiceVolume = 1.0f;

    // 水印
    private boolean mWmiTimeEnable;
    private int mWmiTimeFontColor;
    private float mWmiTimeX;
    private float mWmiTimeY;
    private float mWmiTimeW;
    private float mWmiTimeAlpha;
    /**
     * Non-null exactly while the time watermark timer is running; wmiShowTime does nothing while
     * it is set.
     */
    private Timer mWmiTimer;

    static {
        // Runs once when the class is initialized, so the native library is loaded before any
        // instance can reach native code.
        System.loadLibrary("ksystreamer");
        System.out.println("Library loaded");
    }

    /**
     * 初始化推流管理者，推流之前必须调用{@link KSYStreamer#setConfig(KSYStreamerConfig)} 完成配置流程
     *
     * @param context 上下文
     */
    public KSYStreamer(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    /**
     * Called first by most public methods; it turns any use before a successful setConfig into an
     * IllegalStateException.
     */
    private void checkEnvironment() {
        if (mConfig == null || ksyStreamer == null) {
            throw new IllegalStateException("method invoking failed  consider init order,should set config first!");
        }
    }

    /**
     * 为推流管理者设定配置相关参数
     *
     * @param pConfig 参数配置
     */
    public void setConfig(KSYStreamerConfig pConfig) {
        // A null context from the constructor also makes configuration impossible, so that case
        // throws here too.
        if (pConfig == null || applicationContext == null) {
            throw new IllegalStateException("method invoking failed applicationContext==null or pConfig ==null !");
        }
        this.mConfig = pConfig;

        // Any encode method other than HARDWARE leaves software encoding selected.
        boolean software = true;
        switch (this.mConfig.getEncodeMethod()) {
            case SOFTWARE:
                software = true;
                break;
            case HARDWARE:
                software = false;
                break;
        }

        // A streamer and log module built by an earlier setConfig are released before they are
        // replaced.
        if (ksyStreamer != null) {
            ksyStreamer.onDestroy();
        }
        if (mLogReportManager != null) {
            mLogReportManager.release();
        }
        if (software) {
            ksyStreamer = new CameraStreamerImpl(applicationContext);
        } else {
            ksyStreamer = new KSYHardwareStreamer(applicationContext);
        }
        // The new streamer starts without the stored volume, so it is applied right after the
        // config.
        ksyStreamer.setConfig(mConfig);
        ksyStreamer.setVoiceVolume(mVoiceVolume);

        CameraConfigApplier.apply(mConfig);

        // 日志模块
        mLogReportManager = new LogReportManager(applicationContext, ksyStreamer);
        mLogReportManager.setConfig(mConfig); // 配置采集
    }

    /**
     * 实时更新推流管理者的配置相关参数
     *
     * @param pConfig 参数配置
     */
    public void updateConfig(KSYStreamerConfig pConfig) {
        // Stores the config without validation and forwards it only when a streamer exists, so it
        // does not replace setConfig.
        this.mConfig = pConfig;
        if (ksyStreamer != null) {
            ksyStreamer.updateConfig(mConfig);
        }
    }

    /**
     * 设置显示视图,推流管理者将采集摄像头视频信号，并渲染到该视图
     *
     * @param preview 显示预览视图
     */
    public void setDisplayPreview(GLSurfaceView preview) {
        checkEnvironment();
        ksyStreamer.setDisplayPreview(preview);
        // A CameraGLSurfaceView is also given the streamer as its client; other GLSurfaceViews
        // only receive the preview.
        if (preview instanceof CameraGLSurfaceView) {
            ((CameraGLSurfaceView) preview).setClient(ksyStreamer);
        }
    }

    /**
     * 动态修改推流地址
     */
    @Deprecated
    public void updateUrl(String pUrl) {
        checkEnvironment();
        ksyStreamer.updateUrl(pUrl);
    }

    /**
     * 启动推流
     */
    public boolean startStream() {
        // The listener is registered before starting, so the open-success code can set isStreaming
        // and any error code can end the stream.
        StreamStatusEventHandler.getInstance().addOnStatusListener(mOnStatusListener);

        // 打点系统 数据初始化
        mActionID = DeviceInfo.createSessionId(mConfig.getUrl());
        mUUID = UUID.randomUUID().toString();
        if (mActionID != null) {
            initStatModuleOnce();
        } else {
            Log.e(TAG, "Log collection func will not start because" +
                    " of empty Unique Name or Action ID of KSYStreamerConfig");
        }

        checkEnvironment();
        // The watermark timer was cancelled by the last stop, so it is restarted here when the
        // time watermark is still enabled.
        if(mWmiTimeEnable){
            wmiShowTime();
        }
        // The result is the streamer's; isStreaming stays false until the open-success status
        // arrives.
        return ksyStreamer.startStream();
    }

    private String getCurrentStreamID() {
        return mActionID;
    }

    /**
     * 关闭推流
     */
    public boolean stopStream() {
        checkEnvironment();
        // A plain stop passes false to the streamer, while error stops in stopStreamInternal pass
        // true.
        return stopStream(false);
    }

    /**
     * 关闭推流
     *
     * @param immediately 传给底层推流器的停止参数
     */
    public boolean stopStream(boolean immediately) {

        // The listener is removed before stopping, so status codes raised while shutting down no
        // longer reach mOnStatusListener and cannot trigger stopStreamInternal.
        wmiHideTime();
        StreamStatusEventHandler.getInstance().removeStatusListener(mOnStatusListener);
        if (mLogReportManager != null) {
            // Reports a normal stop, not an error stop, and marks the log session inactive.
            mLogReportManager.reportStop(false, 9999);
            mLogReportManager.setStreamActive(false);
        }

        // From here the getters return 0 or an empty string and the mixer callbacks pass voice
        // through unchanged.
        isStreaming = false;

        checkEnvironment();
        return ksyStreamer.stopStream(immediately);
    }

    // 异常停止
    private boolean stopStreamInternal(int errorCode) {
        // As in stopStream: no watermark bitmaps once the stream has stopped.
        wmiHideTime();
        if (mLogReportManager != null) {
            mLogReportManager.reportStop(true, errorCode);
            mLogReportManager.setStreamActive(false);
        }

        isStreaming = false;
        checkEnvironment();
        StreamStatusEventHandler.getInstance().removeStatusListener(mOnStatusListener);
        return ksyStreamer.stopStream(true);
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        checkEnvironment();
        ksyStreamer.switchCamera();
    }

    /**
     * 对应宿主Activity的onResume()
     */
    public void onResume() {
        checkEnvironment();
        // The log module is told about foreground changes before the streamer itself resumes or
        // pauses.
        if (mLogReportManager != null) {
            mLogReportManager.setForeground(true);
        }
        ksyStreamer.onResume();
    }

    /**
     * 对应宿主Activity的onPause()
     */
    public void onPause() {
        checkEnvironment();
        if (mLogReportManager != null) {
            mLogReportManager.setForeground(false);
        }
        ksyStreamer.onPause();
    }

    /**
     * 对应宿主Activity的onDestroy()
     */
    public void onDestroy() {
        // The timer is cancelled before checkEnvironment, so it stops even when the call then
        // throws for a missing config.
        wmiHideTime();
        checkEnvironment();
        ksyStreamer.onDestroy();
        // 日志模块销毁
        if (mLogReportManager != null) {
            mLogReportManager.release();
        }

        // Calls unInitInstance on the status handler that startStream and setOnStatusListener
        // register with.
        StreamStatusEventHandler.unInitInstance();
    }

    /**
     * 画中画相关，设置画中画的helper
     */
    public void setPipPlayer(KSYMediaPlayer pipPlayer) {
        checkEnvironment();

        // The player is kept here as well, because startPlayer, stopPlayer and switchFile attach
        // and detach its PCM listener.
        mPipPlayer = pipPlayer;
        ksyStreamer.setPipPlayer(mPipPlayer);
    }

    /**
     * 开始播放并推流
     */
    public void startPlayer(String url) {
        checkEnvironment();
        // Without a PIP player this returns silently and the streamer is not asked to play.
        if (mPipPlayer == null) {
            return;
        }

        // An existing sync is flushed so samples left from the previous playback are not mixed
        // into the new one.
        if (mPipMixerSync == null) {
            mPipMixerSync = new AudioMixerSync(getAudioSampleRate());
        } else {
            mPipMixerSync.flush();
        }

        // Audio path: player PCM goes to mOnPipPcmListener, is resampled and queued, and the
        // streamer pulls it through mOnPipMixerListener.
        mPipPlayer.setOnAudioPCMAvailableListener(mOnPipPcmListener);
        ksyStreamer.setOnPipMixerListener(mOnPipMixerListener);
        ksyStreamer.startPlayer(url);
    }

    /**
     * 停止播放，并停止视频数据回调，同时重置画中画参数
     */
    public void stopPlayer() {
        checkEnvironment();
        // Listeners are detached before the resampler is released, so no PCM callback reaches a
        // released resampler.
        if (mPipPlayer != null) {
            mPipPlayer.setOnAudioPCMAvailableListener(null);
        }

        ksyStreamer.setOnPipMixerListener(null);
        ksyStreamer.stopPlayer();
        if (mPipPlayer != null) {
            mPipPlayer.setVideoRawDataListener(null);
        }
        // The resampler is dropped, so the next playback's first PCM callback builds one from its
        // own input format.
        if (mPipResample != null) {
            mPipResample.release();
            mPipResample = null;
        }
    }

    /**
     * Tears down PIP audio the same way as stopPlayer, without stopping the player, then restarts
     * with the new file; the mixer sync is reused without a flush.
     */
    public void switchFile(String file) {
        checkEnvironment();

        if (mPipPlayer != null) {
            mPipPlayer.setOnAudioPCMAvailableListener(null);
        }
        ksyStreamer.setOnPipMixerListener(null);
        if (mPipResample != null) {
            mPipResample.release();
            mPipResample = null;
        }
        // If no player is set, PIP audio stays detached after the teardown above.
        if (mPipPlayer == null) {
            return;
        }

        if (mPipMixerSync == null) {
            mPipMixerSync = new AudioMixerSync(getAudioSampleRate());
        }

        mPipPlayer.setOnAudioPCMAvailableListener(mOnPipPcmListener);
        ksyStreamer.setOnPipMixerListener(mOnPipMixerListener);
        ksyStreamer.startPlayer(file);
    }

    //////////////////////////
    ///    Setting API     ///
    //////////////////////////

    /**
     * 打开Debug日志,发布时请关闭该调试日志
     *
     * @param enable true 打开调试信息, false 关闭调试信息
     */
    public void enableDebugLog(boolean enable) {
        checkEnvironment();
        ksyStreamer.enableDebugLog(enable);
    }

    /**
     * 获取视频编码的帧数
     */
    public long getEncodedFrames() {
        checkEnvironment();
        // The stream counters read 0 until the open-success status arrives and again after any
        // stop.
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getEncodedFrames();
    }

    /**
     * 获取视频数据的丢帧数目
     */
    public int getDroppedFrameCount() {
        checkEnvironment();
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getDroppedFrameCount();
    }

    /**
     * 获取域名解析时间
     */
    public int getDnsParseTime() {
        checkEnvironment();
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getDnsParseTime();
    }

    /**
     * 连接服务器时间
     */
    public int getConnectTime() {
        checkEnvironment();
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getConnectTime();
    }

    /**
     * 获取当前的编码速度
     *
     * @return 当前的编码速度
     */
    public float getCurrentBitrate() {
        // With no checkEnvironment, this returns 0 before any stream has opened, even before
        // setConfig.
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getCurrentBitrate();
    }

    /**
     * 设置推流状态监听回调函数
     */
    public void setOnStatusListener(OnStatusListener l) {
        checkEnvironment();
        // Listeners are added, not replaced, and null is ignored; clearing happens only through
        // the handler's own removal.
        if(l != null) {
            StreamStatusEventHandler.getInstance().addOnStatusListener(l);
        }
    }

    /**
     * 设置本地打点系统回调函数
     */
    public void setOnLogListener(OnLogEventListener ll) {
        checkEnvironment();
        // Only passed to the log session at the next startStream, so setting it during a stream
        // does not reach that stream's session.
        mOnLogListener = ll;
    }

    /**
     * 开启音频回调
     *
     * @param l 监听器
     */
    public void setOnAudioRawDataListener(OnAudioRawDataListener l) {
        checkEnvironment();
        ksyStreamer.setOnAudioRawDataListener(l);
    }

    //////////////////////////
    ///    Camera API      ///
    //////////////////////////
    /**
     * @return 返回是否为前置摄像头
     */
    public boolean isFrontCamera() {
        // Returns false instead of throwing before setConfig.
        return ksyStreamer != null && ksyStreamer.isFrontCamera();
    }

    /**
     * 判断设备是否支持闪光灯
     */
    public boolean isTorchSupported() {
        checkEnvironment();
        return ksyStreamer.isTorchSupported();
    }

    /**
     * 打开或关闭摄像头闪光灯
     */
    public boolean toggleTorch(boolean on) {
        checkEnvironment();
        return ksyStreamer.toggleTorch(on);
    }

    //////////////////////////
    ///    BGM API     ///
    //////////////////////////
    public void setBgmPlayer(KSYBgmPlayer player) {
        // No checks here, so the player may be set before setConfig.
        this.mBgmPlayer = player;
    }

    public boolean startMixMusic(String path, boolean isLoop) {
        if (mBgmPlayer == null) {
            return false;
        }

        // The sync is created only when a streamer exists, so that it uses the streamer's sample
        // rate.
        if (mBgmMixerSync == null && ksyStreamer != null) {
            mBgmMixerSync = new AudioMixerSync(getAudioSampleRate());
        }

        // Audio path: player PCM goes to mOnBgmPcmListener, is resampled and queued, and the
        // streamer pulls it through mOnBgmMixerListener.
        mBgmPlayer.setOnBgmPcmListener(mOnBgmPcmListener);
        if (ksyStreamer != null) {
            ksyStreamer.setOnBgmMixerListener(mOnBgmMixerListener);
        }
        // The return value comes from the player's own start.
        return mBgmPlayer.start(path, isLoop);
    }


    /**
     * 停止混音
     */
    public boolean stopMixMusic() {
        if (mBgmPlayer == null) {
            return false;
        }

        //停止播放
        mBgmPlayer.setOnBgmPcmListener(null);
        if (ksyStreamer != null) {
            ksyStreamer.setOnBgmMixerListener(null);
        }
        mBgmPlayer.stop();
        if (mBgmMixerSync != null) {
            mBgmMixerSync.flush();
        }
        if (mBgmResample != null) {
            mBgmResample.release();
            mBgmResample = null;
        }

        // True whenever a player is set, whether or not music was playing.
        return true;
    }

    public void setHeadsetPlugged(boolean enable) {
        this.mHeadsetPluged = enable;
    }

    public void setVoiceVolume(float vol) {
        // Values outside 0 to 2 are ignored silently: 2.0 is accepted, 2.5 leaves the previous
        // volume.
        if (!isVolumeValid(vol)) {
            return;
        }
        // Stored even before setConfig, which applies it to the new streamer.
        this.mVoiceVolume = vol;
        if (ksyStreamer != null) {
            ksyStreamer.setVoiceVolume(mVoiceVolume);
        }
    }

    private boolean isVolumeValid(float vol) {
        // Both bounds are inclusive.
        return !(vol < 0 || vol > 2);
    }

    //////////////////////////
    ///    Beauty API     ///
    //////////////////////////

    /**
     * 打开美颜,传入美颜级别
     * @param grade 美颜级别
     */
    public void setBeautyFilter(int grade) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(grade);
    }

    /**
     * 选定sdk内置滤镜
     *
     * @param type 指定滤镜的类型
     */
    public void setBeautyFilter(KSYImageFilter type) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(type);
    }

    /**
     * 选定sdk内置滤镜
     * @param type 指定滤镜的类型
     * @param grade 滤镜的级别
     */
    public void setBeautyFilter(KSYImageFilter type, int grade){
        checkEnvironment();
        ksyStreamer.setBeautyFilter(type, grade);
    }

    //////////////////////////
    ///    Audio API     ///
    //////////////////////////
    /**
     * 设置静音时不推流音频
     * true 推流视频帧，不推音频帧, false 不做处理
     */
    public void setMuteAudio(boolean bMuteAudio) {
        checkEnvironment();
        ksyStreamer.setMuteAudio(bMuteAudio);
    }

    /**
     * 耳返功能的打开/关闭
     */
    public void setEnableEarMirror(boolean enable) {
        checkEnvironment();
        ksyStreamer.setEnableEarMirror(enable);
    }

    /**
     * 设置是否使用轻度美颜
     */
    public void setIsSlightBeauty(boolean isSlightBeauty) {
        checkEnvironment();
        ksyStreamer.setIsSlightBeauty(isSlightBeauty);
    }

    /**
     * 设置摄像头的镜像
     */
    public void setEnableCameraMirror(boolean enable) {
        checkEnvironment();
        ksyStreamer.setEnableCameraMirror(enable);
    }

    /**
     * 是否打开混响
     */
    public void setEnableReverb(boolean isOpen) {
        checkEnvironment();
        ksyStreamer.setEnableReverb(isOpen);
    }

    /**
     * 混响参数
     */
    public void setReverbLevel(int level) {
        checkEnvironment();
        ksyStreamer.setReverbLevel(level);
    }

    public void setInitDoneCallbackEnable(boolean enable) {
        ksyStreamer.setInitDoneCallbackEnable(enable);
    }

    /**
     * 获取已上传字节数
     */
    public int getUploadedKBytes() {
        checkEnvironment();
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getUploadedKBytes();

    }

    /**
     * 获取服务器IP
     */
    public String getRtmpHostIP() {
        checkEnvironment();
        if (!isStreaming) {
            return "";
        }
        return ksyStreamer.getRtmpHostIP();
    }

    /**
     * 获取当前配置
     */
    public KSYStreamerConfig getConfig() {
        checkEnvironment();
        // Asks the streamer for its config instead of returning mConfig.
        return ksyStreamer.getConfig();
    }

    /**
     * 预览相关数据回调，用于第三方滤镜接入
     */
    public void setOnPreviewFrameListener(OnPreviewFrameListener l) {
        ksyStreamer.setOnPreviewFrameListener(l);
    }

    /**
     * 该接口没有实现
     */
    public void setSurfaceTextureListener(StreamStateListener l) {
        // Does nothing with the listener.
        return;
    }

    /**
     * 获取相机控制对象
     * return 相机代理类
     * {@link CameraController}
     */
    public CameraController getCameraProxy() {
        return ksyStreamer.getCameraProxy();
    }

    //////////////////////////
    ///    Watermark API     ///
    //////////////////////////
    @Deprecated
    public void showWaterMarkLogo(String logoPath, int logoX, int logoY, int logoW, int logoH,
                                  float logoAlpha) {
        // The pixel-based signature only logs and has no effect.
        Log.e(TAG, "showWaterMarkLogo interface has changed, ignore");
    }

    /**
     * 显示水印Logo
     *
     * @param path     Logo的路径
     * @param normLeft 归一化左顶点坐标,取值为0.0~1.0
     * @param normTop  归一化上顶点坐标,取值为0.0~1.0
     * @param normW    归一化宽度,取值为0.0~1.0
     * @param normH    归一化高度,取值为0.0~1.0
     * @param alpha    alpha值,取值为0.0~1.0
     */
    public void showWaterMarkLogo(String path, float normLeft, float normTop,
                                  float normW, float normH, float alpha) {
        checkEnvironment();
        // Only alpha is clamped to 0..1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0; position and
        // size are passed through as given.
        alpha = Math.max(0.0f, alpha);
        alpha = Math.min(1.0f, alpha);
        if (ksyStreamer != null) {
            ksyStreamer.setWaterMarkLogo(path, normLeft, normTop, normW, normH, alpha);
        }
    }

    /**
     * 隐藏水印Logo
     */
    public void hideWaterMarkLogo() {
        checkEnvironment();
        // A null path with zero geometry removes the logo.
        ksyStreamer.setWaterMarkLogo(null, 0, 0, 0, 0, 0);
    }

    public void showBitmap(Bitmap bitmap) {
        checkEnvironment();
        if (ksyStreamer != null) {
            ksyStreamer.showBitmap(bitmap);
        }
    }

    public void hideBitmap() {
        checkEnvironment();
        if (ksyStreamer != null) {
            ksyStreamer.hideBitmap();
        }
    }

    /**
     * 画中画相关函数
     * @param bitmap
     * @param normLeft
     * @param normTop
     * @param normW 为画中画的相对长宽，例如如果想输出的画中画显示的大小为输出视频的1/4(相对尺寸), normW设为0.25
     * @param alpha 交融因子
     */
    public void showPipBitmap(Bitmap bitmap, float normLeft, float normTop,
                              float normW, float alpha) {
        checkEnvironment();
        if (ksyStreamer != null) {
            // normW alone sets the size, e.g. 0.25 for a quarter of the output, as the doc above
            // says.
            ksyStreamer.showPipBitmap(bitmap, normLeft, normTop, normW, alpha);
        }
    }

    public void hidePipBitmap() {
        checkEnvironment();
        if (ksyStreamer != null) {
            ksyStreamer.hidePipBitmap();
        }
    }

    @Deprecated
    public void showWaterMarkTime(int txtXPos, int txtYPos, int txtW, float txtSize,
                                  float alpha) {
        // The pixel-based signature only logs and has no effect.
        Log.e(TAG, "showWaterMarkTime interface has changed, ignore");
    }

    /**
     * 显示时间水印
     *
     * @param normLeft  归一化左顶点坐标,取值为0.0~1.0
     * @param normTop   归一化上顶点坐标,取值为0.0~1.0
     * @param normW     归一化宽度
     * @param textColor 文字颜色
     * @param alpha     alpha值,取值为0.0~1.0
     */
    public void showWaterMarkTime(float normLeft, float normTop,
                                  float normW, int textColor, float alpha) {
        // Alpha is clamped to 0..1 and the settings are stored, so a call before setConfig still
        // takes effect when startStream restarts the timer.
        alpha = Math.max(0.0f, alpha);
        alpha = Math.min(1.0f, alpha);
        mWmiTimeEnable = true;
        mWmiTimeX = normLeft;
        mWmiTimeY = normTop;
        mWmiTimeW = normW;
        mWmiTimeFontColor = textColor;
        mWmiTimeAlpha = alpha;

        // The timer starts right away when a streamer exists, even if no stream is running.
        if(ksyStreamer != null){
            wmiShowTime();
        }
    }

    /**
     * 隐藏时间水印
     */
    public void hideWaterMarkTime() {
        // Clearing the flag also stops a tick that is already queued from drawing, because run
        // checks it.
        mWmiTimeEnable = false;
        wmiHideTime();
        // showWaterMarkTime may come before setConfig, and so may this
        if (ksyStreamer != null) {
            ksyStreamer.setWaterMarkTime(null, 0, 0, 0, 0);
        }
    }

    /**
     * The first tick runs on the Timer thread after 100 ms and then every 1000 ms. Each tick
     * formats the local time with the default locale, renders it at size 32 in the stored color,
     * passes it with the stored geometry to the streamer, and recycles the bitmap once the call
     * returns.
     */
    private void wmiShowTime() {
        if (mWmiTimer != null) {
            return;
        }

        mWmiTimer = new Timer();
        mWmiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mWmiTimeEnable) {
                    // 第一个参数：需要显示的文本
                    // 第二个参数：文本颜色
                    // 第三个参数：文本字体大小
                    String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            .format(new Date());
                    Bitmap bitmap = TextBitmaps.createTextBitmap(text,
                            mWmiTimeFontColor, 32);
                    ksyStreamer.setWaterMarkTime(bitmap, mWmiTimeX, mWmiTimeY, mWmiTimeW, mWmiTimeAlpha);
                    bitmap.recycle();
                }
            }

        }, 100, 1000);
    }

    /**
     * The field is cleared because a cancelled java.util.Timer cannot be scheduled again, so
     * wmiShowTime must build a new one.
     */
    private void wmiHideTime() {
        if (mWmiTimer != null) {
            mWmiTimer.cancel();
            mWmiTimer = null;
        }
    }

    //////////////////////////
    ///    Stats API     ///
    //////////////////////////
    private void initStatModuleOnce() {
        // Runs on every startStream under the class lock and starts a new session with that
        // stream's IDs and the current log listener.
        synchronized (KSYStreamer.class) {
            if (mLogReportManager != null) {
                mLogReportManager.startSession(mConfig, mOnLogListener, mActionID, mUUID);
            }
        }
    }

    //////////////////////////
    ///    Version Info    ///
    //////////////////////////
    public String getVersion() {
        return VERSION;
    }

    /**
     * 设置画中画位置大小
     * @param normLeft 相对左上角坐标
     * @param normTop 相对左上角坐标
     * @param normWidth  相对宽度
     * @param normHeight 相对高度
     */
    public void setPipLocation(float normLeft, float normTop,
                               float normWidth, float normHeight) {
        // Ignored before setConfig; the four values are forwarded without clamping.
        if (ksyStreamer != null) {
            ksyStreamer.setPipTopLeftX(normLeft);
            ksyStreamer.setPipTopLeftY(normTop);
            ksyStreamer.setPipWidth(normWidth);
            ksyStreamer.setPipHeight(normHeight);
        }
    }

    public int getActualWidth(){
        // Returns 0 before setConfig.
        return ksyStreamer != null ? ksyStreamer.getActualWidth() : 0;
    }

    public int getActualHeight(){
        return ksyStreamer != null ? ksyStreamer.getActualHeight() : 0;
    }

    public int registerRTC(){
        // Both RTC registration calls return 0 when there is no streamer.
        return ksyStreamer != null ? ksyStreamer.registerRTC() : 0;
    }

    public int unregisterRTC(){
        return ksyStreamer != null ? ksyStreamer.unregisterRTC() : 0;
    }

    /**
     * RTC 视频通话
     * @param sipUid
     */
    public int startCall(String sipUid){
        // Returns -1 when the config has no RTC unique name; TextUtils.isEmpty treats null and ""
        // alike.
        if(TextUtils.isEmpty(mConfig.getRTCUniqueName())){
            return -1;
        }

        // Keeps an existing sync, such as one from startPlayer, together with its rate; otherwise
        // a new one is made at 16000.
        if (mPipMixerSync == null) {
            mPipMixerSync = new AudioMixerSync(16000);
        }
        // The RTC mixer takes the PIP mixer slot, so the streamer pulls remote call audio from the
        // same queue the PIP player feeds.
        ksyStreamer.setOnPipMixerListener(mOnRTCMixerListener);
        return ksyStreamer != null ? ksyStreamer.startCall(sipUid) : 0;
    }

    public int stopCall(){
        return ksyStreamer != null ? ksyStreamer.stopCall() : 0;
    }

    public int answerCall(){
        return ksyStreamer != null ? ksyStreamer.answerCall() : 0;
    }

    public int rejectCall(){
        return ksyStreamer != null ? ksyStreamer.rejectCall() : 0;
    }

    /**
     * 注册RTC事件回调
     * @param listener
     */
    public void registerRTCEventListener(RTCEngineEventListener listener){
        if(ksyStreamer != null) {
            // This object is registered as well as the caller's listener, so its handlers forward
            // call events to the streamer and wire up raw call audio.
            ksyStreamer.registerRTCEventListener(this);
            ksyStreamer.registerRTCEventListener(listener);
        }
    }

    public void unregisterAllEventListeners(){
        if(ksyStreamer != null) {
            // This also removes this object, so onCallStart no longer attaches the raw-audio
            // listener.
            ksyStreamer.unregisterAllRTCEventListeners();
        }
    }

    //////////////////////////////////////////////////////////////////
    //                      KSYStreamer Listeners                   //
    //////////////////////////////////////////////////////////////////
    private KSYBgmPlayer.OnBgmPcmListener mOnBgmPcmListener = new KSYBgmPlayer.OnBgmPcmListener() {
        // Music PCM is queued only during a stream. The resampler is built once on first use, with
        // 44100 Hz input and the streamer's rate as output.
        @Override
        public void onPcmData(short[] pcmData, long nanoTime) {
            if (isStreaming) {
                if (mBgmResample == null) {
                    mBgmResample = new AudioResample(new AudioResample.AFormat(44100, 1, 1),
                            new AudioResample.AFormat(getAudioSampleRate(), 1, 1));
                }
                // Each short takes two bytes in little-endian order, e.g. 1024 samples fill 2048
                // bytes; asShortBuffer writes in the buffer's order.
                ByteBuffer pcmBuf = ByteBuffer.allocate(pcmData.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                pcmBuf.asShortBuffer().put(pcmData);
                ByteBuffer out = mBgmResample.convert(pcmBuf);
                // convert may return null, in which case this callback queues nothing.
                if (out != null) {
                    // The byte count is halved to get samples, e.g. a limit of 1764 bytes gives
                    // 882 shorts.
                    mBgmMixerSync.put(AudioUtils.byteToShortArray(out, out.limit() / 2));
                }
            }
        }
    };

    private OnBgmMixerListener mOnBgmMixerListener = new OnBgmMixerListener() {
        @Override
        public short[] onBgmMixer(short[] voicePcmShort, int size) {
            // Called by the streamer with each voice frame; without a player or an active stream
            // the frame is returned untouched.
            if (mBgmPlayer == null || !isStreaming) {
                return voicePcmShort;
            }

            // Exactly size samples are needed. A null or shorter result leaves the voice unmixed
            // for this frame.
            short[] bgmPcmShortData = mBgmMixerSync.get(size);
            if (bgmPcmShortData == null || bgmPcmShortData.length != size) {
                return voicePcmShort;
            }
            // Music is mixed only when the headset flag is set; otherwise the fetched samples go
            // unused.
            if(mHeadsetPluged) {
                return AudioUtils.mixVoice(voicePcmShort, bgmPcmShortData, 1, 1, size);
            }else{
                return voicePcmShort;
            }
        }
    };

    private KSYMediaPlayer.OnAudioPCMListener mOnPipPcmListener = new KSYMediaPlayer.OnAudioPCMListener() {
        @Override
        public void onAudioPCMAvailable(IMediaPlayer iMediaPlayer, ByteBuffer pcm_byte_buff, long pts,
                                        int channels, int sample_rate, int sample_format) {
            // The resampler takes its input format from the first callback, and changes after that
            // are not seen until stopPlayer or switchFile releases it. PCM is queued even when no
            // stream is running.
            if(mPipResample == null){
                mPipResample = new AudioResample(new AudioResample.AFormat(
                        sample_rate, channels, sample_format),
                        new AudioResample.AFormat(getAudioSampleRate(), 1, 6));
            }
            ByteBuffer outBuf = mPipResample.convert(pcm_byte_buff);

            if(outBuf != null){
                // Two bytes per sample, so a 640-byte output gives 320 shorts.
                short[] pcmShortData = AudioUtils.byteToShortArray(outBuf, outBuf.limit() / 2);
                mPipMixerSync.put(pcmShortData);
            }
        }
    };

    private OnPipMixerListener mOnPipMixerListener = new OnPipMixerListener() {
        @Override
        public short[] onPipMixer(short[] voicePcmShort, int size) {
            // Same pull-and-mix rule as the music mixer, using the PIP queue.
            if (mPipPlayer == null || !isStreaming) {
                return voicePcmShort;
            }

            short[] pipPcmShortData = mPipMixerSync.get(size);
            if (pipPcmShortData == null || pipPcmShortData.length != size) {
                return voicePcmShort;
            }

            if (mHeadsetPluged) {
                return AudioUtils.mixVoice(voicePcmShort, pipPcmShortData, 1, 1, size);
            } else {
                return voicePcmShort;
            }
        }
    };

    private OnPipMixerListener mOnRTCMixerListener = new OnPipMixerListener() {
        @Override
        public short[] onPipMixer(short[] voicePcmShort, int size) {
            // While the sync exists and no stream is running, voice passes through without reading
            // the queue.
            if((mPipMixerSync != null && !isStreaming)){
                return voicePcmShort;
            }

            // Call audio is taken from the shared PIP queue, which onRTCAudioRawData fills.
            short[] pipPcmShortData = mPipMixerSync.get(size);

            if (pipPcmShortData == null || pipPcmShortData.length != size) {
                return voicePcmShort;
            }

            if (mHeadsetPluged) {
                return AudioUtils.mixVoice(voicePcmShort, pipPcmShortData, 1, 1, size);
            } else {
                return voicePcmShort;
            }
        }
    };

    //////////////////////////////////////////////////////////////////
    //                      KSYStreamerListeners                   //
    //////////////////////////////////////////////////////////////////
    public OnStatusListener mOnStatusListener = new OnStatusListener() {
        @Override
        public void onStatus(int what, int arg1, int arg2, String msg) {
            if(what == RecorderConstants.KSYVIDEO_OPEN_STREAM_SUCC){
                // This is the only place isStreaming becomes true.
                isStreaming = true;
            }
            // 以下状态码不会停止推流，其余状态码视为异常并停止推流
            switch (what){
                // Any code not listed here ends the stream through stopStreamInternal with that
                // code as the error, including codes this switch does not know.
                case RecorderConstants.KSYVIDEO_OPEN_STREAM_SUCC:
                case RecorderConstants.KSYVIDEO_FRAME_DATA_SEND_SLOW:
                case RecorderConstants.KSYVIDEO_EST_BW_RAISE:
                case RecorderConstants.KSYVIDEO_EST_BW_DROP:
                case RecorderConstants.KSYVIDEO_ADJUST_BITRATE:
                case RecorderConstants.KSYVIDEO_INIT_DONE:
                case RecorderConstants.KSYVIDEO_PIP_EXCEPTION:
                case RecorderConstants.KSYVIDEO_RENDER_EXCEPTION:
                case RecorderConstants.KSYVIDEO_WLD_UPLOAD:
                    break;
                default:
                    stopStreamInternal(what);
                    break;
            }
        }
    };

    @Override
    public void onRegister(int i) {
        if(ksyStreamer != null) {
            ksyStreamer.onRegister(i);
        }
    }

    @Override
    public void onUnregister(int i) {
        if(ksyStreamer != null) {
            ksyStreamer.onUnregister(i);
        }    }

    @Override
    public void onAuthFailed() {
    }

    @Override
    public void onCallStart(int i) {
        // After forwarding, this object becomes the native raw-audio listener, so remote call
        // audio flows into onRTCAudioRawData until onCallStop detaches it.
        if(ksyStreamer != null) {
            ksyStreamer.onCallStart(i);
        }
        NativeRTC.setAudioRawDataListener(this);
    }

    @Override
    public void onCallStop(int i) {
        if(ksyStreamer != null) {
            ksyStreamer.onCallStop(i);
        }
        NativeRTC.setAudioRawDataListener(null);
    }

    @Override
    public void onIncomingCall(String s) {
        if(ksyStreamer != null) {
            ksyStreamer.onIncomingCall(s);
        }
    }

    @Override
    public void onDataChannelConnectChange(int i) {

    }

    @Override
    public void onRTCAudioRawData(byte[] bytes, int offset, long rtpTimestamp) {
        // Bytes are treated as 16-bit samples, e.g. 640 bytes give 320 shorts; without a sync from
        // startCall or startPlayer the data is dropped.
        if (mPipMixerSync != null && bytes != null) {
            short[] pcmShortData = AudioUtils.byteToShortArray(bytes, bytes.length / 2);
            mPipMixerSync.put(pcmShortData);
        }
    }

    @Override
    public void onServiceError() {
        if(ksyStreamer != null) {
            ksyStreamer.onServiceError();
        }
    }

    //////////////////////////////////////////////////////////////////
    //                             Change Speed Player              //
    //////////////////////////////////////////////////////////////////
    public void setEnableAudioEffect(boolean enable){
        checkEnvironment();
        // Unlike setTempo, setPitch and setSpeed below, this throws before setConfig; those three
        // are simply ignored then.
        ksyStreamer.setEnableAudioEffect(enable);
    }

    /**
     * 设置对音频的处理的音调等参数
     * @param rate   1.0f为原来的，大于1.0为加速，小于1.0为减速
     */
    public void setTempo(float rate){
        if(ksyStreamer != null) {
            ksyStreamer.setTempo(rate);
        }
    }

    public void setPitch(float pitch){
        if(ksyStreamer != null) {
            ksyStreamer.setPitch(pitch);
        }
    }

    public void setSpeed(float speed) {
        if(ksyStreamer != null) {
            ksyStreamer.setSpeed(speed);
        }
    }

    //////////////////////////////////////////////////////////////////
    //                             Tools                            //
    //////////////////////////////////////////////////////////////////
    private int getAudioSampleSize(){
        // Falls back to the default buffer size when no streamer exists.
        return ksyStreamer != null ? ksyStreamer.getAudioSampleSize() : AudioUtils.getDefaultBufferMinSize();
    }

    private int getAudioSampleRate(){
        // Sets the rate for the mixer queues and resampler outputs, so queued PCM matches the
        // streamer's voice frames; the default is used before setConfig.
        return ksyStreamer != null ? ksyStreamer.getAudioSampleRate() : AudioUtils.getDefaultSampleRate();
    }
}
