/*
 * Chooses camera modes on a Camera.Parameters object without applying it. Each method checks the
 * device's supported list before setting a value, so the caller's later setParameters does not
 * carry an unsupported mode. Callers fetch parameters, run the apply methods they want, then set
 * them on the device.
 */
package com.ralviria.recordlib.service.streamer.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks flash, focus, white balance and antibanding modes the device supports.
 */
public class CameraParamsHelper {
    /**
     * The focus mode last applied, null before any.
     */
    public static String focusMode;

    /**
     * Continuous video focus if supported, else auto, else the first supported mode.
     */
    public static void applyFocusMode(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFocusModes();
        // With no list, the parameters and focusMode are both left as they were.
        if (modes == null || modes.isEmpty()) {
            return;
        }
        String mode;
        // For example, a list of auto and macro gives auto, and a list holding only fixed gives
        // fixed.
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            mode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else {
            mode = modes.get(0);
        }
        parameters.setFocusMode(mode);
        // Recorded when chosen, not when the device accepts it; the caller still has to apply the
        // parameters.
        focusMode = mode;
    }

    /**
     * Sets the torch flash mode, or off, when the camera lists it.
     *
     * @return false, with nothing set, when the camera lists no such mode
     */
    public static boolean applyFlashMode(Camera.Parameters parameters, boolean on) {
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        // A camera with no flash unit may report null here.
        if (null == supportedFlashModes || supportedFlashModes.size() == 0) {
            return false;
        }
        // A mode is set only when the requested one is listed; on with a list of off and auto sets
        // nothing and returns false.
        if (on && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else if (!on && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Auto white balance if supported.
     */
    public static void applyWhiteBalance(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedWhiteBalance();
        // When auto is not listed, the parameters keep whatever value they already had.
        if (modes != null && modes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
    }

    /**
     * Auto antibanding if supported.
     */
    public static void applyAntibanding(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedAntibanding();
        // When auto is not listed, the parameters keep whatever value they already had.
        if (modes != null && modes.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }
    }
}
