/*
 * Immutable result that HttpRequest passes to its listener. The body is null unless the status was
 * 200.
 */
package com.ralviria.recordlib.service.util.https;

/**
 * Status code and body of one answered request. Only a 200 answer has a body; a request that
 * could not connect has status -1.
 */
public class HttpResponse {

    private final int mStatusCode;
    private final String mBody;

    /**
     * Package-private, so only classes in this package create responses.
     */
    HttpResponse(int statusCode, String body) {
        mStatusCode = statusCode;
        mBody = body;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getBody() {
        return mBody;
    }
}
