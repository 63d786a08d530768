package com.ralviria.recordlib.service.core;

import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.util.KSYHttpRequestCallback;
import com.ralviria.recordlib.service.util.KSYHttpTask;

class KSYHardwareStreamer$12 implements Runnable {
    final String sipUid;
    KSYHardwareStreamer$12(KSYHardwareStreamer streamer, String sipUid){
        this.streamer=streamer;
        this.sipUid = sipUid;
    }
    final KSYHardwareStreamer streamer;
    @Override
    public void run() {
        KSYHttpTask mKSYHttpsTask = new KSYHttpTask(new KSYHttpRequestCallback
                () {
            @Override
            public void onRequest(final String s) {
                streamer.mRTCService.submit(new Runnable() {
                    @Override
                    public void run() {
                        NativeRTC.makeCall(sipUid, s, streamer.mConfig.getRTCUniqueName(),
                                streamer.mConfig.getRTCBandwidthUp(), streamer.mConfig.getRTCBandwidthDown());
                    }
                });
            }
        });
        mKSYHttpsTask.execute("http://call-service.example:6000/querydomain?sipuid=" + sipUid + streamer.mConfig.getRTCUniqueName());
    }
}
