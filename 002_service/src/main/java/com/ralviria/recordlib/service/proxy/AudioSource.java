/*
 * Contract for an audio capture source that is started, read into a caller's ByteBuffer, stopped
 * and released.
 */
package com.ralviria.recordlib.service.proxy;

import java.nio.ByteBuffer;

public interface AudioSource {
    int start();

    int stop();

    int release2();

    int read2(ByteBuffer audioData, int sizeInBytes);

    int getSampleRate();
}
