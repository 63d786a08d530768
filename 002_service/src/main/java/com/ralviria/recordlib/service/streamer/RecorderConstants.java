/*
 * Holds shared constants for recording and streaming: resolution presets, default capture and
 * encoding settings, numeric event and error codes, filter ids and filter usage flags. Every value
 * is a static final compile-time constant except DEFAULT_LIVE_URL, which is static but not final,
 * so code can replace that default address at run time for all later readers. The final primitive
 * constants are copied into other classes when those classes compile, so changing one needs those
 * classes rebuilt.
 */
package com.ralviria.recordlib.service.streamer;

public class RecorderConstants {

    /**
     * Being a compile-time constant, any branch guarded by it is settled when compiling; with true
     * those branches stay in.
     */
    public static final boolean DEBUG = true;

    public final static int SDK_VERSION = 30;

    public final static int REFOCUS_DELAY = 8000;

    /**
     * Preset levels rise with size, from 0 for 360p to 3 for 720p. A level is an index, not a
     * pixel count.
     */
    public static final int VIDEO_RESOLUTION_360P = 0;
    public static final int VIDEO_RESOLUTION_480P = 1;
    public static final int VIDEO_RESOLUTION_540P = 2;
    public static final int VIDEO_RESOLUTION_720P = 3;

    /**
     * 默认帧率
     **/
    public static final int DEFAULT_FRAME_RATE = 15;
    /**
     * 目标宽度
     **/
    public static final int TARGET_VIDEO_WIDTH = 480;
    /**
     * 目标高度
     **/
    public static final int TARGET_VIDEO_HEIGHT = 480;
    /**
     * I 帧间隔
     **/
    public final static int DEFAULT_IFRAME_INTERVAL = 3000;
    // =======================User Define ResolutionLevels=======================//
    /**
     * 分辨率宽 低
     **/
    public final static int RESOLUTION_LOW_WIDTH = 640;
    /**
     * 分辨率高 低
     **/
    public final static int RESOLUTION_LOW_HEIGHT = 480;
    /**
     * 分辨率宽 中
     **/
    public final static int RESOLUTION_MEDIUM_WIDTH = 864;
    /**
     * 分辨率高 中
     **/
    public final static int RESOLUTION_MEDIUM_HEIGHT = 480;
    /**
     * 分辨率宽 高
     **/
    public final static int RESOLUTION_HIGH_WIDTH = 1280;
    /**
     * 分辨率高 高
     **/
    public final static int RESOLUTION_HIGH_HEIGHT = 720;

    // =========================User Define BitRateLevels=========================//
    /**
     * 视频初始码率
     **/
    public final static int DEFAULT_INIT_VIDEO_BITRATE = 500;
    /**
     * 最大码率
     **/
    public final static int DEFAULT_MAX_VIDEO_BITRATE = 800;
    /**
     * 最小码率
     **/
    public final static int DEFAULT_MIN_VIDEO_BITRATE = 200;
    /**
     * 音频码率
     **/
    public final static int DEFAULT_AUDIO_BITRATE = 32;

    /**
     * One channel, that is mono.
     */
    public final static int DEFAULT_AUDIO_CHANNELS = 1;

    /**
     * At this rate and one channel, a 20 ms block holds 320 samples.
     */
    public final static int DEFAULT_SAMPLE_RATE = 16000;

    /**
     * 默认服务器地址
     **/
    public static String DEFAULT_LIVE_URL = "rtmp://demo.streaming.example/demo/test";

    /**
     * Status events use non-negative codes, while the failure codes further down are all negative.
     */
    public static final int KSYVIDEO_OPEN_STREAM_SUCC = 0;
    public static final int KSYVIDEO_ADJUST_BITRATE = 100;
    public static final int KSYVIDEO_INIT_DONE = 1000;
    public static final int KSYVIDEO_EST_BW_RAISE = 3002;
    public static final int KSYVIDEO_EST_BW_DROP = 3003;
    public static final int KSYVIDEO_FRAME_DATA_SEND_SLOW = 3001;
    public static final int KSYVIDEO_WLD_UPLOAD = 4001;
    public static final int KSYVIDEO_PIP_EXCEPTION = 5001;
    /**
     * KSY_PIP_EXCEPTION and KSY_RENDER_EXCEPTION below have these same values, so a switch cannot
     * list both the old and the new name as cases.
     */
    public static final int KSYVIDEO_RENDER_EXCEPTION = 5002;
    /**
     * @deprecated use {@link #KSYVIDEO_PIP_EXCEPTION} instead
     */
    @Deprecated
    public static final int KSY_PIP_EXCEPTION = 5001;
    /**
     * @deprecated use {@link #KSYVIDEO_RENDER_EXCEPTION} instead
     */
    @Deprecated
    public static final int KSY_RENDER_EXCEPTION = 5002;


    /**
     * Failure codes in the -1000 range are named for encoding, codec, connection, DNS, publishing
     * and audio setup, and -1005 is declared further down. The -2000 codes are named for camera,
     * audio start and A/V sync.
     */
    public static final int KSYVIDEO_ENCODED_FRAMES_FAILED = -1003;
    public static final int KSYVIDEO_CODEC_OPEN_FAILED = -1004;
    public static final int KSYVIDEO_CONNECT_FAILED = -1006;
    public static final int KSYVIDEO_DNS_PARSE_FAILED = -1009;

    public static final int KSYVIDEO_RTMP_PUBLISH_FAILED = -1010;
    public static final int KSYVIDEO_CONNECT_BREAK = -1007;
    public static final int KSYVIDEO_AUDIO_INIT_FAILED = -1008;

    public static final int KSYVIDEO_AUDIO_COVERT_FAILED = -1011;
    public static final int KSYVIDEO_OPEN_CAMERA_FAIL = -2001;
    /**
     * KSYVIDEO_CAMERA_DISABLED and KSYVIDEO_AUDIO_PERMISSION_DENIED below reuse -2002 and -2003,
     * so a received value cannot tell the old name from the new one.
     */
    public static final int KSYVIDEO_CAMERA_PARAMS_ERROR = -2002;

    public static final int KSYVIDEO_AUDIO_START_FAILED = -2003;
    public static final int KSYVIDEO_AV_SYNC_ERROR = -2004;

    /**
     * @deprecated use {@link #KSYVIDEO_CAMERA_PARAMS_ERROR} instead
     */
    @Deprecated
    public static final int KSYVIDEO_CAMERA_DISABLED = -2002;
    /**
     * @deprecated use {@link #KSYVIDEO_AUDIO_START_FAILED} instead
     */
    @Deprecated
    public static final int KSYVIDEO_AUDIO_PERMISSION_DENIED = -2003;

    public static final int KSYVIDEO_CODEC_GUESS_FORMAT_FAILED = -1005;

    /**
     * Filter ids run from 0 (disabled) through 0x10 to 0x14. Each deprecated name reuses the value
     * of a current one, so FILTER_ADD_BLEND equals FILTER_BEAUTY_SHAPER and FILTER_BEAUTY_PLUS
     * equals FILTER_BEAUTY_ILLUSION.
     */
    public static final int FILTER_BEAUTY_DISABLE = 0;
    @Deprecated
    public static final int FILTER_BEAUTY = 16;
    public static final int FILTER_BEAUTY_SOFT = 16;
    public static final int FILTER_SKINWHITEN = 0x11;
    @Deprecated
    public static final int FILTER_BEAUTY_PLUS = 0x12;
    public static final int FILTER_BEAUTY_ILLUSION = 0x12;
    public static final int FILTER_BEAUTY_DENOISE = 0x13;
    public static final int FILTER_BEAUTY_SHAPER = 0x14;
    @Deprecated
    public static final int FILTER_ADD_BLEND = 0x14;

    ////////////////////////////////////////////////////////////////
    // filter usage
    ////////////////////////////////////////////////////////////////
    public static final int FILTER_USAGE_PREVIEW = 0x00;
    /**
     * Usage flags are a separate set from filter ids, so FILTER_USAGE_PREVIEW and
     * FILTER_BEAUTY_DISABLE share the value 0 but mean different things.
     */
    public static final int FILTER_USAGE_ENCODE = 0x01;


    /**
     * The realtime call is in an illegal state.
     */
    public static final int RTC_ILLEGAL_STATE = -1;
    /**
     * The realtime call is missing some configuration.
     */
    public static final int RTC_MISSING_CONFIG = -2;

}
