package com.ralviria.recordlib.service.rtc;

/**
 * Callbacks run synchronously from NativeRTC dispatch. NativeRTC keeps only a weak reference, so
 * the caller must hold a strong one to keep receiving events.
 */
public interface RTCEngineEventListener {

    /*
    * notify the err code of register
    * */
    void onRegister(int err);

    /*
    *  notify the err code of unRegister
    * */
    void onUnregister(int err);

    /*
    * notify the err code of startCall
    * */
    void onCallStart(int err);

    /*
    * notify the err code of stopCall
    * */
    void onCallStop(int err);

    /*
    * notify the caller of an incoming call
    * */
    void onIncomingCall(String fromUser);

    /*
    * notify a service error
    * */
    void onServiceError();

    /*
    * notify the status of data channel
    * */
    void onDataChannelConnectChange(int status);

    /*
    * notify auth failure of register
    * */
    void onAuthFailed();

}
