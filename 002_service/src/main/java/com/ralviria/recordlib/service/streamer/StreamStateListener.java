/*
 * Callbacks for stream start and stop, size changes and per-frame texture results.
 */
package com.ralviria.recordlib.service.streamer;

public interface StreamStateListener {
    void onStart();
    void onStop();
    void onSizeChange(int width, int height);
    int onFrameResult(int textureId, int width, int height);
}
