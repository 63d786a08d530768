/*
 * Callback for preview frames: NV21 bytes, frame size and a streaming flag.
 */
package com.ralviria.recordlib.service.streamer;

/**
 * 预览帧回调, data 为 NV21 格式
 */
public interface OnPreviewFrameListener {
    void onPreviewFrame(byte[] data, int width, int height, boolean isStreaming);
}
