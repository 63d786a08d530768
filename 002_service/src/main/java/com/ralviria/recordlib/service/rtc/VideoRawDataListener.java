/*
 * Callback that receives raw video frame bytes with their size and rotation.
 */
package com.ralviria.recordlib.service.rtc;

public interface VideoRawDataListener {
    void onVideoRawData(byte[] data, int width, int height, int rotation);
}
