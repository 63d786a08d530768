/*
 * Reports each camera device error as a status event through the shared StreamStatusEventHandler
 * instead of throwing, so status listeners decide how to react.
 */
package com.ralviria.recordlib.service.streamer.camera;

import android.hardware.Camera;

import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;

/**
 * Turns a camera device error into status -2001; the platform's error code goes in arg1.
 */
public class CameraStateCallback implements Camera.ErrorCallback {
    private static final int CAMERA_HARDWARE_ERROR = -2001;

    @Override
    public void onError(int error, Camera camera) {
        StreamStatusEventHandler.getInstance().emitEvent(CAMERA_HARDWARE_ERROR, error, 0, null);
    }
}
