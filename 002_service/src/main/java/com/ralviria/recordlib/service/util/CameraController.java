package com.ralviria.recordlib.service.util;

import android.graphics.Rect;
import android.hardware.Camera;

/**
 * Camera controller は、カメラをコントロールする目的として
 */
public interface CameraController {
    /**
     * カメラのプレビュを開始
     */
    void startPreview();

    /**
     * フォーカスの領域を設定
     */
    void setFocusArea(Rect rect);

    /**
     * カメラプレビューを停止
     */
    void stopPreview();

    /**
     * カメラオブジェクトを戻す
     */
    Camera getCamera();
}
