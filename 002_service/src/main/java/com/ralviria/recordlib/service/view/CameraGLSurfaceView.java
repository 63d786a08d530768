/*
 * A camera preview surface that turns a finger lift into a camera focus area. On ACTION_UP it gets
 * the camera controller and the preview rotation from the Streamer client, but only when its
 * config asks for manual focus. It then fits the preview size to the view's aspect ratio and maps
 * the touch into the camera's -1000..1000 space, rotated back by the preview angle. Nothing
 * happens until setClient is called, and the controller and angle stay cached between touches.
 */
package com.ralviria.recordlib.service.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralviria.recordlib.service.core.Streamer;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.util.CameraController;

public class CameraGLSurfaceView extends GLSurfaceView implements View.OnTouchListener {
    private static final int FOCUS_AREA_SIZE = 80;
    private static final String TAG = "CameraGLSurfaceView";
    private Streamer client = null;
    private CameraController cameraProxy;
    /**
     * The default angle is used only until a manual-focus touch replaces it with
     * CameraSharedData.previewDegrees.
     */
    private int rotateAngle = 70;
    /**
     * These are the half-extents of the -1000..1000 focus space that the view covers, and
     * calculateScaleSize recomputes them on each touch.
     */
    private int scaledWidth = 1000;
    private int scaledHeight = 1000;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Any action other than ACTION_UP returns true so the rest of the gesture keeps arriving,
        // while ACTION_UP itself returns false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (client != null && client.getConfig().isManualFocus()) {
                    cameraProxy = client.getCameraProxy();
                    rotateAngle = CameraSharedData.previewDegrees;
                }
                if (cameraProxy != null) {
                    cameraProxy.startPreview();

                    Camera camera = cameraProxy.getCamera();
                    camera.cancelAutoFocus();
                    Camera.Parameters params = camera.getParameters();
                    calculateScaleSize(params.getPreviewSize(), rotateAngle);
                    Rect focusRect = calculateFocusArea(event.getX(), event.getY());
                    cameraProxy.setFocusArea(focusRect);

                }
                break;

            default:
                return true;
        }
        return false;
    }

    public CameraGLSurfaceView(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public CameraGLSurfaceView setClient(Streamer c) {
        client = c;
        return this;
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (cameraProxy != null) {
            cameraProxy.startPreview();
        }
    }

    private void calculateScaleSize(Camera.Size previewSize, int rotateAngle) {
        int viewW = this.getWidth();
        int viewH = this.getHeight();
        int previewW;
        int previewH;
        float previewRatio;
        float viewRatio = (float) viewW / (float) viewH;

        // At 90 or 270 degrees the preview width and height are swapped, so its ratio is compared
        // in the view's orientation.
        if (rotateAngle % 180 == 0) {
            previewW = previewSize.width;
            previewH = previewSize.height;

        } else {
            previewW = previewSize.height;
            previewH = previewSize.width;
        }

        previewRatio = (float) previewW / (float) previewH;
        // With a 1080x1080 view (ratio 1) and a 1920x1080 preview at 90 degrees (ratio 0.5625),
        // scaledHeight becomes 562 and scaledWidth stays 1000.
        if (viewRatio > previewRatio) {
            scaledHeight = (int) (1000.0F * (previewW / viewRatio / previewH));
            scaledWidth = 1000;
        } else {
            scaledHeight = 1000;
            scaledWidth = (int) (1000.0F * (previewH * viewRatio / previewW));
        }
    }

    private Rect calculateFocusArea(float evtX, float evtY) {
        // Maps 0..width onto -scaledWidth..scaledWidth, so a tap at the centre gives 0.
        int scaledX = clamp(Float.valueOf((evtX / this.getWidth()) * scaledWidth * 2 - scaledWidth).intValue());
        int scaledY = clamp(Float.valueOf((evtY / this.getHeight()) * scaledHeight * 2 - scaledHeight).intValue());

        Matrix matrix = new Matrix();
        // Rotating by 360 minus the preview angle around the origin undoes the display rotation.
        matrix.postRotate(360 - rotateAngle, 0, 0);
        // Builds a square 160 units wide around the point, and the earlier clamp keeps it inside
        // ±1000.
        RectF focusRectF = new RectF(scaledX - FOCUS_AREA_SIZE, scaledY - FOCUS_AREA_SIZE,
                scaledX + FOCUS_AREA_SIZE, scaledY + FOCUS_AREA_SIZE);
        matrix.mapRect(focusRectF);
        Rect focusRect = new Rect();
        focusRectF.round(focusRect);
        return focusRect;
    }

    // Keeps the focus area inside the camera's -1000..1000 coordinate range.
    private int clamp(int s) {
        if (s < -1000 + FOCUS_AREA_SIZE) {
            return -1000 + FOCUS_AREA_SIZE;
        } else if (s > 1000 - FOCUS_AREA_SIZE) {
            return 1000 - FOCUS_AREA_SIZE;
        } else {
            return s;
        }
    }
}
