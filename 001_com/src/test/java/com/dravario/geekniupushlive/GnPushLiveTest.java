/*
 * Drives GnPushLive end to end under Robolectric against StandInServers. setUp starts an HTTP
 * server and a stream sink on free ports, routes HTTP to the first through the JVM proxy
 * properties and resets the singleton; tearDown undoes each step in reverse. One test follows
 * init, config, preview and resume until the push API's reply sets the RTMP URL, then feeds camera
 * frames and draws until data is uploaded, and stops. The other test checks refusal when no URL
 * comes back. Standard output is teed into serverLog so the assertions can read what the servers
 * print.
 */
package com.dravario.geekniupushlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.stubs.server.StandInServers;
import com.ralviria.recordlib.stubs.server.StreamSink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** GnPushLive against the servers' stand-in: push API reached through http.proxyHost/Port, stream sink. */
@RunWith(RobolectricTestRunner.class)
public class GnPushLiveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy of everything printed to standard output during the test; the tests search it for the
     * servers' lines, such as the finish_record line.
     */
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    private PrintStream stdout;
    private StandInServers servers;
    private GnPushLive live;

    @Before
    public void setUp() throws Exception {
        stdout = System.out;
        // Tee: each byte goes to the real output and to serverLog. write is synchronized because
        // several threads may print at once, and autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                stdout.write(b);
                serverLog.write(b);
            }
        }, true));
        StandInServers.Options options = new StandInServers.Options();
        // Port 0 lets each server take a free port, read back through getHttpPort and
        // sink.getPort, so runs do not clash.
        options.httpPort = 0;
        options.sinkPort = 0;
        // Only key1 with room1 is registered; the second test's key "unknown" is not, so the push
        // API refuses it.
        options.apps.add("key1:room1");
        servers = new StandInServers(options);
        // HTTP connections honour these JVM properties, so requests to the push API's host reach
        // the local HTTP server instead.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servers.getHttpPort()));
        // a new instance binds its Handler to this test's main looper
        Field instance = GnPushLive.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes getInstance build a fresh instance rather than reuse one
        // from an earlier test.
        instance.set(null, null);
        live = GnPushLive.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Waits up to 5 s for queued pool tasks to finish before the proxy settings and servers go
        // away.
        live.threadPool.shutdown();
        live.threadPool.awaitTermination(5, TimeUnit.SECONDS);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        servers.close();
        // Restored last so output printed while the servers close still reaches serverLog.
        System.setOut(stdout);
    }

    @Test
    public void streamsToTheUrlThePushApiGivesAndFinishes() throws Exception {
        // Robolectric reports no cameras unless one is added; camera 0 lets the streamer open one.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());

        live.init(app, "key1", "room1");
        live.setEncodeMethod(GnPushConstants.SOFTWARE);
        live.setConfig();
        GLSurfaceView view = new GLSurfaceView(app);
        live.setDisplayPreview(view);
        // Synchronized because the listener may be called off the test thread while the test reads
        // the list.
        live.setOnStatusListener((what, arg1, arg2, msg) -> codes.add(what));
        live.onResume();
        GLSurfaceView.Renderer renderer = startPreview(view);
        // Built from the sink's port and room1, so a match shows the push API's reply reached the
        // instance.
        String url = "rtmp://127.0.0.1:" + servers.sink.getPort() + "/live/room1";
        assertTrue(waitFor(() -> url.equals(live.url)));

        // The streamer is private; reflection reaches it to wait for the camera and to drive
        // preview frames.
        KSYStreamer streamer = (KSYStreamer) field(live, GnPushLive.class, "mStreamer");
        assertTrue(waitFor(() -> streamer.getCameraProxy() != null && streamer.getCameraProxy().getCamera() != null));
        assertTrue(live.startStream());
        long started = System.currentTimeMillis();
        Camera camera = streamer.getCameraProxy().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Size of a YUV 4:2:0 frame, width*height luma bytes plus half as many chroma bytes;
        // 640x480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Each round delivers one preview frame, draws one GL frame and lets 70 ms pass, until a
        // status of 0 was reported and bytes were uploaded.
        assertTrue(waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            renderer.onDrawFrame(null);
            Thread.sleep(70);
            // a stop within 1 s of the start is ignored
            return codes.contains(0) && live.getUploadedKBytes() > 0 && System.currentTimeMillis() - started > 1000;
        }));
        // Video packets counted at the sink for the stream path show frames crossed the whole
        // encode and send path.
        StreamSink.Stats stats = servers.sink.stats("/live/room1");
        assertTrue(stats.videoPackets > 0);

        assertTrue(live.stopStream());
        // The finish_record request to the push API is seen only in the server's printed log.
        assertTrue(waitFor(() -> serverLog.toString().contains("push: finish_record room1")));
        live.onPause();
        live.onDestroy();
    }

    @Test
    public void refusesWithoutAStreamUrl() throws Exception {
        live.init(app, "unknown", "room1");
        // A completed pool task means the request has been answered, so the log check below does
        // not race it.
        assertTrue(waitFor(() -> live.threadPool.getCompletedTaskCount() > 0));
        assertTrue(serverLog.toString().contains("push: start_record refused: unknown appkey unknown"));
        assertEquals(null, live.url);
        // With no URL, startStream returns false and shows a toast whose text is compared exactly.
        assertFalse(live.startStream());
        assertEquals("推流地址为空", ShadowToast.getTextOfLatestToast());

        // An empty room id is rejected at once with a toast, with no looper idling or task in
        // between.
        live.init(app, "key1", "");
        assertEquals("请传入正确的room_id", ShadowToast.getTextOfLatestToast());
    }

    /** The host's part: the preview surface is created and the renderer told; returns the renderer. */
    private static GLSurfaceView.Renderer startPreview(GLSurfaceView view) throws Exception {
        SurfaceHolder holder = view.getHolder();
        // Calls surfaceCreated on every registered callback except the view's own, so the other
        // listeners learn the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (callback != view) {
                callback.surfaceCreated(holder);
            }
        }
        // The renderer is read by reflection and called directly with a 720x1280 surface, since
        // the test drives drawing itself.
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(view, GLSurfaceView.class, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        return renderer;
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // Runs posted main-looper messages before each check, then sleeps 20 ms; returns false
        // after 10 s instead of throwing, so the caller's assert reports it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static Object field(Object target, Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
