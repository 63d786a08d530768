/*
 * Checks what the preview renderers draw and which filters they hold, for both KSYStreamer
 * engines, by reading private fields through Host.field. The software test streams to a local
 * StreamSink and swaps the recorder's encoder for WatermarkProbe, so the watermark setters' pixel
 * arrays and rectangles can be read back. It then runs each beauty filter mode and filter object
 * through drawCycle and compares both slots of the engine's KSYImageFilterManager with the
 * renderer's imageFilter. The hardware test does the same on HardwareStreamer's manager and also
 * checks texture latching and overlay release. Every filter change is drawn through drawCycle
 * before the slots are read.
 */
package com.ralviria.recordlib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ralviria.recordlib.service.core.CameraStreamerImpl;
import com.ralviria.recordlib.service.core.KSYHardwareStreamer;
import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.core.Streamer;
import com.ralviria.recordlib.service.hardware.CameraEncoder;
import com.ralviria.recordlib.service.hardware.HardwareStreamer;
import com.ralviria.recordlib.service.hardware.ksyfilter.BitmapOverlayFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.BlurFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.CropFlipFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.EnhanceFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.GrayscaleFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilterManager;
import com.ralviria.recordlib.service.hardware.ksyfilter.TexelOffsetFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.TextureSizeFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.WatermarkFilter;
import com.ralviria.recordlib.service.streamer.FFStreamer;
import com.ralviria.recordlib.service.streamer.StreamerRecorder;
import com.ralviria.recordlib.service.streamer.preview.BaseSurfaceRenderer;
import com.ralviria.recordlib.service.streamer.preview.SoftSurfaceRenderer;
import com.ralviria.recordlib.service.view.CameraGLSurfaceView;
import com.ralviria.recordlib.stubs.server.StreamSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Preview renderers, filter slots, watermarks and tap to focus. */
@RunWith(RobolectricTestRunner.class)
public class PreviewFilterTest {
    /**
     * Modes passed to setBeautyFilter(int); the hardware test pairs them by index with expected
     * filter classes, so 16 gives EnhanceFilter and 20 gives TexelOffsetFilter.
     */
    private static final int[] MODES = {0, 16, 17, 18, 19, 20};

    /** Keeps what the recorder hands to the encoder's watermark setters. */
    static class WatermarkProbe extends FFStreamer {
        /**
         * Volatile so the test thread sees the values written by whichever thread calls the
         * setters; each call replaces the previous array and list.
         */
        volatile int[] logoPixels, timePixels;
        volatile List<Integer> logo, time;

        WatermarkProbe() {
            // Used only to capture setter calls; the test releases it once the real encoder is
            // back in the recorder.
            super("rtmp://127.0.0.1:1/probe", 360, 640, 360, 640, 1, "");
        }

        @Override
        public void setWmiLogo(int[] pixels, int x, int y, int w, int h, int alpha) {
            // The array is kept as passed, so the test checks exactly what the recorder built.
            logoPixels = pixels;
            logo = Arrays.asList(x, y, w, h, alpha);
        }

        @Override
        public void setWmiTime(int[] pixels, int x, int y, int w, int h, int alpha) {
            timePixels = pixels;
            time = Arrays.asList(x, y, w, h, alpha);
        }
    }

    /** Counts the camera images latched; its transform matrix holds that count when it is read. */
    static class LatchProbe extends SurfaceTexture {
        /**
         * Incremented once per updateTexImage call and never reset.
         */
        int latched;

        LatchProbe() {
            // The texture name only satisfies the constructor; neither override calls the
            // superclass.
            super(1);
        }

        @Override
        public void updateTexImage() {
            latched++;
        }

        @Override
        public void getTransformMatrix(float[] matrix) {
            // Writing the count into the first element means the renderer's transformMatrix[0]
            // shows how many images were latched before it read the matrix.
            matrix[0] = latched;
        }
    }

    @Test
    public void softwareRendererDrawsEachFilterModeAndWatermarks() throws Exception {
        // The sink's listening port comes from getPort() and goes into the RTMP URL.
        try (StreamSink sink = new StreamSink(0)) {
            Host h = new Host(Host.config("rtmp://127.0.0.1:" + sink.getPort() + "/live/gl",
                    KSYStreamerConfig.ENCODE_METHOD.SOFTWARE).build());
            KSYStreamer s = h.streamer;
            Streamer engine = (Streamer) Host.field(s, KSYStreamer.class, "ksyStreamer");
            KSYImageFilterManager slots =
                    (KSYImageFilterManager) Host.field(engine, CameraStreamerImpl.class, "filterManager");
            assertTrue(s.startStream());
            // Waiting for status 0 makes sure the recorder and its encoder exist before the
            // encoder field is swapped.
            assertTrue(Host.waitFor(() -> h.codes.contains(0), 10000));
            StreamerRecorder recorder = (StreamerRecorder) Host.field(engine, CameraStreamerImpl.class, "streamer");
            FFStreamer encoder = recorder.encoder;
            WatermarkProbe probe = new WatermarkProbe();
            recorder.encoder = probe;
            drawCycle(h);                                       // display size known to the preview
            // Logo at x 0.1, y 0.1, width 0.5, height 0.1 with alpha 0.5, over a 40x20 red PNG.
            s.showWaterMarkLogo(logoFile().getPath(), 0.1f, 0.1f, 0.5f, 0.1f, 0.5f);
            // what KSYStreamer's 1 s timer hands over (its text bitmap needs font metrics, which
            // Robolectric's legacy graphics leave at 0)
            engine.setWaterMarkTime(solid(100, 20, Color.WHITE), 0.5f, 0.8f, 0.4f, 1f);
            recorder.encoder = encoder;
            probe.release();
            // 360x640 stream: rects as fractions of it, rounded down to even; alpha 0..255
            assertEquals(Arrays.asList(36, 64, 180, 64, 128), probe.logo);
            // The 40x20 logo arrives scaled to the 180x64 rectangle, with 11520 pixels.
            assertPixels(Color.RED, 180 * 64, probe.logoPixels);
            // Width 0.4 of 360 is 144; a 100x20 bitmap at that width is 28.8 high, which becomes
            // 28; x 0.5 and y 0.8 give 180 and 512.
            assertEquals(Arrays.asList(180, 512, 144, 28, 255), probe.time); // height keeps the aspect
            assertPixels(Color.WHITE, 144 * 28, probe.timePixels);
            WatermarkFilter preview = ((SoftSurfaceRenderer) h.renderer).getWaterMarkRenderer();
            // Fractions map to GL coordinates as -1 + 2x and 1 - 2y: left 0.1 gives -0.8, right
            // 0.6 gives 0.2, top 0.1 gives 0.8, bottom 0.2 gives 0.6.
            assertVertices(new float[]{-0.8f, 0.8f, 0.2f, 0.8f, -0.8f, 0.6f, 0.2f, 0.6f}, preview, "previewVertices");
            // The time mark on the 720x1280 surface is 288 px wide, so keeping 100:20 makes it
            // 57.6 px, 0.045 of 1280; its bottom at 0.845 gives 1 - 1.69 = -0.69.
            assertVertices(new float[]{0f, -0.6f, 0.8f, -0.6f, 0f, -0.69f, 0.8f, -0.69f}, preview, "displayVertices");
            h.renderer.onDrawFrame(null);                       // uploads the logo
            // Texture id after the first upload, compared once the second logo has been drawn.
            Object logoTexture = Host.field(preview, WatermarkFilter.class, "previewTextureId");
            s.showWaterMarkLogo(logoFile().getPath(), 0.2f, 0.2f, 0.5f, 0.1f, 0.5f);
            h.renderer.onDrawFrame(null);                       // a new logo goes into the same texture
            assertEquals(logoTexture, Host.field(preview, WatermarkFilter.class, "previewTextureId"));

            // Cleared so the log check after the loop sees only messages from the filter changes.
            ShadowLog.clear();
            for (int mode : MODES) {                            // only 19 selects a beauty filter here
                s.setBeautyFilter(mode);
                drawCycle(h);
                // Every mode except 19 leaves the plain KSYImageFilter in both slots.
                Class<?> expected = mode == 19 ? TextureSizeFilter.class : KSYImageFilter.class;
                assertSlots(h, slots, expected, expected);
            }
            // The one-argument overload fills slot 0 (preview) and slot 1 (encoder).
            s.setBeautyFilter(new BlurFilter());                // both slots
            drawCycle(h);
            assertSlots(h, slots, BlurFilter.class, BlurFilter.class);
            GrayscaleFilter gray = new GrayscaleFilter();
            // Index 1 replaces only the encoder slot; slot 0 keeps its BlurFilter.
            s.setBeautyFilter(gray, 1);
            drawCycle(h);
            assertSlots(h, slots, BlurFilter.class, GrayscaleFilter.class);
            // The instance passed in is stored as it is, not a copy.
            assertSame(gray, slots.getFilter(1));
            s.setBeautyFilter(new BlurFilter());                // both slots, though camera 0 has the class
            drawCycle(h);
            assertSlots(h, slots, BlurFilter.class, BlurFilter.class);
            assertThrows(IllegalArgumentException.class,        // no no-arg constructor for a copy per camera
                    () -> s.setBeautyFilter(new CropFlipFilter(false, 0f, 0f, 1f, 1f)));
            // No message tagged SoftSurfaceRenderer may report a failure during the filter changes
            // above.
            assertTrue(ShadowLog.getLogsForTag("SoftSurfaceRenderer").stream()
                    .noneMatch(l -> l.msg.contains("failed")));
            s.stopStream();
            h.close();
        }
        // destroyed before its GL surface exists: release still ends the engine's executor
        KSYStreamer early = new KSYStreamer(RuntimeEnvironment.getApplication());
        // Port 1 is never streamed to; the streamer is only built, given a view and destroyed.
        early.setConfig(Host.config("rtmp://127.0.0.1:1/live/early", KSYStreamerConfig.ENCODE_METHOD.SOFTWARE).build());
        early.setDisplayPreview(new GLSurfaceView(RuntimeEnvironment.getApplication()));
        Object earlyEngine = Host.field(early, KSYStreamer.class, "ksyStreamer");
        early.onDestroy();
        ExecutorService executor = (ExecutorService) Host.field(earlyEngine, CameraStreamerImpl.class, "executor");
        // onDestroy runs without onSurfaceCreated having been called, and the executor must still
        // shut down within 10 s.
        assertTrue(Host.waitFor(executor::isShutdown, 10000));
    }

    @Test
    public void hardwareRendererDrawsEachFilterModeAndWatermarks() throws Exception {
        // No sink is started; this test only draws, so no stream is opened.
        Host h = new Host(Host.config("rtmp://127.0.0.1:1/live/hw", KSYStreamerConfig.ENCODE_METHOD.HARDWARE).build());
        KSYStreamer s = h.streamer;
        Streamer engine = (Streamer) Host.field(s, KSYStreamer.class, "ksyStreamer");
        // In the hardware engine the filter slots belong to HardwareStreamer, which is reached
        // through KSYHardwareStreamer's mRecorder.
        KSYImageFilterManager slots = (KSYImageFilterManager) Host.field(
                Host.field(engine, KSYHardwareStreamer.class, "mRecorder"), HardwareStreamer.class, "filterManager");
        s.showWaterMarkLogo(logoFile().getPath(), 0.1f, 0.1f, 0.5f, 0.1f, 0.5f);
        engine.setWaterMarkTime(solid(100, 20, Color.WHITE), 0.5f, 0.8f, 0.4f, 1f);
        // Sets up the renderer's bitmapFilter, which is read later to check release.
        s.showBitmap(solid(8, 8, Color.BLUE));
        // Indexed like MODES: the hardware engine maps every mode to its own filter class.
        Class<?>[] expected = {KSYImageFilter.class, EnhanceFilter.class, GrayscaleFilter.class, BlurFilter.class,
                TextureSizeFilter.class, TexelOffsetFilter.class};
        for (int i = 0; i < MODES.length; i++) {
            s.setBeautyFilter(MODES[i]);
            drawCycle(h);
            assertSlots(h, slots, expected[i], expected[i]);
        }
        s.setBeautyFilter(new BlurFilter());
        drawCycle(h);
        assertSlots(h, slots, BlurFilter.class, BlurFilter.class);
        BlurFilter sameClass = new BlurFilter();
        s.setBeautyFilter(sameClass, 1);                        // replaced even when of the same class
        assertSame(sameClass, slots.getFilter(1));
        drawCycle(h);
        // The field is looked up on the renderer's runtime class because the hardware renderer
        // declares it.
        CameraEncoder encoder = (CameraEncoder) Host.field(h.renderer, h.renderer.getClass(), "cameraEncoder");
        Field cameraTexture = CameraEncoder.class.getDeclaredField("surfaceTexture");
        cameraTexture.setAccessible(true);
        // Replaces the camera's SurfaceTexture so the next draw's latch and matrix read can be
        // counted.
        cameraTexture.set(encoder, new LatchProbe());
        h.renderer.onDrawFrame(null);                           // drawn with the image it latched
        // 1 means the draw latched exactly one image before reading the transform matrix.
        assertEquals(1f, ((float[]) Host.field(h.renderer, BaseSurfaceRenderer.class, "transformMatrix"))[0], 0f);

        // a new logo or background releases the old filter at the next draw
        BitmapOverlayFilter logo = (BitmapOverlayFilter) Host.field(h.renderer, BaseSurfaceRenderer.class, "bitmapFilter");
        s.showBitmap(solid(8, 8, Color.GREEN));
        // The picture-in-picture bitmap goes to secondBitmapFilter.
        s.showPipBitmap(solid(8, 8, Color.BLUE), 0f, 0f, 0.5f, 0.5f);
        drawCycle(h);
        BitmapOverlayFilter background =
                (BitmapOverlayFilter) Host.field(h.renderer, BaseSurfaceRenderer.class, "secondBitmapFilter");
        s.showPipBitmap(solid(8, 8, Color.GREEN), 0f, 0f, 0.5f, 0.5f);
        // One draw is enough: both replaced filters must have given up their textures.
        h.renderer.onDrawFrame(null);
        // A texture id of -1 marks a released filter.
        assertEquals(-1, logo.bitmapTextureId);
        assertEquals(-1, background.bitmapTextureId);
        assertTrue(!h.codes.contains(5001) && !h.codes.contains(5002));
        h.close();
    }

    @Test
    public void tapSetsFocusAreaWithoutStoppingPreview() throws Exception {
        CameraGLSurfaceView view = new CameraGLSurfaceView(RuntimeEnvironment.getApplication());
        Host h = new Host(Host.config("rtmp://127.0.0.1:1/live/tap", KSYStreamerConfig.ENCODE_METHOD.SOFTWARE)
                .setManualFocus(true).build(), view);
        // Lays the view out at 720x1280 so the tap can be mapped against that size.
        view.layout(0, 0, 720, 1280);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (180, 320) is a quarter of the width and of the height.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 180, 320, 0);
        view.dispatchTouchEvent(up);
        // 640x480 preview turned 90 degrees, cropped into 720x1280: the tap at a quarter of the
        // view maps to (-375, -500); an 80-wide square about it, turned back by 90 degrees
        Camera.Parameters params = h.camera().getParameters();
        // 640x480 turned to 480x640 and scaled by 2 to fill 1280 gives 960 px, with 120 cut from
        // each side; x 180 + 120 = 300 of 960 maps to -375 and y 320 of 1280 to -500 on
        // -1000..1000. Turned back, (-375, -500) becomes (-500, 375), and ±80 about that gives
        // this rectangle.
        Rect expected = new Rect(-580, 295, -420, 455);
        assertEquals(expected, params.getFocusAreas().get(0).rect);
        assertEquals(expected, params.getMeteringAreas().get(0).rect);
        // Setting the areas must not stop the camera preview.
        assertTrue(shadowOf(h.camera()).isPreviewing());
        h.close();
    }

    /**
     * Recreates the surface at 720x1280 and draws twice, so each filter change is drawn on a new
     * surface.
     */
    private static void drawCycle(Host h) {
        h.renderer.onSurfaceCreated(null, null);
        h.renderer.onSurfaceChanged(null, 720, 1280);
        h.renderer.onDrawFrame(null);
        h.renderer.onDrawFrame(null);
    }

    /**
     * Slot 0 feeds the preview and slot 1 the encoder; the renderer must draw with the same
     * instance that slot 0 holds.
     */
    private static void assertSlots(Host h, KSYImageFilterManager slots, Class<?> preview, Class<?> encoder)
            throws Exception {
        assertEquals(preview, slots.getFilter(0).getClass());
        assertEquals(encoder, slots.getFilter(1).getClass());
        assertSame(slots.getFilter(0), Host.field(h.renderer, BaseSurfaceRenderer.class, "imageFilter"));
    }

    private static void assertVertices(float[] expected, WatermarkFilter filter, String field) throws Exception {
        float[] got = new float[expected.length];
        ((FloatBuffer) Host.field(filter, WatermarkFilter.class, field)).duplicate().get(got);
        assertArrayEquals(expected, got, 1e-5f);
    }

    /**
     * Checks the length and only the first and last pixels of the solid fill.
     */
    private static void assertPixels(int color, int count, int[] pixels) {
        assertEquals(count, pixels.length);
        assertEquals(color, pixels[0]);
        assertEquals(color, pixels[count - 1]);
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * The logo API takes a file path, so a 40x20 red bitmap is written as PNG to a temporary file
     * removed at JVM exit.
     */
    private static File logoFile() throws Exception {
        Bitmap logo = solid(40, 20, Color.RED);
        File file = File.createTempFile("logo", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
