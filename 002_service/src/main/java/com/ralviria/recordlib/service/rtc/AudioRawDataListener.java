/*
 * Callback that receives raw audio bytes, their length and a timestamp.
 */
package com.ralviria.recordlib.service.rtc;

public interface AudioRawDataListener {
    void onRTCAudioRawData(byte[] data, int len, long timestamp);
}
