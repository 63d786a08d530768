/*
 * Binds native reverb calls that share a long handle: create for a sample rate, then setLevel and
 * process on that handle, then delete. The static block loads the library before any of them runs.
 */
package com.ralviria.recordlib.service.util.audio;

import com.ralviria.recordlib.service.streamer.VideoFrame;

/**
 * Reverb of 16-bit mono PCM in libreverb. Levels run from 0 (dry) to 6.
 */
public class ReverbUtils {

    static {
        VideoFrame.loadLibrary();
    }

    public static native long create(int sampleRate);

    public static native void setLevel(long handle, int level);

    /**
     * Processes count samples of data in place and returns data.
     */
    public static native short[] process(long handle, short[] data, int count);

    public static native void delete(long handle);
}
