/*
 * Receives each HttpResponse on the thread HttpRequest.execute() started.
 */
package com.ralviria.recordlib.service.util.https;

public interface HttpResponseListener {
    /**
     * Called on the request's thread once the request is answered or has failed.
     */
    void onHttpResponse(HttpResponse response);
}
