/*
 * Turns microphone audio into AAC packets for the hardware streaming path. start configures the
 * encoder and launches one thread that owns the recorder, voice effect, reverb handle and PCM
 * player; each buffer goes through process and then encode, which feeds MediaCodec and drains its
 * packets to StreamOutput. Setters write volatile fields that the thread reads on its next buffer.
 * pause and resume park the thread on pauseLock, stop clears running, wakes and joins it and stops
 * the codec, and release, called last, also frees the codec.
 */
package com.ralviria.recordlib.service.hardware;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.proxy.KSYAudioRecorder;
import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.util.audio.AudioEffect;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.util.audio.PcmPlayer;
import com.ralviria.recordlib.service.util.audio.ReverbUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Audio of the hardware path: the microphone (KSYAudioRecorder, mono 16-bit at the config's
 * sample rate) is read on its own thread from start to stop; each buffer gets the mic gain, the
 * raw-data hook, the voice effect, reverb, the BGM and PIP mixers and the ear monitor, as the
 * software recorder does, and goes to the AAC MediaCodec encoder, whose packets go to the
 * StreamOutput.
 */
public class AudioPipeline {

    private static final String TAG = "AudioPipeline";
    /**
     * The MIME type MediaFormat defines for AAC.
     */
    private static final String MIME = "audio/mp4a-latm";

    private KSYStreamerConfig config;
    private final StreamOutput output;
    private MediaCodec codec;
    private int sampleRate;
    /** Bytes per microphone read. */
    private int bufferSize;

    /**
     * Volatile because setters run on caller threads while the audio thread reads them per buffer;
     * a change takes effect on the next buffer.
     */
    private volatile OnAudioRawDataListener audioRawDataListener;
    private volatile OnBgmMixerListener bgmMixerListener;
    private volatile OnPipMixerListener pipMixerListener;

    private volatile float micGain = 1.0f;
    private volatile boolean audioMirror = false;
    private volatile boolean noiseSuppression = false;
    private volatile boolean muteAudio = false;
    private volatile boolean reverbEnabled = false;
    private volatile int reverbLevel = 0;
    private volatile boolean voiceEffectEnabled = false;
    private volatile float tempo;
    private volatile float pitch;
    private volatile float speed;
    private volatile boolean rtcAudio = false;

    /**
     * Non-null from start until stop has joined it; start and stop test it to ignore repeated
     * calls.
     */
    private Thread audioThread;
    /**
     * running ends both the read loop and the encode loop; paused makes the loop stop the
     * microphone and wait on pauseLock.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;
    private final Object pauseLock = new Object();
    /**
     * Clock time of audio time 0: the start, or the latest video time given.
     */
    private volatile long timeOrigin;

    /**
     * Made on the audio thread; the tempo, pitch and speed setters pass on to it.
     */
    private volatile AudioEffect audioEffect;
    // used on the audio thread only
    private PcmPlayer pcmPlayer;
    /**
     * 0 means no native reverb yet; it is created on the first reverb buffer and deleted when the
     * thread ends.
     */
    private long reverbHandle = 0;
    /**
     * Level last sent to the native reverb; set to -1 on creation so the first level is always
     * sent.
     */
    private int appliedReverbLevel;

    public AudioPipeline(KSYStreamerConfig config, StreamOutput output) throws IOException {
        this.output = output;
        // Sample rate and buffer size are read before the codec is made; createEncoderByType
        // throws IOException when no AAC encoder can be created.
        updateConfig(config);
        codec = MediaCodec.createEncoderByType(MIME);
    }

    /**
     * Takes effect at the next start.
     */
    public void updateConfig(KSYStreamerConfig config) {
        this.config = config;
        sampleRate = config.getSampleAudioRateInHz();
        // Minimum AudioRecord size in bytes for mono 16-bit at this rate; every microphone read
        // and the encoder's maximum input size use it.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * Video time in ms since streaming started; audio timestamps run on from the latest one.
     */
    public void syncVideoTime(long videoTime) {
        // Example: video at 5000 ms when the clock reads 100000 sets the origin to 95000, so a
        // buffer read at 100040 is stamped 5040 ms.
        timeOrigin = System.currentTimeMillis() - videoTime;
    }

    public void setAudioRawDataListener(OnAudioRawDataListener listener) {
        audioRawDataListener = listener;
    }

    public void setBgmMixerListener(OnBgmMixerListener listener) {
        bgmMixerListener = listener;
    }

    public void setPipMixerListener(OnPipMixerListener listener) {
        pipMixerListener = listener;
    }

    /**
     * Configures and starts the AAC encoder, then opens the microphone on the audio thread.
     */
    public synchronized void start() {
        // A second start while the thread runs does nothing.
        if (audioThread != null) {
            return;
        }
        MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // Config value is kbps; 64 becomes 64000 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.getAudioBitrate() * 1000);
        // The encoder is told to expect inputs up to one microphone read.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        timeOrigin = System.currentTimeMillis();
        // Cleared before the thread starts, so a pause left from an earlier run does not stall the
        // new one.
        paused = false;
        running = true;
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        audioThread.start();
    }

    /**
     * Ends the audio thread (microphone released) and stops the encoder.
     */
    public synchronized void stop() {
        if (audioThread == null) {
            return;
        }
        running = false;
        // Wakes the thread if it is waiting paused; its wait loop also checks running, so it
        // leaves.
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
        try {
            // Joined before codec.stop so encode and drain are no longer using the codec.
            audioThread.join();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller; the codec is still stopped below.
            Thread.currentThread().interrupt();
        }
        audioThread = null;
        codec.stop();
    }

    public synchronized void release() {
        // stop does nothing if never started, so release works either way.
        stop();
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }

    /**
     * The microphone stops until resume.
     */
    public void pause() {
        // Only sets the flag; the audio thread acts on it at its next loop pass, after the current
        // read.
        paused = true;
    }

    public void resume() {
        synchronized (pauseLock) {
            // Cleared under the lock so a waiting thread cannot miss the wakeup between its check
            // and its wait.
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public void setMicGain(float micGain) {
        this.micGain = micGain;
    }

    /**
     * Ear monitor: plays the processed voice back while not muted.
     */
    public void setAudioMirror(boolean audioMirror) {
        this.audioMirror = audioMirror;
    }

    public void setNoiseSuppression(boolean noiseSuppression) {
        this.noiseSuppression = noiseSuppression;
    }

    /**
     * While muted no audio goes to the encoder (nor to the ear monitor).
     */
    public void setMuteAudio(boolean muteAudio) {
        this.muteAudio = muteAudio;
    }

    public void setReverbEnabled(boolean enabled) {
        reverbEnabled = enabled;
    }

    /**
     * 0 (dry) to 6.
     */
    public void setReverbLevel(int level) {
        reverbLevel = level;
    }

    public void setVoiceEffectEnabled(boolean enabled) {
        voiceEffectEnabled = enabled;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
        // Copied to a local because the audio thread nulls the field when it ends; the value is
        // also kept so a new effect starts with it.
        AudioEffect effect = audioEffect;
        if (effect != null) {
            effect.setTempo(tempo);
        }
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
        AudioEffect effect = audioEffect;
        if (effect != null) {
            effect.setPitchSemiTones(pitch);
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        AudioEffect effect = audioEffect;
        if (effect != null) {
            effect.setSpeed(speed);
        }
    }

    /**
     * Samples per microphone read.
     */
    public int getAudioBufferSize() {
        // 16-bit samples take 2 bytes each, so 3584 bytes is 1792 samples.
        return bufferSize / 2;
    }

    public int getAudioSampleRate() {
        return sampleRate;
    }

    /**
     * During an RTC call every buffer also goes to the call.
     */
    public void startRtcAudio() {
        rtcAudio = true;
    }

    public void stopRtcAudio() {
        rtcAudio = false;
    }

    private void record() {
        KSYAudioRecorder recorder = null;
        try {
            recorder = new KSYAudioRecorder(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // a start that does not reach RECORDING has emitted -2003 already
            recorder.startRecording();
            // If the recorder did not reach RECORDING the loop is skipped and finally releases it.
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
                while (running) {
                    // While paused the microphone is stopped and later restarted; continue
                    // re-checks running before any read.
                    if (paused) {
                        recorder.stop();
                        synchronized (pauseLock) {
                            // Loops against spurious wakeups; stop ends the wait by clearing
                            // running.
                            while (paused && running) {
                                pauseLock.wait();
                            }
                        }
                        // Restarted even when woken by stop; the finally block stops it again.
                        recorder.restartRecording();
                        continue;
                    }
                    buffer.clear();
                    // Reads up to one buffer; 0 or an error code skips to the next pass without
                    // stamping anything.
                    int bytes = recorder.read(buffer, bufferSize);
                    if (bytes <= 0) {
                        continue;
                    }
                    // Milliseconds from timeOrigin, taken after the read returns.
                    long timeStamp = System.currentTimeMillis() - timeOrigin;
                    int readNum = bytes / 2;
                    short[] data = AudioUtils.byteToShortArray(buffer, readNum);
                    try {
                        process(data, readNum, timeStamp);
                    } catch (RuntimeException e) {
                        // as the software recorder: logged, and the next buffer goes on
                        Log.e(TAG, "audio buffer failed", e);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an interrupt during the pause wait, ends the thread; finally
            // still frees everything it made.
            Log.e(TAG, "audio thread failed", e);
        } finally {
            // The thread owns these native objects, so they are freed here, on that thread,
            // whatever the exit path.
            if (recorder != null) {
                recorder.stop();
                recorder.release();
            }
            if (pcmPlayer != null) {
                pcmPlayer.release();
                pcmPlayer = null;
            }
            // The field is cleared first so setters reading it afterwards skip the effect.
            AudioEffect effect = audioEffect;
            audioEffect = null;
            if (effect != null) {
                effect.destroy();
            }
            if (reverbHandle != 0) {
                ReverbUtils.delete(reverbHandle);
                reverbHandle = 0;
            }
        }
    }

    /**
     * Order as the software recorder: gain, raw listener, voice effect, reverb, BGM mix, PIP mix,
     * ear monitor, then the encoder. A listener may return another array, used from then on.
     */
    private void process(short[] data, int readNum, long timeStamp) {
        // Gain is clamped to the 16-bit range: a sample of 20000 at gain 2.0 gives 40000, stored
        // as 32767.
        if (micGain != 1) {
            for (int i = 0; i < readNum; i++) {
                data[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, data[i] * micGain));
            }
        }
        if (audioRawDataListener != null) data = audioRawDataListener.OnAudioRawData(data, readNum);

        if (voiceEffectEnabled) {
            // Made lazily on this thread with the latest tempo, pitch and speed, since the setters
            // only reach an existing effect.
            if (audioEffect == null) {
                AudioEffect effect = new AudioEffect(1, sampleRate);
                effect.create();
                effect.setPitchSemiTones(pitch);
                effect.setSpeed(speed);
                effect.setTempo(tempo);
                audioEffect = effect;
            }
            audioEffect.putData(data, readNum);
            // The effect may return fewer samples than it was given; readNum follows, so later
            // steps and the encoder use only what came out.
            readNum = audioEffect.getData(data, readNum);
        }
        if (reverbEnabled) {
            if (reverbHandle == 0) {
                reverbHandle = ReverbUtils.create(sampleRate);
                appliedReverbLevel = -1;
            }
            // A level reaches the native reverb only when it differs from the one last applied.
            if (appliedReverbLevel != reverbLevel) {
                appliedReverbLevel = reverbLevel;
                ReverbUtils.setLevel(reverbHandle, appliedReverbLevel);
            }
            data = ReverbUtils.process(reverbHandle, data, readNum);
        }

        if (bgmMixerListener != null) data = bgmMixerListener.onBgmMixer(data, readNum);
        if (pipMixerListener != null) data = pipMixerListener.onPipMixer(data, readNum);
        if (audioMirror && !muteAudio) {
            if (pcmPlayer == null) {
                pcmPlayer = new PcmPlayer();
            }
            // Copied to readNum so the player gets only valid samples, not the array's stale tail.
            pcmPlayer.play(Arrays.copyOf(data, readNum));
        }
        if (rtcAudio) {
            NativeRTC.processAudio(data, readNum);
        }
        if (!muteAudio) {
            // Milliseconds to microseconds for the codec: 5040 ms becomes 5040000 µs.
            encode(data, readNum, timeStamp * 1000);
        }
    }

    /**
     * Feeds the samples in input buffers as large as the codec gives, draining its output after
     * each one.
     */
    private void encode(short[] data, int count, long ptsUs) {
        int offset = 0;
        // Checking running lets stop end a feed that is still waiting for input buffers.
        while (offset < count && running) {
            // Waits up to 10 ms for an input buffer; on a miss it drains output and tries again.
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                // Fills as many samples as the buffer holds: 1792 samples into a 2048-byte buffer
                // puts 1024 now and the rest next round.
                int n = Math.min(count - offset, input.remaining() / 2);
                // The little-endian short view does not move input's position, so the size is
                // given as n*2 from offset 0.
                input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, offset, n);
                // Each chunk's time moves on by its sample offset: at 44100 Hz an offset of 1024
                // adds 1024*1000000/44100 = 23219 µs.
                codec.queueInputBuffer(index, 0, n * 2, ptsUs + offset * 1000000L / sampleRate, 0);
                offset += n;
            }
            drain();
        }
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            // Timeout 0 takes only what is ready and returns when nothing is.
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            // Negative codes other than try-again, such as a format change, just loop again.
            if (index >= 0) {
                // Outputs of size 0 are released without being written.
                if (info.size > 0) {
                    output.writeAudio(codec.getOutputBuffer(index), info);
                }
                // Always released, written or not, so the codec can reuse the buffer.
                codec.releaseOutputBuffer(index, false);
            }
        }
    }
}
