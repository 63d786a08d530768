package com.ksyun.media.player;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the player package's player (see README): only the members the SDK calls.
 * It plays a 16-bit PCM WAV file: {@link #prepareAsync()} parses it on its own thread and calls
 * onPrepared there; {@link #start()} plays it in real time, 1024-frame little-endian PCM blocks to
 * the PCM listener and, at 15 fps, RGBA frames of one colour and a fixed small size written into the
 * buffers handed in by {@link #addVideoRawBuffer(byte[])} (a buffer is used again only once it is
 * handed back), each given to the raw-data listener.
 */
public class KSYMediaPlayer implements IMediaPlayer {

    private static final String TAG = "KSYMediaPlayer";

    private static final int VIDEO_WIDTH = 160;
    private static final int VIDEO_HEIGHT = 120;
    private static final int VIDEO_FPS = 15;
    /** R, G, B, A of every video frame */
    private static final byte[] VIDEO_COLOR = {(byte) 0x30, (byte) 0x70, (byte) 0xC0, (byte) 0xFF};
    private static final int BLOCK_FRAMES = 1024;
    /** 16-bit interleaved samples */
    private static final int SAMPLE_FORMAT_S16 = 1;

    public interface OnAudioPCMListener {
        void onAudioPCMAvailable(IMediaPlayer mp, ByteBuffer pcm, long pts, int channels, int sampleRate, int sampleFormat);
    }

    public interface OnVideoRawDataListener {
        void onVideoRawDataAvailable(IMediaPlayer mp, byte[] data, int length, int width, int height, int extra);
    }

    public interface OnVideoTextureListener {
        void onVideoTextureAvailable(IMediaPlayer mp, SurfaceTexture surfaceTexture, int textureId);
    }

    /** A parsed source: its PCM bytes and format. */
    private static class Source {
        byte[] pcm;
        int sampleRate;
        int channels;
    }

    private volatile OnAudioPCMListener mOnAudioPCMListener;
    private volatile OnVideoRawDataListener mOnVideoRawDataListener;
    private volatile OnPreparedListener mOnPreparedListener;
    private final LinkedBlockingQueue<byte[]> mFreeBuffers = new LinkedBlockingQueue<byte[]>();
    private volatile String mPath;
    private Source mSource;
    private Thread mPlayThread;
    private Source mPlayingSource;

    public KSYMediaPlayer() {
    }

    public void setOnAudioPCMAvailableListener(OnAudioPCMListener listener) {
        mOnAudioPCMListener = listener;
    }

    public void setVideoRawDataListener(OnVideoRawDataListener listener) {
        mOnVideoRawDataListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /** Frames go only to the raw buffers; no surface is drawn. */
    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public int getVideoWidth() {
        // Always 160 here, and the height always 120, whatever the prepared source holds; a real
        // player reports the size of the video it decoded.
        return VIDEO_WIDTH;
    }

    @Override
    public int getVideoHeight() {
        return VIDEO_HEIGHT;
    }

    /** Hands a buffer of at least width * height * 4 bytes to the player for one video frame. */
    public void addVideoRawBuffer(byte[] buffer) {
        mFreeBuffers.offer(buffer);
    }

    /** Plays the prepared source from its start; a call while it already plays does nothing. */
    public synchronized void start() {
        final Source source = mSource;
        if (source == null || (mPlayingSource == source && mPlayThread.isAlive())) {
            return;
        }
        if (mPlayThread != null) {
            mPlayThread.interrupt();
        }
        mPlayingSource = source;
        mPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                play(source);
            }
        }, "player-play");
        mPlayThread.setDaemon(true);
        mPlayThread.start();
    }

    public void setDataSource(String path) throws IOException {
        mPath = path;
    }

    /** Frames are always RGBA (the "overlay-format" RV32 the SDK asks for). */
    public void setOption(int category, String name, long value) {
    }

    public void prepareAsync() {
        final String path = mPath;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Source source;
                try {
                    // Only RIFF WAVE files with 16-bit PCM parse here, whereas a real player
                    // decodes the containers and codecs its media library supports.
                    source = parseWav(Files.readAllBytes(Paths.get(path)));
                } catch (IOException e) {
                    // A file that cannot be read or parsed is only logged: onPrepared never comes
                    // and nothing else tells the caller, unlike a real player, which reports a
                    // failed prepare through its error listener.
                    Log.e(TAG, "cannot prepare " + path + ": " + e);
                    return;
                }
                synchronized (KSYMediaPlayer.this) {
                    mSource = source;
                }
                OnPreparedListener listener = mOnPreparedListener;
                if (listener != null) {
                    listener.onPrepared(KSYMediaPlayer.this);
                }
            }
        }, "player-prepare");
        thread.setDaemon(true);
        thread.start();
    }

    private static Source parseWav(byte[] file) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            throw new IOException("not a RIFF WAVE file");
        }
        Source source = new Source();
        int bits = 0;
        int pos = 12;
        while (pos + 8 <= file.length) {
            int id = in.getInt(pos);
            long size = in.getInt(pos + 4) & 0xFFFFFFFFL;
            int body = pos + 8;
            if (id == 0x20746D66) { // "fmt "
                int format = in.getShort(body) & 0xFFFF;
                if (format != 1 && format != 0xFFFE) {
                    throw new IOException("not PCM: format " + format);
                }
                source.channels = in.getShort(body + 2);
                source.sampleRate = in.getInt(body + 4);
                bits = in.getShort(body + 14);
            } else if (id == 0x61746164) { // "data"
                int length = (int) Math.min(size, file.length - body);
                if (bits != 16 || source.channels <= 0 || source.sampleRate <= 0) {
                    throw new IOException("not 16-bit PCM: " + bits + " bits, " + source.channels
                            + " channels, " + source.sampleRate + " Hz");
                }
                source.pcm = new byte[length - length % (2 * source.channels)];
                System.arraycopy(file, body, source.pcm, 0, source.pcm.length);
                return source;
            }
            pos = (int) Math.min(file.length, body + size + (size & 1));
        }
        throw new IOException("no data chunk");
    }

    /** Delivers audio blocks and video frames at their times from the start, until the PCM ends. */
    private void play(Source source) {
        int frameBytes = 2 * source.channels;
        long totalFrames = source.pcm.length / frameBytes;
        long audioFrames = 0;
        long videoFrames = 0;
        long startNanos = System.nanoTime();
        while (audioFrames < totalFrames) {
            long audioAt = audioFrames * 1000000000L / source.sampleRate;
            long videoAt = videoFrames * 1000000000L / VIDEO_FPS;
            long wait = startNanos + Math.min(audioAt, videoAt) - System.nanoTime();
            try {
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                }
            } catch (InterruptedException e) {
                return;
            }
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            if (audioAt <= videoAt) {
                int frames = (int) Math.min(BLOCK_FRAMES, totalFrames - audioFrames);
                ByteBuffer pcm = ByteBuffer.allocate(frames * frameBytes).order(ByteOrder.LITTLE_ENDIAN);
                pcm.put(source.pcm, (int) (audioFrames * frameBytes), frames * frameBytes);
                pcm.flip();
                OnAudioPCMListener listener = mOnAudioPCMListener;
                if (listener != null) {
                    listener.onAudioPCMAvailable(this, pcm, audioAt / 1000000L, source.channels,
                            source.sampleRate, SAMPLE_FORMAT_S16);
                }
                audioFrames += frames;
            } else {
                deliverVideoFrame();
                videoFrames++;
            }
        }
    }

    /** Writes one frame into a free buffer and hands it to the listener; no free buffer, no frame. */
    private void deliverVideoFrame() {
        OnVideoRawDataListener listener = mOnVideoRawDataListener;
        if (listener == null) {
            return;
        }
        byte[] buffer = mFreeBuffers.poll();
        if (buffer == null) {
            return;
        }
        int length = VIDEO_WIDTH * VIDEO_HEIGHT * 4;
        for (int i = 0; i < length; i += 4) {
            System.arraycopy(VIDEO_COLOR, 0, buffer, i, 4);
        }
        // The frame is a flat colour with no relation to the source file, where a real player
        // would fill the buffer with the decoded picture.
        listener.onVideoRawDataAvailable(this, buffer, length, VIDEO_WIDTH, VIDEO_HEIGHT, 0);
    }
}
