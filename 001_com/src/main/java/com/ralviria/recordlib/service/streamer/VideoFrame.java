package com.ralviria.recordlib.service.streamer;

import android.util.Log;

public class VideoFrame {
    private static final String TAG = "VideoFrame";
    
    public byte[] mData;
    public int mType;
    public int mOrientation;
    
    public long timestamp;
    public int imgWidth;
    public int imgHeight;
    public int imgDegree;
    
    public void releaseNativeAllocation(){
        mData = null;
    }
    
    /**
     * Stores the array reference, not a copy. The caller must not overwrite the buffer before the
     * frame is sent. imgDegree and mOrientation both take orientation.
     */
    public void copyImage(byte[] data, long pts, int width, int height, int frameType, int orientation) {
        this.timestamp = pts;
        this.imgWidth = width;
        this.imgHeight = height;
        this.imgDegree = orientation;
        this.mType = frameType;
        this.mOrientation = orientation;
        mData = data;
    }
    
    static public void loadLibrary() {
        // Loaded in this order. The first failure skips every later library and is thrown on to
        // the class that loads them, so it fails there and not at a later native call.
        try {
            System.loadLibrary("reverb");
            System.loadLibrary("Denoise_export");
            System.loadLibrary("ksyyuv");
            System.loadLibrary("ksystreamer");
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "load library failed");
            throw e;
        }
    }

}
