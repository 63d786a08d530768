/*
 * Checked exception with no message or cause, signalling that camera use is blocked by policy.
 */
package com.ralviria.recordlib.service.streamer.camera;

/**
 * Thrown when a device policy has disabled the cameras.
 */
public class CameraDisabledException extends Exception {
    private static final long serialVersionUID = 1L;

    public CameraDisabledException() {
        super();
    }
}
