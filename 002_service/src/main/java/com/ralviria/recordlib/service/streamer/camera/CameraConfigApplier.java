/*
 * Static helpers for opening and configuring a camera for streaming. apply copies the config's
 * front-camera choice into CameraSharedData, and openCamera checks device policy before opening
 * through CameraManager. The apply* methods write NV21 format, a preview size and a pinned fps
 * range into the given Camera.Parameters, which still have to be set on the camera to take effect.
 * getStreamSize takes the encoded size from the same presets.
 */
package com.ralviria.recordlib.service.streamer.camera;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;

import java.util.List;

/**
 * Applies a stream config to the camera: which camera, preview format, size and fps range.
 */
public class CameraConfigApplier {

    /**
     * Video size presets by video resolution 0..3 (landscape, as the camera reports sizes).
     */
    private static final int[][] SIZE_PRESETS = {{640, 360}, {856, 480}, {960, 540}, {1280, 720}};

    public static void apply(KSYStreamerConfig config) {
        // Only the facing flag is applied here; size and fps come from the apply* methods.
        CameraSharedData.isFrontCamera = config.getDefaultFront();
    }

    /**
     * Opens a camera and registers it with CameraManager as the opened device.
     *
     * @throws CameraDisabledException when a device policy disables the cameras
     * @throws CameraHardwareException when the camera cannot be opened
     */
    public static CameraDeviceManager.CameraProxy openCamera(Context context, int cameraId)
            throws CameraHardwareException, CameraDisabledException {
        DevicePolicyManager policyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // getCameraDisabled(null) covers all admins; a missing policy service is treated as
        // allowing the camera.
        if (policyManager != null && policyManager.getCameraDisabled(null)) {
            throw new CameraDisabledException();
        }
        try {
            // Any RuntimeException from opening becomes the checked CameraHardwareException, so
            // callers must handle it.
            return CameraManager.getInstance().open(cameraId);
        } catch (RuntimeException e) {
            throw new CameraHardwareException(e);
        }
    }

    /**
     * @return the display rotation in degrees: 0, 90, 180 or 270
     */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // ROTATION_0 and any other value give 0.
            default:
                return 0;
        }
    }

    /**
     * @return the Configuration.ORIENTATION_* value of the context's resources
     */
    public static int getActivityOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static void applyPreviewFormat(Camera.Parameters parameters) {
        parameters.setPreviewFormat(ImageFormat.NV21);
    }

    /**
     * Sets the supported preview size nearest to the preset of the config's video resolution.
     *
     * @return the size set, or null when the device lists none
     */
    public static Camera.Size applyPreviewSize(KSYStreamerConfig config, Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int resolution = config.getVideoResolution();
        // An out-of-range resolution falls back to preset 0 (640x360) here, whereas getStreamSize
        // uses the target size.
        int[] preset = SIZE_PRESETS[resolution >= 0 && resolution < SIZE_PRESETS.length ? resolution : 0];
        Camera.Size best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Sum of the absolute differences: against 856x480, 800x480 scores 56 and 960x540
            // scores 164, so 800x480 wins; ties keep the earlier size.
            int distance = Math.abs(size.width - preset[0]) + Math.abs(size.height - preset[1]);
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        // best is set by now, since the list is non-empty and every distance is below
        // Integer.MAX_VALUE.
        parameters.setPreviewSize(best.width, best.height);
        return best;
    }

    /**
     * The stream size of a video resolution: presets 0 to 3 in portrait, any other value the
     * target size; swapped at orientation 0 or 180, so preset 1 becomes 856x480.
     *
     * @return {width, height}
     */
    public static int[] getStreamSize(int resolution, int orientation) {
        int width = CameraSharedData.targetWidth;
        int height = CameraSharedData.targetHeight;
        if (resolution >= 0 && resolution < SIZE_PRESETS.length) {
            // Presets are landscape, so width and height are swapped to portrait: preset 2 gives
            // 540x960 before the orientation check.
            width = SIZE_PRESETS[resolution][1];
            height = SIZE_PRESETS[resolution][0];
        }
        // At 90 or 270 the portrait size stays (preset 1 gives 480x856); a target size is swapped
        // the same way at 0 or 180.
        if (orientation % 180 == 0) {
            return new int[] {height, width};
        }
        return new int[] {width, height};
    }

    /**
     * Pins the preview to the frame rate when the best range holds it, else to the range's upper
     * bound. The values are frame rates times 1000: 15 fps in [7000, 30000] gives 15000..15000,
     * in [30000, 30000] it gives 30000..30000.
     *
     * @return the range chosen, or null when the device lists none
     */
    public static int[] applyFpsRange(Camera.Parameters parameters, int frameRate) {
        List<int[]> fpsListRange = null;
        try {
            fpsListRange = parameters.getSupportedPreviewFpsRange();
        } catch (Exception e) {
        }
        int[] fpsRange = chooseFpsRange(fpsListRange);
        int normalfps = frameRate * 1000;
        if (fpsRange != null) {
            // Only the range with the highest maximum is tested; a lower range that holds the rate
            // is never considered.
            if (fpsRange[1] >= normalfps && fpsRange[0] <= normalfps) {
                parameters.setPreviewFpsRange(normalfps, normalfps);
            } else {
                parameters.setPreviewFpsRange(fpsRange[1], fpsRange[1]);
            }
        }
        return fpsRange;
    }

    /**
     * @return the range with the highest maximum (the first of equals), or null for none
     */
    private static int[] chooseFpsRange(List<int[]> ranges) {
        if (ranges == null) {
            return null;
        }
        int[] best = null;
        for (int[] range : ranges) {
            // The minimum plays no part, so [7000, 30000] and [30000, 30000] tie and the earlier
            // one wins.
            if (best == null || range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                    > best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]) {
                best = range;
            }
        }
        return best;
    }
}
