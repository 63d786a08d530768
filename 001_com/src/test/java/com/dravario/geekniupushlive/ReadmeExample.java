/*
 * Runs the README walkthrough as a test that prints rather than asserts. Against a server already
 * listening on the given port, it gets a stream URL, sends 30 software-encoded frames and stops,
 * printing the URL, the start and stop results and the uploaded size. Unlike GnPushLiveTest it
 * starts no servers and does not reset the singleton, and it waits with fixed sleeps.
 */
package com.dravario.geekniupushlive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.ralviria.recordlib.service.core.KSYStreamer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

/**
 * The README's GnPushLive example, run under Robolectric against the servers' stand-in started with
 * {@code --http 8080 --app demo-key:room1} (another HTTP port: -Dstandin.http.port=PORT).
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        // the push API's fixed host is reached through the stand-in
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Defaults to 8080, the port the server is started with in the command above.
        System.setProperty("http.proxyPort", System.getProperty("standin.http.port", "8080"));
        Application app = RuntimeEnvironment.getApplication();
        // Gives Robolectric a camera 0 for the streamer to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());

        GnPushLive live = GnPushLive.getInstance();
        live.init(app, "demo-key", "room1");          // asks the push API for the stream URL
        live.setEncodeMethod(GnPushConstants.SOFTWARE);
        live.setFrameRate(15);
        live.setConfig();                              // before the reply is handled
        GLSurfaceView preview = new GLSurfaceView(app);
        live.setDisplayPreview(preview);
        live.setOnStatusListener((what, arg1, arg2, msg) -> System.out.println("status " + what));
        live.onResume();
        GLSurfaceView.Renderer renderer = hostShowsPreview(preview);
        // Up to 100 rounds of 50 ms, about 5 s, waiting for both the URL and an open camera; the
        // loop ends after that without failing.
        for (int i = 0; i < 100 && (live.url == null || camera(live) == null); i++) {
            idle(50);
        }
        System.out.println("stream URL " + live.url);

        System.out.println("startStream " + live.startStream());
        Camera camera = camera(live);
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 30; i++) {                 // 2 s of camera frames
            // Each frame is a zeroed YUV 4:2:0 buffer of width*height*3/2 bytes, 460800 for
            // 640x480.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            renderer.onDrawFrame(null);
            idle(70);
        }
        System.out.println("uploaded " + live.getUploadedKBytes() + " KB");
        System.out.println("stopStream " + live.stopStream());
        // Gives work posted by the stop half a second and two looper passes before pause and
        // destroy.
        idle(500);
        live.onPause();
        live.onDestroy();
        // Cleared so later tests in the same JVM connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The host's part under Robolectric: the preview surface exists and the renderer is told. */
    private static GLSurfaceView.Renderer hostShowsPreview(GLSurfaceView preview) throws Exception {
        // Every surface callback other than the view's own is told the surface exists; then the
        // renderer is read by reflection and called at 720x1280.
        for (android.view.SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            if (callback != preview) {
                callback.surfaceCreated(preview.getHolder());
            }
        }
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(preview, GLSurfaceView.class, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        return renderer;
    }

    private static Camera camera(GnPushLive live) throws Exception {
        KSYStreamer streamer = (KSYStreamer) field(live, GnPushLive.class, "mStreamer");
        // Null until the streamer has opened a camera, which is what the wait loop polls for.
        return streamer.getCameraProxy() == null ? null : streamer.getCameraProxy().getCamera();
    }

    /**
     * Runs queued main-looper messages, sleeps, then runs them again so work posted during the
     * sleep is handled too.
     */
    private static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object target, Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
