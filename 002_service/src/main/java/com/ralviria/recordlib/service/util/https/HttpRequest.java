/*
 * Fetches one URL with GET off the caller's thread. The setters only store fields, so all of them
 * must be called before execute(). execute() starts a thread that runs request() and passes its
 * HttpResponse to the listener. The listener must be set, because run() calls it without a check.
 * request() turns every IOException, a malformed URL included, into status -1 and always
 * disconnects.
 */
package com.ralviria.recordlib.service.util.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET request. execute() sends it on a background thread and hands the answer to the
 * response listener: the body of a 200 answer, else only the status; a failed connection gives
 * status -1.
 */
public class HttpRequest {

    private HttpResponseListener mResponseListener;
    /**
     * Timeouts are in milliseconds. Left unset they are passed on as 0, which HttpURLConnection
     * takes as no timeout.
     */
    private int mConnectTimeout;
    private int mReadTimeout;
    private String mUrl;

    public void setResponseListener(HttpResponseListener listener) {
        mResponseListener = listener;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mResponseListener.onHttpResponse(request());
            }
        }, "HttpRequest").start();
    }

    private HttpResponse request() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(mConnectTimeout);
            connection.setReadTimeout(mReadTimeout);
            // getResponseCode connects and sends the request. A non-200 status returns before the
            // body stream is opened.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new HttpResponse(code, null);
            }
            return new HttpResponse(code, readAll(connection.getInputStream()));
        } catch (IOException e) {
            return new HttpResponse(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Collects every byte before decoding as UTF-8, so a character split across two 4096-byte
     * reads still decodes whole. The stream is closed even when a read throws.
     */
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
