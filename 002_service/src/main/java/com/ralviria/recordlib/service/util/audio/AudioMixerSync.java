/*
 * Ring buffer of shorts sized to sampleRate. put appends at readPos + size and overwrites the
 * oldest sample when full, get removes from readPos, and flush empties it. All three lock the
 * object.
 */
package com.ralviria.recordlib.service.util.audio;

/**
 * Thread-safe sample FIFO between an audio source and the capture thread that mixes it. It holds
 * at most one second of samples; the oldest are dropped when more arrive.
 */
public class AudioMixerSync {
    private final short[] buffer;
    private int readPos = 0;
    private int size = 0;

    public AudioMixerSync(int sampleRate) {
        buffer = new short[sampleRate];
    }

    public synchronized void put(short[] data) {
        // Only the last buffer.length samples of an oversized block can survive, so the rest is
        // skipped; with room for 4, a block of 6 keeps its last 4.
        int start = Math.max(0, data.length - buffer.length);
        for (int i = start; i < data.length; i++) {
            if (size == buffer.length) {
                // When full, the oldest sample is dropped by advancing readPos.
                readPos = (readPos + 1) % buffer.length;
                size--;
            }
            buffer[(readPos + size) % buffer.length] = data[i];
            size++;
        }
    }

    /**
     * Returns exactly n samples, or null while fewer are queued.
     */
    public synchronized short[] get(int n) {
        // No partial reads: asking for 5 with 3 queued returns null and leaves all 3 in place.
        if (n > size) {
            return null;
        }
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            out[i] = buffer[(readPos + i) % buffer.length];
        }
        readPos = (readPos + n) % buffer.length;
        size -= n;
        return out;
    }

    public synchronized void flush() {
        readPos = 0;
        size = 0;
    }
}
