/*
 * Wraps a native streaming encoder. The constructor passes the target URL, frame size, codec ids,
 * audio channel count and an id string to native allocation, and release() hands the teardown back
 * to native code. Nearly every getter and setter is a native method, so the Java object holds no
 * copy of those values. Video enters through sendImgNoException, which unpacks a VideoFrame into
 * the private sendVideo. Events come back through postEventFromNative and go to the
 * StreamStatusEventHandler singleton. The static block loads the libraries before any of this can
 * run.
 */
package com.ralviria.recordlib.service.streamer;

import android.util.Log;

import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;

import java.lang.ref.WeakReference;
import java.nio.Buffer;

public class FFStreamer {

    static {
        // Runs before any native method here can be bound. A missing library fails this class's
        // initialization, as loadLibrary throws the link error on.
        VideoFrame.loadLibrary();
    }
	
    /**
     * Allocation happens inside the constructor, so the native methods below run on an instance
     * that nativeAllocate has already set up. The boolean that nativeAllocate returns is not
     * looked at here.
     */
    public FFStreamer(String url, int width, int height, int vcodec, int acodec, int channels, String did) {
        nativeAllocate(url, width, height, vcodec, acodec, channels, did);
    }
    
	/**
	 * Only stored by the setter below. Events reach the StreamStatusEventHandler singleton, not
	 * this listener.
	 */
	private OnStatusListener mStatusListener;
	public void setStatusListener(OnStatusListener l) {
	    mStatusListener = l;
	}
	
    /**
     * Pairs with nativeAllocate from the constructor. It leaves the Java fields as they are.
     */
    public void release() {
        nativeDeallocate();
    }

    private native boolean nativeAllocate(String url, int width, int height, int vcodec, int acodec, int channels, String did);
    private native boolean nativeDeallocate();
    
    public native void setOrientation(int val);
    public native void setIsFrontCamera(boolean isFrontCamera);
    public native void setIsBeauty(boolean isBeauty);

    public native int getImageWidth();    
    public native void setImageWidth(int vWidth);
    public native int getImageHeight();
    public native void setImageHeight(int vHeight);
    public native int getAudioChannels();
    public native void setAudioChannels(int channels);
    
    public native int getVideoCodec();
    public native void setVideoCodec(int valueEncodeMime);
    public native int getInitVideoBitrate();
    public native void setInitVideoBitrate(int initVideoBitrate);
    public native void setMaxVideoBitrate(int mMaxVideoBitrate);
    public native void setMinVideoBitrate(int mMinVideoBitrate);
    public native double getFrameRate();
    public native float getCurrentBitrate();
    public native void setFrameRate(double fps);
    public native double getVideoQuality();
    public native void setVideoQuality(double mVideoQuality);
    public native int getSampleFormat();
    public native void setSampleFormat(int sampleFormat);

    public native int getAudioCodec();
    public native void setAudioCodec(int acodec);
    public native int getAudioBitrate();
    public native void setAudioBitrate(int bitrate);
    public native int getSampleRate();
    public native void setSampleRate(int samplerate, int isStop);
    public native int getFrameNumber();
    public native void setFrameNumber(int frameNumber);
    public native void setTimestamp(long pts);
    public native void setIFrameInterval(int interval);
    public native void setAutoAdjustBitrate(boolean isAdjust);
    public native void setWmiLogo(int[] wmi, int len, int width, int handleX, int handleY, int inWater);
    public native void setWmiTime(int[] wmi, int len, int width, int handleX, int handleY, int inWater);
    public native void setLogInterval(int interval);
    
    public native void start();
    public native void stop();
    
    public native boolean sendAudio(Buffer buffer, int sizeInByte, int label, long pts);
    public native void setWeakReference(Object obj);
    /**
     * Private, so in this class it is reached only through sendImgNoException.
     */
    private native void sendVideo(long pts, int width, int height, int degree, int type, int orientation, byte[] data) throws StreamerException;
    
    public native void setNativeLog(boolean enable);

    public native int getUploadedKBytes();
    
    //get encoded frames count
    public native long getEncodedFrames();
    
    //return RTMP ip address, maybe null
    public native String getRtmpHostIP();
    
    public native int getConnectTime();
    
    public native int getDroppedFrameCount();
    
    public native int getDnsParseTime();

    public native void setMuteAudio(boolean mute);

    public native void setFrontCameraMirror(boolean mirror);
    
    public native int getActualWidth();
    public native int getActualHeight();
    
    public native void setIsSlightBeauty(boolean val);
    
    /**
     * copyImage puts one orientation value into both imgDegree and mOrientation, so for frames
     * filled that way the degree and orientation arguments are equal. For example, orientation 90
     * gives 90 for each.
     */
    public void sendImgNoException(VideoFrame frame) {
        try {
            sendVideo(frame.timestamp, 
                    frame.imgWidth, 
                    frame.imgHeight,
                    frame.imgDegree,
                    frame.mType,
                    frame.mOrientation,
                    frame.mData);
        } catch (StreamerException e) {
            // The exception is printed and swallowed, so the caller is never told that this frame
            // was rejected.
            e.printStackTrace();
        }
        
    }
    
	/**
	 * Called only from native code, which is why the unused warning is suppressed.
	 */
	@SuppressWarnings("unused")
	private void postEventFromNative(Object mediastreamerHandlerRef, int event, int arg1, int arg2, String message) {
		// The first argument is cast to a WeakReference. If its referent has been collected, the
		// event is logged and dropped rather than forwarded.
		if (((WeakReference<?>)mediastreamerHandlerRef).get() == null) {
			Log.e("QYRecordClient", "Weak Ref is null.");
			return;
		}

		// The event code and both integer arguments go through unchanged, together with the
		// message.
		StreamStatusEventHandler.getInstance().emitEvent(event, arg1, arg2, message);
	}    
    	
}
