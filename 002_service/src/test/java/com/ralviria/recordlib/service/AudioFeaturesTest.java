/*
 * Streams through KSYStreamer to a loopback socket and checks the decoded 16-bit samples of each
 * 'A' packet after every audio setting. run() drives one stream through hook, volume, mute,
 * reverb, tempo, ear monitor and mixing in a fixed order. Each setting is restored before the
 * next, so every later check can again expect the plain voice buffer. Expected buffers come from
 * voice(), which rebuilds one 4000-sample microphone buffer from the same function the microphone
 * plays. Sink.await and Sink.next skip the packet in flight when a setting changes.
 */
package com.ralviria.recordlib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.ksyun.media.player.KSYMediaPlayer;
import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig.ENCODE_METHOD;
import com.ralviria.recordlib.service.proxy.KSYAudioRecordES;
import com.ralviria.recordlib.service.streamer.VideoFrame;
import com.ralviria.recordlib.service.util.audio.FFBgmDecode;
import com.ralviria.recordlib.service.util.audio.KSYBgmPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

/**
 * The audio jobs of KSYStreamer on both engines, observed where the audio is handed on to the
 * encoder: the 'A' packets a test-side sink receives (the hardware engine's AAC encoder is
 * Robolectric's pass-through codec, one packet per microphone buffer).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFeaturesTest {

    @Test
    public void softwareEngineHandsProcessedMicFileToEncoder() throws Exception {
        // The saw has period 100 and peaks at 19800. Since 4000 is 40 whole periods, every
        // 4000-sample buffer starting on a multiple of 4000 equals voice() with mic i -> i % 100 *
        // 200.
        short[] saw = new short[16000];
        for (int i = 0; i < saw.length; i++) {
            saw[i] = (short) (i % 100 * 200);
        }
        System.setProperty("standin.mic.file", Host.wav(16000, saw).getPath()); // read when the mic opens
        try {
            VideoFrame.loadLibrary();
            KSYAudioRecordES mic = new KSYAudioRecordES(MediaRecorder.AudioSource.MIC, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096);
            mic.start();
            // Reading into offset 50 of a 150-short array checks that offset and count are
            // honoured: slots 50 to 149 must hold the first 100 file samples.
            short[] read = new short[150];
            assertEquals(100, mic.readShorts(read, 50, 100));   // a smaller array than the buffer
            assertArrayEquals(Arrays.copyOf(saw, 100), Arrays.copyOfRange(read, 50, 150));
            mic.release2();
            run(ENCODE_METHOD.SOFTWARE, i -> i % 100 * 200);
        } finally {
            // Cleared even when the test fails, so the file setting does not carry into other
            // tests.
            System.clearProperty("standin.mic.file");
        }
    }

    @Test
    public void hardwareEngineHandsProcessedMicToEncoder() throws Exception {
        // With a constant 1000, the volume checks expect 500 + 1 and 2000 + 1, and nothing clips.
        Host.micSample = 1000;
        // Registers an AAC encoder whose codec copies input to output, so the packets the sink
        // decodes are the PCM the encoder was given.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(8000, 8000, (in, out) -> out.put(in)));
        run(ENCODE_METHOD.HARDWARE, i -> 1000);
    }

    /** Blocks decoded while the music is paused are all played on resume. */
    @Test
    public void bgmPlayerDrainsOnResume() throws Exception {
        KSYBgmPlayer bgm = new KSYBgmPlayer();
        assertTrue(bgm.start(Host.wav(44100, new short[44100]).getPath(), true));
        // queue is declared in FFBgmDecode and read from the KSYBgmPlayer instance, so the player
        // is an FFBgmDecode. Its size is watched while paused and after resume.
        Collection<?> decoded = (Collection<?>) Host.field(bgm, FFBgmDecode.class, "queue");
        bgm.pause();
        // At least 10 queued blocks while paused shows that decoding goes on without playback.
        // After resume the backlog must fall to at most one.
        assertTrue(Host.waitFor(() -> decoded.size() >= 10, 10000));
        bgm.resume();
        assertTrue("drained", Host.waitFor(() -> decoded.size() <= 1, 10000));
        bgm.release();
    }

    /** One stream through every job; the raw hook adds 1 to each sample throughout. */
    private void run(ENCODE_METHOD method, IntUnaryOperator mic) throws Exception {
        try (Sink sink = new Sink()) {
            Host host = new Host(Host.config(sink.url(), method).build());
            KSYStreamer streamer = host.streamer;
            List<short[]> seen = Collections.synchronizedList(new ArrayList<>());
            // The hook records its input and returns a new array whose first count samples are
            // each raised by 1; the rest stay 0. The +1 wraps a sample of 32767, which voice()
            // reproduces with the same short cast.
            streamer.setOnAudioRawDataListener((data, count) -> {
                seen.add(Arrays.copyOf(data, count));
                short[] out = new short[data.length];
                for (int i = 0; i < count; i++) {
                    out[i] = (short) (data[i] + 1);
                }
                return out;
            });
            List<byte[]> played = Collections.synchronizedList(new ArrayList<>());
            // Collects every byte array written to an AudioTrack, so the ear monitor's output can
            // be matched below.
            ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, bytes, format) -> played.add(bytes);
            ShadowAudioTrack.addAudioDataListener(ear);
            try {
                assertTrue(streamer.startStream());
                short[] voice = voice(mic, 1f, 1);
                // Only the length is checked here, because the exact contents are asserted next.
                short[] first = sink.await("hook", p -> p.length == 4000);
                // Compares against the latest hook input, not the first. Every microphone buffer
                // is the same, so any one of them matches voice(mic, 1f, 0).
                assertArrayEquals("hook sees the mic buffer", voice(mic, 1f, 0), seen.get(seen.size() - 1));
                assertArrayEquals("hook's replacement goes on", voice, first);

                streamer.setVoiceVolume(0.5f);
                // Expected values are clip(mic * volume) + 1, so volume acts before the raw hook:
                // a constant 1000 at 0.5 gives 501.
                sink.await("volume", p -> Arrays.equals(p, voice(mic, 0.5f, 1)));
                streamer.setVoiceVolume(2f);
                // The saw peak 19800 times 2 is 39600, which clips to 32767; the hook's +1 then
                // wraps it to -32768.
                sink.await("volume 2 clips", p -> Arrays.equals(p, voice(mic, 2f, 1)));
                streamer.setVoiceVolume(1f);

                streamer.setMuteAudio(true);
                // The 300 ms lets packets already in flight arrive before counting. Then 700 ms
                // must pass with none added.
                Host.waitFor(() -> false, 300);
                int count = sink.packets.size();
                Host.waitFor(() -> false, 700);
                assertEquals("mute", count, sink.packets.size());
                streamer.setMuteAudio(false);
                sink.await("unmute", p -> Arrays.equals(p, voice));

                streamer.setEnableReverb(true);
                // Enabling reverb alone leaves level 0, which must pass the voice unchanged.
                sink.await("reverb level 0", p -> Arrays.equals(p, voice));
                streamer.setReverbLevel(6);
                // next(3) skips the packet that may predate level 6. Each later packet keeps 4000
                // samples but must differ from the voice.
                for (short[] p : sink.next(3)) {
                    assertTrue("reverb level 6", p.length == 4000 && !Arrays.equals(p, voice));
                }
                streamer.setEnableReverb(false);

                streamer.setTempo(2f);
                streamer.setEnableAudioEffect(true);
                // Tempo 2 halves each 4000-sample buffer to 2000 samples, and only once the audio
                // effect is enabled.
                sink.await("tempo 2", p -> p.length == 2000);
                streamer.setEnableAudioEffect(false);
                sink.await("effect off", p -> Arrays.equals(p, voice));

                streamer.setEnableEarMirror(true);
                // 8000 bytes are the 4000 samples of voice in little-endian order. Matching voice
                // rather than the raw mic shows that the monitor plays audio after the hook.
                byte[] voiceBytes = new byte[8000];
                ByteBuffer.wrap(voiceBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(voice);
                // new ArrayList takes one locked toArray snapshot of the synchronized list, while
                // the streamer's thread may still be appending.
                assertTrue("ear monitor", Host.waitFor(() -> new ArrayList<>(played).stream()
                        .anyMatch(b -> Arrays.equals(b, voiceBytes)), 10000));
                streamer.setEnableEarMirror(false);

                // Mixing runs last with the hook still on, so mixed packets are compared against
                // the same voice.
                mixMusicAndPlayer(host, sink, voice, method == ENCODE_METHOD.HARDWARE);
                streamer.stopStream();
            } finally {
                ShadowAudioTrack.removeAudioDataListener(ear);
                host.close();
            }
        }
    }

    /**
     * BGM (44100 Hz, period 441) and player PCM (8000 Hz, period 80) both reach the stream at
     * 16000 Hz, i.e. with period 160, only once the headset is plugged. The software engine starts
     * no player.
     */
    private void mixMusicAndPlayer(Host host, Sink sink, short[] voice, boolean pip) throws Exception {
        // One period of 0 to 4400 in steps of 10 averages 10 * 220 = 2200, the music part of the
        // expected mean.
        short[] music = new short[44100];
        for (int i = 0; i < music.length; i++) {
            music[i] = (short) (i % 441 * 10);
        }
        KSYBgmPlayer bgm = new KSYBgmPlayer();
        host.streamer.setBgmPlayer(bgm);
        assertTrue(host.streamer.startMixMusic(Host.wav(44100, music).getPath(), true));
        if (pip) {
            // One period of 0 to 4345 in steps of 55 averages 55 * 39.5 = 2172.5, which is added
            // to the mean when the player runs.
            short[] pcm = new short[80000];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (short) (i % 80 * 55);
            }
            host.streamer.setPipPlayer(new KSYMediaPlayer());
            host.streamer.startPlayer(Host.wav(8000, pcm).getPath());
        }
        // Gives music and player 600 ms to start before checking that, without a headset, packets
        // are still the plain voice.
        Host.waitFor(() -> false, 600);
        for (short[] p : sink.next(3)) {
            assertArrayEquals("no mix without headset", voice, p);
        }
        host.streamer.setHeadsetPlugged(true);
        float mean = pip ? 2200 + 2172.5f : 2200;
        // Accepts a full-length packet whose difference from voice repeats every 160 samples
        // within 2, and whose mean difference lies within 400 of the expected mean.
        sink.await("mix", p -> {
            if (p.length != voice.length) {
                return false;
            }
            long sum = 0;
            for (int i = 0; i < p.length; i++) {
                sum += p[i] - voice[i];
                if (i >= 160 && Math.abs(p[i] - voice[i] - p[i - 160] + voice[i - 160]) > 2) {
                    return false;
                }
            }
            return Math.abs(sum / (float) p.length - mean) < 400;
        });
        host.streamer.stopMixMusic();
        bgm.release();
    }

    /** One microphone buffer at a volume (clipped to 16 bits), plus what the raw hook adds. */
    private static short[] voice(IntUnaryOperator mic, float volume, int add) {
        short[] v = new short[4000];
        for (int i = 0; i < v.length; i++) {
            // Math.min of an int and a float clips in float, and then the casts truncate: 19800 *
            // 2f becomes 32767, and adding 1 wraps it to -32768. Only the top is clipped, as the
            // mic operators used here never give negative values.
            v[i] = (short) ((short) Math.min(Short.MAX_VALUE, mic.applyAsInt(i) * volume) + add);
        }
        return v;
    }

    /** Reads the stream wire format on a loopback port; keeps the samples of each 'A' packet. */
    static class Sink implements AutoCloseable {
        /**
         * Port 0 picks a free port, bound to loopback with a backlog of 5. url() passes that port
         * to the streamer.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final List<short[]> packets = Collections.synchronizedList(new ArrayList<>());

        Sink() throws IOException {
            Thread reader = new Thread(() -> {
                try (Socket s = server.accept();
                     DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
                    // Skips everything up to the first '\n' and gives up if the connection ends
                    // first.
                    for (int c = 0; c != '\n'; c = in.read()) {
                        if (c < 0) {
                            return;
                        }
                    }
                    // Each record is a type byte, an ignored 8-byte long, a 4-byte length and that
                    // many payload bytes. The loop ends only through an IOException, such as end
                    // of stream or close.
                    while (true) {
                        int type = in.read();
                        in.readLong();
                        byte[] payload = new byte[in.readInt()];
                        in.readFully(payload);
                        if (type == 'A') {
                            short[] p = new short[payload.length / 2];
                            // Payload bytes are read as little-endian 16-bit samples; the halving
                            // drops an odd trailing byte.
                            ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(p);
                            packets.add(p);
                        }
                    }
                } catch (IOException e) {
                    // stream closed
                }
            });
            // Daemon, so a reader still blocked in accept or read does not keep the JVM alive.
            reader.setDaemon(true);
            reader.start();
        }

        String url() {
            return "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/audio";
        }

        /** n packets after the next one (which may predate a change). */
        List<short[]> next(int n) throws Exception {
            // With 5 packets stored, from is 6. Index 5, which may have been produced before the
            // change, is skipped, and the call waits until indices 6 to 5 + n exist.
            int from = packets.size() + 1;
            assertTrue(Host.waitFor(() -> packets.size() >= from + n, 10000));
            // Returns a sublist of a copy, so later appends by the reader cannot change it.
            return new ArrayList<>(packets).subList(from, from + n);
        }

        /** The first packet matching, among those after the next one (which may predate a change). */
        short[] await(String job, Predicate<short[]> match) throws Exception {
            int from = packets.size() + 1;
            List<short[]> got = new ArrayList<>();
            // Each poll scans a fresh copy from index from onward, and got carries the match out
            // of the lambda. After 10 s the assertion fails with job as its message.
            assertTrue(job, Host.waitFor(() -> {
                new ArrayList<>(packets).stream().skip(from).filter(match).findFirst().ifPresent(got::add);
                return !got.isEmpty();
            }, 10000));
            return got.get(0);
        }

        @Override
        public void close() throws IOException {
            // Closing the server socket ends a reader still waiting in accept, whose exception is
            // then caught.
            server.close();
        }
    }
}
