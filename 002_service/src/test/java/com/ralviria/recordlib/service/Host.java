/*
 * Supplies what a device and app would give KSYStreamer under Robolectric. The constructor
 * registers two cameras and a microphone source, configures the streamer and attaches the preview
 * view. It then drives the view's surface and renderer callbacks by hand and waits for previewing.
 * Tests then feed frames, poll with waitFor, read private fields with field and build WAV inputs
 * with wav, and close ends the streamer. Status codes from the listener pile up in codes for
 * polling.
 */
package com.ralviria.recordlib.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the host's part for a KSYStreamer under Robolectric: two cameras, a GLSurfaceView whose
 * surface and renderer callbacks it calls, camera frames handed in through ShadowCamera, and a
 * microphone (Robolectric's AudioRecord) that yields {@link #micSample} in real time at 16 kHz mono.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final KSYStreamer streamer = new KSYStreamer(app);
    public final GLSurfaceView view;
    /**
     * Synchronized because the status listener adds codes while test threads poll contains.
     */
    public final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
    public GLSurfaceView.Renderer renderer;
    /**
     * Volatile because tests write it while the microphone source reads it on whatever thread
     * reads the AudioRecord.
     */
    public static volatile short micSample = 1000;

    /**
     * Returns a Builder with only the URL and engine set, so callers can add options before
     * build().
     */
    public static KSYStreamerConfig.Builder config(String url, KSYStreamerConfig.ENCODE_METHOD method) {
        return new KSYStreamerConfig.Builder().setmUrl(url).setEncodeMethod(method);
    }

    /** setConfig, status listener, preview view, onResume; returns once the camera previews. */
    public Host(KSYStreamerConfig config) throws Exception {
        this(config, null);
    }

    /** As {@link #Host(KSYStreamerConfig)} with the given preview view (null: a plain GLSurfaceView). */
    public Host(KSYStreamerConfig config, GLSurfaceView preview) throws Exception {
        view = preview != null ? preview : new GLSurfaceView(app);
        StreamStatusEventHandler.getInstance();
        StreamStatusEventHandler.unInitInstance();
        // Back camera id 0 and front camera id 1, with orientations 90 and 270. The tests'
        // portrait size and switchCamera's id 1 rely on these.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Writes micSample little-endian at absolute offsets of a duplicate, filling
                // sizeInBytes / 2 samples; an odd last byte is left untouched.
                ByteBuffer out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    out.putShort(i, micSample);
                }
                try {
                    // 16 kHz mono 16-bit audio is 32 bytes per millisecond. An 8000-byte read
                    // therefore sleeps 250 ms, the duration of its 4000 samples.
                    Thread.sleep(sizeInBytes / 32);
                } catch (InterruptedException e) {
                    // An interrupted read reports 0 bytes.
                    return 0;
                }
                return sizeInBytes;
            }
        });
        streamer.setConfig(config);
        streamer.setOnStatusListener((what, arg1, arg2, msg) -> codes.add(what));
        streamer.setDisplayPreview(view);
        streamer.onResume();
        createSurface(view);
        // The renderer the streamer set on the view, read from GLSurfaceView's private field. Its
        // callbacks are called here directly with a 720 x 1280 surface.
        renderer = (GLSurfaceView.Renderer) field(view, GLSurfaceView.class, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        // The result is not checked, so after 10 s the constructor returns even if no camera
        // previews.
        waitFor(() -> camera() != null && shadowOf(camera()).isPreviewing(), 10000);
    }

    /** The preview surface is created: the callbacks the streamer added to the view's holder are told. */
    public static void createSurface(GLSurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // The view registers itself on its holder. It is skipped so that only the callbacks
            // others added are told.
            if (callback != view) {
                callback.surfaceCreated(view.getHolder());
            }
        }
    }

    public Camera camera() {
        // Null until the streamer has a camera proxy.
        return streamer.getCameraProxy() == null ? null : streamer.getCameraProxy().getCamera();
    }

    /** Hands n NV21 frames to the camera's preview callback, 70 ms apart (faster ones are skipped). */
    public void feedFrames(int n) throws InterruptedException {
        Camera.Size size = camera().getParameters().getPreviewSize();
        // NV21 takes width * height * 3 / 2 bytes, for example 460800 for 640 x 480.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < n; i++) {
            shadowOf(camera()).invokePreviewCallback(frame);
            // Draws and idles after each frame so the renderer and main-thread work keep pace with
            // the frames.
            renderer.onDrawFrame(null);
            idle();
            Thread.sleep(70);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Idles the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(Condition condition, long timeoutMs) throws Exception {
        // The condition is checked after each idle, every 20 ms, and a timeout of 0 returns false
        // without checking. waitFor(() -> false, ms) serves as a sleep that keeps the main looper
        // running.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.met()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static Object field(Object target, Class<?> owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by owner itself, not inherited ones. owner
        // must therefore be the declaring class, and target an instance of it.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public void close() throws Exception {
        streamer.onPause();
        streamer.onDestroy();
        // 300 ms of idling lets teardown posted to the main looper run.
        waitFor(() -> false, 300);
    }

    /** A mono 16-bit PCM WAV file of the samples, deleted when the JVM exits. */
    static File wav(int rate, short[] samples) throws IOException {
        // A 44-byte header is followed by two bytes per sample, so 16000 samples make 32044 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size. The fmt chunk gives chunk size 16, PCM format 1,
        // one channel, the rate, a byte rate of rate * 2, block align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples.length * 2);
        // The short view starts at position 44 and keeps little-endian order, so the samples
        // follow the header.
        b.asShortBuffer().put(samples);
        File f = File.createTempFile("audio", ".wav");
        f.deleteOnExit();
        Files.write(f.toPath(), b.array());
        return f;
    }
}
