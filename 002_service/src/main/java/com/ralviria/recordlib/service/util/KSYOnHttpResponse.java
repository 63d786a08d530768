/*
 * Callback that receives an HTTP response as an integer id and a message.
 */
package com.ralviria.recordlib.service.util;

public interface KSYOnHttpResponse {
    void onHttpResponse(int id, String message);
}
