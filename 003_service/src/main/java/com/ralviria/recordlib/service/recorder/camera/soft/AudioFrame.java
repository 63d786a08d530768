/*
 * Carries one read of PCM samples, how many of them are valid, and their time offset.
 */
package com.ralviria.recordlib.service.recorder.camera.soft;

/**
 * 输入至队列的音频帧
 * @hide
 */
public class AudioFrame {
    public long timestamp;
    public int count;
    public short[] data;
}
