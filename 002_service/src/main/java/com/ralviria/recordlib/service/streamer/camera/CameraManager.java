/*
 * Finds camera ids by facing and keeps at most one opened device at a time behind a lazily created
 * singleton. getInstance gives the shared manager. open releases any held device before opening
 * the requested id, and release frees it. Both lock the manager, so one thread cannot free a
 * device while another is opening one.
 */
package com.ralviria.recordlib.service.streamer.camera;

import android.hardware.Camera;

/**
 * Finds the front and back cameras and holds the one device opened through it. The ids are looked
 * up on every call, so they follow the cameras the platform reports at that time.
 */
public class CameraManager {
    /**
     * Created lazily by getInstance, whose lock keeps two threads from creating two managers.
     */
    private static CameraManager instance;
    /**
     * Null when nothing is held; only read or changed under the manager's lock.
     */
    private CameraDeviceManager.CameraProxy openedDevice;

    private CameraManager() {
    }

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    /**
     * @return the id of the first front-facing camera, or -1 if there is none
     */
    public int getFrontCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * @return the id of the first back-facing camera, or -1 if there is none
     */
    public int getBackCameraId() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Scans ids 0 up to the reported count and returns the first match, reusing one CameraInfo.
     * With a back camera at 0 and a front one at 1, front gives 1 and back gives 0.
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens a camera and keeps it as the opened device. A device opened before is released first,
     * because one camera is held at a time. Throws the platform's RuntimeException on failure.
     */
    synchronized CameraDeviceManager.CameraProxy open(int cameraId) {
        release();
        // If Camera.open throws, openedDevice is already null from release above, so no stale
        // proxy is left behind.
        openedDevice = new CameraDeviceManager.CameraProxy(Camera.open(cameraId));
        return openedDevice;
    }

    /**
     * Releases the opened device, if any.
     */
    public synchronized void release() {
        if (openedDevice != null) {
            openedDevice.release();
            openedDevice = null;
        }
    }
}
