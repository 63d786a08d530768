package com.ralviria.recordlib.service.streamer;

import android.util.Log;

public class VideoFrame {
    private static final String TAG = "VideoFrame";

    public long timestamp;
    public int imgWidth;
    public int imgHeight;
    public int imgDegree;
    public int mType;
    public int mOrientation;
    public byte mData[];

    public void releaseNativeAllocation() {
        mData = null;
    }

    /**
     * The array reference is stored, not copied, so the caller must not refill it until the frame
     * is sent. mOrientation gets the same degree value as imgDegree.
     */
    public void copyImage(byte[] data, long timestamp, int imgWidth, int imgHeight, int type, int degree) {
        this.timestamp = timestamp;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        this.imgDegree = degree;
        this.mType = type;
        this.mOrientation = degree;
        this.mData = data;
    }

    /**
     * Libraries load in the listed order. A failure on any one skips the rest, is logged and is
     * thrown on to the class that loads them, so it fails there and not at a later native call.
     */
    public static void loadLibrary() {
        try {
            System.loadLibrary("reverb");
            System.loadLibrary("audio_effect");
            System.loadLibrary("Denoise_export");
            System.loadLibrary("ksystreamer");
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "load library failed");
            throw e;
        }
    }



}
