/*
 * Streams camera preview and microphone audio through an FFmpegRecorder with software encoding.
 * While the state is RECORDING, each preview frame is copied to native memory on an AsyncTask and
 * put in a video queue, and a loop on the audio handler thread reads the microphone into an audio
 * queue. Each queued item is signalled with a message to the encode handler thread, which takes
 * one item per message and hands it to the recorder with its offset from mStartTime. The
 * constructor probes audio parameters and starts the audio thread; start builds the encode thread
 * and recorder; stop posts STOP_ENCODE so teardown runs after pending messages; release ends the
 * audio thread.
 */
package com.ralviria.recordlib.service.recorder.camera.soft;

import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.recorder.FFmpegException;
import com.ralviria.recordlib.service.recorder.FFmpegRecorder;
import com.ralviria.recordlib.service.recorder.Frame;
import com.ralviria.recordlib.service.recorder.RecorderInnerConstants;
import com.ralviria.recordlib.service.recorder.camera.CameraSharedData;
import com.ralviria.recordlib.service.util.LibQYVideoAuth;

import java.nio.ShortBuffer;

/**
 * @hide
 */
public class SoftRecorder implements Camera.PreviewCallback {

    private static final String TAG = SoftRecorder.class.getSimpleName();
    /**
     * Null until setUpRecorder succeeds, and null again after a failed start or after STOP_ENCODE;
     * every getter and encode path checks it first.
     */
    public FFmpegRecorder mRecorder; // 推流的SDK
    public String mClipPath; // 存储推流地址

    private CameraSharedData mSharedData; // 底层预览数据
    private KSYStreamerConfig mRecorderConfig; // 推流的属性配置
    /**
     * Wall-clock milliseconds set at the end of start; audio and video timestamps are offsets from
     * it, so a frame arriving 40 ms later gets 40.
     */
    private long mStartTime; // 推流开始时间

    /**
     * Gates capture: only RECORDING lets preview frames and audio reads reach the queues, and stop
     * leaves it at FINISHING.
     */
    private RecorderState mRecorderState; // 同步内部状态
    /**
     * Set true once STOP_ENCODE has torn the recorder down, so a repeated STOP_ENCODE does
     * nothing; setUpRecorder sets it back to false for each session.
     */
    public volatile boolean mWorked;

    private VideoFrameQueue mFrameQueue;
    private AudioFrameQueue mAudioQueue;

    /**
     * Twice the platform minimum buffer size in bytes, chosen by detectAudioParams; each read uses
     * a quarter of this size, counted in shorts.
     */
    private int mAudioBufferSize;
    private int mAudioFormat;
    private int mAudioChannel;
    private int mAudioRate;

    private HandlerThread mAudioHandlerThread;
    private Handler mAudioHandler;
    private HandlerThread mEncodeHandlerThread;
    private Handler mEncodeHandler;
    /**
     * 16 or 8, following the PCM format picked by detectAudioParams.
     */
    private int mAudioSampleBits;
    /**
     * Object handed to the recorder in setUpRecorder, so it must be set before start to take
     * effect.
     */
    private Object mWeakReference;

    private AudioRecord mAudioRecorder;
    /**
     * Ends the audio read loop when true; it is written from other threads by onPauseAfterSuper
     * and releaseAudioRecord, hence volatile.
     */
    private volatile boolean mAudioRelease = false;

    private boolean mIsFrontCamera;
    /**
     * Rotation passed to every frame copy and to the recorder; switchCamera and start recompute it
     * from previewDegrees and mCurrentOrientation.
     */
    private int mImageRotateDegree = 0;
    /**
     * Last value from onOrientationChanged; 0 means no extra rotation is added to previewDegrees.
     */
    private int mCurrentOrientation = 0;
    private boolean mNativeLog = false;
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * avc 处理完帧数据，需要将其发送到编码线程处理
     */
    static final int VIDEO_PACKET_ARRIVED = 0;

    /**
     * pcm 收集到完整数据，需要将其发送到编码线程处理
     */
    static final int AUDIO_PACKET_ARRIVED = 1;
    /**
     * 停止编码
     */
    static final int STOP_ENCODE = 2;

    public SoftRecorder(CameraSharedData sharedData, KSYStreamerConfig streamerConfig) {
        // State is STOPPED before initialize runs, so capture stays gated until start.
        mRecorderState = RecorderState.STOPPED;
        mSharedData = sharedData;
        mRecorderConfig = streamerConfig;
        initialize();
        mIsFrontCamera = false;
    }

    /**
     * These values are read only in setUpRecorder, so call this before start for them to reach the
     * recorder.
     */
    public void setScreenSize(int screenWidth, int screenHeight) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
    }

    public void switchCamera(boolean isFrontCamera) {
        if(isFrontCamera) {
            // With a non-zero orientation the front camera keeps its previous rotation here; start
            // recomputes it and adds 180.
            if(mCurrentOrientation ==0){
                mImageRotateDegree =  mSharedData.previewDegrees;
            }
            mIsFrontCamera = true;
        } else {
            if(mCurrentOrientation !=0){
                // For example, previewDegrees 90 with orientation 270 gives (90 + 270) % 360 = 0.
                mImageRotateDegree =  (mSharedData.previewDegrees + mCurrentOrientation) % 360;
            } else {
                mImageRotateDegree =  mSharedData.previewDegrees;
            }
            mIsFrontCamera = false;
        }
    }

    /**
     * 初始化
     */
    public boolean initialize() {
        // The audio thread lives as long as this object; its handler runs the blocking read loop
        // posted by initAudioRecordForWhileLoop, and its callback handles no messages.
        mAudioHandlerThread = new HandlerThread("audio_thread_soft");
        mAudioHandlerThread.start();
        mAudioHandler = new Handler(mAudioHandlerThread.getLooper(),
                new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {

                        return false;
                    }
                });
        // Both queues are created once and shared by every start and stop cycle.
        mFrameQueue = new VideoFrameQueue();
        mAudioQueue = new AudioFrameQueue();

        mStartTime = 0L;
        // Fails when no format and channel pair from the constants gives an initialized
        // AudioRecord at the configured rate.
        if (!detectAudioParams()) {
            return false;
        }
        return true;
    }

    /**
     * 获得当前码率
     */
    public float getCurrentBitrate() {
        if (mRecorder != null) {
            // Divides the recorder's value by 1000, so 800000 reads as 800.0.
            return mRecorder.getCurrentBitrate() / 1000f;
        } else {
            return 0f;
        }
    }

    /**
     * 获得当前已编码的帧数
     */
    public long getEncodedFrames() {
        if (mRecorder != null) {
            return mRecorder.getEncodedFrames();
        } else {
            return 0;
        }
    }

    public void setWeakReference(Object obj) {
        mWeakReference = obj;
    }

    public void onResumeAfterSuper() {
        // Restarts microphone capture after onPauseAfterSuper; the loop queues audio only while
        // the state is RECORDING.
        initAudioRecordForWhileLoop();
    }

    /**
     * Frees the microphone. Setting mAudioRelease also ends the read loop if it is still running;
     * a capture task still queued behind it is dropped, so it cannot reopen the microphone.
     */
    public void onPauseAfterSuper() {
        mAudioHandler.removeCallbacksAndMessages(null);
        releaseAudioRecord();
        // releaseAudioRecord sets this flag only when a recorder existed, so it is set here in
        // every case.
        mAudioRelease = true;
    }

    /**
     * 初始化音频录制，采样
     */
    private void initAudioRecordForWhileLoop() {
        // The whole capture loop runs as one task on the audio thread, so the thread stays busy
        // until mAudioRelease turns true, and any later post waits behind it.
        mAudioHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared first, so a flag left true by an earlier pause or stop does not end
                    // the new loop at once.
                    mAudioRelease = false;
                    mAudioRecorder = new AudioRecord(AudioSource.DEFAULT,
                            mAudioRate, mAudioChannel, mAudioFormat,
                            mAudioBufferSize);
                    if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                        mAudioRecorder.startRecording();
                        // Reading starts only if the device actually entered the recording state;
                        // otherwise the code logs and releases below.
                        if (mAudioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            // Read through a local: stop or pause on another thread clears the
                            // field while a read may be in progress.
                            AudioRecord recorder = mAudioRecorder;
                            while (!mAudioRelease) {
                                // A new array for each read, because the queue keeps a reference
                                // to it until the encode thread has used it; its length is a
                                // quarter of the byte buffer, so 4096 bytes gives 1024 shorts.
                                short[] data = new short[mAudioBufferSize / 4];

                                try {
                                    //n表示已经采样填充到buffer的个数
                                    int n = recorder.read(data, 0,
                                            data.length);
                                    // Reads returning 0 or a negative error code, or arriving
                                    // outside RECORDING, are discarded; the timestamp is wall time
                                    // since start.
                                    if (n > 0
                                            && mRecorderState == RecorderState.RECORDING) {
                                        mAudioQueue.add(data, n, System
                                                .currentTimeMillis()
                                                - mStartTime);
                                        // One message for each queued block, matching the single
                                        // poll per message on the encode thread.
                                        mEncodeHandler.obtainMessage(
                                                AUDIO_PACKET_ARRIVED)
                                                .sendToTarget();
                                    }
                                } catch (Exception e) {
                                }
                                data = null;
                            }
                        } else {
                            Log.e(TAG, "set callback fail");
                        }
                    } else {
                        Log.e(TAG, "init audio record fail");
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "illegal state", e);
                } catch (Exception e) {
                    Log.e(TAG, "unknown exception", e);
                }
                // Reached when the loop ends or setup fails; it frees the microphone on this
                // thread.
                releaseAudioRecord();
            }
        });
    }

    /**
     * onPause 销毁AudioRecord
     */
    public synchronized void releaseAudioRecord() {
        // Synchronized so the audio thread, a caller of stop or pause, and STOP_ENCODE on the
        // encode thread cannot release the same recorder twice; once the field is null, later
        // calls only log.
        if (mAudioRecorder != null) {
            try {
                // stop and release are tried separately, so a stop that throws still lets release
                // run.
                mAudioRecorder.stop();
            } catch (IllegalStateException e1) {
                Log.e(TAG, "audio record state illegal", e1);
            }
            try {
                mAudioRecorder.release();
            } catch (IllegalStateException e1) {
                Log.e(TAG, "audio record state illegal", e1);
            }
            mAudioRecorder.setRecordPositionUpdateListener(null);
            mAudioRecorder = null;
            // Ends the read loop if it is still running on the audio thread.
            mAudioRelease = true;
            Log.v(TAG, "audio record released");
        } else {
            Log.v(TAG, "audio record has been released");
        }
    }

    /**
     * Tries each format, and within it each channel layout from the constants, at the configured
     * rate, and keeps the first pair that gives an initialized AudioRecord; the probe recorder is
     * released at once.
     */
    private boolean detectAudioParams() {
        int audioRate = mRecorderConfig.getSampleAudioRateInHz();
        for (short fmt : RecorderInnerConstants.SAMPLE_FROMAT_LIST) {
            for (short channel : RecorderInnerConstants.SAMPLE_CHANNEL_LIST) {
                try {
                    int miniSize = AudioRecord.getMinBufferSize(audioRate,
                            channel, fmt);
                    // getMinBufferSize returns a negative error code for an unsupported pair,
                    // which moves on to the next pair.
                    if (miniSize == AudioRecord.ERROR) {
                        continue;
                    } else if (miniSize == AudioRecord.ERROR_BAD_VALUE) {
                        continue;
                    }
                    // Doubled from the minimum: for example, a minimum of 3584 bytes gives 7168,
                    // and the read loop then reads 1792 shorts.
                    mAudioBufferSize = miniSize * 2;
                    if (mAudioBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                        continue;
                    }
                    AudioRecord recorder = null;
                    try {
                        recorder = new AudioRecord(AudioSource.DEFAULT,
                                audioRate, channel, fmt, mAudioBufferSize);
                    } catch (IllegalArgumentException e) {
                        continue;
                    } catch (Exception e) {
                        continue;
                    }
                    if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                        recorder.release();
                        Log.w(TAG, "audioRecorder:" + recorder.getState() + ","
                                + audioRate + "," + channel + "," + fmt);
                        continue;
                    }
                    // Stores the rate here and the channel count below in the config, which is
                    // where setUpRecorder reads them from.
                    mRecorderConfig.setSampleAudioRateInHz(audioRate);
                    // A format not listed here leaves mAudioSampleBits unchanged.
                    switch (fmt) {
                        case AudioFormat.ENCODING_PCM_16BIT:
                            mAudioSampleBits = 16;
                            break;
                        case AudioFormat.ENCODING_PCM_8BIT:
                            mAudioSampleBits = 8;
                            break;
                    }
                    switch (channel) {
                        case AudioFormat.CHANNEL_IN_MONO:
                            mRecorderConfig.setAudioChannels(1);
                            break;
                        case AudioFormat.CHANNEL_IN_STEREO:
                            mRecorderConfig.setAudioChannels(2);
                            break;
                    }
                    mAudioFormat = fmt;
                    mAudioChannel = channel;
                    mAudioRate = audioRate;
                    recorder.release();
                    Log.i(TAG, "miniSize:" + miniSize + "," + audioRate + ","
                            + channel + "," + fmt);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "init audio recorder fails", e);
                }
            }
        }
        return false;
    }

    /**
     * avc 每帧调用
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // 正在录制
        if (mRecorderState == RecorderState.RECORDING) {
            // The timestamp is taken on the callback thread before the copy, so copy delay does
            // not shift it; execute uses the serial AsyncTask executor, so frames are copied one
            // at a time in order of arrival.
            long timestamp = System.currentTimeMillis() - mStartTime;
            new PreProcessTask(data, timestamp).execute();
        }
    }

    public boolean isRecording() {
        return mRecorderState == RecorderState.RECORDING;
    }

    public void start() {


        // A second start while recording does nothing; from STOPPED or FINISHING it builds a new
        // encode thread and recorder.
        if (mRecorderState == RecorderState.RECORDING) {
            return;
        }
        // Capture begins now, but audio is queued only once the state turns RECORDING at the end
        // of this method.
        initAudioRecordForWhileLoop();

        // 获得旋转角度
        int hwRotation = mCurrentOrientation;
        // Skipped until the preview size is known. With rotation 0 or 180 the target width is the
        // preview height and the height keeps the preview's aspect ratio, so a 640x480 preview
        // gives 480 wide and 640 / 480 * 480 = 640 high; otherwise the target is the preview size
        // unchanged.
        if(mSharedData.previewWidth > 0) {
            mRecorderConfig.setTargetWidth(mSharedData.previewHeight);
            if (hwRotation % 180 == 0) {
                mRecorderConfig.setTargetHeight((int) (1.f*mSharedData.previewWidth / mSharedData.previewHeight * (1.f*mRecorderConfig.getTargetWidth())));
            } else {
                mRecorderConfig.setTargetWidth(mSharedData.previewWidth);
                mRecorderConfig.setTargetHeight(mSharedData.previewHeight);
            }
        }

        // The front camera adds 180 when orientation is non-zero: previewDegrees 270 with
        // orientation 90 gives (270 + 90 + 180) % 360 = 180, while the back camera with the same
        // values gives 0.
        if(mIsFrontCamera) {
            if (hwRotation != 0) {
                mImageRotateDegree = (mSharedData.previewDegrees + hwRotation + 180) % 360;
            } else {
                mImageRotateDegree = mSharedData.previewDegrees ;
            }

        } else {
            if (hwRotation != 0) {
                mImageRotateDegree = (mSharedData.previewDegrees + hwRotation) % 360;
            } else {
                mImageRotateDegree = mSharedData.previewDegrees ;
            }
        }

        // A thread left from an earlier session is quit before the new one replaces it, and quit
        // discards any messages still queued on it.
        if (mEncodeHandlerThread != null) {
            mEncodeHandlerThread.quit();
            mEncodeHandlerThread = null;
        }
        mEncodeHandlerThread = new HandlerThread("encode_thread");
        mEncodeHandlerThread.start();
        mEncodeHandler = new Handler(mEncodeHandlerThread.getLooper()) {

            // Scratch values that only the encode thread touches.
            long ts;
            int frameNumber;
            int expectedFrames;

            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case VIDEO_PACKET_ARRIVED:
                        try {
                            // One frame per message; a null poll simply ends this message.
                            VideoFrame frame = mFrameQueue.poll();
                            if (frame != null) {
                                if (null != mRecorder) {
                                    mRecorder.setImageWidth(frame.width);
                                    mRecorder.setImageHeight(frame.height);
                                    frameNumber = mRecorder.getFrameNumber();
                                    ts = frame.timestamp;
                                    // A frame is encoded only if the count expected at its
                                    // timestamp has caught up with the frames already encoded: at
                                    // 15 fps a frame at 1000 ms expects 15, so it is skipped once
                                    // 16 have been encoded.
                                    expectedFrames = (int) (Math.round(ts
                                            * mRecorder.getFrameRate() / 1000d));
                                    if (expectedFrames >= frameNumber) { // 时间来匹配是否需要编码

                                        mRecorder.setTimestamp(ts);
                                        mRecorder
                                                .recordFrameNoException(frame.frame);
                                    }
                                }
                                // Freed whether or not it was encoded or a recorder exists,
                                // because the queue handed ownership of the native memory to this
                                // thread.
                                frame.frame.releaseNativeAllocation();
                            }
                        } catch (Exception e) {
                        }
                        break;

                    case AUDIO_PACKET_ARRIVED:
                        try {
                            AudioFrame audioFrame = mAudioQueue.poll();
                            if (audioFrame != null) {
                                if (null != mRecorder) {
                                    // Wraps only the first count samples, so limit equals count
                                    // and the byte size passed is two per sample, for example 1024
                                    // samples give 2048.
                                    ShortBuffer buffer = ShortBuffer.wrap(
                                            audioFrame.data, 0, audioFrame.count);
                                    try {
                                        mRecorder.recordNioBufferMonoSamples(
                                                buffer, 1, buffer.limit() * 2,
                                                audioFrame.timestamp);
                                    } catch (FFmpegException e) {
                                        e.printStackTrace();
                                    }
                                    buffer.clear();
                                    buffer = null;
                                }
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case STOP_ENCODE:
                        try {
                            // mWorked makes teardown run only once; because this message is
                            // handled after earlier ones, items already signalled before stop are
                            // encoded first.
                            if (mRecorder != null && !mWorked) {
                                try {
                                    mRecorder.stop();
                                } catch (FFmpegException e) {
                                    e.printStackTrace();
                                }
                                mRecorder.release();
                                mRecorder = null;
                                mWorked = true;
                                // Items still left in the queues are freed, then the encode thread
                                // quits itself and the next start creates a new one.
                                mFrameQueue.release();
                                mAudioQueue.release();
                                releaseAudioRecord();
                                if (mEncodeHandlerThread != null) {
                                    mEncodeHandlerThread.quit();
                                    mEncodeHandlerThread = null;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };

        // Recorder setup reads the target size, rotation and mWeakReference set above or earlier,
        // so it must come after them.
        setUpRecorder();

        // Start time and state are set last, so nothing can be queued before the encode handler
        // and recorder exist.
        mStartTime = System.currentTimeMillis();
        mRecorderState = RecorderState.RECORDING;

    }

    public void setNativeLog(boolean nativeLog) {
        this.mNativeLog = nativeLog;
    }

    /**
     * A failure at construction or at start leaves mRecorder null; start still continues, and the
     * encode paths then only free queued items.
     */
    private void setUpRecorder() {
        mClipPath = mRecorderConfig.getUrl();
        try {
            mRecorder = new FFmpegRecorder(mClipPath,
                    mRecorderConfig.getTargetWidth(), mRecorderConfig.getTargetHeight(), mScreenWidth, mScreenHeight,
                    mRecorderConfig.getAudioChannels());
        } catch (ExceptionInInitializerError e) {
            // Thrown when class initialization fails, which the log treats as the native library
            // failing to load.
            mRecorder = null;
            Log.e(TAG, "init recorder fails, load ffmpeg library exception", e);
        }
        if(null == mRecorder) {
            return;
        }
        mRecorder.setNativeLog(mNativeLog); //开启native层日志
        mRecorder.setFrameRate(mRecorderConfig.getFrameRate());  //设置帧率
        // Config rates are multiplied by 1000 before they reach the recorder, so 800 becomes
        // 800000.
        mRecorder.setVideoBitrate(mRecorderConfig.getVideoBitrate() * 1000); // 码率
        mRecorder.setAudioBitrate(mRecorderConfig.getAudioBitrate() * 1000);
        if(mRecorderConfig.isEncodeWith265()){
            mRecorder.setVideoCodec(1211250229); // HEVC
        }else{
            mRecorder.setVideoCodec(28); // H.264
        }
        mRecorder.setAudioChannels(mRecorderConfig.getAudioChannels());
        mRecorder.setAudioCodec(mRecorderConfig.getAudioCodec());
        mRecorder.setSampleRate(mRecorderConfig.getSampleAudioRateInHz());
        mRecorder.setWeakReference(mWeakReference);

        // 鉴权信息
        mRecorder.setAuthInfo(LibQYVideoAuth.getInstance().getAppId(), LibQYVideoAuth.getInstance().getAccessKey(),
                LibQYVideoAuth.getInstance().getSecretKeySign(),LibQYVideoAuth.getInstance().getTime(),LibQYVideoAuth.getInstance().getSam(),
                LibQYVideoAuth.getInstance().getMobileCode());

        //角度信息
        mRecorder.setOrientation(mImageRotateDegree);

        try {
            mRecorder.start();
        } catch (FFmpegException e) {
            mRecorder.release();
            mRecorder = null;
            Log.e(TAG, "push fails, ffmpeg recorder start exception", e);
        }
        // Cleared for each session, so STOP_ENCODE can tear this recorder down.
        mWorked = false;
    }

    /**
     * Stops capture from queueing, drops a capture task still queued, frees the microphone, then
     * asks the encode thread to tear down after the messages already queued.
     */
    public void stop() {
        if (mRecorderState == RecorderState.RECORDING) {
            // The STOPPED value is replaced by FINISHING below; either way, capture stops
            // queueing.
            mRecorderState = RecorderState.STOPPED;
        }
        mAudioHandler.removeCallbacksAndMessages(null);
        releaseAudioRecord();
        mRecorderState = RecorderState.FINISHING;
        // mEncodeHandler exists only after start has run once, so stop requires an earlier start.
        mEncodeHandler.obtainMessage(STOP_ENCODE)
                .sendToTarget();
    }

    /**
     * Frees items left in both queues and ends the audio thread; the encode thread is ended by
     * STOP_ENCODE, so stop comes first.
     */
    public void release() {
        mFrameQueue.release();
        mAudioQueue.release();
        if (mAudioHandlerThread != null) {
            mAudioHandlerThread.quit();
            mAudioHandlerThread = null;
        }
    }

    /**
     * 获得已经上传的字节数目
     */
    public int getUploadedKBytes() {
        if (mRecorder != null) {
            return mRecorder.getUploadedKBytes();
        } else {
            return 0;
        }
    }

    /**
     * 角度变化
     * @param orientation
     */
    public void onOrientationChanged(int orientation) {
        // Takes effect only at the next start or switchCamera, where the rotation is recomputed.
        mCurrentOrientation = orientation;
    }

    /**
     * 获取图像数据
     */
    public class PreProcessTask extends AsyncTask<Void, Void, Void> {
        private long timestamp;
        private byte[] mByteArray;

        public PreProcessTask(byte[] byteArray, long timestamp) {
            mByteArray = byteArray;
            this.timestamp = timestamp;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try{
                // Copies the preview bytes into native memory at the current rotation; the Java
                // array reference is dropped right after.
                Frame frame = new Frame();
                frame.copyYUVData(mByteArray, mSharedData.previewWidth,
                        mSharedData.previewHeight,
                        26, mImageRotateDegree);
                mByteArray = null;
                // If the queue is still full after 200 ms, the native copy is freed here; on
                // success ownership passes to the encode thread, which is signalled only if an
                // encode thread exists.
                if (!mFrameQueue.add(frame, timestamp,
                        mSharedData.previewWidth, mSharedData.previewHeight, mImageRotateDegree)) {
                    frame.releaseNativeAllocation();
                } else {
                    if(mEncodeHandlerThread != null) {
                        mEncodeHandler.obtainMessage(VIDEO_PACKET_ARRIVED)
                                .sendToTarget();
                    }
                }
            } catch (FFmpegException e1) {
                Log.e(TAG, "copy frame to native memory exception", e1);
            } catch (NoClassDefFoundError e2) {
                Log.e(TAG, "copy frame to native memory exception", e2);
            } catch (Exception e) {
                Log.e(TAG, "copy frame to native memory exception", e);
            }

            // Cleared again so the preview buffer is not held when the copy threw before the first
            // clear.
            mByteArray = null;
            return null;
        }
    }
}
