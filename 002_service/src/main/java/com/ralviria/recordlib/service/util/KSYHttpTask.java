/*
 * Builds one HttpRequest per execute call with equal connect and read timeouts, registers a
 * listener that checks the status, and starts it. Only a 200 answer reaches the callback.
 */
package com.ralviria.recordlib.service.util;

import android.util.Log;

import com.ralviria.recordlib.service.util.https.HttpRequest;
import com.ralviria.recordlib.service.util.https.HttpResponse;
import com.ralviria.recordlib.service.util.https.HttpResponseListener;

import java.net.HttpURLConnection;

/**
 * Runs one GET request through {@link HttpRequest} (the JVM proxy settings apply) and hands the
 * body of a 200 answer to the callback. Other answers and failures are only logged.
 */
public class KSYHttpTask {

    private static final String TAG = "KSYHttpTask";
    /**
     * Used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 5000;

    private final KSYHttpRequestCallback mCallback;

    public KSYHttpTask(KSYHttpRequestCallback callback) {
        mCallback = callback;
    }

    public void execute(final String url) {
        HttpRequest request = new HttpRequest();
        request.setConnectTimeout(TIMEOUT);
        request.setReadTimeout(TIMEOUT);
        request.setUrl(url);
        request.setResponseListener(new HttpResponseListener() {
            @Override
            public void onHttpResponse(HttpResponse response) {
                // Any other status, such as a redirect or 404, is logged with the url and dropped,
                // so the callback never hears about it.
                if (response.getStatusCode() != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "request " + url + " answered " + response.getStatusCode());
                } else {
                    // The callback is called without a null check, so it has to be given in the
                    // constructor.
                    mCallback.onRequest(response.getBody());
                }
            }
        });
        // The listener is set before execute, so an answer cannot arrive with no listener.
        request.execute();
    }
}
