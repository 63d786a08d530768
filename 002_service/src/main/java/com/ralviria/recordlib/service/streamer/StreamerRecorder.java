/*
 * Streams camera preview frames and microphone audio to an FFStreamer encoder, using separate
 * handler threads. onPreviewFrame stamps each frame in milliseconds since beginStreaming, puts it
 * into a one-slot FrameQueue and sends message 0 to the video encode thread. A record task on the
 * audio thread reads PCM in a loop and applies volume, listeners, voice effect, reverb and mixers.
 * It then queues each buffer in an AudioQueue and sends message 1 to the audio encode thread.
 * beginStreaming builds the threads and the encoder before setting streaming; endStreaming clears
 * streaming and sends message 2, which stops the encoder and quits the threads on the video encode
 * thread.
 */
package com.ralviria.recordlib.service.streamer;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.hardware.ksyfilter.BaseStreamer;
import com.ralviria.recordlib.service.proxy.KSYAudioRecordES;
import com.ralviria.recordlib.service.recorder.camera.soft.AudioFrame;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.stats.device.DeviceInfo;
import com.ralviria.recordlib.service.streamer.camera.CameraConfigApplier;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.util.audio.AudioEffect;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.util.audio.PcmPlayer;
import com.ralviria.recordlib.service.util.audio.ReverbUtils;

import java.nio.ShortBuffer;

public class StreamerRecorder extends BaseStreamer implements
        Camera.PreviewCallback {
    private static final String TAG = StreamerRecorder.class.getSimpleName();
    private CameraSharedData sharedData;
    private KSYStreamerConfig config;
    private OnPreviewFrameListener previewFrameListener = null;
    /**
     * Created by startEncoder for each session. It becomes null when its start fails or when
     * message 2 releases it, and the getters then return 0 or null.
     */
    public FFStreamer encoder;
    private KSYAudioRecordES audioRecord = null;

    /**
     * Gates both capture paths: preview frames and audio buffers reach the queues only while this
     * is true. beginStreaming sets it last, after the encoder exists.
     */
    private volatile boolean streaming = false;
    /**
     * The one-slot handoff between the camera callback thread and the video encode thread;
     * initAudio creates a new one.
     */
    private FrameQueue frameQueue;
    private AudioQueue audioFrameBuffer;
    /**
     * Wall-clock milliseconds at the last beginStreaming. Audio and video timestamps are both
     * measured from it, so they share one clock; while it is 0, timestamps are plain epoch
     * milliseconds.
     */
    private volatile long startTime;
    /**
     * Timestamp of the latest preview frame, which the audio loop compares against each audio
     * timestamp. A value of 0 turns that check off, so starts and stops reset it.
     */
    private volatile long lastVideoPts;
    private int audioFormat;
    private int channelConfig;
    private int sampleRate;
    /**
     * An opaque object that startEncoder hands to each new encoder.
     */
    private Object weakReference;
    /**
     * The minimum AudioRecord buffer size from initAudioConfig. It also sets the length of each
     * short read buffer, and getAudioFrameSize halves it.
     */
    private int audioBufferSize;
    private boolean frontCamera = false;
    private OnAudioRawDataListener audioRawDataListener;
    private OnBgmMixerListener bgmMixerListener;
    private OnPipMixerListener pipMixerListener;
    private HandlerThread audioThread;
    private Handler audioHandler;
    private HandlerThread encodeThread;
    private Handler encodeHandler;
    private HandlerThread audioEncodeThread;
    private Handler audioEncodeHandler;


    /**
     * Ends the audio read loop when true. stopAudio and releaseAudioRecord set it, and each record
     * task clears it when it starts.
     */
    private volatile boolean audioStopRequested = false;
    /**
     * True while a record task owns audioRecord, so another task posted meanwhile does not open a
     * second one.
     */
    private volatile boolean audioRecording = false;
    private volatile boolean releasing = false;
    /**
     * Rotation in degrees that goes with each frame and to the encoder. switchCamera and
     * beginStreaming compute it from previewDegrees, deviceRotation and the camera facing.
     */
    private int orientation = 0;
    /**
     * 270 in landscape and 0 in portrait once beginStreaming has run; switchCamera reads the value
     * left by the last start.
     */
    private int deviceRotation = 0;
    private boolean nativeLog = false;
    public String url;
    /**
     * The output stream size set by startEncoder. Watermark positions and sizes are scaled from
     * it, and 0 means no stream size has been computed yet.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Set through setInputSize and passed to the FFStreamer constructor, so it must be set before
     * beginStreaming.
     */
    private int inputWidth;
    private int inputHeight;
    /**
     * Set once message 2 has released the encoder, so a repeated stop message does nothing;
     * startEncoder clears it.
     */
    public volatile boolean encoderReleased;
    /**
     * Frames the camera callback discarded because the one-slot queue stayed full. beginStreaming
     * resets it.
     */
    private int droppedFrames = 0;

    /**
     * The native reverb handle of the buffer being processed, or 0 when none exists.
     */
    private long reverbHandle = 0;
    private int reverbLevel = 0;
    /**
     * The level pushed to the native reverb handle of the current buffer.
     */
    private int appliedReverbLevel = 0;

    private boolean beauty = false;
    private boolean reverbEnabled = false;
    private boolean voiceEffectEnabled = false;

    /**
     * Kept so that each new encoder gets the last value given to setLogInterval.
     */
    private int logInterval = 9999;
    private boolean muteAudio = false;
    private float audioVolume = 1.0f;
    private boolean audioPlayback = false;
    private PcmPlayer pcmPlayer;

    private Bitmap watermark;
    private float watermarkWidthRatio;
    private float watermarkHeightRatio;
    private float watermarkXRatio;
    private float watermarkYRatio;
    private float watermarkAlpha;

    private AudioEffect audioEffect;
    private int effectChannels;
    /**
     * Set when the audio thread builds audioEffect for the first buffer with voice effect on.
     * endStreaming clears it, so the next session builds a fresh effect with the current tempo,
     * pitch and speed.
     */
    private boolean effectCreated = false;
    private float tempo;
    private float pitch;
    private float speed;

    /**
     * initAudio builds the audio thread, queues and player. Its result is not checked here; it is
     * false when no minimum buffer size is available. The front flag starts from the config.
     */
    public StreamerRecorder(CameraSharedData shareData, KSYStreamerConfig pConfig) {
        sharedData = shareData;
        config = pConfig;
        initAudio();
        frontCamera = config.getDefaultFront();
    }

    public void setInputSize(int inWidth, int inHeight){
        inputWidth = inWidth;
        inputHeight = inHeight;
    }

    /**
     * Recomputes orientation for the chosen facing from previewDegrees and the deviceRotation of
     * the last beginStreaming. With previewDegrees 90, landscape front gives (90 + 180) % 360 =
     * 270 and landscape back gives 90. Portrait back with deviceRotation 270 gives (90 + 270) %
     * 360 = 0. Portrait front with a nonzero deviceRotation keeps its previous orientation.
     */
    public void switchCamera(boolean front) {
        if (front) {
            if (!config.getDefaultLandscape()) {
                if (deviceRotation == 0) {
                    // portrait front camera
                    orientation = CameraSharedData.previewDegrees;
                }
            } else {
                // landscape front camera
                orientation = (CameraSharedData.previewDegrees + 180) % 360;
            }
            frontCamera = true;
        } else {
            if (!config.getDefaultLandscape()) {
                // portrait back camera
                if(deviceRotation != 0) {
                    orientation = (CameraSharedData.previewDegrees + deviceRotation) % 360;
                } else{
                    orientation = CameraSharedData.previewDegrees;
                }
            } else {
                // landscape back camera
                orientation = CameraSharedData.previewDegrees;
            }
            frontCamera = false;
        }

        // A running encoder receives only the facing; the new orientation reaches it through the
        // orientation argument of each later frame.
        if (encoder != null) {
            encoder.setIsFrontCamera(frontCamera);
        }
    }

    /**
     * Restarts the audio thread and replaces the frame queue, audio queue and PCM player, and
     * resets both clocks. The result comes from initAudioConfig.
     */
    public boolean initAudio() {
        // the callback handles no messages; the thread only runs posted tasks
        if (audioThread != null) {
            // quit discards tasks that have not run yet. A read loop that is already running goes
            // on until audioStopRequested is set.
            audioThread.quit();
        }
        audioThread = new HandlerThread("streamer_audio_thread");
        audioThread.start();
        audioHandler = new Handler(audioThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
        frameQueue = new FrameQueue();
        audioFrameBuffer = new AudioQueue();
        startTime = 0;
        lastVideoPts = 0;
        pcmPlayer = new PcmPlayer();
        return initAudioConfig();
    }

    public long getEncodedFrames() {
        if (encoder != null) {
            return encoder.getEncodedFrames();
        }
        return 0;
    }

    public String getRtmpHostIp() {
        if (encoder != null) {
            return encoder.getRtmpHostIP();
        }

        return null;
    }

    public void setWeakReference(Object weakReference) {
        this.weakReference = weakReference;
    }

    public void startAudio() {
        postAudioRecordTask();
    }

    /**
     * releaseAudioRecord already raises audioStopRequested, which ends the read loop on the audio
     * thread. A record task that has not run yet is removed, or it would clear the flag and record
     * on.
     */
    public void stopAudio() {
        audioHandler.removeCallbacksAndMessages(null);
        releaseAudioRecord();
        audioStopRequested = true;
        // Zeroing lastVideoPts turns off the audio-video drift check until the next preview frame
        // arrives.
        lastVideoPts = 0;
    }

    /**
     * Posts one task that opens the microphone and reads buffers until audioStopRequested is set.
     * The task therefore holds the audio thread for the whole recording, and later posted tasks
     * wait behind it.
     */
    private void postAudioRecordTask() {
        audioHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing the flag here means a stop request that ended an earlier loop
                    // does not end the new one; stopAudio removes a task that has not started.
                    audioStopRequested = false;
                    if (!audioRecording) {
                        audioRecording = true;
                        audioRecord = new KSYAudioRecordES(MediaRecorder.AudioSource.MIC,
                                sampleRate, channelConfig, audioFormat, audioBufferSize);
                        // On a failed init, a start-failed event is sent and no loop runs.
                        // audioRecording is cleared below, so a later task can try again.
                        if (audioRecord.getInitState() != AudioRecord.STATE_INITIALIZED) {
                            StreamStatusEventHandler.getInstance().emitEvent(RecorderConstants.KSYVIDEO_AUDIO_START_FAILED, 0, 0, null);
                            Log.e(TAG, "init audio record fail");
                        } else {
                            audioRecord.start();
                            // If the record did not actually enter the recording state, the loop
                            // is skipped and the record is released below.
                            if (audioRecord.queryRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                while (!audioStopRequested) {
                                    short[] data = new short[audioBufferSize];
                                    try {
                                        int readNum = audioRecord.readShorts(data, 0, data.length);
                                        // On the same clock as onPreviewFrame: milliseconds since
                                        // beginStreaming set startTime.
                                        long timeStamp = System.currentTimeMillis() - startTime;
                                        int diff = (int) Math.abs(timeStamp - lastVideoPts);
                                        // Drift check. With a video frame seen (lastVideoPts > 0),
                                        // audio at 6000 ms and video at 500 ms give a diff of
                                        // 5500. That is above 5000, so an AV sync error event is
                                        // sent carrying 5500.
                                        if(lastVideoPts > 0 && diff > 5000){
                                            Log.e(TAG, "the pts diff between video and audio is " + String.valueOf(diff));
                                            StreamStatusEventHandler.getInstance().emitEvent(RecorderConstants.KSYVIDEO_AV_SYNC_ERROR, diff, 0, null);
                                        }

                                        // Gains above 1 clip at the 16-bit limits. For example,
                                        // 20000 * 2.0 = 40000 is stored as 32767.
                                        if(audioVolume != 1) {
                                            for (int i = 0; i < readNum; i++) {
                                                data[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, data[i] * audioVolume));
                                            }
                                        }

                                        // Buffers are read and timestamped even when not
                                        // streaming, but only streamed buffers go through the
                                        // effects and into the queue. An empty or failed read
                                        // (readNum <= 0) is dropped as well.
                                        if (readNum > 0 && streaming) {
                                            // The listener may return a different array; the later
                                            // steps use whatever it returns, together with the
                                            // original readNum.
                                            if(audioRawDataListener != null) data = audioRawDataListener.OnAudioRawData(data, readNum);

                                            // The effect is built lazily on this thread with the
                                            // tempo, pitch and speed current at that moment. Later
                                            // setter calls do not reach it until endStreaming
                                            // clears effectCreated.
                                            if(voiceEffectEnabled){
                                                if(!effectCreated) {
                                                    audioEffect = new AudioEffect(effectChannels, sampleRate);
                                                    audioEffect.create();
                                                    audioEffect.setPitchSemiTones(pitch);
                                                    audioEffect.setSpeed(speed);
                                                    audioEffect.setTempo(tempo);
                                                    effectCreated = true;
                                                }
                                                if(audioEffect != null) {
                                                    audioEffect.putData(data, data.length / 2);
                                                    // readNum becomes the count the effect hands back,
                                                    // which can differ from the count that was read.
                                                    readNum = audioEffect.getData(data, data.length / 2);
                                                }
                                            }
                                            if (reverbEnabled) {
                                                // A native reverb handle is created for this buffer
                                                // and deleted once the buffer is done.
                                                reverbHandle = ReverbUtils.create(sampleRate);
                                                // Level 0 still creates and deletes a handle but
                                                // leaves the data unchanged.
                                                appliedReverbLevel = reverbLevel;
                                                ReverbUtils.setLevel(reverbHandle, reverbLevel);
                                                if (appliedReverbLevel > 0) {
                                                    data = ReverbUtils.process(reverbHandle, data, readNum);
                                                }
                                            }

                                            // The mixers run after the voice effect and reverb, so
                                            // mixed-in audio does not pass through either.
                                            if(bgmMixerListener != null) data = bgmMixerListener.onBgmMixer(data, readNum);
                                            if(pipMixerListener != null) data = pipMixerListener.onPipMixer(data, readNum);
                                            // Local playback gets a copy trimmed to readNum and is
                                            // silenced while audio is muted.
                                            if(audioPlayback    && !muteAudio) pcmPlayer.play(java.util.Arrays.copyOf(data, readNum));
                                            // Each buffer is queued with its timestamp, and one
                                            // message 1 per buffer asks the audio encode thread to
                                            // dequeue and send it.
                                            audioFrameBuffer.enqueue(data, readNum, timeStamp);
                                            audioEncodeHandler.obtainMessage(1).sendToTarget();
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "------------Audio Record read failed ");
                                    } finally {
                                        // Also when reverb was turned off meanwhile or a step threw.
                                        if (reverbHandle != 0) {
                                            ReverbUtils.delete(reverbHandle);
                                            reverbHandle = 0;
                                        }
                                    }
                                }
                            } else {
                                Log.e(TAG, "set callback fail");
                            }
                            // A stop made while the record was being opened found nothing to
                            // release.
                            releaseAudioRecord();
                        }
                        // The flag is cleared only after the read loop ends, or after a failed
                        // init, so a task posted while it is set does nothing.
                        audioRecording = false;
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "illegal state", e);
                } catch (Exception e) {
                    Log.e(TAG, "unknown exception", e);
                }
            }
        });
    }

    /**
     * Stops and releases the record if one exists, ignoring state errors from either step. It then
     * raises audioStopRequested so the read loop ends after its current read. Callers are
     * endStreaming, stopAudio, the audio thread and message 2; the method is synchronized, so
     * those calls run one at a time.
     */
    public synchronized void releaseAudioRecord() {
        if (!releasing) {
            releasing = true;
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (IllegalStateException e) {
                }
                try {
                    audioRecord.release2();
                } catch (IllegalStateException e) {
                }
                audioRecord = null;
                audioStopRequested = true;
            } else {
                Log.v(TAG, "audio record has been released");
            }
            releasing = false;
        }
    }

    /**
     * Fixes 16-bit mono PCM at the default rate and asks AudioRecord for its minimum buffer size.
     * On ERROR or ERROR_BAD_VALUE it returns false and leaves audioBufferSize at its earlier
     * value.
     */
    private boolean initAudioConfig() {
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        sampleRate = RecorderConstants.DEFAULT_SAMPLE_RATE;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
                audioFormat);
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return false;
        } else {
            audioBufferSize = bufferSize;
        }
        // Mono gives 1 effect channel; any other channel setting gives 2.
        effectChannels = channelConfig == AudioFormat.CHANNEL_IN_MONO? 1 : 2;

        return true;
    }

    /**
     * Runs on the camera callback thread for every preview buffer, whether streaming or not. The
     * listener always sees the raw frame, but the frame is copied into a VideoFrame and queued
     * only while streaming.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Before the first beginStreaming, startTime is 0, so this value is epoch milliseconds.
        // beginStreaming zeroes lastVideoPts again before streaming starts.
        long timeStamp = System.currentTimeMillis() - startTime;
        lastVideoPts = timeStamp;

        if (previewFrameListener != null) {
            previewFrameListener.onPreviewFrame(data, CameraSharedData.previewWidth, CameraSharedData.previewHeight, streaming);
        }

        if (streaming) {
            VideoFrame videoFrame = new VideoFrame();
            // 26: NV21 pixel format
            videoFrame.copyImage(data, timeStamp, CameraSharedData.previewWidth, CameraSharedData.previewHeight,
                    26, orientation);

            // If the encode thread has not taken the previous frame within 10 ms, this frame
            // counts as dropped and its native memory is freed here.
            if (!frameQueue.offerFrame(videoFrame)) {
                droppedFrames++;
                videoFrame.releaseNativeAllocation();
            } else {
                // One message 0 is sent per queued frame; a message that finds the queue empty
                // does nothing.
                if (encodeThread != null) {
                    encodeHandler.obtainMessage(0).sendToTarget();
                }
            }
        }
    }

    public void setAutoAdjustBitrate(boolean enable) {
        if (encoder != null) {
            encoder.setAutoAdjustBitrate(enable);
        }
    }

    /**
     * Does nothing while already streaming. The queues are cleared and the threads and encoder are
     * built before startTime is taken and streaming is set. As a result, no frame or buffer is
     * queued before its handler exists, and timestamps start near 0.
     */
    public void beginStreaming() {
        if (streaming) {
            return;
        }

        // A stop message still queued on the previous encode thread runs to its end first, so it
        // is not dropped and tears down nothing that is built below.
        HandlerThread previousEncodeThread = encodeThread;
        if (previousEncodeThread != null) {
            quitWhenDone(previousEncodeThread);
        }

        // The record task can start reading at once, but its buffers are not queued until
        // streaming becomes true at the end of this method.
        postAudioRecordTask();

        // deviceRotation depends only on the configured landscape flag here: 270 for landscape, 0
        // for portrait.
        if (config.getDefaultLandscape()) {
            deviceRotation = 270;
        } else {
            deviceRotation = 0;
        }
        // In portrait the target size is the preview size swapped; for example, a 1280x720 preview
        // gives a 720x1280 target in portrait and 1280x720 in landscape. While no preview size is
        // known, the target is left unchanged.
        if (CameraSharedData.previewWidth > 0) {
            if (deviceRotation % 180 == 0) {
                CameraSharedData.targetWidth = CameraSharedData.previewHeight;
                CameraSharedData.targetHeight = CameraSharedData.previewWidth;
            } else {
                CameraSharedData.targetWidth = CameraSharedData.previewWidth;
                CameraSharedData.targetHeight = CameraSharedData.previewHeight;
            }
        }

        // With previewDegrees 90: landscape front gives (90 + 270 + 270) % 360 = 270 and landscape
        // back gives (90 + 270 + 90) % 360 = 90. Portrait has deviceRotation 0 and keeps 90 for
        // either camera.
        if (frontCamera) {
            if (deviceRotation != 0) {
                if (!config.getDefaultLandscape()) {
                    // portrait front camera
                    orientation = (CameraSharedData.previewDegrees + deviceRotation + 180) % 360;
                } else {
                    // landscape front camera
                    orientation = (CameraSharedData.previewDegrees + deviceRotation + 270) % 360;
                }
            } else {
                orientation = CameraSharedData.previewDegrees;
            }
        } else {
            if (deviceRotation != 0) {
                if (!config.getDefaultLandscape()) {
                    // portrait back camera
                    orientation = (CameraSharedData.previewDegrees + deviceRotation) % 360;
                } else {
                    // landscape back camera
                    orientation = (CameraSharedData.previewDegrees + deviceRotation + 90) % 360;
                }
            } else {
                orientation = CameraSharedData.previewDegrees;
            }
        }

        // Frees the native memory of frames left over from an earlier session.
        frameQueue.clearFrames();
        audioFrameBuffer.clear();
        startAudioEncodeThread();
        startVideoEncodeThread();
        startEncoder();

        startTime = System.currentTimeMillis();
        lastVideoPts = 0;
        // Resetting this here means getLocalDroppedFrames counts only the current session.
        droppedFrames = 0;
        streaming = true;
    }

    /**
     * Lets the thread handle the messages already queued, then waits for it to end.
     */
    private static void quitWhenDone(HandlerThread thread) {
        thread.quitSafely();
        try {
            // join blocks the caller until the thread ends; an interrupt cuts the wait short and
            // is only logged.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the audio encode thread; quit on the old thread drops any send messages still
     * queued there.
     */
    private void startAudioEncodeThread(){
        if(audioEncodeThread != null){
            audioEncodeThread.quit();
        }
        audioEncodeThread = new HandlerThread("audio_encode_thread");
        audioEncodeThread.start();
        // Each message 1 sends one dequeued buffer. It is skipped when the queue is empty or no
        // encoder exists.
        audioEncodeHandler = new Handler(audioEncodeThread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        try {
                            AudioFrame audioFrame = audioFrameBuffer.dequeue();
                            if (audioFrame != null && encoder != null) {
                                // Only the first count shorts are wrapped, and the size is given
                                // in bytes at two per 16-bit sample, so 1024 samples give 2048.
                                ShortBuffer frame = ShortBuffer.wrap(audioFrame.data, 0, audioFrame.count);
                                try {
                                    encoder.sendAudio(frame, 1, frame.limit() * 2, audioFrame.timestamp);
                                } catch (StreamerException e) {
                                    e.printStackTrace();
                                }
                                frame.clear();
                                frame = null;
                            }
                        } catch (Exception e) {
                        }
                        break;
                }
            }
        };
    }

    /**
     * Replaces the video encode thread. Its handler takes message 0 to encode the next queued
     * frame and message 2 to tear the session down.
     */
    private void startVideoEncodeThread(){
        if (encodeThread != null) {
            encodeThread.quit();
            encodeThread = null;
        }

        encodeThread = new HandlerThread("encode_thread");
        encodeThread.start();
        encodeHandler = new Handler(encodeThread.getLooper()) {
            int expectedFrames ;
            int frameNumber ;
            long timestamp ;
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0 :
                        try {
                            VideoFrame videoFrame = frameQueue.pollFrame();
                            if (videoFrame != null) {
                                if (encoder != null) {
                                    // The size is set from every frame, so a change in preview
                                    // size reaches the encoder with the next frame.
                                    encoder.setImageWidth(videoFrame.imgWidth);
                                    encoder.setImageHeight(videoFrame.imgHeight);

                                    frameNumber = encoder.getFrameNumber();
                                    /* the pts is the frame's system timestamp;
                                     * frames arriving ahead of the frame rate are skipped.
                                     */
                                    timestamp = videoFrame.timestamp;
                                    // The number of frames the configured rate allows by this
                                    // timestamp. At 15 fps, a frame stamped 1000 ms gives
                                    // round(15.0) = 15, so it is sent while the encoder's frame
                                    // number is at most 15 and skipped otherwise.
                                    expectedFrames = (int) Math.round(timestamp * encoder.getFrameRate() / 1000.0);
                                    if (expectedFrames >= frameNumber) {
                                        encoder.setTimestamp(timestamp);
                                        encoder.sendImgNoException(videoFrame);
                                    }
                                }
                                // Native memory is freed for sent and skipped frames alike, after
                                // the encoder call has returned.
                                videoFrame.releaseNativeAllocation();
                            }
                        } catch (Exception e) {
                        }
                        break;

                    case 2:
                        // stop the streaming
                        try {
                            // encoderReleased turns a repeated stop message into a no-op.
                            if (encoder != null && !encoderReleased) {
                                // The audio encode thread may be inside sendAudio; it sends what
                                // is queued and ends before the encoder is stopped and released.
                                quitWhenDone(audioEncodeThread);
                                try {
                                    encoder.stop();
                                } catch (StreamerException e) {
                                    e.printStackTrace();
                                }
                                // The release runs even when stop threw a StreamerException.
                                encoder.release();
                                encoder = null;
                                encoderReleased = true;

                                // clear all the data
                                frameQueue.clearFrames();
                                audioFrameBuffer.clear();

                                // Releasing again here also stops a record that the record task
                                // opened after endStreaming's own release call.
                                releaseAudioRecord();

                                // Queued work is removed before each thread quits. A read loop
                                // still running on the audio thread ends through
                                // audioStopRequested.
                                if(audioThread != null){
                                    audioHandler.removeCallbacksAndMessages(null);
                                    audioThread.quit();
                                }
                                if(audioEncodeThread != null){
                                    audioEncodeHandler.removeCallbacksAndMessages(null);
                                    audioEncodeThread.quit();
                                }
                                // This handler's own thread quits last, and quit lets the current
                                // message finish. Setting encodeThread to null stops
                                // onPreviewFrame from sending it more messages.
                                if (encodeThread != null){
                                    encodeHandler.removeCallbacksAndMessages(null);
                                    encodeThread.quit();
                                    encodeThread = null;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
    }

    public void setNativeLog(boolean enabled) {
        nativeLog = enabled;
    }
    /**
     * Builds an FFStreamer for the configured URL and stream size, applies every stored setting,
     * then starts it. If loading the library or starting fails, encoder stays null; the encode
     * handlers then skip frames and buffers and the getters return defaults. encoderReleased is
     * cleared in every case.
     */
    private void startEncoder() {
        url = config.getUrl();
        // The size comes from the configured resolution and the current orientation, so
        // orientation must be computed before this call.
        int[] size = CameraConfigApplier.getStreamSize(config.getVideoResolution(), orientation);
        videoWidth = size[0];
        videoHeight = size[1];

        try {
            encoder = new FFStreamer(url,
                    videoWidth, videoHeight, inputWidth, inputHeight, config.getAudioChannels(), DeviceInfo.getSessionId());
        } catch (ExceptionInInitializerError e) {
            encoder = null;
            Log.e(TAG, "init recorder fails, load ffmpeg library exception", e);
        }

        if (null == encoder) {
            return;
        }

        // set config
        setAutoAdjustBitrate(config.isAutoAdjustBitrate());
        encoder.setNativeLog(nativeLog);
        encoder.setFrameRate(config.getFrameRate());
        encoder.setIFrameInterval(config.getIFrameInterval());
        encoder.setSoftEncodeSceneAndMode(config.getSoftEncodeScene(), config.getSoftEncodeMode());
        encoder.setLogInterval(logInterval);
        // Config bitrates are multiplied by 1000 before they reach the encoder; for example, 800
        // becomes 800000.
        encoder.setInitVideoBitrate(config.getInitAverageVideoBitrate() * 1000);
        encoder.setMinVideoBitrate(config.getMinAverageVideoBitrate() * 1000);
        encoder.setMaxVideoBitrate(config.getMaxAverageVideoBitrate() * 1000);
        encoder.setAudioBitrate(config.getAudioBitrate() * 1000);
        // set encoder: H.265 or H.264 video, AAC audio
        if (config.isEncodeWith265()) {
            encoder.setVideoCodec(1211250229);
        } else {
            encoder.setVideoCodec(28);
        }
        encoder.setAudioChannels(config.getAudioChannels());
        encoder.setAudioCodec(86018);
        // Passes both the capture rate from initAudioConfig and the configured output rate.
        encoder.setSampleRate(sampleRate, config.getSampleAudioRateInHz());

        // others
        encoder.setWeakReference(weakReference);
        encoder.setOrientation(orientation);
        encoder.setIsFrontCamera(frontCamera);
        encoder.setIsBeauty(beauty);
        encoder.setMuteAudio(muteAudio);

        encoder.setFrontCameraMirror(config.isFrontCameraMirror());
        encoder.setIsSlightBeauty(config.isSlightBeauty());
        // A watermark set before streaming is applied now, because videoWidth and videoHeight have
        // only just been set.
        if(watermark != null) applyWatermarkLogo();
        try {
            encoder.start();
        } catch (StreamerException e) {
            encoder.release();
            encoder = null;
            Log.e(TAG, "push fails, ffmpeg recorder start exception", e);
        }


        encoderReleased = false;
    }

    /**
     * Stops the microphone and gating first, then leaves encoder teardown to message 2 on the
     * encode thread, behind any frame messages already queued. encodeHandler exists only after a
     * beginStreaming.
     */
    public void endStreaming() {
        releaseAudioRecord();
        streaming = false;
        encodeHandler.obtainMessage(2).sendToTarget();
        // disable audio data rendering
        pcmPlayer.stop();
        // The voice effect is destroyed on the caller's thread, and the audio loop builds a new
        // one in the next session.
        if(audioEffect != null){
            audioEffect.destroy();
        }
        effectCreated = false;
        lastVideoPts = 0;
    }

    /**
     * Frees queued frames and buffers and the player, and quits the audio thread. The encode
     * threads and the encoder are left to endStreaming.
     */
    public void releaseResources() {
        frameQueue.clearFrames();
        audioFrameBuffer.clear();
        pcmPlayer.release();
        if(audioThread != null) {
            audioThread.quit();
        }
    }


    public int getUploadedKBytes() {
        if (encoder != null) {
            return encoder.getUploadedKBytes();
        } else {
            return 0;
        }
    }

    /**
     * The sum of encoder drops and queue drops. It is 0 while no encoder exists, even if local
     * drops were counted.
     */
    public int getTotalDroppedFrames() {
        if (encoder != null) {
            return encoder.getDroppedFrameCount() + droppedFrames;
        } else {
            return 0;
        }
    }

    public int getEncoderDroppedFrames() {
        if (encoder != null) {
            return encoder.getDroppedFrameCount();
        } else {
            return 0;
        }
    }

    /**
     * Unlike the total, this count does not need an encoder.
     */
    public int getLocalDroppedFrames() {
        return droppedFrames;
    }
    public int getDnsParseTime() {
        if (encoder != null) {
            return encoder.getDnsParseTime();
        } else {
            return 0;
        }
    }

    public int getConnectTime() {
        if (encoder != null) {
            return encoder.getConnectTime();
        } else {
            return 0;
        }
    }

    public float getCurrentBitrate() {
        if (encoder != null) {
            return encoder.getCurrentBitrate();
        } else {
            return 0;
        }
    }

    public int getEstimateBandWidth() {
        if (encoder != null) {
            return encoder.getEstimateBandWidth();
        } else {
            return 0;
        }
    }
    public long getCurrentUnixTime() {
        if (encoder != null) {
            return encoder.getCurrentUnixTime();
        } else {
            return 0;
        }
    }

    public void setLogInterval(int logInterval){
        this.logInterval = logInterval;
        if(encoder != null) encoder.setLogInterval(logInterval);
    }

    /**
     * Stored so that startEncoder passes it to a new encoder, and pushed to a running one.
     */
    public void setBeauty(boolean beauty){
        this.beauty = beauty;
        if(encoder != null) encoder.setIsBeauty(beauty);
    }

    public void setMuteAudio(boolean mute){
        muteAudio = mute;
        if(encoder != null) encoder.setMuteAudio(mute);
    }

    public void setAudioPlayback(boolean playback){
        audioPlayback = playback;
    }

    /**
     * Read for every buffer, so a change applies from the next read; a value of 1 skips the
     * scaling loop.
     */
    public void setAudioVolume(float volume){
        audioVolume = volume;
    }

    /**
     * Only a running encoder receives this; a new encoder takes the value from the config instead.
     */
    public void setSlightBeauty(boolean slightBeauty){
        if(encoder != null) encoder.setIsSlightBeauty(slightBeauty);
    }

    /**
     * Unlike switchCamera, this leaves orientation and a running encoder unchanged; the next
     * beginStreaming uses the flag.
     */
    public void setFrontCamera(boolean front){
        frontCamera = front;
    }

    /**
     * Stored in the config, so a later encoder picks it up through startEncoder, and also pushed
     * to a running encoder.
     */
    public void setFrontCameraMirror(boolean isMirror){
        if(config != null) config.setFrontCameraMirror(isMirror);

        if(encoder != null) encoder.setFrontCameraMirror(config.isFrontCameraMirror());
    }


    public void setPreviewFrameListener(OnPreviewFrameListener listener) {
        previewFrameListener = listener;
    }

    public void setAudioRawDataListener(OnAudioRawDataListener listener){
        audioRawDataListener = listener;
    }

    public void setBgmMixerListener(OnBgmMixerListener listener){
        bgmMixerListener = listener;
    }
    public void setPipMixerListener(OnPipMixerListener listener){
        pipMixerListener = listener;
    }

    public boolean isFrontCamera(){
        return frontCamera;
    }

    public void setReverbEnabled(boolean enable){
        reverbEnabled = enable;
    }
    /**
     * Picked up by the next buffer, because each buffer creates its own reverb handle.
     */
    public void setReverbLevel(int level){
        this.reverbLevel = level;
    }

    public void setWatermark(Bitmap watermark, float x, float y, float w, float h, float alpha){
        this.watermark = watermark;
        watermarkXRatio = x;
        watermarkYRatio = y;
        watermarkWidthRatio = w;
        watermarkHeightRatio = h;
        watermarkAlpha = alpha;
        if(encoder != null) applyWatermarkLogo();
    }

    /**
     * Unlike the logo, this is not stored: it acts only on a running encoder with a known stream
     * size. Height follows the bitmap's aspect ratio: videoWidth 720, w 0.2 and a 200x50 bitmap
     * give 144x36, and both are rounded down to even numbers. An alpha of 0.5 becomes (int)(127.5
     * + 0.5) = 128.
     */
    public void setTimeWatermark(Bitmap watermark, float x, float y, float w, float alpha){
        if(encoder == null) return;
        if(watermark == null){
            encoder.setWmiTime(null, 0,0,0,0,0);
        }else if(videoWidth != 0 && videoHeight != 0) {
            int a = (int) (alpha * 255 + 0.5f);
            int wdh = (int) (videoWidth * w);
            int hgt = (int) ((float) wdh / (float) watermark.getWidth() * (float) watermark.getHeight());
            wdh = wdh / 2 * 2;
            hgt = hgt / 2 * 2;
            Bitmap watermarkScaled = Bitmap.createScaledBitmap(watermark, wdh, hgt, true);
            int[] pixels = new int[wdh * hgt];
            watermarkScaled.getPixels(pixels, 0, wdh, 0, 0, wdh, hgt);
            encoder.setWmiTime(pixels, (int) (x * videoWidth), (int) (y * videoHeight), wdh, hgt, a);
            watermarkScaled.recycle();
        }
    }

    /**
     * Converts the stored ratios into pixels of the output stream. With 720x1280, an x of 0.1 and
     * a w of 0.25 give x 72 and width 180. Width and height are rounded down to even numbers, for
     * example 181 to 180. Callers must make sure encoder is not null.
     */
    private void applyWatermarkLogo(){
        if(watermark == null){
            encoder.setWmiLogo(null, 0,0,0,0,0);
        }else{
            int a = (int) (watermarkAlpha * 255 + 0.5f);
            int x = (int) (watermarkXRatio * videoWidth);
            int y = (int) (watermarkYRatio * videoHeight);
            int wdh = (int) (watermarkWidthRatio * videoWidth);
            int hgt = (int) (watermarkHeightRatio * videoHeight);

            wdh = wdh / 2 * 2;
            hgt = hgt / 2 * 2;
            Log.d(TAG, "setWaterMarkLogo " + x + "," + y + " " + wdh +"x" + hgt + " " + a);
            // The pixels are copied out of a scaled bitmap, which is recycled after the encoder
            // call.
            Bitmap watermarkScaled = Bitmap.createScaledBitmap(watermark, wdh, hgt, true);
            int[] pixels = new int[wdh * hgt];
            watermarkScaled.getPixels(pixels, 0, wdh, 0, 0, wdh, hgt);
            encoder.setWmiLogo(pixels, x, y, wdh, hgt, a);
            watermarkScaled.recycle();
        }
    }

    public int getActualWidth(){
        if(encoder != null) return  encoder.getActualWidth();
        return 0;
    }

    public int getActualHeight(){
        if(encoder != null) return encoder.getActualHeight();
        return 0;
    }

    public void setVoiceEffectEnabled(boolean enable){
        voiceEffectEnabled = enable;
    }

    /**
     * Read only when the audio thread builds the effect, so a change applies to the next effect
     * that is built.
     */
    public void setTempo(float tempo) {
        this.tempo = tempo;
    }
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /**
     * Half of audioBufferSize; for example, 3584 gives 1792.
     */
    public int getAudioFrameSize() {
        return audioBufferSize / 2;
    }
    /**
     * The live record's rate while one is open, otherwise the AudioUtils default.
     */
    public int getAudioSampleRate(){
        if(audioRecord != null) {
            return audioRecord.getSampleRate();
        }else{
            return AudioUtils.getDefaultSampleRate();
        }
    }
}
