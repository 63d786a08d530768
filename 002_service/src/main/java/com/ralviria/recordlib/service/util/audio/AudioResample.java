/*
 * Takes interleaved or planar 16-bit input and mixes it into the output channel count. It then
 * samples that mix at a step of input rate over output rate, writing rounded, clipped values in
 * the output layout. One instance keeps position and lastFrame between convert calls, so two
 * streams need two instances.
 */
package com.ralviria.recordlib.service.util.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Converts 16-bit little-endian PCM between sample rates and channel counts by linear
 * interpolation. The interpolation phase carries over from one call to the next, so a stream
 * cut into buffers converts as one.
 */
public class AudioResample {
    /** Sample format 6: 16-bit samples, one plane per channel (format 1 interleaves them). */
    private static final int SAMPLE_FMT_S16P = 6;

    public static class AFormat {
        public int sampleRate;
        public int channels;
        public int sampleFormat;

        public AFormat(int sampleRate, int channels, int sampleFormat) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.sampleFormat = sampleFormat;
        }
    }

    private AFormat inFormat;
    private AFormat outFormat;
    /** Last frame of the previous call, in output channels. */
    private float[] lastFrame;
    /** Position of the next output frame in input frames, counted from the current call's first. */
    private double position = 0;

    public AudioResample(AFormat in, AFormat out) {
        inFormat = in;
        outFormat = out;
        lastFrame = new float[out.channels];
    }

    /**
     * Converts the bytes between position and limit; returns a buffer whose limit is the byte
     * count, or null when there is nothing to return.
     */
    public ByteBuffer convert(ByteBuffer in) {
        // duplicate leaves the caller's position untouched; a trailing odd byte and an incomplete
        // last frame are ignored.
        ShortBuffer src = in.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int inChannels = inFormat.channels;
        int outChannels = outFormat.channels;
        int frames = src.remaining() / inChannels;
        if (frames == 0) {
            return null;
        }
        // For planar input the samples are read as consecutive planes of frames samples each.
        short[] samples = new short[frames * inChannels];
        src.get(samples);

        // Channel mix into output channels: mono takes the average, otherwise channel c takes
        // input channel c (the last one when the input has fewer).
        float[][] mixed = new float[outChannels][frames];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < outChannels; c++) {
                float value;
                if (outChannels == 1) {
                    value = 0;
                    for (int k = 0; k < inChannels; k++) {
                        value += sample(samples, inFormat, frames, i, k);
                    }
                    value /= inChannels;
                } else {
                    value = sample(samples, inFormat, frames, i, Math.min(c, inChannels - 1));
                }
                mixed[c][i] = value;
            }
        }

        // For example, 48000 in and 16000 out gives a step of 3.
        double step = (double) inFormat.sampleRate / outFormat.sampleRate;
        int outFrames = 0;
        // Counts positions up to the last input frame: step 3, position 0 and 10 frames give 0, 3,
        // 6 and 9, so 4 outputs.
        for (double p = position; p <= frames - 1; p += step) {
            outFrames++;
        }
        short[] out = new short[outFrames * outChannels];
        for (int n = 0; n < outFrames; n++) {
            // position stays above -1, so index is -1 at lowest, and -1 stands for the previous
            // call's last frame.
            int index = (int) Math.floor(position);
            float frac = (float) (position - index);
            for (int c = 0; c < outChannels; c++) {
                // Interpolates across the call boundary. At 8000 to 16000 with 3 frames, the
                // positions run 0 to 2 and end at 2.5, which becomes -0.5. So the next call's
                // first output lies halfway between lastFrame and its frame 0.
                float a = index < 0 ? lastFrame[c] : mixed[c][index];
                float b = mixed[c][index + 1 < frames ? index + 1 : index];
                float value = a + (b - a) * frac;
                // Planar output writes channel planes of outFrames samples each; interleaved
                // output writes frame by frame.
                int at = outFormat.sampleFormat == SAMPLE_FMT_S16P ? c * outFrames + n : n * outChannels + c;
                out[at] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
            }
            position += step;
        }
        // Rebases position to the next call's first frame; in the 48000 example 12 becomes 2.
        position -= frames;
        for (int c = 0; c < outChannels; c++) {
            lastFrame[c] = mixed[c][frames - 1];
        }
        // position and lastFrame are already updated, so a block too short to give an output still
        // counts for the next call.
        if (outFrames == 0) {
            return null;
        }
        // The buffer is left at position 0 with its limit equal to its capacity, the byte count.
        ByteBuffer result = ByteBuffer.allocate(out.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        result.asShortBuffer().put(out);
        return result;
    }

    private static float sample(short[] samples, AFormat format, int frames, int frame, int channel) {
        if (format.sampleFormat == SAMPLE_FMT_S16P) {
            return samples[channel * frames + frame];
        }
        return samples[frame * format.channels + channel];
    }

    /** Nothing native to free; every caller drops the resampler after this. */
    public void release() {
    }
}
