/*
 * Queries Camera.getCameraInfo for a camera id on each call and combines its mounting angle and
 * facing with a rotation. getPreviewDegrees takes getDisplayOrientation's result as its input.
 */
package com.ralviria.recordlib.service.hardware.util;

import android.hardware.Camera;

/**
 * Camera orientation arithmetic from the camera's mounting angle and facing.
 */
public class OrientationUtils {

    /**
     * Degrees to pass to Camera.setDisplayOrientation for a display rotated by rotationDeg.
     * The front camera's result is mirrored.
     */
    public static int getDisplayOrientation(int rotationDeg, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front: add, then take the complement to undo the mirror; orientation 270 with
            // rotation 0 gives 90, with rotation 90 gives 0.
            return (360 - (info.orientation + rotationDeg) % 360) % 360;
        }
        // Back: subtract, with +360 keeping the sum non-negative; orientation 90 with rotation 270
        // gives 180.
        return (info.orientation - rotationDeg + 360) % 360;
    }

    /**
     * Rotation of the preview frames: the display orientation for the back camera, turned by a
     * further 180 degrees for the front camera.
     */
    public static int getPreviewDegrees(int displayOrientation, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A display orientation of 90 gives 270, and 270 gives 90.
            return (displayOrientation + 180) % 360;
        }
        return displayOrientation;
    }
}
