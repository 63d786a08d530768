/*
 * Static bridge between Java and a native RTC engine. The native methods drive registration, calls
 * and media input, and the @CalledByNative methods carry results back. Engine events fan out to
 * every RTCEngineEventListener in mEventListeners. That list holds only weak references, so
 * registering does not keep a listener alive, and collected listeners are skipped. Raw video and
 * audio frames each go to at most one listener, held strongly and replaced by each setter call.
 */
package com.ralviria.recordlib.service.rtc;

import android.util.Log;
import android.view.Surface;

import com.ksyun.media.player.annotations.CalledByNative;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NativeRTC {

    /**
     * When true, most lifecycle callbacks log their argument under the tag NativeRTC before
     * dispatching.
     */
    private static final boolean DEBUG = true;

    public static native int init(String roomId, boolean useAudio, boolean useVideo, int videoHeight, int videoWidth,
                                  int videoFps, int videoBps, int audioBps,String url, String userId, String certificate);

    public static native int uninit();

    public static native int register(String user, String password, String certificate);

    public static native int unregister();

    public static native int setPreviewSurface(Surface surface);

    public static native int setStreamSurface(Surface surface, int streamid);

    public static native int setCaptureOrient(int orientation);

    public static native int startCall(String url, String extraInfo);

    public static native int makeCall(String remoteSipUid, String domain, String localName, int bandwidthUp,
                                      int bandwidthDown);

    public static native int stopCall();

    public static native int answerCall();

    public static native int rejectCall();

    /**
     * Takes 16-bit samples with the length counted in shorts, the unit that
     * KSYAudioRecordES.readShorts produces.
     */
    public static native void processAudio(short[] buffer, int bufferSizeInShorts);

    public static native void processVideo(byte[] data, int len,
                                                 int rotation, int format, int width, int height);

    public static native int putVideoData(ByteBuffer yuvData, int len, int rotation);

    public static native int putVoiceData(ByteBuffer pcmData, int len, int flag);

    public static native int initializeAndroidGlobals(Object context, boolean init_hardware_video_codecs,
            boolean video_hw_decoder_factory,
            boolean opensl_input);

    /**
     * Raw list of WeakReference<RTCEngineEventListener>. Entries whose listener has been collected
     * stay in it until unRegisterAllEventListeners clears the list.
     */
    private static List mEventListeners = new ArrayList();
    /**
     * Single slots: a new listener replaces the old one, and passing null stops delivery.
     */
    private static VideoRawDataListener mVideoRawDataListener = null;
    private static AudioRawDataListener mAudioRawDataListener = null;

    public static void registerEventListener(RTCEngineEventListener listener) {
        // the list holds weak references, so compare against the referents
        for (Object reference : mEventListeners) {
            if (((WeakReference) reference).get() == listener) {
                return;
            }
        }
        // Duplicates are rejected by identity, so registering the same listener twice still gives
        // one callback per event.
        mEventListeners.add(new WeakReference(listener));
    }

    public static void unRegisterAllEventListeners() {
        // Drops every entry, live or collected; this class offers no way to remove a single
        // listener.
        mEventListeners.clear();
    }

    public static void setVideoRawDataListener(VideoRawDataListener listener) {
        mVideoRawDataListener = listener;
    }

    public static void setAudioRawDataListener(AudioRawDataListener listener) {
        mAudioRawDataListener = listener;
    }

    @CalledByNative
    public static void onRegister(int err) {

        // Entries whose listener has been collected are skipped. The reference is read once, so a
        // collection between the check and the call cannot hand it null. The same pattern repeats
        // in every dispatch method below.
        Iterator it = mEventListeners.iterator();

        while(it.hasNext()) {
            WeakReference<RTCEngineEventListener> listener = (WeakReference<RTCEngineEventListener>) it.next();
            RTCEngineEventListener target = listener.get();
            if(target != null) {
                target.onRegister(err);
            }
        }

    }

    @CalledByNative
    public static void onUnregister(int err) {

        if(DEBUG) Log.d("NativeRTC", "onUnregister, " + err);

        Iterator it = mEventListeners.iterator();

        while(it.hasNext()) {
            WeakReference<RTCEngineEventListener> listener = (WeakReference<RTCEngineEventListener>) it.next();
            RTCEngineEventListener target = listener.get();
            if(target != null) {
                target.onUnregister(err);
            }
        }

    }

    /**
     * Native onStartCall maps to the listener's onCallStart, with err passed through unchanged.
     */
    @CalledByNative
    public static void onStartCall(int err) {

        if(DEBUG) Log.d("NativeRTC", "onStartCall, " + err);

        Iterator it = mEventListeners.iterator();

        while(it.hasNext()) {
            WeakReference<RTCEngineEventListener> listener = (WeakReference<RTCEngineEventListener>) it.next();
            RTCEngineEventListener target = listener.get();
            if(target != null) {
                target.onCallStart(err);
            }
        }

    }

    /**
     * Native onStopCall maps to the listener's onCallStop, with err passed through unchanged.
     */
    @CalledByNative
    public static void onStopCall(int err) {

        if(DEBUG) Log.d("NativeRTC", "onStopCall, " + err);

        Iterator it = mEventListeners.iterator();

        while(it.hasNext()) {
            WeakReference<RTCEngineEventListener> listener = (WeakReference<RTCEngineEventListener>) it.next();
            RTCEngineEventListener target = listener.get();
            if(target != null) {
                target.onCallStop(err);
            }
        }

    }

    /**
     * Maps to onIncomingCall, with fromUser passed as given.
     */
    @CalledByNative
    public static void onIncommingCall(String fromUser) {

        if(DEBUG) Log.d("NativeRTC", "onIncommingCall, " + fromUser);

        Iterator it = mEventListeners.iterator();

        while(it.hasNext()) {
            WeakReference<RTCEngineEventListener> listener = (WeakReference<RTCEngineEventListener>) it.next();
            RTCEngineEventListener target = listener.get();
            if(target != null) {
                target.onIncomingCall(fromUser);
            }
        }

    }

    /**
     * Only logs the render id; no listener is notified.
     */
    @CalledByNative
    public static void onNotifyVideoStreamRenderID(int renderID) {
        if(DEBUG) Log.d("NativeRTC", "onNotifyVideoStreamRenderID, " + renderID);
    }

    /**
     * Hands the same array to the video listener without copying it; nothing happens when no
     * listener is set.
     */
    @CalledByNative
    public static void onVideoRawData(byte[] data, int width, int height, int rotation) {

        if(mVideoRawDataListener != null) {
            mVideoRawDataListener.onVideoRawData(data, width, height, rotation);
        }

    }

    /**
     * Goes only to the audio listener, never to the registered event listeners.
     */
    @CalledByNative
    public static void onAudioRawData(byte[] data, int len, long timestamp) {

        if(mAudioRawDataListener != null) {
            mAudioRawDataListener.onRTCAudioRawData(data, len, timestamp);
        }

    }

    /**
     * Takes no arguments, so listeners learn that an error occurred but get no detail.
     */
    @CalledByNative
    public static void onServiceError() {
        Iterator it = mEventListeners.iterator();
        while(it.hasNext()) {
            WeakReference<RTCEngineEventListener> listener = (WeakReference<RTCEngineEventListener>) it.next();
            RTCEngineEventListener target = listener.get();
            if(target != null) {
                target.onServiceError();
            }
        }
    }

    /**
     * channelStatus comes from native code and is forwarded unchanged.
     */
    @CalledByNative
    public static void onDataChannelConnectChange(int channelStatus) {
        Iterator it = mEventListeners.iterator();
        while(it.hasNext()) {
            WeakReference<RTCEngineEventListener> listener = (WeakReference<RTCEngineEventListener>) it.next();
            RTCEngineEventListener target = listener.get();
            if(target != null) {
                target.onDataChannelConnectChange(channelStatus);
            }
        }
    }


    /**
     * Fans out to onAuthFailed on each live listener, like the callbacks above.
     */
    public static void onAuthFailed() {
        Iterator it = mEventListeners.iterator();
        while(it.hasNext()) {
            WeakReference<RTCEngineEventListener> listener = (WeakReference<RTCEngineEventListener>) it.next();
            RTCEngineEventListener target = listener.get();
            if(target != null) {
                target.onAuthFailed();
            }
        }
    }
}
