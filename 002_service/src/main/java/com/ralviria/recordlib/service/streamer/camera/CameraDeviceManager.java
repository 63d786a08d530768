/*
 * Wraps one opened android.hardware.Camera in CameraProxy, which forwards each call straight to
 * the device and adds a touch focus routine built from several device calls. The proxy constructor
 * and release are package-private. So CameraManager.open is where a proxy is made and
 * CameraManager.release is where its device is freed. Callers outside the package only use the
 * forwarding methods.
 */
package com.ralviria.recordlib.service.streamer.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.ralviria.recordlib.service.util.CameraController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds {@link CameraProxy}, the wrapper of an opened camera device.
 */
public class CameraDeviceManager {

    /**
     * Forwards each call to one opened camera device.
     */
    public static class CameraProxy implements CameraController {
        /**
         * 1000 is the highest weight a Camera.Area accepts; with a single area the weight only has
         * to be in range.
         */
        private static final int FOCUS_AREA_WEIGHT = 1000;
        private final Camera camera;

        /**
         * Package-private, so only code in this package, CameraManager.open here, builds a proxy
         * around a device it has opened.
         */
        CameraProxy(Camera camera) {
            this.camera = camera;
        }

        @Override
        public Camera getCamera() {
            return camera;
        }

        /**
         * The platform returns a new Parameters copy on each call, so edits to it change nothing
         * on the device until they are passed to setParameters or trySetParameters.
         */
        public Camera.Parameters getParameters() {
            return camera.getParameters();
        }

        public void setParameters(Camera.Parameters parameters) {
            camera.setParameters(parameters);
        }

        /**
         * @return false when the device rejects the parameters
         */
        public boolean trySetParameters(Camera.Parameters parameters) {
            // The platform throws RuntimeException when the device refuses a value, so callers can
            // try a set of modes and fall back when false comes back.
            try {
                camera.setParameters(parameters);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }

        public void cancelAutoFocus() {
            camera.cancelAutoFocus();
        }

        public void autoFocus(Camera.AutoFocusCallback callback) {
            camera.autoFocus(callback);
        }

        public void setErrorCallback(Camera.ErrorCallback callback) {
            camera.setErrorCallback(callback);
        }

        public void setDisplayOrientation(int degrees) {
            camera.setDisplayOrientation(degrees);
        }

        public void setPreviewDisplay(SurfaceHolder holder) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                // The IOException is rethrown unchecked, so callers of this and
                // setPreviewDisplayAsync need no checked handling.
                throw new RuntimeException(e);
            }
        }

        /**
         * The device takes the display from any thread, so this is the same call as
         * setPreviewDisplay.
         */
        public void setPreviewDisplayAsync(SurfaceHolder holder) {
            setPreviewDisplay(holder);
        }

        public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            // Frames then go only into arrays queued by addCallbackBuffer; each frame uses up one
            // queued array, which has to be queued again to keep frames coming.
            camera.setPreviewCallbackWithBuffer(callback);
        }

        public void addCallbackBuffer(byte[] buffer) {
            camera.addCallbackBuffer(buffer);
        }

        public void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
            camera.setZoomChangeListener(listener);
        }

        @Override
        public void startPreview() {
            camera.startPreview();
        }

        @Override
        public void stopPreview() {
            camera.stopPreview();
        }

        /**
         * Focuses and meters on the rect (camera coordinates, -1000..1000) in auto focus mode,
         * then runs one focus pass.
         */
        @Override
        public void setFocusArea(Rect rect) {
            // Works on a fresh copy of the parameters; nothing reaches the device until
            // setParameters below.
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add(new Camera.Area(rect, FOCUS_AREA_WEIGHT));
            // Areas are set only when the device reports room for at least one, since a device
            // with a maximum of 0 would refuse them in setParameters.
            if (parameters.getMaxNumFocusAreas() > 0) {
                parameters.setFocusAreas(areas);
            }
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(areas);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Auto mode makes the autoFocus call below a single pass; the mode stays auto
            // afterwards, replacing any continuous mode chosen before, such as by
            // CameraParamsHelper.applyFocusMode, until another mode is set.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(parameters);
            // The result is ignored; the areas stay set on the device for later focus and
            // metering.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        }

        void release() {
            // After this the wrapped device cannot be used again; CameraManager drops its
            // reference right after calling it.
            camera.release();
        }
    }
}
