/*
 * Process-wide camera and preview settings kept in static fields. Writes to the volatile fields
 * are seen by reads on other threads, while the plain fields carry no such guarantee. printInfo
 * formats a subset of them for logging.
 */
package com.ralviria.recordlib.service.streamer.camera;

import android.content.res.Configuration;

import java.io.Serializable;

/**
 * Holds state in static fields, so every caller sees the same values, and serializing an instance
 * writes none of them.
 */
public class CameraSharedData implements Serializable {
    private static final long serialVersionUID = 7690469988409615501L;

    public static int displayWidth;
    public static int displayHeight;

    public static int previewWidth;
    public static int previewHeight;
    public static int previewDegrees;
    /**
     * Stays undefined until a caller stores a Configuration orientation.
     */
    public static int activityOrientation = Configuration.ORIENTATION_UNDEFINED;

    public static volatile boolean isFrontCamera;
    public static volatile int cameraId;
    public static volatile int displayOrientationForCamera;
    public static volatile int targetWidth;
    public static volatile int targetHeight;
    public static volatile int actualWidth;
    public static volatile int actualHeight;

    /**
     * activityOrientation is not included in this output.
     */
    public static String printInfo() {
        // Reads each field separately without locking, so the values can come from different
        // updates.
        StringBuilder buffer = new StringBuilder();
        buffer.append("CameraSharedData{");
        buffer.append("previewWidth=").append(previewWidth);
        buffer.append(", previewHeight=").append(previewHeight);
        buffer.append(", previewDegrees=").append(previewDegrees);
        buffer.append(", displayWidth=").append(displayWidth);
        buffer.append(", displayHeight=").append(displayHeight);
        buffer.append('}');
        return buffer.toString();
    }
}
