/*
 * Holds shared configuration values and status codes for the streaming library: resolution indices
 * and presets, default rates, default bitrates, event and error codes, filter ids and a default
 * stream URL. The status codes are grouped by sign and range. Zero and the positive values below
 * 1000 report progress. The -1000 group covers stream and codec failures and the -2000 group
 * covers camera failures. The 3000, 4000 and 5000 groups cover send speed and bandwidth, the wifi
 * signal, and view and render problems.
 */
package com.ralviria.recordlib.service.streamer;

public class RecorderConstants {
	public static final int SDK_VERSION = 30;
	
	public static final int REFOCUS_DELAY = 8000;
	
	/**
	 * The four resolution indices are consecutive, from 0 to 3.
	 */
	public final static int VIDEO_RESOLUTION_360P = 0;
    public final static int VIDEO_RESOLUTION_480P = 1;
    public final static int VIDEO_RESOLUTION_540P = 2;
    public final static int VIDEO_RESOLUTION_720P = 3;

    public static final int DEFAULT_FRAME_RATE = 15;

    public static final int TARGET_VIDEO_WIDTH = 480;
    public static final int TARGET_VIDEO_HEIGHT = 480;

    public static final int DEFAULT_IFRAME_INTERVAL = 3000;

    // 4:3
    public static final int RESOLUTION_LOW_WIDTH  = 640;
    public static final int RESOLUTION_LOW_HEIGHT = 480;

    /**
     * The 4:3 note above holds only for the low preset (640/480). Medium is 864/480, which is 9:5,
     * and high is 1280/720, which is 16:9.
     */
    public static final int RESOLUTION_MEDIUM_WIDTH  = 864;
    public static final int RESOLUTION_MEDIUM_HEIGHT = 480;

    public static final int RESOLUTION_HIGH_WIDTH  = 1280;
    public static final int RESOLUTION_HIGH_HEIGHT = 720;

    /**
     * The defaults keep the order min ≤ init ≤ max: 200 ≤ 500 ≤ 800.
     */
    public static final int DEFAULT_INIT_VIDEO_BITRATE = 500;
    public static final int DEFAULT_MAX_VIDEO_BITRATE  = 800;
    public static final int DEFAULT_MIN_VIDEO_BITRATE  = 200;

    /**
     * These defaults give 32 for the audio bitrate, mono audio and a 44100 sample rate.
     */
    public static final int DEFAULT_AUDIO_BITRATE  = 32;
    public static final int DEFAULT_AUDIO_CHANNELS = 1;

    public static final int DEFAULT_SAMPLE_RATE = 44100;
    
    //error code from phone
    public static final int KSYVIDEO_OPEN_STREAM_SUCC = 0; //开始推送流
    public static final int KSYVIDEO_ADJUST_BITRATE = 100; //自适应调整比特率
    public static final int KSYVIDEO_INIT_DONE = 1000; //引擎初始化完成

    /**
     * Every failure code is negative, so a sign check tells failures apart from the informational
     * codes.
     */
    public static final int KSYVIDEO_AUTH_FAILED = -1001; //鉴权失败
    public static final int KSYVIDEO_ENCODED_FRAMES_THRESHOLD = -1002; //编码丢帧超过阈值
    public static final int KSYVIDEO_ENCODED_FRAMES_FAILED = -1003; //编码丢帧且调整码率无效
    public static final int KSYVIDEO_CODEC_OPEN_FAILED = -1004; //编码器打开失败
    public static final int KSYVIDEO_CODEC_GUESS_FORMAT_FAILED = -1005; //嗅探文件格式失败
    public static final int KSYVIDEO_CONNECT_FAILED = -1006; //连接RTMP服务失败|致命错误
    public static final int KSYVIDEO_CONNECT_BREAK = -1007; //连接已断开|致命错误
    public static final int KSYVIDEO_AUDIO_INIT_FAILED = -1008; //音频采集初始化失败
    
    public static final int KSYVIDEO_OPEN_CAMERA_FAIL = -2001; //打开摄像头失败
    public static final int KSYVIDEO_CAMERA_DISABLED = -2002; //非法的摄像头参数

    /**
     * Unlike the -1000 and -2000 groups, the codes from 3001 upward are positive.
     */
    public static final int KSYVIDEO_FRAME_DATA_SEND_SLOW = 3001; //SDK已经不适合当前媒体流，请检查你们的推流逻辑是否正确
    public static final int KSYVIDEO_EST_BW_RAISE = 3002; //带宽估计提升
    public static final int KSYVIDEO_EST_BW_DROP = 3003; //带宽估计降低

    public static final int KSYVIDEO_WLD_UPLOAD = 4001; //WifiLogDetector, wifi信号变差此时应采集降分辨率

    public static final int KSY_PIP_EXCEPTION = 5001; //RecorderGLView.setPreProcessPIP方法调用前，View未添加到MainParentLayout
    public static final int KSY_RENDER_EXCEPTION = 5002; //自定义渲染

    public static final int FILTER_BEAUTY_DISABLE = 0;
    /**
     * The enabled filter ids run consecutively from 0x10 to 0x14, which is 16 to 20 in decimal.
     * Zero disables filtering.
     */
    public static final int FILTER_BEAUTY = 0x10;
    public static final int FILTER_SKINWHITEN = 0x11;
    public static final int FILTER_BEAUTY_PLUS = 0x12;
    public static final int FILTER_BEAUTY_DENOISE = 0x13;
    public static final int FILTER_ADD_BLEND = 0x14;

    /**
     * Says whether a filter is applied to the preview (0) or to the encoded output (1).
     */
    public static final int FILTER_USAGE_PREVIEW = 0;
    public static final int FILTER_USAGE_ENCODE = 1;
    
    /**
     * Declared without final, so any class can reassign it at runtime.
     */
    public static String DEFAULT_LIVE_URL = "rtmp://demo.example/demo/test";
}
