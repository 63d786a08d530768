/*
 * Checked exception that carries the platform's failure as its cause, so callers can rethrow or
 * log it.
 */
package com.ralviria.recordlib.service.streamer.camera;

/**
 * Thrown when a camera device cannot be opened; the cause is the platform's failure.
 */
public class CameraHardwareException extends Exception {
    private static final long serialVersionUID = 1L;

    public CameraHardwareException(Throwable cause) {
        super(cause);
    }
}
