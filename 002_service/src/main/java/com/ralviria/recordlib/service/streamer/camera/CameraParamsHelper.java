package com.ralviria.recordlib.service.streamer.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks focus, white balance and antibanding modes the device supports.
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
        if (modes == null || modes.isEmpty()) {
            return;
        }
        String mode;
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            mode = Camera.Parameters.FOCUS_MODE_AUTO;
        } else {
            mode = modes.get(0);
        }
        parameters.setFocusMode(mode);
        focusMode = mode;
    }

    /**
     * Auto white balance if supported.
     */
    public static void applyWhiteBalance(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedWhiteBalance();
        if (modes != null && modes.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
    }

    /**
     * Auto antibanding if supported.
     */
    public static void applyAntibanding(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedAntibanding();
        if (modes != null && modes.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }
    }
}
