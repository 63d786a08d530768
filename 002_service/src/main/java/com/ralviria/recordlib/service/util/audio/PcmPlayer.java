/*
 * Wraps one lazily built streaming AudioTrack. play creates and starts it on first use, then
 * writes each block as bytes. stop halts and frees it, and the next play builds a new one. All
 * methods lock the player.
 */
package com.ralviria.recordlib.service.util.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.ralviria.recordlib.service.streamer.RecorderConstants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays 16 kHz mono 16-bit PCM (the ear monitor). The track is made on the first play and
 * dropped by stop or release.
 */
public class PcmPlayer {
    private AudioTrack audioTrack;

    public synchronized void play(short[] data) {
        if (audioTrack == null) {
            int bufferSize = AudioTrack.getMinBufferSize(RecorderConstants.DEFAULT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is twice the larger of the platform minimum and the first block's bytes;
            // a 320-sample first block with a 640-byte minimum gives 1280 bytes.
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RecorderConstants.DEFAULT_SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(bufferSize, data.length * 2) * 2, AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
        // Written as little-endian bytes, the track's 16-bit PCM layout.
        ByteBuffer bytes = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data);
        // In streaming mode write blocks until the track has taken all the bytes, so play can hold
        // the lock while audio drains.
        audioTrack.write(bytes.array(), 0, bytes.capacity());
    }

    public synchronized void stop() {
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public synchronized void release() {
        // Same as stop, so the player can be used again afterwards.
        stop();
    }
}
