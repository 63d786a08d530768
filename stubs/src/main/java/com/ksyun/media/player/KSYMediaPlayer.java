package com.ksyun.media.player;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

/**
 * Stand-in for the player package's player (see README): only the members the SDK calls.
 * SKELETON: behaviour still to be written.
 */
public class KSYMediaPlayer implements IMediaPlayer {

    public interface OnAudioPCMListener {
        void onAudioPCMAvailable(IMediaPlayer mp, ByteBuffer pcm, long pts, int channels, int sampleRate, int sampleFormat);
    }

    public interface OnVideoRawDataListener {
        void onVideoRawDataAvailable(IMediaPlayer mp, byte[] data, int length, int width, int height, int extra);
    }

    public interface OnVideoTextureListener {
        void onVideoTextureAvailable(IMediaPlayer mp, SurfaceTexture surfaceTexture, int textureId);
    }

    public KSYMediaPlayer() {
    }

    public void setOnAudioPCMAvailableListener(OnAudioPCMListener listener) {
    }

    public void setVideoRawDataListener(OnVideoRawDataListener listener) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    public void addVideoRawBuffer(byte[] buffer) {
    }

    public void start() {
    }

    public void setDataSource(String path) throws java.io.IOException {
    }

    public void setOption(int category, String name, long value) {
    }

    public void prepareAsync() {
    }
}
