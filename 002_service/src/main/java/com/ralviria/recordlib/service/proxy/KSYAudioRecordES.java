/*
 * Wraps a native audio capture device behind AudioSource. The constructor opens the device and
 * keeps its handle, and every later call passes that handle back to native code. Callers start the
 * device, pull PCM data either as bytes through read2 or as 16-bit samples through readShorts,
 * then stop and release it. Native return codes pass through unchanged. Negative codes are logged,
 * and a failed open or a -2 from start also raises KSYVIDEO_AUDIO_START_FAILED on the shared
 * StreamStatusEventHandler.
 */
package com.ralviria.recordlib.service.proxy;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.RecorderConstants;

import java.nio.ByteBuffer;

public class KSYAudioRecordES implements com.ralviria.recordlib.service.proxy.AudioSource {
    public static String LOG_TAG = "KSYAudioRecord";
    public static int FLAG_1 = 1;
    public static int FLAG_2 = 2;
    public static int FLAG_4 = 4;
    public static int FLAG_8 = 8;
    /**
     * Set once by openAudioDevice in the constructor and never reassigned, so every native call
     * refers to the same device.
     */
    private long nativeHandle;
    private int sampleRate;
    private int channels;
    /**
     * Staging area of bufferSize bytes used only by readShorts. A direct buffer gives native code
     * memory it can write into.
     */
    private ByteBuffer directBuffer;
    private int bufferSize;

    private native long openAudioDevice(int frequency, int channels,
                                        int encoding, int bufferSizeInBytes);

    private native int startRecording(long nativeHandle);

    private native int stopRecording(long nativeHandle);

    private native int release(long nativeHandle);

    private native int read(long nativeHandle, ByteBuffer audioData,
                            int sizeInBytes);

    private native int getState(long nativeHandle);

    private native int getRecordingState(long nativeHandle);

    public KSYAudioRecordES(int id, int sampleRate, int channelConfig,
                            int audioFormat, int bufferSize) {
        // Any channelConfig other than CHANNEL_IN_STEREO leaves the default of one channel.
        int channels = 1;
        switch (channelConfig) {
            case (AudioFormat.CHANNEL_IN_MONO):
                channels = 1;
                break;
            case (AudioFormat.CHANNEL_IN_STEREO):
                channels = 2;
                break;
        }
        // The field is still null during construction, so the buffer is always allocated here.
        if (directBuffer == null) {
            directBuffer = ByteBuffer.allocateDirect(bufferSize);
        }
        this.bufferSize = bufferSize;
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Only the channel mask is converted to a count; the other arguments go to native code as
        // given.
        nativeHandle = openAudioDevice(sampleRate, channels, audioFormat, bufferSize);
        // After a failed open the failure is reported and the device released, but the constructor
        // still returns normally.
        if (getInitState() == AudioRecord.STATE_UNINITIALIZED) {
            Log.w(LOG_TAG, "init failed");
            StreamStatusEventHandler.getInstance().emitEvent(RecorderConstants.KSYVIDEO_AUDIO_START_FAILED, 0, 0, null);
            release2();
        }
    }

    @Override
    public int start() {
        // -2 means the native start failed and is also emitted as an event; -1 means the device
        // was in the wrong state and is only logged.
        int res = startRecording(nativeHandle);
        if (res == -2) {
            Log.w(LOG_TAG, "[startRecording] startRecording failed");
            StreamStatusEventHandler.getInstance().emitEvent(RecorderConstants.KSYVIDEO_AUDIO_START_FAILED, 0, 0, null);

        } else if (res == -1) {
            Log.w(LOG_TAG, "[startRecording] you called the startRecording in the wrong state");
        }
        return res;
    }

    @Override
    public int stop() {
        // -1 (wrong state) and -3 (stop failed) are only logged; the code is returned either way.
        int res = stopRecording(nativeHandle);
        if (res == -1) {
            Log.w(LOG_TAG, "[stop] you called the stop in the wrong state");
        } else if (res == -3) {
            Log.w(LOG_TAG, "[stop] the stopRecording failed");
        }
        return res;
    }

    @Override
    public int release2() {
        return release(nativeHandle);
    }


    /**
     * The constructor compares this value against AudioRecord.STATE_UNINITIALIZED to detect a
     * failed open.
     */
    public int getInitState() {
        return getState(nativeHandle);
    }

    public int queryRecordingState() {
        return getRecordingState(nativeHandle);
    }

    @Override
    public int read2(ByteBuffer audioData, int sizeInBytes) {
        // Reads straight into the caller's buffer, unlike readShorts, which stages the data
        // through directBuffer.
        int res = read(nativeHandle, audioData, sizeInBytes);
        if (res == -1) {
            Log.d(LOG_TAG, "[read] you called the read in the wrong state");
        }
        return res;
    }

    /**
     * Reads up to sizeInShorts samples, at most one full buffer, and returns the number of 16-bit
     * samples written from audioData[offsetInShorts]. For example, 4096 bytes read gives 2048
     * samples.
     */
    public int readShorts(short[] audioData, int offsetInShorts, int sizeInShorts) {
        // clear() resets the position and sets the limit to capacity, so each read asks for
        // at most bufferSize bytes.
        directBuffer.clear();
        // The byte request is the sample count doubled and capped at the buffer limit: 3000 shorts
        // with a 4096-byte buffer asks for min(4096, 6000) = 4096 bytes.
        int res = read(nativeHandle, directBuffer, Math.min(directBuffer.limit(), sizeInShorts * 2));
        if (res == -1) Log.d(LOG_TAG, "[read] you called the stop in the wrong state");
        // Integer division drops an odd trailing byte and turns -1 into 0, so 4095 bytes gives
        // 2047 samples and a wrong-state read copies nothing.
        int readShortNum = res / 2;
        // audioData must have room for offsetInShorts + readShortNum entries.
        if (audioData != null && readShortNum > 0) {
            // little-endian 16-bit PCM samples
            for (int i = 0; i < readShortNum; i++) {
                // Absolute get(index) reads from the buffer start regardless of position. The
                // bytes 0x34 then 0x12 give the sample 0x1234, and the masks stop sign extension.
                audioData[offsetInShorts + i] = (short) ((directBuffer.get(2 * i) & 0xff) | ((directBuffer.get(2 * i + 1) & 0xff) << 8));
            }
        }
        return readShortNum;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

}
