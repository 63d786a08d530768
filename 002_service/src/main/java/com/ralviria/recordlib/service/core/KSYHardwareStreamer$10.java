package com.ralviria.recordlib.service.core;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.util.https.HttpResponse;
import com.ralviria.recordlib.service.util.https.HttpResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

class KSYHardwareStreamer$10 implements HttpResponseListener {

    KSYHardwareStreamer$10(KSYHardwareStreamer streamer){
        this.streamer = streamer;
    }
    final KSYHardwareStreamer streamer;
    @Override
    public void onHttpResponse(HttpResponse httpResponse) {
        if (httpResponse.getStatusCode() == 200) {
            try {
                JSONObject reply = new JSONObject(httpResponse.getBody());
                final String token = (String) reply.get("token");
                final String sipUid = (String) reply.get("sip_uid");
                final String domain = (String) reply.get("domain");
                final String turnServer = (String) reply.get("turn_server");
                final String turnPort = (String) reply.get("turn_port");
                final String turnUser = (String) reply.get("turn_user");
                final String turnPassword = (String) reply.get("turn_password");
                final String turnUrl = "turn:" + turnServer + ":" + turnPort;
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(sipUid)
                        || TextUtils.isEmpty(domain)) {
                    NativeRTC.onAuthFailed();
                    return;
                }
                streamer.mRTCService.submit(new Runnable() {
                    @Override
                    public void run() {
                        NativeRTC.initializeAndroidGlobals(streamer.mActivity, true, true,false);
                        NativeRTC.init("sip:" + domain, true,
                                Build.MANUFACTURER.contains("Xiaomi") || streamer.mConfig.isEnableTLS(),
                                CameraSharedData.actualWidth, CameraSharedData.actualHeight,
                                streamer.mConfig.getRTCFps(), streamer.mConfig.getRTCVideoBitrate() * 1024,
                                streamer.mConfig.getRTCAudioSampleRate(), turnUrl,
                                turnUser, turnPassword);
                        streamer.mRTCState.set(1);
                        NativeRTC.register(sipUid, domain, token);
                    }
                });
            } catch (JSONException e) {
                Log.e("KSYHardwareStreamer", "RTC init failed ");
                e.printStackTrace();
                NativeRTC.onAuthFailed();
            }

        } else {
            NativeRTC.onAuthFailed();
        }
    }
}
