/*
 * Static 16-bit PCM helpers: gain-weighted mixing with clipping, little-endian byte-to-sample
 * reads, and sizes for the default mono capture format.
 */
package com.ralviria.recordlib.service.util.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.ralviria.recordlib.service.streamer.RecorderConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Helpers for 16-bit PCM: mixing, byte to sample conversion and the default capture format.
 */
public class AudioUtils {
    /**
     * Mixes other into voice in place, clipped to 16 bits; returns voice.
     */
    public static short[] mixVoice(short[] voice, short[] other, float voiceGain, float otherGain, int count) {
        // count must not exceed either array's length. For example, voice 30000 at gain 1 plus
        // other 10000 at gain 0.5 gives 35000, clipped to 32767.
        for (int i = 0; i < count; i++) {
            float mixed = voice[i] * voiceGain + other[i] * otherGain;
            if (mixed > Short.MAX_VALUE) {
                mixed = Short.MAX_VALUE;
            } else if (mixed < Short.MIN_VALUE) {
                mixed = Short.MIN_VALUE;
            }
            // The cast drops any fraction toward zero, so 100.7 becomes 100.
            voice[i] = (short) mixed;
        }
        return voice;
    }

    /**
     * Reads count little-endian samples from index 0 of the buffer.
     */
    public static short[] byteToShortArray(ByteBuffer buffer, int count) {
        short[] out = new short[count];
        // duplicate keeps the caller's position. Reading starts at index 0 whatever the position
        // was, and asking for more samples than the buffer holds throws BufferUnderflowException.
        buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(0).asShortBuffer().get(out);
        return out;
    }

    /**
     * Reads count little-endian samples from index 0 of the array.
     */
    public static short[] byteToShortArray(byte[] data, int count) {
        return byteToShortArray(ByteBuffer.wrap(data), count);
    }

    /**
     * The platform minimum capture buffer at 16 kHz mono 16-bit, in samples.
     */
    public static int getDefaultBufferMinSize() {
        // The platform's size is in bytes and is halved to samples; a negative error code stays
        // negative.
        return AudioRecord.getMinBufferSize(RecorderConstants.DEFAULT_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
    }

    public static int getDefaultSampleRate() {
        return RecorderConstants.DEFAULT_SAMPLE_RATE;
    }
}
