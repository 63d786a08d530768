/*
 * Extends FFBgmDecode by forwarding each decoded block, after the parent has handled it, to an
 * optional listener along with the delivery time.
 */
package com.ralviria.recordlib.service.util.audio;

/**
 * Background music player: FFBgmDecode's decoding and playback, and each decoded block also
 * handed to a PCM listener (44100 Hz mono) for mixing into the stream.
 */
public class KSYBgmPlayer extends FFBgmDecode {

    public interface OnBgmPcmListener {
        void onPcmData(short[] pcm, long nanoTime);
    }

    private volatile OnBgmPcmListener mOnBgmPcmListener;

    public KSYBgmPlayer() {
        super();
    }

    public void setOnBgmPcmListener(OnBgmPcmListener listener) {
        mOnBgmPcmListener = listener;
    }

    @Override
    public void onDecoded(short[] data, long pts, long duration) {
        super.onDecoded(data, pts, duration);
        // Read once into a local, so a listener cleared on another thread cannot become null
        // between the check and the call.
        OnBgmPcmListener listener = mOnBgmPcmListener;
        // The empty block that marks end of stream carries no samples.
        if (listener != null && data.length > 0) {
            // The stamp is the time of delivery, not the block's pts.
            listener.onPcmData(data, System.nanoTime());
        }
    }
}
