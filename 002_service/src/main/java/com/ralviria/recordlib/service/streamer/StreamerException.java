/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.ralviria.recordlib.service.streamer;

/**
 * Thrown by the native streamer when a frame cannot be sent.
 */
public class StreamerException extends RuntimeException {
    public StreamerException(String message) {
        super(message);
    }
}
