/*
 * Process-wide event bus. emitEvent delivers each status code to every OnStatusListener, then to
 * either the info listeners or the error listeners depending on the sign of the code. The audio
 * recorders reach the shared instance through getInstance and emit their failures on it. All list
 * access runs under the instance lock, and unInitInstance empties the lists before dropping the
 * singleton.
 */
package com.ralviria.recordlib.service.stats;

import com.ralviria.recordlib.service.streamer.OnStatusListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Event Handler for KSYStreamer
 */
public class StreamStatusEventHandler {
    private static final String TAG = "StreamStatusEventHandler";

    public interface OnStatusInfoListener {
        void onInfo(int what, int msg1, int msg2, String msg);
    }

    public interface OnStatusErrorListener {
        void onError(int what, int msg1, int msg2, String msg);
    }

    public static int STATUS_TYPE_INFO = 0;
    public static int STATUS_TYPE_ERROR = 1;

    private static StreamStatusEventHandler _instance = null;

    /**
     * These listeners receive every event whatever its sign, unlike the info and error lists.
     */
    private List mStatusListeners = new ArrayList();
    private List mStatusInfoListeners = new ArrayList();
    private List mStatusErrorListeners = new ArrayList();

    public static StreamStatusEventHandler getInstance() {
        synchronized (StreamStatusEventHandler.class) {
            if (_instance == null) {
                _instance = new StreamStatusEventHandler();
            }

            return _instance;
        }
    }

    /**
     * Requires an existing instance. The next getInstance creates a new, empty one, so listeners
     * must register again.
     */
    public static void unInitInstance() {
        _instance.release();
        _instance = null;
    }

    private StreamStatusEventHandler() {

    }

    private synchronized void release() {
        mStatusListeners.clear();
        mStatusInfoListeners.clear();
        mStatusErrorListeners.clear();
    }

    public synchronized void addOnStatusListener(OnStatusListener listener) {
        // There is no duplicate check: adding the same listener twice delivers each event to it
        // twice, and one remove drops only one entry.
        mStatusListeners.add(listener);
    }

    public synchronized void removeStatusListener(OnStatusListener listener){
        mStatusListeners.remove(listener);
    }

    public synchronized void addOnStatusErrorListener(OnStatusErrorListener listener) {
        mStatusErrorListeners.add(listener);
    }

    public synchronized void removeStatusErrorListener(OnStatusErrorListener listener){
        mStatusErrorListeners.remove(listener);
    }

    public synchronized void addOnStatusInfoListener(OnStatusInfoListener listener) {
        mStatusInfoListeners.add(listener);
    }

    public synchronized void removeStatusInfoListener(OnStatusInfoListener listener){
        mStatusInfoListeners.remove(listener);
    }

    public synchronized void emitEvent(int what, int msg1, int msg2, String msg) {
        int statusType = 0;

        // Zero counts as info: what = 0 goes to onInfo, and what = -1 goes to onError.
        if(what >= 0) {
            statusType = STATUS_TYPE_INFO;
        } else {
            statusType = STATUS_TYPE_ERROR;
        }

        // Iterating over a copy lets a status listener add or remove status listeners from inside
        // onStatus without disturbing this loop.
        Iterator<OnStatusListener> it = new ArrayList<OnStatusListener>(mStatusListeners).iterator();
        while(it.hasNext()) {
            OnStatusListener listener = it.next();
            listener.onStatus(what, msg1, msg2, msg);
        }

        if(statusType == STATUS_TYPE_INFO) {
            Iterator<OnStatusInfoListener> itStatusInfoListener = mStatusInfoListeners.iterator();
            while(itStatusInfoListener.hasNext()) {
                OnStatusInfoListener listener = itStatusInfoListener.next();
                listener.onInfo(what, msg1, msg2, msg);
            }
        } else {
            Iterator<OnStatusErrorListener> itStatusErrorListener = mStatusErrorListeners.iterator();
            while(itStatusErrorListener.hasNext()) {
                OnStatusErrorListener listener = itStatusErrorListener.next();
                listener.onError(what, msg1, msg2, msg);
            }
        }
    }

}
