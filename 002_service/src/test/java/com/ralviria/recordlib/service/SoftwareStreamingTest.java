/*
 * Tests the software engine through KSYStreamer, with frames and microphone data going to a local
 * StreamSink or to a port where nothing listens. Status codes reach the test through lists filled
 * by status listeners, and private state (executor, camera handler, timer) is read by reflection.
 * The tests cover streaming and byte counts, dropped frames, camera switch and torch, failures on
 * connect, microphone and camera, and the order of pause, resume and destroy. Several tests reset
 * the shared StreamStatusEventHandler first, so only the listeners added in that test receive
 * codes.
 */
package com.ralviria.recordlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.graphics.Color;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.ralviria.recordlib.service.core.CameraStreamerImpl;
import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.StreamerRecorder;
import com.ralviria.recordlib.service.streamer.VideoFrame;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.stubs.server.StreamSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/** Software engine (CameraStreamerImpl, StreamerRecorder, FFStreamer) through KSYStreamer. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareStreamingTest {

    /**
     * Every streamer in this class uses the software engine.
     */
    private static KSYStreamerConfig config(String url) {
        return Host.config(url, KSYStreamerConfig.ENCODE_METHOD.SOFTWARE).build();
    }

    @Test
    public void streamsCameraAndMicToServerSwitchesCameraAndTorch() throws Exception {
        try (StreamSink sink = new StreamSink(0)) {
            Host h = new Host(config("rtmp://127.0.0.1:" + sink.getPort() + "/live/soft"));
            KSYStreamer s = h.streamer;
            assertEquals(640, h.camera().getParameters().getPreviewSize().width); // nearest 640x360
            // The first frame completes init and reports 1000.
            h.feedFrames(1);
            assertEquals(Arrays.asList(1000), h.codes);         // init done on the first frame
            assertTrue(s.startStream());
            assertTrue(Host.waitFor(() -> h.codes.contains(0), 10000));
            h.feedFrames(3);
            // The same Stats object is read again as packets arrive, so the waits below see its
            // counts grow.
            StreamSink.Stats got = sink.stats("/live/soft");
            // Encoded frames must equal the video packets the sink counted, and uploaded KB its
            // bytes divided by 1024, rounded down.
            assertTrue(Host.waitFor(() -> s.getEncodedFrames() > 0 && s.getEncodedFrames() == got.videoPackets
                    && s.getUploadedKBytes() == got.bytes / 1024, 10000));
            long frames = s.getEncodedFrames();
            int kBytes = s.getUploadedKBytes();
            h.feedFrames(3);
            assertTrue(Host.waitFor(() -> s.getEncodedFrames() > frames && s.getEncodedFrames() == got.videoPackets
                    && s.getUploadedKBytes() == got.bytes / 1024, 10000));
            // A lower bound of 640*480*3/2 bytes, 450 KB, per frame encoded since the last check.
            assertTrue(s.getUploadedKBytes() - kBytes >= (s.getEncodedFrames() - frames) * 640 * 480 * 3 / 2 / 1024);
            assertTrue(got.audioPackets > 0);
            assertEquals(Arrays.asList(1000, 0), h.codes);
            int dropped = s.getDroppedFrameCount();
            // The flag is set on the thread that feeds the frame, so that frame counts as dropped.
            Thread.currentThread().interrupt();                 // the next frame's offer is interrupted
            h.feedFrames(1);
            assertEquals(dropped + 1, s.getDroppedFrameCount());

            Camera back = h.camera();
            s.switchCamera();
            assertTrue(Host.waitFor(() -> {                   // the device is null while it switches
                Camera now = h.camera();
                return now != null && now != back && shadowOf(now).isPreviewing();
            }, 10000));
            // The back camera is released once the front one is previewing.
            assertTrue(shadowOf(back).isReleased());
            assertTrue(s.isFrontCamera());
            assertEquals(270, CameraSharedData.previewDegrees); // front: display orientation + 180

            // Flash modes are set on the shadow's parameters so the torch checks find "torch"
            // supported.
            shadowOf(h.camera().getParameters()).setSupportedFlashModes("off", "torch");
            assertTrue(s.isTorchSupported());
            assertTrue(s.toggleTorch(true));
            assertEquals("torch", h.camera().getParameters().getFlashMode());
            assertTrue(s.toggleTorch(false));
            assertEquals("off", h.camera().getParameters().getFlashMode());
            s.stopStream();
            h.close();
        }
    }

    /**
     * Nothing listens: -1006, and the stream stops itself. The internal stop removes the
     * streamer's own status listener while the code is being delivered; a listener registered
     * after it still gets the code.
     */
    @Test
    public void unreachableServerGivesMinus1006AndStopsInternally() throws Exception {
        int port;
        // The socket is closed right after giving up its port, so the stream's connection is
        // refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Host h = new Host(config("rtmp://127.0.0.1:" + port + "/live/none"));
        List<Integer> later = Collections.synchronizedList(new ArrayList<Integer>());
        OnStatusListener laterListener = (what, arg1, arg2, msg) -> later.add(what);
        StreamStatusEventHandler events = StreamStatusEventHandler.getInstance();
        synchronized (events) { // no status is delivered before both listeners are in
            assertTrue(h.streamer.startStream());
            h.streamer.setOnStatusListener(laterListener);
        }
        // The listener added after startStream still receives -1006.
        assertTrue(Host.waitFor(() -> later.contains(-1006), 10000));
        assertTrue(h.codes.contains(-1006));
        Thread.sleep(1000);                                     // start/stop guard
        assertTrue(h.streamer.startStream());                   // accepted: the stream was stopped
        // A second -1006 shows the restarted stream failed and stopped once again.
        assertTrue(Host.waitFor(() -> later.lastIndexOf(-1006) > later.indexOf(-1006), 10000));
        h.close();
    }

    /**
     * The recorder's microphone cannot open at the start (-2003); once it is free, a stop and start
     * records, and a stop right after a start stops it.
     */
    @Test
    public void recorderMicRecordsAfterAFailedOpenAndStops() throws Exception {
        // Resets the shared status handler so this test's listener is the only one receiving
        // codes.
        StreamStatusEventHandler.getInstance();
        StreamStatusEventHandler.unInitInstance();
        System.setProperty("standin.mic.file", "/nonexistent.wav"); // read when the mic opens
        try (StreamSink sink = new StreamSink(0)) {
            // The recorder is built directly here, without KSYStreamer.
            VideoFrame.loadLibrary();
            StreamerRecorder r = new StreamerRecorder(new CameraSharedData(),
                    config("rtmp://127.0.0.1:" + sink.getPort() + "/live/mic"));
            // The recorder receives a weak reference to itself.
            r.setWeakReference(new WeakReference<>(r));
            List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
            StreamStatusEventHandler.getInstance().addOnStatusListener((what, arg1, arg2, msg) -> codes.add(what));
            r.beginStreaming();
            // The stream reaches the sink even though the microphone failed with -2003.
            assertTrue(Host.waitFor(() -> codes.contains(-2003) && sink.stats("/live/mic") != null, 10000));
            System.clearProperty("standin.mic.file");        // free again: silence
            r.stopAudio();
            r.startAudio();
            // Taken once the sink has seen the stream; its audio count grows while audio is sent.
            StreamSink.Stats got = sink.stats("/live/mic");
            assertTrue(Host.waitFor(() -> got.audioPackets > 0, 10000));
            r.startAudio();                                  // queued behind the running loop
            r.stopAudio();
            // 500 ms for the stop to take effect, then 700 ms in which no further audio packet may
            // arrive.
            Host.waitFor(() -> false, 500);
            long count = got.audioPackets;
            Host.waitFor(() -> false, 700);
            assertEquals("a stop right after a start", count, got.audioPackets);
            r.endStreaming();
        } finally {
            System.clearProperty("standin.mic.file");
        }
    }

    /** The time watermark may be hidden before setConfig and setDisplayPreview; an internal stop ends its timer. */
    @Test
    public void timeWatermarkHidesEarlyAndEndsWithAnInternalStop() throws Exception {
        KSYStreamer early = new KSYStreamer(RuntimeEnvironment.getApplication());
        // Both calls before setConfig, then once more after it, must not throw.
        early.showWaterMarkTime(0.1f, 0.1f, 0.3f, Color.WHITE, 1f);
        early.hideWaterMarkTime();
        early.setConfig(config("rtmp://127.0.0.1:1/live/x"));
        early.hideWaterMarkTime();
        early.onDestroy();

        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Host h = new Host(config("rtmp://127.0.0.1:" + port + "/live/none"));
        h.streamer.showWaterMarkTime(0.1f, 0.1f, 0.3f, Color.WHITE, 1f);
        assertTrue(h.streamer.startStream());
        assertTrue(Host.waitFor(() -> h.codes.contains(-1006)
                && Host.field(h.streamer, KSYStreamer.class, "mWmiTimer") == null, 10000));
        h.close();
    }

    /** No camera: -2001; cameras disabled by device policy: -2002. */
    @Test
    public void cameraFailuresReachStatusListener() throws Exception {
        // With no camera registered, opening fails with -2001.
        ShadowCamera.clearCameraInfo();
        assertTrue(resumeWithoutCamera().contains(-2001));
        DevicePolicyManager policy = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(RuntimeEnvironment.getApplication(), "Admin");
        shadowOf(policy).setActiveAdmin(admin);
        // The active admin disables cameras, so the next open fails with -2002.
        policy.setCameraDisabled(admin, true);
        assertTrue(resumeWithoutCamera().contains(-2002));
    }

    /**
     * A pause while the camera opens (it waits for the preview surface), or one still queued behind
     * a busy executor: the next resume opens it, no -2001.
     */
    @Test
    public void pauseDuringCameraOpenThenResumeOpensIt() throws Exception {
        // A camera is registered again, since an earlier test may have cleared them.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());   // facing back
        List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        KSYStreamer s = resume(view, codes);
        // The proxy appears before the surface exists; the pause then arrives while the camera is
        // still opening.
        assertTrue(Host.waitFor(() -> s.getCameraProxy() != null, 10000));
        Camera first = s.getCameraProxy().getCamera();
        s.onPause();
        assertTrue(Host.waitFor(() -> shadowOf(first).isReleased() && s.getCameraProxy() == null, 10000));
        s.onResume();
        // The surface is created only after resume, so the camera opened again waits on it.
        Host.createSurface(view);
        assertTrue(Host.waitFor(() -> s.getCameraProxy() != null
                && shadowOf(s.getCameraProxy().getCamera()).isPreviewing(), 10000));
        assertEquals(Collections.emptyList(), codes);
        Camera second = s.getCameraProxy().getCamera();
        ExecutorService executor = (ExecutorService) Host.field(Host.field(s, KSYStreamer.class, "ksyStreamer"),
                CameraStreamerImpl.class, "executor");
        // Blocks the executor for 300 ms, so the pause and resume below queue behind it.
        executor.submit(() -> {                                 // a start still busy on the executor
            Thread.sleep(300);
            return null;
        });
        s.onPause();
        s.onResume();
        // A task submitted afterwards runs after them, so once get returns the queued pause has
        // run.
        executor.submit(() -> null).get();                      // the pause has run
        assertTrue(Host.waitFor(() -> shadowOf(second).isReleased() && s.getCameraProxy() != null
                && shadowOf(s.getCameraProxy().getCamera()).isPreviewing(), 10000));
        s.onPause();
        s.onDestroy();
    }

    /** A torch that was on is on again after pause and resume; destroy ends the camera thread. */
    @Test
    public void torchIsBackAfterResumeAndDestroyEndsCameraThread() throws Exception {
        Host h = new Host(config("rtmp://127.0.0.1:1/live/torch"));
        shadowOf(h.camera().getParameters()).setSupportedFlashModes("off", "torch");
        assertTrue(h.streamer.toggleTorch(true));
        Camera before = h.camera();
        h.streamer.onPause();
        // Pause releases the camera and clears the proxy.
        assertTrue(Host.waitFor(() -> shadowOf(before).isReleased() && h.camera() == null, 10000));
        // a camera opened again starts from its defaults, as a device does (the shadow keeps them per id)
        ((Map<?, ?>) Host.field(null, ShadowCamera.class, "cameraParameters")).clear();
        h.streamer.onResume();
        // Up to 500 polls of 20 ms, about 10 s, for a previewing camera.
        for (int i = 0; i < 500 && (h.camera() == null || !shadowOf(h.camera()).isPreviewing()); i++) {
            Thread.sleep(20);   // the main looper is not idled: the open's result waits for the torch below
        }
        // Flash modes are set again on the new camera so the restored torch can be applied.
        shadowOf(h.camera().getParameters()).setSupportedFlashModes("off", "torch");
        assertTrue(Host.waitFor(() -> "torch".equals(h.camera().getParameters().getFlashMode()), 10000));
        Thread cameraThread = ((Handler) Host.field(Host.field(h.streamer, KSYStreamer.class, "ksyStreamer"),
                CameraStreamerImpl.class, "cameraHandler")).getLooper().getThread();
        h.close();
        // Closing the host ends that looper's thread within 10 s.
        assertTrue(Host.waitFor(() -> !cameraThread.isAlive(), 10000));
    }

    /**
     * Waits up to 10 s for the first code and returns every code received by then, possibly none.
     */
    private static List<Integer> resumeWithoutCamera() throws Exception {
        List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        resume(view, codes);
        Host.createSurface(view);
        Host.waitFor(() -> !codes.isEmpty(), 10000);
        return codes;
    }

    /** A streamer previewing in the view, resumed; its status codes go to the list. */
    private static KSYStreamer resume(GLSurfaceView view, List<Integer> codes) {
        // Resets the shared status handler before the new streamer adds its listener.
        StreamStatusEventHandler.getInstance();
        StreamStatusEventHandler.unInitInstance();
        KSYStreamer s = new KSYStreamer(RuntimeEnvironment.getApplication());
        s.setConfig(config("rtmp://127.0.0.1:1/live/x"));
        s.setOnStatusListener((what, arg1, arg2, msg) -> codes.add(what));
        // The view's surface is not created here; callers create it once resume has run.
        s.setDisplayPreview(view);
        s.onResume();
        return s;
    }
}
