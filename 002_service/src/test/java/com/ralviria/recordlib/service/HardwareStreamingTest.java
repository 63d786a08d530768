/*
 * Runs KSYStreamer's hardware engine under Robolectric against a sink server and checks stats,
 * controls, engine replacement and player frames. stream() builds the servers and a streaming Host
 * and returns the sink's live counters for that path. close() tears both down after each test.
 * Engine-only getters and private state are reached through Host.field, so these tests depend on
 * the field names ksyStreamer, executor and mainFrame.
 */
package com.ralviria.recordlib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.ksyun.media.player.KSYMediaPlayer;
import com.ralviria.recordlib.service.core.CameraStreamerImpl;
import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.core.Streamer;
import com.ralviria.recordlib.service.hardware.CameraEncoder;
import com.ralviria.recordlib.stubs.server.StandInServers;
import com.ralviria.recordlib.stubs.server.StreamSink;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The hardware engine (HardwareStreamer: CameraEncoder, AudioPipeline, StreamOutput) through
 * KSYStreamer. Robolectric's video codec has no input surface, so only audio packets flow.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareStreamingTest {

    private Host host;
    private StandInServers servers;

    /** Servers on free ports, a previewing host streaming to path /live/NAME; its sink counts. */
    private StreamSink.Stats stream(String name) throws Exception {
        StandInServers.Options options = new StandInServers.Options();
        // Port 0 for both lets each server take a free port; the sink's actual port goes into the
        // stream URL.
        options.httpPort = 0;
        options.sinkPort = 0;
        servers = new StandInServers(options);
        host = new Host(Host.config("rtmp://127.0.0.1:" + servers.sink.getPort() + "/live/" + name,
                KSYStreamerConfig.ENCODE_METHOD.HARDWARE).setVideoResolution(0).build());
        assertTrue(host.streamer.startStream());
        // Status 0 is awaited before the sink is asked for the path's stats, which are polled
        // until they are no longer null.
        assertTrue(Host.waitFor(() -> host.codes.contains(0), 10000));
        assertTrue(Host.waitFor(() -> servers.sink.stats("/live/" + name) != null, 10000));
        return servers.sink.stats("/live/" + name);
    }

    @After
    public void close() throws Exception {
        if (host != null) {
            host.close();
        }
        if (servers != null) {
            servers.close();
        }
    }

    /**
     * Status 0, audio packets reach the sink; once muted none follow, and each stats getter answers
     * its own quantity, as the sink counted it.
     */
    @Test
    public void streamsAudioToSinkAndEachStatAnswersItsQuantity() throws Exception {
        long begin = System.currentTimeMillis();
        StreamSink.Stats sink = stream("hw");
        // Wall time until the sink saw the stream; the connect and DNS times reported later must
        // fit within it.
        long connected = System.currentTimeMillis() - begin;
        KSYStreamer streamer = host.streamer;
        // The engine behind KSYStreamer, for the getters KSYStreamer does not expose.
        Streamer engine = (Streamer) Host.field(streamer, KSYStreamer.class, "ksyStreamer");
        // More than 8192 bytes must arrive before the bitrate and bandwidth figures are expected
        // above 0.
        assertTrue(Host.waitFor(() -> sink.bytes > 8192, 10000));
        assertTrue(streamer.getCurrentBitrate() > 0);
        assertTrue(engine.getEstimateBandWidth() > 0);

        streamer.setMuteAudio(true);
        long packets;
        // Polls every 300 ms until the audio packet count stops changing, so packets sent before
        // the mute have all arrived.
        do {
            packets = sink.audioPackets;
            Thread.sleep(300);
        } while (packets != sink.audioPackets);
        // The further 800 ms comes before the checks that uploaded bytes match the sink and that
        // the bitrate has fallen to 0.
        Thread.sleep(800);
        // Integer kilobytes: 10500 received bytes must read as 10.
        assertEquals(sink.bytes / 1024, streamer.getUploadedKBytes());
        // No video packets arrive, so encoded frames must also be 0.
        assertEquals(0, sink.videoPackets);
        assertEquals(sink.videoPackets, streamer.getEncodedFrames());
        assertEquals(0, streamer.getDroppedFrameCount());
        assertEquals(0, engine.getDroppedFrameCountAM());
        assertEquals(0, engine.getDroppedFrameCountBM());
        assertEquals("127.0.0.1", streamer.getRtmpHostIP());
        assertTrue(streamer.getConnectTime() >= 0 && streamer.getConnectTime() <= connected);
        assertTrue(streamer.getDnsParseTime() >= 0 && streamer.getDnsParseTime() <= connected);
        assertEquals(0, streamer.getCurrentBitrate(), 0);
        long now = System.currentTimeMillis();
        // getCurrentUnixTime is compared in milliseconds and must be within a second of the test's
        // clock.
        assertTrue(Math.abs(engine.getCurrentUnixTime() - now) < 1000);
        // 360p, portrait (the back camera's preview is turned by 90 degrees)
        assertEquals(360, streamer.getActualWidth());
        assertEquals(640, streamer.getActualHeight());
    }

    /** Torch, ear monitor and camera switch act on the camera and audio they name, while streaming. */
    @Test
    public void controlsChangeWhatTheirNamesSay() throws Exception {
        stream("controls");
        KSYStreamer streamer = host.streamer;
        // Robolectric's camera parameters list no torch mode. Turning the torch on therefore
        // fails, while turning it off succeeds and leaves the flash mode off.
        Camera.Parameters camera = host.camera().getParameters();
        assertFalse(camera.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH));
        assertFalse(streamer.isTorchSupported());
        assertFalse(streamer.toggleTorch(true));
        assertTrue(streamer.toggleTorch(false));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, host.camera().getParameters().getFlashMode());

        AtomicLong played = new AtomicLong();
        ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> played.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(ear);
        try {
            // Nothing is played in the first 300 ms while the ear monitor is off. Once it is
            // enabled, some AudioTrack data must be written.
            Thread.sleep(300);
            assertEquals(0, played.get());
            streamer.setEnableEarMirror(true);
            assertTrue(Host.waitFor(() -> played.get() > 0, 10000));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(ear);
        }

        assertFalse(streamer.isFrontCamera());
        streamer.switchCamera();
        assertTrue(streamer.isFrontCamera());
        // Id 1 is the front camera that Host registered.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    /** A second setConfig destroys the engine it replaces: its camera is released, its executor ends. */
    @Test
    public void setConfigAgainReleasesTheEngineItReplaces() throws Exception {
        // No stream is started; only setConfig's handling of the previous engine is checked.
        host = new Host(Host.config("rtmp://127.0.0.1/live/one", KSYStreamerConfig.ENCODE_METHOD.HARDWARE).build());
        Camera first = host.camera();
        host.streamer.setConfig(Host.config("rtmp://127.0.0.1/live/two", KSYStreamerConfig.ENCODE_METHOD.SOFTWARE).build());
        // Switching to software must release the hardware engine's camera.
        assertTrue(Host.waitFor(() -> shadowOf(first).isReleased(), 10000));
        // The software engine is kept so its executor can be checked after it too is replaced.
        Object soft = Host.field(host.streamer, KSYStreamer.class, "ksyStreamer");
        host.streamer.setConfig(Host.config("rtmp://127.0.0.1/live/three", KSYStreamerConfig.ENCODE_METHOD.HARDWARE).build());
        // executor is declared in CameraStreamerImpl, so the software engine is a
        // CameraStreamerImpl. Its executor must terminate after the second replacement.
        ExecutorService executor = (ExecutorService) Host.field(soft, CameraStreamerImpl.class, "executor");
        assertTrue(Host.waitFor(executor::isTerminated, 10000));
    }

    /** startPlayer: the player's RGBA frames become the encoder's main frame; stopPlayer clears it. */
    @Test
    public void playerFramesReachTheEncodersMainFrame() throws Exception {
        host = new Host(Host.config("rtmp://127.0.0.1/live/pip", KSYStreamerConfig.ENCODE_METHOD.HARDWARE).build());
        // One second of silence at 16 kHz serves as the player's input.
        File wav = Host.wav(16000, new short[16000]);
        KSYStreamer streamer = host.streamer;
        CameraEncoder encoder = (CameraEncoder) streamer.getCameraProxy();
        streamer.setPipPlayer(new KSYMediaPlayer());
        streamer.startPlayer(wav.getPath());
        assertTrue(Host.waitFor(() -> Host.field(encoder, CameraEncoder.class, "mainFrame") != null, 10000));
        byte[] frame = (byte[]) Host.field(encoder, CameraEncoder.class, "mainFrame");
        // 160 x 120 pixels at 4 bytes each make 76800 bytes.
        assertEquals(160 * 120 * 4, frame.length);
        assertArrayEquals(new byte[]{0x30, 0x70, (byte) 0xC0, (byte) 0xFF}, Arrays.copyOfRange(frame, 0, 4));

        streamer.stopPlayer();
        // Checked without waiting, so stopPlayer must clear mainFrame before it returns.
        assertNull(Host.field(encoder, CameraEncoder.class, "mainFrame"));
        wav.delete();
    }
}
