/*
 * Callback that KSYHttpTask calls with the body of a successful response.
 */
package com.ralviria.recordlib.service.util;

public interface KSYHttpRequestCallback {
    /**
     * Receives the body of a request that was answered with status 200.
     */
    void onRequest(String body);
}
