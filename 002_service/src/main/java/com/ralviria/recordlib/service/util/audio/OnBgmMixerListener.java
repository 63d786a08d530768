/*
 * Callback given size voice samples that returns the array to use afterwards.
 */
package com.ralviria.recordlib.service.util.audio;

public interface OnBgmMixerListener {
    short[] onBgmMixer(short[] voice, int size);
}
