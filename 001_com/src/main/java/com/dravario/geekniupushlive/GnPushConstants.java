/*
 * Holds the shared settings for the push-stream wrapper: encoder defaults, resolution and filter
 * codes, status codes, and the backend endpoints. GnPushLive reads APPKEY and the two record
 * endpoints. The other values are plain numbers for callers to pass to the setters.
 */
package com.dravario.geekniupushlive;

public class GnPushConstants {

    //KSDK版本
    public final static int SDK_VERSION = 30;

    public final static int REFOCUS_DELAY = 8000;
    /**
     * 视频编码场景预设
     */
    public final static int VIDEO_RESOLUTION_360P = 0;
    /**
     * The presets run 0 to 3 in the order of their named heights.
     */
    public final static int VIDEO_RESOLUTION_480P = 1;
    public final static int VIDEO_RESOLUTION_540P = 2;
    public final static int VIDEO_RESOLUTION_720P = 3;

    /**
     *  默认视频编码帧率， 15帧/秒
     */
    public final static int DEFAULT_FRAME_RATE = 15;

    /**
     *  默认视频编码大小，480x480
     */
    public final static int TARGET_VIDEO_WIDTH = 480;
    /**
     * The default target frame is square, unlike the 4:3, 9:5 and 16:9 pairs below.
     */
    public final static int TARGET_VIDEO_HEIGHT = 480;

    /**
     *  默认iframe 时间间隔,默认3000
     */
    public final static int DEFAULT_IFRAME_INTERVAL = 3000;

    /**
     * Width and height pairs: 640x480 is 4:3, 864x480 is 9:5 (864/480 = 1.8), and 1280x720 is
     * 16:9.
     */
    public final static int RESOLUTION_LOW_WIDTH = 640;
    public final static int RESOLUTION_LOW_HEIGHT = 480;

    public final static int RESOLUTION_MEDIUM_WIDTH = 864;
    public final static int RESOLUTION_MEDIUM_HEIGHT = 480;

    public final static int RESOLUTION_HIGH_WIDTH = 1280;
    public final static int RESOLUTION_HIGH_HEIGHT = 720;

    /**
     *  默认视频编码初始码率, 单位 kbps
     */
    public final static int DEFAULT_INIT_VIDEO_BITRATE = 500;

    /**
     * 默认视频编码码率上限
     */
    public final static int DEFAULT_MAX_VIDEO_BITRATE = 800;

    /**
     * 默认视频编码码率下限
     */
    public final static int DEFAULT_MIN_VIDEO_BITRATE = 200;

    /**
     * 默认音频编码码率
     */
    public final static int DEFAULT_AUDIO_BITRATE = 32;

    /**
     * 默认音频编码通道数
     */
    public final static int DEFAULT_AUDIO_CHANNELS = 1;

    /**
     * 默认音频采样率
     */
    public final static int DEFAULT_SAMPLE_RATE = 44100;

    /**
     *  默认的推流地址
     */
    public static String DEFAULT_LIVE_URL = "rtmp://demo.qyvideo.cn/demo/test";

    /****
     * 状态消息
     */
    public final static int GNVIDEO_OPEN_STREAM_SUCC           = 0;
    /**
     * The codes are grouped by value: zero and positive hundreds for progress, -1000s for stream
     * and codec failures, -2000s for camera failures, 3000s for bandwidth events, and 5000s for
     * render and picture-in-picture errors.
     */
    public final static int GNVIDEO_ADJUST_BITRATE              = 100;
    public final static int GNVIDEO_INIT_DONE                   = 1000;

    public final static int GNVIDEO_AUTH_FAILED                   = -1001;
    public final static int GNVIDEO_ENCODED_FRAMES_THRESHOLD      = -1002;
    public final static int GNVIDEO_ENCODED_FRAMES_FAILED         = -1003;
    public final static int GNVIDEO_CODEC_OPEN_FAILED             = -1004;
    public final static int GNVIDEO_CODEC_GUESS_FORMAT_FAILED     = -1005;
    public final static int GNVIDEO_CONNECT_FAILED                = -1006;
    public final static int GNVIDEO_CONNECT_BREAK                 = -1007;
    public final static int GNVIDEO_AUDIO_INIT_FAILED             = -1008;

    public final static int GNVIDEO_OPEN_CAMERA_FAIL              = -2001;
    public final static int GNVIDEO_CAMERA_DISABLED               = -2002;

    public final static int GNVIDEO_FRAME_DATA_SEND_SLOW          = 3001;
    public final static int GNVIDEO_EST_BW_RAISE                  = 3002;
    public final static int GNVIDEO_EST_BW_DROP                   = 3003;

    public final static int GN_PIP_EXCEPTION                     = 5001;
    public final static int GN_RENDER_EXCEPTION                  = 5002;

    /**
     * GnPushLive.setBeautyFilter forwards its int unchanged, so these values reach the streamer as
     * they are.
     */
    public final static int FILTER_BEAUTY_DISABLE = 0;
    public final static int FILTER_BEAUTY = 16;
    public final static int FILTER_SKINWHITEN = 17;
    public final static int FILTER_BEAUTY_PLUS = 18;
    public final static int FILTER_BEAUTY_DENOISE = 19;


    /**
     * setEncodeMethod tests only for SOFTWARE. Any other value, HARDWARE included, selects
     * hardware encoding.
     */
    public final static int SOFTWARE = 20;

    public final static int HARDWARE = 21;

    /**
     * This field is not final. GnPushLive.init overwrites it, and both record requests send it as
     * the appkey header.
     */
    public static String APPKEY = "";


    /**
     * Base address that both record endpoints are built on.
     */
    public final static String COMMON_URL = "http://api.pushservice.example";

    /**
     * GnPushLive.pushStream posts room_id here. The reply is read for streaming_url, or for
     * error_code and error_msg.
     */
    public final static String START_RECORD = COMMON_URL+"/video/live/start_record.json";

    /**
     * The private GnPushLive.stopStream posts room_id here. The reply must carry a boolean result,
     * plus error fields when it is false.
     */
    public final static String FINISH_RECORD = COMMON_URL+"/video/live/finish_record.json";

}
