/*
 * Receives each signed JSON record from LogReportManager, as one string.
 */
package com.ralviria.recordlib.service.stats;

public interface OnLogEventListener {
    /**
     * @param record 一条 JSON 日志
     */
    void onLogEvent(String record);
}
