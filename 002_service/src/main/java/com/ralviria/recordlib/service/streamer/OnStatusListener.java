/*
 * LogReportManager registers one to turn status codes into log records.
 */
package com.ralviria.recordlib.service.streamer;

/**
 * 推流状态回调, what 为 {@link RecorderConstants} 中的状态码
 */
public interface OnStatusListener {
    void onStatus(int what, int arg1, int arg2, String msg);
}
