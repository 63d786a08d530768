package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.stats.OnLogEventListener;
import com.ralviria.recordlib.service.stats.a.b;
import com.ralviria.recordlib.service.stats.c;
import com.ralviria.recordlib.service.stats.f;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.camera.CameraConfigApplier;
import com.ralviria.recordlib.service.streamer.StreamStateListener;
import com.ralviria.recordlib.service.util.audio.AudioResample;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.KSYBgmPlayer;
import com.ralviria.recordlib.service.util.audio.MixerSync;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.view.CameraGLSurfaceView;
import com.ralviria.statlibrary.util.PreferenceUtil;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推流器，根据配置使用软编或硬编
 * 支持音频流混音（使用 {@link com.ralviria.recordlib.service.util.audio.MixerSync}）及画中画
 */
public class KSYStreamer implements com.ralviria.recordlib.service.stats.h, OnStatusListener {

    private static final boolean DEBUG = false;
    private static final String TAG = "KSYStreamer";

    /**
     * Returned unchanged by getVersion.
     */
    private static final String VERSION = "3.2.0.9";

    /**
     * Built in the constructor only when a context is given; onStatus calls its a() when code 0
     * arrives with the stat module enabled.
     */
    private c ksyStreamCounter;

    /**
     * Null until setConfig runs; checkEnvironment throws while either this or ksyStreamer is still
     * null.
     */
    private KSYStreamerConfig mConfig;
    /**
     * Checked and set under the class lock in initStatModuleOnce, so f.a().a(...) runs at most
     * once per instance even across repeated startStream calls.
     */
    private volatile boolean isStreamStatModuleInitialized =false;
    /**
     * Set by beginTraceNetworkStatus; stopTraceNetworkStatus cancels the timer only when this flag
     * and the timer are both present, then clears both.
     */
    private volatile boolean isNetworkTimerStarted =false;
    /**
     * Toggled by onResume and onPause; the network timer calls its extra stats step only while
     * this is true.
     */
    private volatile boolean isUserVisible = true;
    /**
     * Set by stopStreamInternal so that a later user stopStream does not send a second stop report
     * for the same session; startStream clears it.
     */
    private volatile  boolean isStreamingStoppedInternal = false;
    /**
     * True from status code 0 until a stop. While false, the counter getters return 0 or an empty
     * string and both mixer callbacks return dst unchanged.
     */
    private volatile boolean isStreaming = false;
    /**
     * Application context taken from the constructor argument; it stays null when the constructor
     * gets null, and setConfig then throws.
     */
    private Context applicationContext;
    /**
     * A fresh random UUID is created for each startStream while the stat module is enabled, and it
     * is passed with mActionID to every statistics call.
     */
    private volatile String mUUID;
    /**
     * Derived from the configured URL at each startStream; a null value turns off log collection
     * for that stream.
     */
    private volatile String mActionID;
    /**
     * Filled together with mClientIp by parseDnsInfoResponse; checkDnsInfoResult logs an error for
     * whichever of the two is empty.
     */
    private String mLocalDnsIp;
    private String mClientIp;
    /**
     * Non-null only between beginTraceNetworkStatus and stopTraceNetworkStatus.
     */
    private Timer mNetworkStatTimer;
    /**
     * Stored by setOnLogListener and handed to the stats logger on each startStream; a user stop
     * with stats enabled hands null instead.
     */
    public OnLogEventListener mOnLogListener;

    /**
     * Either KSYSoftwareStreamer or KSYHardwareStreamer; a new one is built on every setConfig
     * call, and almost every public method forwards to it.
     */
    private KSYBaseStreamer ksyStreamer;

    //水印时间信息 相关变量
    private boolean mWmiTimeEnable ;// 水印
    /**
     * Non-null only while the clock task is scheduled; wmiShowTime returns early when it is set,
     * so at most one clock task runs.
     */
    private Timer mWmiTimer ;// 水印计时器
    /**
     * Position, width, font colour and alpha are captured by showWaterMarkTime and read on every
     * timer tick; alpha has already been clamped to [0,1].
     */
    private float mWmiTimeX ;// 水印
    private float mWmiTimeY ;// 水印
    private float mWmiTimeW ;// 水印
    private int mWmiTimeFontColor ;// 水印
    private float mWmiTimeAlpha ;// 水印


    //混音相关，仅在需要混音时使用，负责非播放库播放的音频流
    private KSYBgmPlayer mBgmPlayer;
    /**
     * Created lazily in startMixMusic and reused afterwards; mOnBgmPcmListener writes to it and
     * mOnBgmMixerListener reads from it.
     */
    private MixerSync mBgmMixerSync;
    /**
     * Both mixer callbacks mix only while this is true; otherwise the streamer's samples pass
     * through alone.
     */
    private boolean mHeadsetPluged = false;
    /**
     * Held here so setConfig can push it into a newly built streamer; setVoiceVolume keeps only
     * values in [0,1].
     */
    private float mVoiceVolume = 1.0f;
    //pip player 相关。不需要时可不设置
    // 负责播放库播放的音频流
    private KSYMediaPlayer mPipPlayer;
    /**
     * Created lazily by startPlayer or switchFile, then shared by the PIP PCM listener and the PIP
     * mixer callback.
     */
    private MixerSync mPipMixerSync;
    //分别用于针对第二路外部音频的格式转换
    private AudioResample mBgmResample;
    /**
     * Built from the first PCM buffer's format. It is released and nulled on stopPlayer and
     * switchFile so the next file builds one that matches its own format.
     */
    private AudioResample mPipResample;

    /**
     * 构造方法
     * 如使用混音功能，请先setBgmPlayer
     * 实例化后，调用setConfig进行配置
     * 配置完成后,可以进行推流等操作
     * @param context
     */
    public KSYStreamer(Context context) {
        // With a null context no field is set, so setConfig later throws IllegalStateException.
        if (context != null) {
            applicationContext = context.getApplicationContext();
            ksyStreamCounter =new c(applicationContext, com.ralviria.recordlib.service.stats.a.c.a());
        }
    }


    /**
     * Guard used by most public methods: it throws until setConfig has stored a config and built
     * the wrapped streamer.
     */
    private void checkEnvironment() {
        if (mConfig == null || ksyStreamer == null) {
            throw new IllegalStateException("method invoking failed  consider init order,should set config first!");
        }
    }

    /****************************Initialization 初始化相关  start ********************************************************************************/
    public void setConfig(KSYStreamerConfig pConfig) {
        // Both a config and a context from the constructor are required; either one missing throws
        // before any state changes.
        if (pConfig == null || applicationContext == null) {
            throw new IllegalStateException("method invoking failed applicationContext==null or pConfig ==null !");
        }
        mConfig = pConfig;
        // Starts at true, so any encode method other than HARDWARE, including the default branch,
        // builds the software streamer.
        boolean softEncodeCondition = true;
        switch (pConfig.getEncodeMethod()) {
            case SOFTWARE:
                softEncodeCondition = true;
                break;
            case HARDWARE:
                softEncodeCondition = false;
                break;
            default:
                break;
        }

        if (softEncodeCondition) {
            ksyStreamer = new KSYSoftwareStreamer(applicationContext);
        } else {
            ksyStreamer = new KSYHardwareStreamer(applicationContext);
        }
        // setVoiceVolume called before setConfig only stores the value in mVoiceVolume, so it is
        // applied here; for example, 0.5f set beforehand reaches the new streamer now.
        ksyStreamer.setConfig(mConfig);
        ksyStreamer.setVoiceVolume(mVoiceVolume);

        CameraConfigApplier.apply(mConfig);
    }

    /**
     * Only a CameraGLSurfaceView is linked back to the streamer as its client; any other
     * GLSurfaceView is only passed to the streamer.
     */
    public void setDisplayPreview(GLSurfaceView preview) {
        checkEnvironment();
        ksyStreamer.setDisplayPreview(preview);
        if(preview instanceof CameraGLSurfaceView) {
            ((CameraGLSurfaceView) preview).setClient(ksyStreamer);
        }
    }
    /**
     * Accepts a listener but stores nothing and has no effect.
     */
    public void setSurfaceTextureListener(StreamStateListener listener) {
    } //空实现
    
    /**
     * 切换推流地址
     *
     * @param pUrl
     */
    @Deprecated
    public void updateUrl(String pUrl) {
        checkEnvironment();
        ksyStreamer.updateUrl(pUrl);
    }
    /****************************Initialization 初始化相关  end ********************************************************************************/

    /****************************Controller 控制相关  start ********************************************************************************/
    /**
     * 开始直播
     * 请查看logcat的StreamLogMaker tag以确认日志收集是否启动
     */
    public boolean startStream() {
        //设置h接口监听服务器返回的域名服务器相关IP 详细参见：onDnsInfoSuccess、onDnsInfoFailure
        StreamStatusEventHandler.getInstance().a(this);
        // The DNS callback registration comes first. When the action ID from the URL is null,
        // statistics are skipped for this session with an error log, but streaming still starts.
        mActionID = com.ralviria.recordlib.service.stats.a.c.b(mConfig.getUrl());
        if(mConfig.isEnableStreamStatModule()){
            // A new UUID per start gives each stream session its own ID in the statistics.
            mUUID = UUID.randomUUID().toString();
            if (mActionID != null) {
                initStatModuleOnce(applicationContext);
                b.a().a(mOnLogListener);
            } else {
                Log.e("StreamLogMaker", "Log collection func will not start " +
                        "because of empty Unique Name or Action ID of KSYStreamerConfig");
            }
        }

        checkEnvironment();
        // PreferenceUtil must be initialised before its interval is read, and the interval is set
        // on the streamer before it starts.
        PreferenceUtil.init(applicationContext);//Initialize preferenceutil
        ksyStreamer.setLogInterval(PreferenceUtil.getIntervalTime());
        // A clock watermark requested before setConfig gets its timer here; wmiShowTime ignores
        // the call if a timer already exists.
        if (mWmiTimeEnable) {
            wmiShowTime();
        }
        // Cleared so that the next user stop of this session sends its stop report.
        isStreamingStoppedInternal = false;
        // The result only says whether the wrapped streamer accepted the start; isStreaming
        // becomes true later, when onStatus receives code 0.
        return ksyStreamer.startStream();
    }

    private String getCurrentStreamID(){
        return mActionID;
    }

    /**
     * 停止直播
     *
     * @return 推流器停止的结果
     */
    public boolean stopStream() {
        // checkEnvironment runs before the overload, so a call made before setConfig throws
        // IllegalStateException.
        checkEnvironment();
        return stopStream(false);
    }


    public  boolean stopStream(boolean releaseDrawTex) {
        // The clock timer is cancelled first because each of its ticks calls into the streamer
        // being stopped.
        wmiHideTime();
        StreamStatusEventHandler.getInstance().a( null);

        // The stop report is sent only when the stream actually reached code 0 and
        // stopStreamInternal has not already reported. Here the code sent is 0, and the counters
        // are read while isStreaming still lets them through.
        if (!isStreamingStoppedInternal&&mConfig.isEnableStreamStatModule() && isStreaming) {
            //统计模块停止推流cmd：
            stopTraceNetworkStatus();
            b.a().a(mConfig, mUUID, mActionID, applicationContext, 0, getUploadedKBytes(), getEncodedFrames(), getDroppedFrameCount());
            b.a().a((OnLogEventListener) null);
        }
        // Cleared before the streamer stops, so counters read from now on return 0.
        isStreaming = false;
        checkEnvironment();
        return ksyStreamer.stopStream(releaseDrawTex);
    }

    /**
     * Called from onStatus for codes outside the allowed set; pError is the status code placed in
     * the report, and draw textures are always released (true).
     */
    private boolean stopStreamInternal(int pError) {
        // Set first so a later user stopStream skips a duplicate report.
        isStreamingStoppedInternal =true;
        if (mConfig.isEnableStreamStatModule() && isStreaming) {
            //统计模块停止推流cmd：
            stopTraceNetworkStatus();
            b.a().a(mConfig, mUUID, mActionID, applicationContext, pError, getUploadedKBytes(), getEncodedFrames(), getDroppedFrameCount());
        }
        isStreaming = false;
        checkEnvironment();
        StreamStatusEventHandler.getInstance().a( null);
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
     * 在Activity中 onResume 中调用onResume()
     */
    public void onResume() {
        // Visibility flag read by the network timer on each tick.
        isUserVisible = true;
        checkEnvironment();
        ksyStreamer.onResume();
    }

    /**
     * 在Activity中 onPause 中调用onPause()
     */
    public void onPause() {
        // While false, the network timer skips its visibility-only stats step.
        isUserVisible = false;
        checkEnvironment();
        ksyStreamer.onPause();
    }

    /**
     * 在Activity中 onDestroy 中调用onDestroy()
     */
    public void onDestroy() {
        // The watermark timer stops before the streamer is destroyed because its tick calls
        // setWaterMarkTime on it.
        wmiHideTime();
        checkEnvironment();
        ksyStreamer.onDestroy();
    }


    /****************************Controller 控制相关  end ********************************************************************************/
    /*****************************画中画实相关功能 start ******************************************************************************************/



    /**
     * 画中画
     * 在开始播放视频之前，调用setPipPlayer将画中画小窗显示的播放器设置进来。
     * 如果不需要画中画功能，不需要调用此接口
     *
     * @param player
     *            ksyMediaPlayer
     */
    public void setPipPlayer(KSYMediaPlayer player) {
        // Kept here as well, because startPlayer, switchFile and the PIP mixer callback all read
        // it.
        checkEnvironment();
        mPipPlayer = player;
        ksyStreamer.setPipPlayer(player);
    }

    /**
     * 画中画
     * 使用 ksyMediaPlayer 播放一个文件或者流。
     * 开始播放之前，要先调用 setPipPlayer 接口
     *
     * @param path
     *            播放文件的路径
     */
    public void startPlayer(String path) {
        checkEnvironment();
        // Without a PIP player the call returns quietly and never reaches the streamer.
        if (mPipPlayer == null) {
            return;
        }
        // The sync buffer is created once and reused for later files.
        if (mPipMixerSync == null) {
            mPipMixerSync = new MixerSync();
        }
        // The PCM listener and the mixer listener are attached before playback starts, so audio
        // from the start of the file is captured.
        mPipPlayer.setOnAudioPCMAvailableListener(mOnPipPcmListener);
        ksyStreamer.setOnPipMixerListener(mOnPipMixerListener);
        ksyStreamer.startPlayer(path);
    }

    /**
     * 画中画
     * 停止播放视频
     */
    public void stopPlayer() {
        checkEnvironment();
        if (mPipPlayer != null) {
            // Listeners are detached before the player stops, so no callback writes to or mixes
            // from the buffer during teardown.
            mPipPlayer.setOnAudioPCMAvailableListener(null);
        }
        ksyStreamer.setOnPipMixerListener(null);
        ksyStreamer.stopPlayer();
        if (mPipPlayer != null) {
            mPipPlayer.setVideoRawDataListener(null);
        }
        // The resampler is released so the next file builds one for its own format.
        if (mPipResample != null) {
            mPipResample.release();
            mPipResample = null;
        }
    }

    /**
     * 画中画
     * 正在播放时，切换文件或者流
     *
     * @param path
     *            播放文件的路径
     */
    public void switchFile(String path) {
        // Runs the teardown from stopPlayer without stopping the streamer's player, then the setup
        // from startPlayer; with no PIP player it returns after the teardown.
        checkEnvironment();
        if (mPipPlayer != null) {
            mPipPlayer.setOnAudioPCMAvailableListener(null);
        }
        ksyStreamer.setOnPipMixerListener(null);
        if (mPipResample != null) {
            mPipResample.release();
            mPipResample = null;
        }
        if (mPipPlayer == null) {
            return;
        }
        if (mPipMixerSync == null) {
            mPipMixerSync = new MixerSync();
        }
        mPipPlayer.setOnAudioPCMAvailableListener(mOnPipPcmListener);
        ksyStreamer.setOnPipMixerListener(mOnPipMixerListener);
        ksyStreamer.startPlayer(path);
    }
    /**
     * 画中画
     * 混音用PCM录制播放数据的回调
     */
    private KSYMediaPlayer.OnAudioPCMListener mOnPipPcmListener = new KSYMediaPlayer.OnAudioPCMListener() {
        @Override
        public void onAudioPCMAvailable(IMediaPlayer mp, ByteBuffer pcm, long pts, int channels, int sampleRate, int sampleFormat) {
            // The target is 44100 Hz, 1 channel, sample format 6, taken from the first buffer's
            // format. Later buffers reuse this resampler even if their format differs, until
            // stopPlayer or switchFile clears it.
            if (mPipResample == null) {
                mPipResample = new AudioResample(new AudioResample.AFormat(sampleRate, channels, sampleFormat), new AudioResample.AFormat(44100, 1, 6));
            }
            // A null result drops the buffer.
            pcm = mPipResample.convert(pcm);
            if (pcm != null) {
                // Two bytes per short, so the count is limit()/2; for example, a 2048-byte
                // converted buffer gives 1024 samples.
                short[] data = AudioUtils.byteToShortArray(pcm, pcm.limit() / 2);
                // Stored with the player's pts so onPipMixer can look up samples by the player's
                // position; unlike the BGM listener, this one stores data even while not
                // streaming.
                mPipMixerSync.put(data, pts);
            }
        }
    };

    /*****************************画中画实相关功能 end ******************************************************************************************/
    /*****************************基本配置相关 start ******************************************************************************************/
    public void enableDebugLog(boolean flag) {
        checkEnvironment();
        ksyStreamer.enableDebugLog(flag);
    }
    /**
     * 获取已经编码的视频或者音频frame个数
     *
     * @return - 已编码的视频或者音频frame个数
     */
    public long getEncodedFrames() {
        checkEnvironment();
        // Returns 0 before code 0 arrives and after any stop, because isStreaming gates the call.
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getEncodedFrames();
    }
    /**
     * 获取由于网络原因，引起的丢帧的个数
     *
     * @return 丢帧的个数
     */
    public int getDroppedFrameCount() {
        checkEnvironment();
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getDroppedFrameCount();
    }
    /**
     * 获取 DNS服务查找rtmp服务器地址的耗时
     *
     * @return - dns服务查找rtmp服务器地址的耗时 毫秒
     */
    public int getDnsParseTime() {
        checkEnvironment();
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getDnsParseTime();
    }
    /**
     * 获取 和rtmp服务器握手的耗时
     *
     * @return - rtmp服务器握手的耗时 毫秒
     */
    public int getConnectTime() {
        checkEnvironment();
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getConnectTime();
    }

    /**
     * Has no guard: while isStreaming is false it returns 0, even before setConfig.
     */
    public float getCurrentBitrate() {
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getCurrentBitrate();
    }

    /**
     * The listener is stored on the wrapped streamer; onStatus forwards each code to it after its
     * own handling.
     */
    public void setOnStatusListener(OnStatusListener onStatusListener) {
        checkEnvironment();
        ksyStreamer.setOnStatusListener(onStatusListener);
    }

    public OnStatusListener getOnStatusListener(){
        return ksyStreamer.getOnStatusListener();
    }

    public void setOnLogListener(OnLogEventListener listener) {
        checkEnvironment();
        // Only stored; startStream hands it to the stats logger, so a listener set after the start
        // takes effect on the next start.
        mOnLogListener = listener;

    }


    /**
     * Returns false before setConfig instead of throwing.
     */
    public boolean isFrontCamera() {
        return( ksyStreamer != null && ksyStreamer.isFrontCamera());
    }

    /**
     * 音频数据回调
     * <p>
     * 需在setConfig()后调用
     *
     * @param listener
     */
    public void setOnAudioRawDataListener(OnAudioRawDataListener listener) {
        checkEnvironment();
        ksyStreamer.setOnAudioRawDataListener(listener);
    }

    public boolean isTorchSupported() {//判断闪光灯是否可用
        checkEnvironment();
        return ksyStreamer.isTorchSupported();
    }
    /**
     * 打开或关闭闪光灯，用完请关闭
     *
     * @param pTorch
     *            true 打开， false 关闭
     * @return true 操作成功， false 操作失败.
     */
    public boolean toggleTorch(boolean pTorch) {
        checkEnvironment();
        return ksyStreamer.toggleTorch(pTorch);
    }
    /*****************************基本配置相关 end ******************************************************************************************/

    /*****************************混音相关功能 start ******************************************************************************************/
    /**
     * 混音
     * 负责第二路音频即非播放库解码出来的音频流的播放
     * 需要在混音之前调用
     */
    public void setBgmPlayer(KSYBgmPlayer player) {
        // Has no guard and may be called before setConfig.
        mBgmPlayer = player;
    }
    /**
     * 混音
     * 开始播放音频，并与相机录制的音频混合
     * 需要先调用 setBgmPlayer，否则返回 false
     *
     * @param path
     *            音频的路径
     * @param loop
     *            是否循环播放
     */
    public boolean startMixMusic(String path, boolean loop) {
        // Returns false when setBgmPlayer has not supplied a player.
        if (mBgmPlayer == null) {
            return false;
        }
        if (mBgmMixerSync == null) {
            mBgmMixerSync = new MixerSync();
        }
        mBgmPlayer.setOnBgmPcmListener(mOnBgmPcmListener);
        // When no streamer exists yet, no mixer listener is attached, and setConfig does not
        // attach one later.
        if (ksyStreamer != null) {
            ksyStreamer.setOnBgmMixerListener(mOnBgmMixerListener);
        }
        // The result is the player's own start result.
        return mBgmPlayer.start(path, loop);
    }
    /**
     * 混音
     * 停止音乐播放和混音
     */
    public boolean stopMixMusic() {
        if (mBgmPlayer == null) {
            return false;
        }
        // The PCM listener is removed before the player stops, so late samples do not reach the
        // buffer.
        mBgmPlayer.setOnBgmPcmListener(null); //置空
        if (ksyStreamer != null) {
            ksyStreamer.setOnBgmMixerListener(null); //置空
        }
        mBgmPlayer.stop();
        // Buffered samples are flushed, while the sync object itself is kept for reuse.
        if (mBgmMixerSync != null) {
            mBgmMixerSync.flush();
        }
        if (mBgmResample != null) {
            mBgmResample.release();
            mBgmResample = null;
        }
        return true;
    }

    /**
     * 混音
     * 此函数表示耳机已经插上，或者主动设置需要进行混音
     * @param pluged
     */
    public void setHeadsetPlugged(boolean pluged) {
        // Both mixer callbacks check this flag before mixing.
        mHeadsetPluged = pluged;
    }

    /**
     * 混音
     * 混音时，设置语音的音量
     * @param vol
     */
    public void setVoiceVolume(float vol) {
        // Out-of-range values are ignored without notice; for example, 1.5f leaves the previous
        // volume in place.
        if (isVolumeValid(vol)) {
            mVoiceVolume = vol;
            if (ksyStreamer != null) {
                ksyStreamer.setVoiceVolume(mVoiceVolume);
            }
        }
    }

    private boolean isVolumeValid(float vol) {
        return vol >= 0f && vol <= 1.0f;
    }
    /**
     * 混音
     * 混音用PCM录制播放数据的回调
     */
    private KSYBgmPlayer.OnBgmPcmListener mOnBgmPcmListener = new KSYBgmPlayer.OnBgmPcmListener() {
        @Override
        public void onPcmData(short[] data, long pts) {
            // PCM that arrives before code 0 or after a stop is dropped, so the buffer holds only
            // audio from a live stream.
            if(isStreaming) {
                mBgmMixerSync.put(data, pts);
            }
        }
    };

    /**
     * 混音
     * 混音用调节Bgm数据与MIC数据混编的回调
     */
    private OnBgmMixerListener mOnBgmMixerListener = new OnBgmMixerListener() {
        @Override
        public short[] onBgmMixer(short[] dst, int max) {
            // Before a player is set, or outside a live stream, the streamer's samples pass
            // through untouched.
            if (mBgmPlayer == null||!isStreaming)return dst;
            // The player's current position is the key used to pick matching samples from the
            // buffer.
            long pts = mBgmPlayer.getPosition();
            short[] src = mBgmMixerSync.get(max, pts);
            // Mixing happens only when exactly max samples come back and the headset flag is set;
            // a short read, such as 512 of 1024, returns dst unchanged.
            if (src != null && src.length == max && mHeadsetPluged) {
                return AudioUtils.mixVoice(dst, src, 1, 1, max);
            } else {
                return dst;
            }
        }
    };

    /**
     * 画中画
     * 负责播放库播放的音频流
     */
    private OnPipMixerListener mOnPipMixerListener = new OnPipMixerListener() {
        @Override
        public short[] onPipMixer(short[] dst, int max) {
            // Mirrors the BGM callback, but keys the lookup on the media player's current
            // position.
            if (mPipPlayer == null|| !isStreaming) {
                return dst;
            }
            long pts = mPipPlayer.getCurrentPosition();
            short[] src = mPipMixerSync.get(max, pts);
            if (src != null && src.length == max && mHeadsetPluged) {
                return AudioUtils.mixVoice(dst, src, 1, 1, max);
            } else {
                return dst;
            }
        }
    };

    /*****************************混音相关功能 end ******************************************************************************************/

    /*****************************美颜相似相关功能 start ******************************************************************************************/

    /**
     * 设置美颜等滤镜效果
     * @param filterType
     *            美颜or other
     */
    public void setBeautyFilter(int filterType) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(filterType);
    }
    /**
     * 设置美颜等滤镜效果
     * @param filter
     *            美颜or other
     */
    public void setBeautyFilter(KSYImageFilter filter) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(filter);
    }

    public void setBeautyFilter(KSYImageFilter filter,int filterId) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(filter,filterId);
    }


    /*****************************美颜相似相关功能 end ******************************************************************************************/

    /*****************************其他开关切换功能 start ******************************************************************************************/

    /**
     * 是否静音
     * @param mute
     *            true 静音
     */
    public void setMuteAudio(boolean mute) {
        checkEnvironment();
        ksyStreamer.setMuteAudio(mute);
    }

    /**
     * 是否开启耳返
     * @param b
     *            true 开耳返
     *            false 不开耳返
     */
    public void setEnableEarMirror(boolean b) {
        checkEnvironment();
        ksyStreamer.setEnableEarMirror(b);
    }


    /**
     * 是否开启轻微美颜
     * @param b
     *            true 开启轻微美颜
     *            false 不开启轻微美颜
     */
    public void setIsSlightBeauty(boolean b) {
        checkEnvironment();
        ksyStreamer.setIsSlightBeauty(b);
    }

    /**
     * 设置摄像头镜像
     * @param isCameraMirror
     *            true 设置
     * @deprecated
     */
    @Deprecated
    public void setEnableCameraMirror(boolean isCameraMirror) {
        checkEnvironment();
        ksyStreamer.setEnableCameraMirror(isCameraMirror);
    }

    /**
     * 设置开启关闭混响效果
     * @param b
     *            true 开混响
     */
    public void setEnableReverb(boolean b) {
        checkEnvironment();
        ksyStreamer.setEnableReverb(b);
    }

    /**
     * 配置混响的效果
     * @param reverbLevel 混响等级
     */
    public void setReverbLevel(int reverbLevel) {
        checkEnvironment();
        ksyStreamer.setReverbLevel(reverbLevel);
    }

    /**
     * 是否开启初始化完成回调
     * @param enable
     *            true 开启
     */
    public void setInitDoneCallbackEnable(boolean enable) {
        ksyStreamer.setInitDoneCallbackEnable(enable);
    }

    /*****************************其他开关切换功能 end ******************************************************************************************/
    /*****************************各种数据获取相关功能 start ******************************************************************************************/
    public int getUploadedKBytes() {
        checkEnvironment();
        if (!isStreaming) {
            return 0;
        }
        return ksyStreamer.getUploadedKBytes();
    }

    public String getRtmpHostIP() {
        checkEnvironment();
        // Returns an empty string rather than null when not streaming; the status reports in
        // onStatus pass this value.
        if (!isStreaming) {
            return "";
        }
        return ksyStreamer.getRtmpHostIP();
    }

    public KSYStreamerConfig getConfig() {
        checkEnvironment();
        return ksyStreamer.getConfig();
    }

    /*****************************各种数据获取相关功能 end ******************************************************************************************/
    /*****************************预览等相关功能 start ******************************************************************************************/
    public void setOnPreviewFrameListener(OnPreviewFrameListener onPreviewFrameListener){
        ksyStreamer.setOnPreviewFrameListener(onPreviewFrameListener);
    }


    public com.ralviria.recordlib.service.util.CameraController getCameraProxy() {
        return ksyStreamer.getCameraProxy();
    }

    /**
     * @param pImgPath LOGO图片路径
     * @param pX LOGO的x,y,w,h都是对于width和height的比例值。
     * @param pY LOGO的x,y,w,h都是对于width和height的比例值。
     * @param pW LOGO的x,y,w,h都是对于width和height的比例值。
     * @param pH LOGO的x,y,w,h都是对于width和height的比例值。
     */
    @Deprecated
    public void showWaterMarkLogo(String pImgPath, int pX, int pY,
                                  int pW, int pH, float pAlpha) {
        // This int overload only logs and changes nothing.
        Log.e("KSYStreamer", "showWaterMarkLogo interface has changed, ignore");
    }
    /**
     * 设置LOGO水印
     * @param pImgPath LOGO图片路径
     * @param pX LOGO的x,y,w,h都是对于width和height的比例值。
     * @param pY LOGO的x,y,w,h都是对于width和height的比例值。
     * @param pW LOGO的x,y,w,h都是对于width和height的比例值。
     * @param pH LOGO的x,y,w,h都是对于width和height的比例值。
     */
    public void showWaterMarkLogo(String pImgPath,float pX, float pY,
                                  float pW, float pH, float pAlpha) {
        checkEnvironment();
        // Alpha is clamped, so -0.2 becomes 0 and 1.3 becomes 1; the position and size ratios are
        // passed unchanged.
        pAlpha = Math.min(Math.max(0f, pAlpha), 1.0f);
        if(ksyStreamer != null){
            ksyStreamer.setWaterMarkLogo(pImgPath, pX, pY, pW, pH, pAlpha);
        }
    }
    public void hideWaterMarkLogo() {
        checkEnvironment();
        // A null path with all-zero geometry and alpha removes the logo.
        ksyStreamer.setWaterMarkLogo(null, 0, 0, 0, 0, 0);
    }

    /**
     * 方便上层自定义bitmap
     * @param bitmap
     */
    public void showBitmap(Bitmap bitmap){
        checkEnvironment();
        if(ksyStreamer != null){
            ksyStreamer.showBitmap(bitmap);
        }
    }
    public void hideBitmap(){
        checkEnvironment();
        if(ksyStreamer != null){
            ksyStreamer.hideBitmap();
        }
    }

    /**
     * 方便上层自定义bitmap
     * @param bitmap
     */
    public void showPipBitmap(Bitmap bitmap, float top_left_x, float top_left_y, float width, float height){
        checkEnvironment();
        if(ksyStreamer != null){
            ksyStreamer.showPipBitmap(bitmap, top_left_x, top_left_y ,width , height);
        }
    }
    public void hidePipBitmap(){
        checkEnvironment();
        if(ksyStreamer != null){
            ksyStreamer.hidePipBitmap();
        }
    }

    /**
     * 显示文字水印-水印内容为动态的系统时间
     * 此接口已失效，调用后只输出日志
     *
     * @deprecated
     */
    @Deprecated
    public void showWaterMarkTime(int pX, int pY,
                                  int pFontColor, float pW, float pAlpha) {
        Log.e("KSYStreamer", "showWaterMarkTime interface has changed, ignore");
    }
    /**
     * 显示文字水印-水印内容为动态的系统时间
     *
     * @param pX 坐标为比例值
     * @param pY 坐标为比例值
     * @param pW 宽度为比例值
     * @param pFontColor 水印内容的字体颜色，可使用Color.BLUE等常量，也可使用RGB自定义，如0xFFFF0000(透明度FF+R红色FF+G绿色00+B蓝色00)
     * @param pAlpha 透明度，范围[0,1]
     */
    public void showWaterMarkTime(float pX, float pY,
                                  float pW, int pFontColor, float pAlpha) {
        // Same clamp as the logo: values outside [0,1] are pinned to the nearest end.
        pAlpha = Math.min(Math.max(0f, pAlpha), 1.0f);
        // Settings are stored even before setConfig, so startStream can start the timer from them
        // later.
        mWmiTimeEnable = true;
        mWmiTimeX =pX;
        mWmiTimeY =pY;
        mWmiTimeW =pW;
        mWmiTimeFontColor =pFontColor;
        mWmiTimeAlpha =pAlpha;
        if (ksyStreamer != null) {
            wmiShowTime();
        }
    }
    // 关闭 实时间
    public void hideWaterMarkTime() {
        // Cleared before the timer is cancelled, so any tick that checks the flag afterwards skips
        // drawing.
        mWmiTimeEnable = false;

        wmiHideTime();
        if (ksyStreamer != null) {
            // A null bitmap with zeros removes the time watermark from the streamer.
            ksyStreamer.setWaterMarkTime(null, 0, 0, 0, 0);
        }
    }
    // 显示 实时间
    private void wmiShowTime() {

        if (mWmiTimer != null) {
            return;
        }
        mWmiTimer = new Timer();
        // Runs on the Timer's own thread: first tick after 100 ms, then once every 1000 ms.
        mWmiTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (mWmiTimeEnable) {
                    SimpleDateFormat df;
                    Bitmap bmp;
                    // The pattern gives date and time to the second in the default locale, so the
                    // text changes on every tick.
                    df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    // The text is drawn at font size 32 with the stored colour; position, width
                    // and alpha are applied by the streamer.
                    bmp = com.ralviria.recordlib.service.util.TextBitmaps.createTextBitmap(df.format(new Date()), mWmiTimeFontColor, 32.0f);
                    ksyStreamer.setWaterMarkTime(bmp, mWmiTimeX, mWmiTimeY, mWmiTimeW, mWmiTimeAlpha);
                    // Recycled as soon as the call returns, so the bitmap is valid only while
                    // setWaterMarkTime runs.
                    bmp.recycle();
                }
            }

        }, 100, 1000);
    }

    private void wmiHideTime() {
        // Cancelled and nulled, so a later wmiShowTime can schedule a new timer.
        if ( mWmiTimer!= null ) {
            mWmiTimer.cancel();
            mWmiTimer = null;
        }
    }
    /**
     * Has no guard; without a streamer the four values are dropped, not stored.
     */
    public void setPipLocation(float top_left_x ,float top_left_y  ,float pipWidth ,float pipHeight) {
        if(ksyStreamer != null){
            ksyStreamer.setPipTopLeftX(top_left_x);
            ksyStreamer.setPipTopLeftY(top_left_y);
            ksyStreamer.setPipWidth(pipWidth);
            ksyStreamer.setPipHeight(pipHeight);
        }
    }
    /*****************************预览等相关功能 end ******************************************************************************************/
    /*****************************Stats stats stats 相关功能 start ******************************************************************************************/

    private void initStatModuleOnce(Context context) {
        // The lock is on the class, while the flag it protects belongs to the instance.
        synchronized (KSYStreamer.class) {
            if(!isStreamStatModuleInitialized) {
                f.a().a(context, com.ralviria.recordlib.service.stats.a.c.a(), mUUID);
                isStreamStatModuleInitialized =true;
            }
        }
    }


    @Override
    public void onStatus(int what, int arg1, int arg2, String msg) {
        // isStreaming becomes true only here, with or without the stat module.
        if (what == 0) {
            isStreaming = true;
        }
        // Status codes feed the statistics helpers only when the config enables the module.
        if(mConfig.isEnableStreamStatModule()) {
            switch (what) {
                // On code 0 the network timer starts and a start report goes out; getRtmpHostIP
                // now returns a real value because isStreaming was just set.
                case 0:
                    com.ralviria.recordlib.service.stats.a.a.a().r();
                    beginTraceNetworkStatus();
                    b.a().a(mConfig, mUUID, mActionID, applicationContext, this,getRtmpHostIP());
                    ksyStreamCounter.a();

                    break;
                case 3001:
                    com.ralviria.recordlib.service.stats.a.a.a().g();
                    break;
                // These three codes share one handling, and each passes its own code together with
                // the host IP.
                case -1006:
                    com.ralviria.recordlib.service.stats.a.a.a().r();
                    b.a().a(mConfig, mUUID, mActionID, applicationContext, -1006,getRtmpHostIP());
                    break;
                case -2001:
                    com.ralviria.recordlib.service.stats.a.a.a().r();
                    b.a().a(mConfig, mUUID, mActionID, applicationContext, -2001,getRtmpHostIP());
                    break;
                case -2002:
                    com.ralviria.recordlib.service.stats.a.a.a().r();
                    b.a().a(mConfig, mUUID, mActionID, applicationContext, -2002,getRtmpHostIP());
                    break;

                // With the module on, a non-empty 4001 message is logged and the method returns,
                // so neither the internal stop nor the listener sees it.
                case 4001:
                    if (!TextUtils.isEmpty(msg)) {
                        b.a().a(mConfig, msg);
                    }
                    return;
                default:
                    break;
            }
        }

        // 以下状态码之外的状态均会触发内部停止推流
        if (what != 0 &&what!=-1001 && what!=3001 && what != 3002 && what != 3003
                &&what!=100&&what!=1000&&what!=5001&&what!=5002&&what!=4001) {
            // Any status code outside the list above stops the stream internally and reports that
            // code. 4001 is a log message: when the stat module is off it is not returned early,
            // and it is only forwarded.
            stopStreamInternal(what);
        }
        //通知上层来监听
        if (ksyStreamer.getOnStatusListener() != null) {
            // Forwarding happens after any internal stop, so for stop codes the listener is called
            // when isStreaming is already false.
            ksyStreamer.getOnStatusListener().onStatus(what, arg1, arg2, msg);
        }
    }



    private void beginTraceNetworkStatus() {
        // Only one timer is created; a repeated code 0 leaves the running timer in place.
        if (mNetworkStatTimer == null) {
            mNetworkStatTimer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    com.ralviria.recordlib.service.stats.a.a.a().d();
                    if (isUserVisible) {
                        com.ralviria.recordlib.service.stats.a.a.a().b();
                    }
                    // A counter report is sent whenever e() returns a multiple of 5; for example,
                    // 5 and 10 send a report, while 6 to 9 do not.
                    int timeCounter = com.ralviria.recordlib.service.stats.a.a.a().e();
                    if (timeCounter % 5 == 0) {
                        Log.d("****getUploadedKBytes :" , getUploadedKBytes()+",getEncodedFrames = "+getEncodedFrames() );
                        b.a().a(mConfig, mUUID,
                                mActionID, applicationContext,  getUploadedKBytes(), getEncodedFrames(), getDroppedFrameCount());
                    }
                }
            };
            // First tick after 300 ms, then one every 1000 ms on the Timer thread.
            mNetworkStatTimer.schedule(task, 300, 1000);
        }
        isNetworkTimerStarted =true;
    }

    private void stopTraceNetworkStatus(){
        if (mNetworkStatTimer!= null && isNetworkTimerStarted) {
            mNetworkStatTimer.cancel();
            mNetworkStatTimer = null;
            isNetworkTimerStarted =false;
        }
    }
    @Override
    public void onDnsInfoSuccess(int whatCode ,String result) {
        // The IPs are parsed before the check so it sees the new values; the DNS and connect times
        // are 0 if the stream has not reached code 0 yet.
        parseDnsInfoResponse(result);
        checkDnsInfoResult();
        b.a().a(mConfig, mUUID,
                mActionID, applicationContext, mLocalDnsIp,getDnsParseTime(), getConnectTime() );
    }
    private void checkDnsInfoResult() {
        if (TextUtils.isEmpty(mLocalDnsIp)) {
            Log.e("StreamLogMaker", "Getting Dns IP failed");
        }
        if (TextUtils.isEmpty(mClientIp)) {
            Log.e("StreamLogMaker", "Getting Client IP failed");
        }

    }
    /**
     * On failure the IP fields keep whatever earlier values they held, so the report may carry a
     * previous session's DNS IP.
     */
    @Override
    public void onDnsInfoFailure(int whatCode ,String result) {
        Log.e("StreamLogMaker", "onDnsInfoFailure, code = " + whatCode +", result = " +result);
        checkDnsInfoResult();
        b.a().a(mConfig, mUUID,
                mActionID ,applicationContext, mLocalDnsIp,getDnsParseTime(), getConnectTime() );
    }


    /**
     * getString throws JSONException for a missing key. If only LocalDnsIP is missing, mClientIp
     * is updated and mLocalDnsIp keeps its old value; malformed JSON changes neither.
     */
    private void parseDnsInfoResponse(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            mClientIp = resultObj.getString("ClientIP");
            mLocalDnsIp = resultObj.getString("LocalDnsIP");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns 0 before setConfig instead of throwing.
     */
    public int getActualWidth(){
        if(ksyStreamer != null){
            return ksyStreamer.getActualWidth();
        }
        return 0;
    }
    public int getActualHeight(){
        if(ksyStreamer != null){
            return ksyStreamer.getActualHeight();
        }
        return 0;
    }
    /**
     * 获取当前版本
    */
    public String getVersion() {
        return VERSION;
    }
    /*****************************Stats stats stats 相关功能 end ******************************************************************************************/

}
