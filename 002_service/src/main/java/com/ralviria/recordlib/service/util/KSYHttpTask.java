package com.ralviria.recordlib.service.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one GET request on the caller's thread (the JVM proxy settings apply) and hands the body
 * of a 200 answer to the callback. Other answers and failures are only logged.
 */
public class KSYHttpTask {

    private static final String TAG = "KSYHttpTask";
    private static final int TIMEOUT = 5000;

    private final KSYHttpRequestCallback mCallback;

    public KSYHttpTask(KSYHttpRequestCallback callback) {
        mCallback = callback;
    }

    public void execute(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "request " + url + " answered " + code);
                return;
            }
            String body = readAll(connection.getInputStream());
            if (mCallback != null) {
                mCallback.onRequest(body);
            }
        } catch (IOException e) {
            Log.e(TAG, "request " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
