/*
 * Callback given size voice samples that returns the array to use afterwards.
 */
package com.ralviria.recordlib.service.util.audio;

public interface OnPipMixerListener {
    short[] onPipMixer(short[] voice, int size);
}
