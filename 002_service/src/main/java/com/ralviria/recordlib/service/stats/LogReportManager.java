/*
 * Turns stream status codes and a once-a-second sampling timer into JSON records (start, count,
 * periodic, error, stop and info), signs each one and hands it as a string to the app's
 * OnLogEventListener. Callers run startSession before each stream, reportStop when it ends and
 * release when done. Records flow only between the first OPEN_STREAM_SUCC of a session and
 * reportStop. This object's monitor guards all state shared by the public calls, the status
 * listener and the Timer thread, and every listener call happens while that lock is held.
 */
package com.ralviria.recordlib.service.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.core.Streamer;
import com.ralviria.recordlib.service.stats.device.DeviceInfo;
import com.ralviria.recordlib.service.stats.device.StreamStats;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.RecorderConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 日志模块：把推流的开始、周期统计、错误和停止做成 JSON 记录，交给应用的 OnLogEventListener。
 * Works only while the config enables the stream stat module. Records are not uploaded anywhere.
 */
public class LogReportManager {
    /** The period of the periodic record, in seconds (timer ticks). */
    private static final int LOG_INTERVAL = 5;

    private final Context mContext;
    private final Streamer mStreamer;
    private KSYStreamerConfig mConfig;
    private OnLogEventListener mListener;
    /**
     * Set by startSession only when the stat module is on; sent in every record as sid and uuid.
     */
    private String mActionId;
    private String mUUID;

    /** From startSession until the stop is reported. */
    private boolean mSessionOpen = false;
    /** From status 0 until the stop is reported. */
    private boolean mStarted = false;
    /**
     * setForeground writes it without the lock and newRecord reads it under the lock, hence
     * volatile; it is sent as fg.
     */
    private volatile boolean mForeground = true;
    /**
     * Non-null only while periodic records are due; onTick treats null as stopped.
     */
    private Timer mTimer;
    private int mTickCount;
    /**
     * Wall-clock time of the session's first OPEN_STREAM_SUCC; elapsed time counts from it.
     */
    private long mStartTime;

    public LogReportManager(Context context, Streamer streamer) {
        mContext = context;
        mStreamer = streamer;
    }

    /**
     * Replaces the config read by later records without opening or closing a session.
     */
    public synchronized void setConfig(KSYStreamerConfig config) {
        mConfig = config;
    }

    /**
     * 每次推流开始时调用：保存监听和会话标识，清零统计，开始监听状态码
     */
    public void startSession(KSYStreamerConfig config, OnLogEventListener listener,
                             String actionId, String uuid) {
        synchronized (this) {
            mConfig = config;
            // Stops a timer left from an earlier session so it cannot tick into this one; clearing
            // mStarted lets the next OPEN_STREAM_SUCC send a start record again.
            stopTimer();
            mStarted = false;
            // With a null config or the module off the session stays closed, and every later
            // status code and reportStop returns at once.
            mSessionOpen = mConfig != null && mConfig.isEnableStreamStatModule();
            if (!mSessionOpen) {
                return;
            }
            mListener = listener;
            mActionId = actionId;
            mUUID = uuid;
            // Counters such as the slow-frame count start at zero for each session.
            StreamStats.getInstance().resetAll();
        }
        // Outside the lock: the status handler calls mStatusListener while holding its own lock.
        // Added after KSYStreamer's own listener, so a code that stops the stream has been
        // handled by reportStop before this listener sees it.
        StreamStatusEventHandler.getInstance().removeStatusListener(mStatusListener);
        // Remove then add, so calling startSession again does not register this listener a second
        // time.
        StreamStatusEventHandler.getInstance().addOnStatusListener(mStatusListener);
    }

    /**
     * 停止推流时调用；一次推流只报告一次
     *
     * @param internal 是否因状态码内部停止
     * @param code     停止码（用户停止为 9999）
     */
    public synchronized void reportStop(boolean internal, int code) {
        if (!mSessionOpen) {
            return;
        }
        // Closing first makes a second call, or a status code arriving after it, do nothing.
        mSessionOpen = false;
        stopTimer();
        // Every error code stops the stream internally before this manager's own
        // listener sees it, so the error record is made here.
        if (internal && (code == RecorderConstants.KSYVIDEO_CONNECT_FAILED
                || code == RecorderConstants.KSYVIDEO_OPEN_CAMERA_FAIL
                || code == RecorderConstants.KSYVIDEO_CAMERA_PARAMS_ERROR)) {
            sendError(code);
        }
        // A connect failure before OPEN_STREAM_SUCC gives an error record but no stop record,
        // since no start was sent; a user stop (internal false) gives only the stop record.
        if (mStarted) {
            mStarted = false;
            sendStop(code);
        }
    }

    public synchronized void setStreamActive(boolean active) {
        // Passing true does nothing: only the first OPEN_STREAM_SUCC of a session starts the
        // timer, so periodic records stay off after a stop here.
        if (!active) {
            stopTimer();
        }
    }

    public void setForeground(boolean foreground) {
        mForeground = foreground;
    }

    public void release() {
        synchronized (this) {
            stopTimer();
            mSessionOpen = false;
            mStarted = false;
        }
        // Removed outside the lock for the same reason as in startSession; after release,
        // reportStop and status codes do nothing until the next startSession.
        StreamStatusEventHandler.getInstance().removeStatusListener(mStatusListener);
    }

    private OnStatusListener mStatusListener = new OnStatusListener() {
        @Override
        public void onStatus(int what, int arg1, int arg2, String msg) {
            // Takes the manager's lock on the status handler's thread, so it never interleaves
            // with reportStop or a tick.
            synchronized (LogReportManager.this) {
                if (!mSessionOpen) {
                    return;
                }
                switch (what) {
                    case RecorderConstants.KSYVIDEO_OPEN_STREAM_SUCC:
                        // Only the first success of a session counts; a repeat would restart the
                        // clock and send a second start record.
                        if (!mStarted) {
                            mStarted = true;
                            mStartTime = System.currentTimeMillis();
                            sendStart();
                            sendCount();
                            startTimer();
                        }
                        break;
                    case RecorderConstants.KSYVIDEO_FRAME_DATA_SEND_SLOW:
                        // Counted for the slow field of the periodic record.
                        StreamStats.getInstance().increaseFailedCount();
                        break;
                    case RecorderConstants.KSYVIDEO_WLD_UPLOAD:
                        // Empty or null messages are dropped.
                        if (!TextUtils.isEmpty(msg)) {
                            sendInfo(msg);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * First tick after 300 ms, then one a second; every 5th tick sends the periodic record.
     */
    private void startTimer() {
        // Each start builds a new Timer with its own thread; the first periodic record comes on
        // tick 5, about 4.3 s after start (0.3 s + 4 x 1 s), then every 5 s.
        mTickCount = 0;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTick();
            }
        }, 300, 1000);
    }

    private void stopTimer() {
        if (mTimer != null) {
            // cancel stops later runs, but a run already waiting for this lock still enters
            // onTick, hence its null check.
            mTimer.cancel();
            mTimer = null;
        }
    }

    private synchronized void onTick() {
        // A tick already due when the timer was stopped.
        if (mTimer == null) {
            return;
        }
        StreamStats stats = StreamStats.getInstance();
        // Sampled every tick although records go out every fifth; sendPeriodic reads the values
        // back from StreamStats.
        stats.setBitrate((int) mStreamer.getCurrentBitrate());
        stats.setWidth(mStreamer.getActualWidth());
        stats.setHeight(mStreamer.getActualHeight());
        stats.setElapsedTime(System.currentTimeMillis() - mStartTime);
        mTickCount++;
        if (mTickCount % LOG_INTERVAL == 0) {
            sendPeriodic();
        }
    }

    private void sendStart() {
        try {
            JSONObject record = newRecord("start");
            record.put("host", JSONObject.wrap(mStreamer.getRtmpHostIP()));
            record.put("dns_ms", mStreamer.getDnsParseTime());
            record.put("connect_ms", mStreamer.getConnectTime());
            record.put("width", mStreamer.getActualWidth());
            record.put("height", mStreamer.getActualHeight());
            // Config values are the requested ones, while width and height above are the actual
            // ones the streamer reports.
            record.put("fps", mConfig.getFrameRate());
            record.put("vbr_init", mConfig.getInitAverageVideoBitrate());
            record.put("vbr_min", mConfig.getMinAverageVideoBitrate());
            record.put("vbr_max", mConfig.getMaxAverageVideoBitrate());
            record.put("abr", mConfig.getAudioBitrate());
            record.put("sample_rate", mConfig.getSampleAudioRateInHz());
            send(record, false);
        } catch (JSONException e) {
            // A failing put drops the whole record; nothing reaches the listener.
            e.printStackTrace();
        }
    }

    private void sendCount() {
        try {
            // Only the common fields, signed with the count keys instead of the log keys.
            send(newRecord("count"), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendPeriodic() {
        try {
            StreamStats stats = StreamStats.getInstance();
            JSONObject record = newRecord("periodic");
            record.put("elapsed_ms", stats.getElapsedTime());
            record.put("uploaded_kb", mStreamer.getUploadedKBytes());
            record.put("encoded", mStreamer.getEncodedFrames());
            record.put("dropped", mStreamer.getDroppedFrameCount());
            record.put("dropped_am", mStreamer.getDroppedFrameCountAM());
            record.put("dropped_bm", mStreamer.getDroppedFrameCountBM());
            record.put("bitrate", stats.getBitrate());
            record.put("bandwidth", mStreamer.getEstimateBandWidth());
            record.put("width", stats.getWidth());
            record.put("height", stats.getHeight());
            record.put("unix_time", mStreamer.getCurrentUnixTime());
            record.put("slow", stats.getFailedCount());
            send(record, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendError(int code) {
        try {
            JSONObject record = newRecord("error");
            record.put("code", code);
            record.put("host", JSONObject.wrap(mStreamer.getRtmpHostIP()));
            send(record, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendStop(int code) {
        try {
            JSONObject record = newRecord("stop");
            record.put("code", code);
            record.put("uploaded_kb", mStreamer.getUploadedKBytes());
            record.put("encoded", mStreamer.getEncodedFrames());
            record.put("dropped", mStreamer.getDroppedFrameCount());
            send(record, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendInfo(String msg) {
        try {
            JSONObject record = newRecord("info");
            record.put("msg", msg);
            send(record, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject newRecord(String type) throws JSONException {
        // Fields shared by every record; mConfig must be non-null, which startSession checked when
        // it opened the session.
        JSONObject record = new JSONObject();
        record.put("type", type);
        record.put("app", DeviceInfo.getAppTag());
        // wrap turns a null into JSONObject.NULL so the key is kept; uuid below is put unwrapped,
        // so a null uuid leaves that key out.
        record.put("sid", JSONObject.wrap(mActionId));
        record.put("uuid", mUUID);
        record.put("ts", System.currentTimeMillis());
        record.put("url", JSONObject.wrap(mConfig.getUrl()));
        record.put("enc", DeviceInfo.getEncodeTypeTag(mConfig));
        record.put("net", DeviceInfo.getNetworkType(mContext));
        record.put("carrier", DeviceInfo.getCarrierName(mContext));
        record.put("did", JSONObject.wrap(DeviceInfo.getDeviceId(mContext)));
        record.put("fg", mForeground);
        return record;
    }

    /**
     * Adds the access key, then signs the record so far with the matching secret key.
     */
    private void send(JSONObject record, boolean count) throws JSONException {
        StreamLogWrapper keys = StreamLogWrapper.getInstance();
        // ak is added before signing, so the signature covers it; sign is added last and is not
        // covered.
        record.put("ak", count ? keys.getCountAccessKey() : keys.getLogAccessKey());
        String secret = count ? keys.getCountSecretKey() : keys.getLogSecretKey();
        record.put("sign", DeviceInfo.signHmacSha1(secret, record.toString()));
        // Without a listener the record is built and signed, then dropped.
        if (mListener != null) {
            mListener.onLogEvent(record.toString());
        }
    }
}
