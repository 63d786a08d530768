/*
 * Pairs a native frame with its capture offset in ms, its size and its rotation.
 */
package com.ralviria.recordlib.service.recorder.camera.soft;

import com.ralviria.recordlib.service.recorder.Frame;

/**
 * @hide
 */
public class VideoFrame {

    public long timestamp;
    public int degrees;
    public Frame frame;
    public int width;
    public int height;
}
