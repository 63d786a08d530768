/*
 * Java handle to a native voice effect. create makes the native object from the channel count and
 * sample rate, the setters change its tempo, speed and pitch, putData and getData stream samples
 * through it, and destroy frees it. Every method is synchronized, so calls from different threads
 * never overlap on the handle.
 */
package com.ralviria.recordlib.service.util.audio;

import com.ralviria.recordlib.service.streamer.VideoFrame;

/**
 * Voice effect in libaudio_effect: tempo, speed and pitch of 16-bit PCM. Samples go in with
 * putData and the processed ones come out with getData.
 */
public class AudioEffect {

    static {
        // Loads the native library before any native method here is bound.
        VideoFrame.loadLibrary();
    }

    private final int channels;
    private final int sampleRate;
    /**
     * 0 until create and again after destroy; every native call gets this value as it stands.
     */
    private long handle = 0;

    public AudioEffect(int channels, int sampleRate) {
        this.channels = channels;
        this.sampleRate = sampleRate;
    }

    public synchronized void create() {
        handle = nativeCreate(channels, sampleRate);
    }

    public synchronized void setPitchSemiTones(float pitch) {
        nativeSetPitchSemiTones(handle, pitch);
    }

    public synchronized void setSpeed(float speed) {
        nativeSetSpeed(handle, speed);
    }

    public synchronized void setTempo(float tempo) {
        nativeSetTempo(handle, tempo);
    }

    public synchronized void putData(short[] data, int frames) {
        nativePutData(handle, data, frames);
    }

    /**
     * Writes up to frames processed frames into data; returns how many.
     */
    public synchronized int getData(short[] data, int frames) {
        return nativeGetData(handle, data, frames);
    }

    public synchronized void destroy() {
        // The handle is cleared right after, so it no longer refers to the freed object.
        nativeDestroy(handle);
        handle = 0;
    }

    private static native long nativeCreate(int channels, int sampleRate);

    private static native void nativeSetPitchSemiTones(long handle, float pitch);

    private static native void nativeSetSpeed(long handle, float speed);

    private static native void nativeSetTempo(long handle, float tempo);

    private static native void nativePutData(long handle, short[] data, int frames);

    private static native int nativeGetData(long handle, short[] data, int frames);

    private static native void nativeDestroy(long handle);
}
