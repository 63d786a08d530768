/*
 * Bridges Java to a native streaming engine. The constructor allocates native state from the
 * target URL, output and input sizes, channel count and session id, and release frees it. Between
 * these calls, setters pass encoding settings such as bitrates, frame rate, codecs and watermarks
 * to the native side, and start and stop control the stream. sendAudio and sendImgNoException push
 * timestamped media, and getters read back statistics. Native code reports events through
 * postEventFromNative, which forwards them to the StreamStatusEventHandler instance.
 */
package com.ralviria.recordlib.service.streamer;

import android.util.Log;

import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;

import java.lang.ref.WeakReference;
import java.nio.Buffer;

public class FFStreamer {

    static {
        // Runs once when the class loads, so the native libraries are linked before any native
        // method here is called. A load failure fails this class's initialization.
        VideoFrame.loadLibrary();
    }

    /**
     * Every argument goes straight to nativeAllocate. Nothing is checked or stored on the Java
     * side.
     */
    public FFStreamer(final String url, int videoWidth, int videoHeight, int inputWidth, int inputHeight, int audioChannels, String sessionId) {
        nativeAllocate(url, videoWidth, videoHeight, inputWidth, inputHeight, audioChannels, sessionId);
    }

    private native boolean nativeAllocate(String url, int videoWidth, int videoHeight,
                                          int inputWidth, int inputHeight, int audioChannels, String sessionId);


    public void release() {
        nativeDeallocate();
    }

    private native boolean nativeDeallocate();

    public native void setOrientation(int angle);

    public native void setIsFrontCamera(boolean isFrontCamera);

    public native void setIsBeauty(boolean isBeauty);

    public native int getImageWidth();

    public native void setImageWidth(int imgWidth);

    public native int getImageHeight();

    public native void setImageHeight(int imgHeight);

    public native int getAudioChannels();

    public native void setAudioChannels(int audioChannels);

    public native int getVideoCodec();

    public native void setVideoCodec(int videoCodec);

    public native int getInitVideoBitrate();

    public native void setInitVideoBitrate(int initVideoBitrate);

    public native void setMaxVideoBitrate(int maxVideoBitrate);

    public native void setMinVideoBitrate(int minVideoBitrate);

    public native double getFrameRate();

    public native float getCurrentBitrate();

    public native int getEstimateBandWidth();

    public native void setFrameRate(double videoFrameRate);

    public native double getVideoQuality();

    public native void setVideoQuality(double qmin);

    public native int getSampleFormat();

    public native void setSampleFormat(int sampleFormat);

    public native int getAudioCodec();

    public native void setAudioCodec(int audioCodec);

    public native int getAudioBitrate();

    public native void setAudioBitrate(int bitrate);

    public native int getSampleRate();

    /**
     * Takes the capture rate and the output rate in one call, while getSampleRate returns a single
     * value.
     */
    public native void setSampleRate(int captureRate, int outputRate);

    public native int getFrameNumber();

    public native void setFrameNumber(int frameNumber);

    public native void setTimestamp(long ts);

    public native void setIFrameInterval(int interval);

    public native void setSoftEncodeSceneAndMode(int scene, int mode);

    public native void setAutoAdjustBitrate(boolean flag);

    public native void setWmiLogo(int[] data, int startX, int startY, int width, int height, int alpha);

    public native void setWmiTime(int[] data, int startX, int startY, int width, int height, int alpha);

    public native void setLogInterval(int interval);

    public native void start();

    public native void stop();

    public native boolean sendAudio(Buffer data,
                                    int size,
                                    int byteCount,
                                    long timestamp);

    public native void setWeakReference(Object weak_this);

    private native void sendVideo(long timestamp, int width, int height, int degree, int type, int orientation, byte[] videoFrame) throws StreamerException;

    /**
     * Passes the frame's fields to sendVideo in order. VideoFrame.copyImage stores the same degree
     * in both imgDegree and mOrientation, so frames built that way send one angle twice. A
     * StreamerException is printed and swallowed, so callers get no signal that the frame was not
     * sent.
     */
    public void sendImgNoException(VideoFrame videoFrame) {
        try {
            sendVideo(videoFrame.timestamp, videoFrame.imgWidth, videoFrame.imgHeight, videoFrame.imgDegree, videoFrame.mType, videoFrame.mOrientation, videoFrame.mData);
        } catch (StreamerException e) {
            e.printStackTrace();
        }
    }

    public native void setNativeLog(boolean openNativeLog);

    public native int getUploadedKBytes();

    public native long getEncodedFrames();

    public native String getRtmpHostIP();

    public native int getConnectTime();

    public native int getDroppedFrameCount();

    public native int getDnsParseTime();

    public native void setMuteAudio(boolean enable);

    public native void setFrontCameraMirror(boolean mirror);

    public native int getActualWidth();

    public native int getActualHeight();

    public native void setIsSlightBeauty(boolean isBeauty);

    public native long getCurrentUnixTime();

    // callback from native
    private void postEventFromNative(Object weak_this, int event, int arg0, int arg1, String msg) {

        // The cast needs weak_this to be a WeakReference. Any other object makes it throw
        // ClassCastException.
        final WeakReference streamerWeakRef = (WeakReference) weak_this;
        // A cleared referent means the object it pointed to has been collected, so the event is
        // logged and dropped rather than forwarded.
        if (streamerWeakRef.get() == null) {
            Log.e("QYRecordClient", "Weak Ref is null.");
        } else {
            // Forwards the event code, both arguments and the message unchanged to the handler
            // from StreamStatusEventHandler.getInstance.
            StreamStatusEventHandler.getInstance().emitEvent(event, arg0, arg1, msg);
        }

    }

}
