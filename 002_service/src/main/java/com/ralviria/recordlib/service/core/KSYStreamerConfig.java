/*
 * Holds the stream settings, URL, encoder choice, frame rate, I-frame interval, bitrates, audio
 * format, resolution, camera and RTC options, that the streaming engines read through getters.
 * Values start from RecorderConstants defaults and are set through the nested Builder, whose build
 * copies only the fields it has setters for into a new object. setUrl, setSampleAudioRateInHz and
 * setFrontCameraMirror change a built config in place; fields with no Builder setter keep their
 * defaults in every built config.
 */
package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.streamer.RecorderConstants;

/**
 * 推流参数配置, 由{@link Builder}构建
 */
public class KSYStreamerConfig {

    /**
     * The two encoding paths a config can ask for; SOFTWARE is the default.
     */
    public enum ENCODE_METHOD {
        SOFTWARE, HARDWARE
    }

    private String mUrl;
    private ENCODE_METHOD mEncodeMethod = ENCODE_METHOD.SOFTWARE;
    private boolean mDefaultFront;
    private boolean mDefaultLandscape;
    private int mFrameRate = RecorderConstants.DEFAULT_FRAME_RATE;
    private int mIFrameInterval = RecorderConstants.DEFAULT_IFRAME_INTERVAL;
    private int mSoftEncodeScene;
    private int mSoftEncodeMode;
    /**
     * Average video bitrates, initial, minimum and maximum; the Builder sets each one separately.
     */
    private int mInitAverageVideoBitrate = RecorderConstants.DEFAULT_INIT_VIDEO_BITRATE;
    private int mMinAverageVideoBitrate = RecorderConstants.DEFAULT_MIN_VIDEO_BITRATE;
    private int mMaxAverageVideoBitrate = RecorderConstants.DEFAULT_MAX_VIDEO_BITRATE;
    /**
     * In kbps: AudioPipeline multiplies it by 1000 for the encoder's bit rate, so 48 becomes 48000
     * bit/s.
     */
    private int mAudioBitrate = RecorderConstants.DEFAULT_AUDIO_BITRATE;
    private int mAudioChannels = RecorderConstants.DEFAULT_AUDIO_CHANNELS;
    /**
     * Microphone and AAC sample rate in Hz; AudioPipeline reads it whenever its updateConfig runs.
     */
    private int mSampleAudioRateInHz = RecorderConstants.DEFAULT_SAMPLE_RATE;
    /**
     * One of the RecorderConstants resolution values, 360p by default.
     */
    private int mVideoResolution = RecorderConstants.VIDEO_RESOLUTION_360P;
    /**
     * On by default, unlike the other boolean options, which start false.
     */
    private boolean mAutoAdjustBitrate = true;
    private boolean mEncodeWith265;
    /**
     * Settable on the Builder and again later on a built config.
     */
    private boolean mFrontCameraMirror;
    private boolean mSlightBeauty;
    private boolean mManualFocus;
    private boolean mEnableStreamStatModule;
    /**
     * RTC identity and auth strings; null until set through the Builder.
     */
    private String mRTCUniqueName;
    private String mRTCAuthURI;
    private String mRTCAuthString;
    private String mRTCUID;
    private boolean mEnableTLS;
    /**
     * RTC fps and sample rate start from the same defaults as the stream; the RTC bitrate and
     * bandwidths start at 0.
     */
    private int mRTCFps = RecorderConstants.DEFAULT_FRAME_RATE;
    private int mRTCVideoBitrate;
    private int mRTCAudioSampleRate = RecorderConstants.DEFAULT_SAMPLE_RATE;
    private int mRTCBandwidthUp;
    private int mRTCBandwidthDown;
    /**
     * Picture-in-picture placement as fractions of the frame: left and top 0.6, width and height
     * 0.4, so the window spans 0.6 to 1.0 on each axis, the bottom-right corner.
     */
    private float mRTCPipLeft = 0.6f;
    private float mRTCPipTop = 0.6f;
    private float mRTCPipWidth = 0.4f;
    private float mRTCPipHeight = 0.4f;

    public ENCODE_METHOD getEncodeMethod() {
        return mEncodeMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Changes this object in place, unlike the Builder setters, so every holder of this config
     * sees the new URL.
     */
    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean getDefaultFront() {
        return mDefaultFront;
    }

    public boolean getDefaultLandscape() {
        return mDefaultLandscape;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    /**
     * @return I 帧间隔, 单位毫秒
     */
    public int getIFrameInterval() {
        return mIFrameInterval;
    }

    public int getSoftEncodeScene() {
        return mSoftEncodeScene;
    }

    public int getSoftEncodeMode() {
        return mSoftEncodeMode;
    }

    public int getInitAverageVideoBitrate() {
        return mInitAverageVideoBitrate;
    }

    public int getMinAverageVideoBitrate() {
        return mMinAverageVideoBitrate;
    }

    public int getMaxAverageVideoBitrate() {
        return mMaxAverageVideoBitrate;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    public int getAudioChannels() {
        return mAudioChannels;
    }

    public int getSampleAudioRateInHz() {
        return mSampleAudioRateInHz;
    }

    /**
     * Also changes this object in place; AudioPipeline takes a new rate only when its updateConfig
     * is called again.
     */
    public void setSampleAudioRateInHz(int sampleAudioRateInHz) {
        mSampleAudioRateInHz = sampleAudioRateInHz;
    }

    public int getVideoResolution() {
        return mVideoResolution;
    }

    public boolean isAutoAdjustBitrate() {
        return mAutoAdjustBitrate;
    }

    public boolean isEncodeWith265() {
        return mEncodeWith265;
    }

    public boolean isFrontCameraMirror() {
        return mFrontCameraMirror;
    }

    public void setFrontCameraMirror(boolean frontCameraMirror) {
        mFrontCameraMirror = frontCameraMirror;
    }

    public boolean isSlightBeauty() {
        return mSlightBeauty;
    }

    public boolean isManualFocus() {
        return mManualFocus;
    }

    public boolean isEnableStreamStatModule() {
        return mEnableStreamStatModule;
    }

    public String getRTCUniqueName() {
        return mRTCUniqueName;
    }

    public String getRTCAuthURI() {
        return mRTCAuthURI;
    }

    public String getRTCAuthString() {
        return mRTCAuthString;
    }

    public String getRTCUID() {
        return mRTCUID;
    }

    public boolean isEnableTLS() {
        return mEnableTLS;
    }

    public int getRTCFps() {
        return mRTCFps;
    }

    /**
     * @return 连麦视频码率, 单位kbps
     */
    public int getRTCVideoBitrate() {
        return mRTCVideoBitrate;
    }

    public int getRTCAudioSampleRate() {
        return mRTCAudioSampleRate;
    }

    public int getRTCBandwidthUp() {
        return mRTCBandwidthUp;
    }

    public int getRTCBandwidthDown() {
        return mRTCBandwidthDown;
    }

    public float getRTCPipLeft() {
        return mRTCPipLeft;
    }

    public float getRTCPipTop() {
        return mRTCPipTop;
    }

    public float getRTCPipWidth() {
        return mRTCPipWidth;
    }

    public float getRTCPipHeight() {
        return mRTCPipHeight;
    }

    public static class Builder {
        /**
         * Scratch config the setters write into; build copies from it, so the Builder can be
         * reused after build.
         */
        private final KSYStreamerConfig mConfig = new KSYStreamerConfig();

        public Builder setmUrl(String url) {
            mConfig.mUrl = url;
            return this;
        }

        /**
         * Stored as given, like every Builder value; each setter returns the Builder so calls
         * chain.
         */
        public Builder setFrameRate(int frameRate) {
            mConfig.mFrameRate = frameRate;
            return this;
        }

        public Builder setMaxAverageVideoBitrate(int maxAverageVideoBitrate) {
            mConfig.mMaxAverageVideoBitrate = maxAverageVideoBitrate;
            return this;
        }

        public Builder setMinAverageVideoBitrate(int minAverageVideoBitrate) {
            mConfig.mMinAverageVideoBitrate = minAverageVideoBitrate;
            return this;
        }

        public Builder setInitAverageVideoBitrate(int initAverageVideoBitrate) {
            mConfig.mInitAverageVideoBitrate = initAverageVideoBitrate;
            return this;
        }

        public Builder setAudioBitrate(int audioBitrate) {
            mConfig.mAudioBitrate = audioBitrate;
            return this;
        }

        public Builder setVideoResolution(int videoResolution) {
            mConfig.mVideoResolution = videoResolution;
            return this;
        }

        public Builder setEncodeMethod(ENCODE_METHOD encodeMethod) {
            mConfig.mEncodeMethod = encodeMethod;
            return this;
        }

        public Builder setSampleAudioRateInHz(int sampleAudioRateInHz) {
            mConfig.mSampleAudioRateInHz = sampleAudioRateInHz;
            return this;
        }

        public Builder setEnableStreamStatModule(boolean enableStreamStatModule) {
            mConfig.mEnableStreamStatModule = enableStreamStatModule;
            return this;
        }

        public Builder setDefaultLandscape(boolean defaultLandscape) {
            mConfig.mDefaultLandscape = defaultLandscape;
            return this;
        }

        public Builder setFrontCameraMirror(boolean frontCameraMirror) {
            mConfig.mFrontCameraMirror = frontCameraMirror;
            return this;
        }

        public Builder setManualFocus(boolean manualFocus) {
            mConfig.mManualFocus = manualFocus;
            return this;
        }

        public Builder setRTCUniqueName(String uniqueName) {
            mConfig.mRTCUniqueName = uniqueName;
            return this;
        }

        public Builder setRTCAuthURI(String authURI) {
            mConfig.mRTCAuthURI = authURI;
            return this;
        }

        public Builder setRTCAuthString(String authString) {
            mConfig.mRTCAuthString = authString;
            return this;
        }

        public Builder setRTCUID(String uid) {
            mConfig.mRTCUID = uid;
            return this;
        }

        /**
         * @return 新的配置, 之后对Builder的修改不影响它
         */
        public KSYStreamerConfig build() {
            // Copies field by field into a fresh object. Fields without a Builder setter, such as
            // I-frame interval, audio channels, auto bitrate, H.265, slight beauty, TLS and the
            // remaining RTC and PIP values, are not copied and keep the new object's defaults.
            KSYStreamerConfig config = new KSYStreamerConfig();
            config.mUrl = mConfig.mUrl;
            config.mEncodeMethod = mConfig.mEncodeMethod;
            config.mFrameRate = mConfig.mFrameRate;
            config.mMaxAverageVideoBitrate = mConfig.mMaxAverageVideoBitrate;
            config.mMinAverageVideoBitrate = mConfig.mMinAverageVideoBitrate;
            config.mInitAverageVideoBitrate = mConfig.mInitAverageVideoBitrate;
            config.mAudioBitrate = mConfig.mAudioBitrate;
            config.mVideoResolution = mConfig.mVideoResolution;
            config.mSampleAudioRateInHz = mConfig.mSampleAudioRateInHz;
            config.mEnableStreamStatModule = mConfig.mEnableStreamStatModule;
            config.mDefaultLandscape = mConfig.mDefaultLandscape;
            config.mFrontCameraMirror = mConfig.mFrontCameraMirror;
            config.mManualFocus = mConfig.mManualFocus;
            config.mRTCUniqueName = mConfig.mRTCUniqueName;
            config.mRTCAuthURI = mConfig.mRTCAuthURI;
            config.mRTCAuthString = mConfig.mRTCAuthString;
            config.mRTCUID = mConfig.mRTCUID;
            return config;
        }
    }
}
