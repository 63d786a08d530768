/*
 * Declares one callback, onDummySurfaceCreated, with no arguments and no result.
 */
package com.ralviria.recordlib.service.streamer;

public interface StreamerControl {
    void onDummySurfaceCreated();
}
