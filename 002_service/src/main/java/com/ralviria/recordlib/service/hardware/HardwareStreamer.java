/*
 * Streams camera and microphone to an RTMP output and lets an external video source replace the
 * camera picture or join it. The constructor builds one StreamOutput that both CameraEncoder and
 * AudioPipeline write into. Preview frames pass through a hook that keeps audio timing in step
 * with video. Raw frames from a media player or an RTC call, or a still bitmap, switch the encoder
 * and filter manager to external video. They install a background filter at slot 0 and a possibly
 * flipped foreground filter at slot 1. The flags playerSourceActive, rtcActive and rawVideoStarted
 * pick the branch that setPipMode, setImageFilter and the frame callbacks take.
 */
package com.ralviria.recordlib.service.hardware;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.hardware.ksyfilter.CropFlipFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.ImageFilterChain;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilterManager;
import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.service.rtc.VideoRawDataListener;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.StreamStateListener;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.util.CameraController;
import com.ralviria.recordlib.service.util.audio.AudioUtils;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;

import java.io.IOException;

public class HardwareStreamer implements RTCEngineEventListener, VideoRawDataListener, KSYMediaPlayer.OnVideoRawDataListener {
 // Player state flags
    private boolean playerSourceActive;

    // Audio listeners
    private OnAudioRawDataListener audioRawListener;
    /**
     * Stored here and also pushed to the pipeline at once by their setters. startStreaming applies
     * them again.
     */
    private OnBgmMixerListener bgmMixerListener;
    private OnPipMixerListener pipMixerListener;
    private OnPreviewFrameListener previewFrameListener = null;

    // Player frame processing
    private volatile boolean rawVideoStarted = false;

    // PIP (Picture-in-Picture) settings
    private int pipMode = 0;
    /**
     * True only when the current camera is the front one and the config's front-mirror option is
     * off. It is the flip flag for the slot-1 filter only; slot 0 is always built unflipped.
     */
    private boolean frontMirror = false;
    /**
     * pipX, pipY, pipWidth and pipHeight are the rectangle for player-source filters. The RTC
     * paths use the config's RTC rectangle, and startBitmapOverlay uses its own arguments.
     */
    private float pipX = 0.6f;
    private float pipY = 0.6f;
    private float pipWidth = 0.4f;
    private float pipHeight = 0.4f;

    // Video dimensions
    private int frameWidth;
    /**
     * frameWidth and frameHeight are taken from the first raw frame of a source and passed to the
     * encoder and renderer sizing calls.
     */
    private int frameHeight;

    // Filter chains
    private KSYImageFilter currentFilter;
    /**
     * Slot-0 filter, rebuilt with every slot-1 filter but never added to the encoder directly.
     */
    private KSYImageFilter backgroundFilter;

    // RTC settings
    private int rtcCallType = 0;
    /**
     * Set by the first RTC raw frame and cleared by stopRtcPreview. Together with rtcCallType 2,
     * it steers setPipMode and setImageFilter to the RTC rectangle.
     */
    private volatile boolean rtcActive = false;

    // State
    protected boolean streaming;
    /**
     * Read for the front-mirror option and the RTC picture-in-picture rectangle. setConfig swaps
     * it without touching the encoder or pipeline.
     */
    private KSYStreamerConfig config;

    // Components
    protected CameraEncoder encoder;
    /**
     * Shared sink for the video encoder and the audio pipeline, and the source of every statistics
     * getter.
     */
    private StreamOutput muxer;
    protected AudioPipeline audioPipeline;
    private KSYImageFilterManager filterManager;

    // Timing
    private volatile long startTimeMillis;

    /**
     * Stored only. previewFrameHook reads it on each frame, so it can be set or replaced at any
     * time. A null listener stops the forwarding.
     */
    public void setPreviewFrameListener(OnPreviewFrameListener listener) {
        this.previewFrameListener = listener;
    }

    // Passes the time elapsed since streaming started to the audio pipeline, then forwards the frame
    OnPreviewFrameListener previewFrameHook = new OnPreviewFrameListener() {
        // Runs for every preview frame the encoder reports.
        @Override
        public void onPreviewFrame(byte[] data, int width, int height, boolean mirrored) {

            // Zero means not streaming: startStreaming sets the time and stopStreaming clears it.
            // Example: started at 10000 ms and a frame at 10040 ms gives 40 ms to syncVideoTime.
            if (startTimeMillis != 0) {
                long elapsedMillis = System.currentTimeMillis()-startTimeMillis;
                if (HardwareStreamer.this.audioPipeline != null) {
                    HardwareStreamer.this.audioPipeline.syncVideoTime(elapsedMillis);
                }
            }

            if (previewFrameListener != null) {
                previewFrameListener.onPreviewFrame(data, width, height, mirrored);
            }

        }
    };

    /**
     * The output is created first because both encoders take it in their constructors. The filter
     * manager comes last, after initEncoders.
     */
    public HardwareStreamer(KSYStreamerConfig config) throws IOException {
        muxer = new StreamOutput(config, Muxer.FORMAT.RTMP);
        initEncoders(config);
        this.filterManager = new KSYImageFilterManager();
    }

    private void initEncoders(KSYStreamerConfig config) throws IOException {
        // Video and audio are built on the same muxer so their packets go into one stream.
        this.encoder = new CameraEncoder(config, muxer);
        this.audioPipeline = new AudioPipeline(config, muxer);

        this.encoder.setPreviewFrameListener(previewFrameListener);

        this.config = config;
        this.streaming = false;
        this.startTimeMillis = 0;



        // Installs the hook as the encoder's listener. The hook forwards to whatever
        // previewFrameListener holds at frame time.
        encoder.setPreviewFrameListener(previewFrameHook);
    }

    public void setConfig(KSYStreamerConfig config) {
        this.config = config;
    }

    /**
     * After the surface view is set, the encoder and its preview renderer are registered as
     * filter-manager observers, with 1 and 0 as the second argument.
     */
    public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
        encoder.setGLSurfaceView(glSurfaceView);


        filterManager.addObserver(encoder, 1);
        filterManager.addObserver(encoder.getPreviewRenderer(), 0);

    }

    public void setOutputTarget(Object target) {
        muxer.setOutputTarget(target);
    }

    /**
     * After the switch, CameraSharedData.isFrontCamera reflects the new camera, so frontMirror is
     * recomputed. Only an existing slot-1 filter of the two known types is re-flipped.
     */
    public void switchCamera() {

        encoder.switchCamera();

        if (currentFilter != null) {
            frontMirror = CameraSharedData.isFrontCamera && !config.isFrontCameraMirror();

            if (currentFilter instanceof ImageFilterChain) {
                ((ImageFilterChain) currentFilter).setFlipped(frontMirror);
            } else if (currentFilter instanceof CropFlipFilter) {
                ((CropFlipFilter) currentFilter).setFlipped(frontMirror);
            }
        }

    }

    public void setOrientation(int orientation) {
        this.encoder.setOrientation(orientation);
        muxer.setOrientation(orientation);
    }

    public void setAutoFocus(boolean isAutoFocus) {
        this.encoder.setAutoFocus(isAutoFocus);
    }

    /**
     * Listeners are applied before audio starts. The start time is taken before the video encoder
     * starts, so the hook measures elapsed time from this point.
     */
    public void startStreaming() {
        audioPipeline.setAudioRawDataListener(audioRawListener);
        audioPipeline.setBgmMixerListener(bgmMixerListener);
        audioPipeline.setPipMixerListener(pipMixerListener);

        streaming = true;
        this.startTimeMillis = System.currentTimeMillis();
        audioPipeline.start();
        this.encoder.startEncoding();

    }

    public void stopStreaming() {
        // Cleared first so the preview hook stops pushing timing into the audio pipeline while the
        // two stop.
        this.startTimeMillis = 0;
        audioPipeline.stop();
        this.encoder.stopEncoding();
    }

    /**
     * Pushes the new config to video, audio and output in that order, then marks the streamer as
     * not streaming.
     */
    public void updateConfig(KSYStreamerConfig config) throws IOException {
        this.encoder.updateConfig(config);
        audioPipeline.updateConfig(config);
        this.muxer.updateConfig(config, Muxer.FORMAT.RTMP);
        this.config = config;
        this.streaming = false;
    }

    /**
     * Tears down the encoder, audio and output, then drops the observers so the filter manager
     * keeps no references to them.
     */
    public void release() {
        encoder.release();
        audioPipeline.release();
        muxer.release();
        filterManager.clearObservers();
    }

    public void pause() {
        encoder.pause();
        audioPipeline.pause();
    }

    public void resume() {
        encoder.resume();
        audioPipeline.resume();
    }

    public boolean isTorchSupported() {
        return encoder.isTorchSupported();
    }

    public boolean enableFlash(boolean flashOn) {
        return encoder.enableFlash(flashOn);
    }

    /**
     * Stored only. It reaches the pipeline at the next startStreaming, unlike the BGM and PIP
     * listeners, which are applied at once.
     */
    public void setAudioRawDataListener(OnAudioRawDataListener listener) {
        this.audioRawListener = listener;
    }

    public void setBgmMixerListener(OnBgmMixerListener listener) {
        bgmMixerListener = listener;
        if (audioPipeline != null) {
            audioPipeline.setBgmMixerListener(bgmMixerListener);
        }
    }

    public void setPipMixerListener(OnPipMixerListener listener) {
        pipMixerListener = listener;
        if (audioPipeline != null) {
            audioPipeline.setPipMixerListener(pipMixerListener);
        }
    }

    public void setReverbEnabled(boolean enabled) {
        if (audioPipeline != null) {
            audioPipeline.setReverbEnabled(enabled);
        }
    }

    public void setReverbLevel(int level) {
        if (audioPipeline != null) {
            audioPipeline.setReverbLevel(level);
        }
    }

    /**
     * With a player or bitmap source, both slots are rebuilt on the local rectangle:
     * ImageFilterChain for mode > 0, CropFlipFilter for 0. In an RTC call of type 2,
     * ImageFilterChain is used even for mode 0, on the config's RTC rectangle. Otherwise only the
     * manager's filter type changes. Example: mode 2 with a player source gives two chains at
     * (0.6, 0.6, 0.4, 0.4), with only slot 1 flipped.
     */
    public void setPipMode(int mode) {
        if (filterManager == null) {
            throw new IllegalStateException("should set config first");
        }

        if (playerSourceActive) {
            frontMirror = CameraSharedData.isFrontCamera && !config.isFrontCameraMirror();

            if (mode > 0) {
                backgroundFilter = new ImageFilterChain(false, mode, pipX, pipY, pipWidth, pipHeight);
                setFilterAt(backgroundFilter, 0);
                currentFilter = new ImageFilterChain(frontMirror, mode, pipX, pipY, pipWidth, pipHeight);
                setFilterAt(currentFilter, 1);
            } else {
                backgroundFilter = new CropFlipFilter(false, pipX, pipY, pipWidth, pipHeight);
                setFilterAt(backgroundFilter, 0);
                currentFilter = new CropFlipFilter(frontMirror, pipX, pipY, pipWidth, pipHeight);
                setFilterAt(currentFilter, 1);
            }
            encoder.addFilter(currentFilter);
            pipMode = mode;

        } else if (rtcActive && rtcCallType == 2) {
            pipMode = mode;

            backgroundFilter = new ImageFilterChain(false, pipMode,
                config.getRTCPipLeft(), config.getRTCPipTop(),
                config.getRTCPipWidth(), config.getRTCPipHeight());
            setFilterAt(backgroundFilter, 0);

            currentFilter = new ImageFilterChain(frontMirror, pipMode,
                config.getRTCPipLeft(), config.getRTCPipTop(),
                config.getRTCPipWidth(), config.getRTCPipHeight());
            setFilterAt(currentFilter, 1);
            encoder.addFilter(currentFilter);

        } else {
            filterManager.setFilterType(mode);
            pipMode = mode;
        }
    }

    /**
     * With a player source, the argument is not used and both slots become CropFlipFilter on the
     * local rectangle. In an RTC call of type 2, any non-null filter passes the instanceof check,
     * resets pipMode to 0 and rebuilds crop filters on the RTC rectangle. Otherwise the filter
     * goes to the manager.
     */
    public void setImageFilter(KSYImageFilter filter) {
        if (playerSourceActive) {
            frontMirror = CameraSharedData.isFrontCamera && !config.isFrontCameraMirror();

            backgroundFilter = new CropFlipFilter(false, pipX, pipY, pipWidth, pipHeight);
            setFilterAt(backgroundFilter, 0);
            currentFilter = new CropFlipFilter(frontMirror, pipX, pipY, pipWidth, pipHeight);
            setFilterAt(currentFilter, 1);
            encoder.addFilter(currentFilter);

        } else if (rtcActive && rtcCallType == 2) {

            if (filter instanceof KSYImageFilter) {
                pipMode = 0;
                backgroundFilter = new CropFlipFilter(false,
                    config.getRTCPipLeft(), config.getRTCPipTop(),
                    config.getRTCPipWidth(), config.getRTCPipHeight());
                setFilterAt(backgroundFilter, 0);
                currentFilter = new CropFlipFilter(frontMirror,
                    config.getRTCPipLeft(), config.getRTCPipTop(),
                    config.getRTCPipWidth(), config.getRTCPipHeight());
                setFilterAt(currentFilter, 1);
                encoder.addFilter(currentFilter);
            }

        } else {
            if (filterManager == null) {
                throw new IllegalStateException("should set config first");
            }

            filterManager.setFilter(filter);
        }
    }

    /**
     * In this class, index 0 holds the background filter and index 1 the foreground filter.
     */
    public void setFilterAt(KSYImageFilter filter, int index) {
        if (filterManager != null) {
            filterManager.setFilter(filter, index);
        } else {
            throw new IllegalStateException("should set config first");
        }
    }

    public void setAudioMirror(boolean audioMirror) {
        if (audioPipeline != null) {
            this.audioPipeline.setAudioMirror(audioMirror);
        }
    }

    public void setNoiseSuppression(boolean noiseSuppression) {
        if (audioPipeline != null) {
            audioPipeline.setNoiseSuppression(noiseSuppression);
        }
    }

    public void setMicGain(float micGain) {
        if (audioPipeline != null) {
            audioPipeline.setMicGain(micGain);
        }
    }

    /**
     * Each statistics getter returns 0, or null for the host IP, when there is no output.
     */
    public int getUploadedKBytes() {
        return muxer != null ? muxer.getUploadedKBytes() : 0;
    }

    public int getDroppedFrameCount() {
        return muxer != null ? muxer.getDroppedFrameCount() : 0;
    }

    public int getEncoderDroppedFrames() {
        return muxer != null ? muxer.getEncoderDroppedFrames() : 0;
    }

    public int getLocalDroppedFrames() {
        return muxer != null ? muxer.getLocalDroppedFrames() : 0;
    }

    public int getDnsParseTime() {
        return muxer != null ? muxer.getDnsParseTime() : 0;
    }

    public int getConnectTime() {
        return muxer != null ? muxer.getConnectTime() : 0;
    }

    public float getCurrentBitrate() {
        return muxer != null ? muxer.getCurrentBitrate() : 0;
    }

    public long getCurrentUnixTime() {
        return muxer != null ? muxer.getCurrentUnixTime() : 0;
    }

    public int getEstimateBandWidth() {
        return muxer != null ? muxer.getEstimateBandWidth() : 0;
    }

    public long getEncodedFrames() {
        return muxer != null ? muxer.getEncodedFrames() : 0;
    }

    public String getRtmpHostIP() {
        return muxer != null ? muxer.getRtmpHostIP() : null;
    }

    public int getAudioBufferSize() {
        // Without a pipeline, the AudioUtils defaults stand in for buffer size and sample rate.
        return audioPipeline != null ? audioPipeline.getAudioBufferSize() : AudioUtils.getDefaultBufferMinSize();
    }

    public int getAudioSampleRate() {
        return audioPipeline != null ? audioPipeline.getAudioSampleRate() : AudioUtils.getDefaultSampleRate();
    }

    public void setStreamStateListener(StreamStateListener listener) {
        this.encoder.setStreamStateListener(listener);
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture, int textureId, int width, int height) {
        encoder.setSurfaceTexture(surfaceTexture, textureId);
    }

    /**
     * Exposes the camera encoder through its CameraController type.
     */
    public CameraController getEncoder() {
        return encoder;
    }

    public void setLogInterval(int interval) {
        muxer.setLogInterval(interval);
    }
    public void setInitDoneCallbackEnable(boolean enable) {
        if (encoder != null) {
            encoder.setInitDoneCallbackEnable(enable);
        }
    }

    public void setBitmapOverlay(Bitmap bitmap, float offsetX, float offsetY, float width, float height, float opacity) {
        if (encoder != null) {
            encoder.setBitmapOverlay(bitmap, offsetX, offsetY, width, height, opacity);
        }
    }

    public void setBitmapOverlayRect(Bitmap bitmap, float offsetX, float offsetY, float width, float alpha) {
        if (encoder != null) {
            encoder.setBitmapOverlayRect(bitmap, offsetX, offsetY, width, alpha);
        }
    }

    /**
     * The watermark goes to the encoder for the stream and to the preview renderer as its logo.
     * The renderer defers release of the old logo filter to its draw thread.
     */
    public void setWatermarkBitmap(Bitmap watermark) {
        if (encoder != null) {
            encoder.setWatermarkBitmap(watermark);
            encoder.getPreviewRenderer().setLogoBitmap(watermark);
        }
    }

    /**
     * The preview logo is released immediately here, rather than queued as it is when replaced.
     */
    public void clearOverlay() {
        if (encoder != null) {
            encoder.clearWatermark();
            encoder.getPreviewRenderer().releaseLogo();
        }
    }

    /**
     * The first frame after a start only sets up the pipeline: external video, player flag, both
     * slot filters, the main frame size and the renderer's main filter. Its pixels are not drawn.
     * Later frames feed the renderer's main filter and the encoder, with the frame size fixed by
     * that first frame. Every buffer, the first included, goes back to the player at the end.
     */
    @Override
    public void onVideoRawDataAvailable(IMediaPlayer mp, byte[] data, int length, int width, int height, int extra) {

        if (!rawVideoStarted) {
            encoder.setExternalVideoEnabled(true);
            filterManager.setExternalVideoEnabled(true);

            playerSourceActive = true;
            frontMirror = CameraSharedData.isFrontCamera && !config.isFrontCameraMirror();

            if (pipMode > 0) {
                backgroundFilter = new ImageFilterChain(false, pipMode, pipX, pipY, pipWidth, pipHeight);
                setFilterAt(backgroundFilter, 0);
                currentFilter = new ImageFilterChain(frontMirror, pipMode, pipX, pipY, pipWidth, pipHeight);
                setFilterAt(currentFilter, 1);
            } else {
                backgroundFilter = new CropFlipFilter(false, pipX, pipY, pipWidth, pipHeight);
                setFilterAt(backgroundFilter, 0);
                currentFilter = new CropFlipFilter(frontMirror, pipX, pipY, pipWidth, pipHeight);
                setFilterAt(currentFilter, 1);
            }

            // Only the slot-1 filter is handed to the encoder. The stop methods remove this same
            // instance.
            encoder.addFilter(currentFilter);

            frameWidth = width;
            frameHeight = height;

            encoder.setMainFrameSize(frameWidth, frameHeight);

            encoder.getPreviewRenderer().createTextureFilter(frameWidth, frameHeight);
            encoder.getPreviewRenderer().setActive(true);

            rawVideoStarted = true;

        } else if (encoder.getPreviewRenderer().getMainFilter() != null) {
            encoder.getPreviewRenderer().getMainFilter().setData(data, length);
            encoder.updateMainFrame(data, length);
        }

        ((KSYMediaPlayer) mp).addVideoRawBuffer(data);
    }

    public void stopVideoPlayerMode() {
        // The player flag is cleared before setPipMode, so that call no longer takes the player
        // branch. Resetting rawVideoStarted lets the next player frame run setup again.
        playerSourceActive = false;

        if (currentFilter != null) {
            encoder.removeFilter(currentFilter);
        }

        encoder.setExternalVideoEnabled(false);
        filterManager.setExternalVideoEnabled(false);
        setPipMode(pipMode);
        rawVideoStarted = false;
        encoder.clearMainFrame();
    }

    /**
     * The first RTC frame sets up by call type. Type 1 shows the remote video as an inset through
     * the renderer's pipFilter, drawn while mirrored is set. Type 2 makes it the main frame with
     * both slot filters on the config's RTC rectangle. Any other type only sets the flags. Later
     * frames feed whichever of the extra and main filters exist. rawVideoStarted is shared with
     * the player path.
     */
    @Override
    public void onVideoRawData(byte[] data, int width, int height, int length) {

        if (!rawVideoStarted) {
            encoder.setExternalVideoEnabled(true);
            filterManager.setExternalVideoEnabled(true);

            rtcActive = true;

            frontMirror = CameraSharedData.isFrontCamera && !config.isFrontCameraMirror();
            frameWidth = width;
            frameHeight = height;

            if (rtcCallType == 1) {
                encoder.setExtraFrameSize(frameWidth, frameHeight);
                encoder.getPreviewRenderer().createPipFilter(frameWidth, frameHeight);
                encoder.getPreviewRenderer().setMirrored(true);

            } else if (rtcCallType == 2) {

                if (pipMode > 0) {
                    backgroundFilter = new ImageFilterChain(false, pipMode,
                        config.getRTCPipLeft(), config.getRTCPipTop(),
                        config.getRTCPipWidth(), config.getRTCPipHeight());
                    setFilterAt(backgroundFilter, 0);

                    currentFilter = new ImageFilterChain(frontMirror, pipMode,
                        config.getRTCPipLeft(), config.getRTCPipTop(),
                        config.getRTCPipWidth(), config.getRTCPipHeight());
                    setFilterAt(currentFilter, 1);

                } else {
                    backgroundFilter = new CropFlipFilter(false,
                        config.getRTCPipLeft(), config.getRTCPipTop(),
                        config.getRTCPipWidth(), config.getRTCPipHeight());
                    setFilterAt(backgroundFilter, 0);

                    currentFilter = new CropFlipFilter(frontMirror,
                        config.getRTCPipLeft(), config.getRTCPipTop(),
                        config.getRTCPipWidth(), config.getRTCPipHeight());
                    setFilterAt(currentFilter, 1);
                }

                encoder.addFilter(currentFilter);
                encoder.setMainFrameSize(width, height);
                encoder.getPreviewRenderer().createTextureFilter(width, height);
                encoder.getPreviewRenderer().setActive(true);
            }

            rawVideoStarted = true;

        } else {
            if (encoder.getPreviewRenderer().getExtraFilter() != null) {
                encoder.getPreviewRenderer().getExtraFilter().setData(data, length);
                encoder.updateExtraFrame(data, length);
            }

            if (encoder.getPreviewRenderer().getMainFilter() != null) {
                encoder.getPreviewRenderer().getMainFilter().setData(data, length);
                encoder.updateMainFrame(data, length);
            }
        }
    }

    /**
     * Does nothing if no RTC video started. Type 1 only clears the encoder's extra frame. Type 2
     * undoes the main-frame setup as stopVideoPlayerMode does, with rtcActive already false so
     * setPipMode skips the RTC branch.
     */
    public void stopRtcPreview() {
        if (!rtcActive) return;

        rtcActive = false;
        playerSourceActive = false;
        rawVideoStarted = false;

        if (rtcCallType == 1) {
            encoder.clearExtraFrame();
        } else if (rtcCallType == 2) {
            if (currentFilter != null) {
                encoder.removeFilter(currentFilter);
            }

            encoder.setExternalVideoEnabled(false);
            filterManager.setExternalVideoEnabled(false);
            setPipMode(pipMode);
            rawVideoStarted = false;
            encoder.clearMainFrame();
        }
    }

    /**
     * The pip setters only take effect at the next filter rebuild, such as setPipMode,
     * setImageFilter or the first player frame.
     */
    public void setPipX(float pipX) {
        this.pipX = pipX;
    }

    public void setPipY(float pipY) {
        this.pipY = pipY;
    }

    public void setPipWidth(float pipWidth) {
        this.pipWidth = pipWidth;
    }

    public void setPipHeight(float pipHeight) {
        this.pipHeight = pipHeight;
    }

    /**
     * Sets up like a player source but on the given rectangle and without touching
     * rawVideoStarted. The bitmap goes to both the encoder and the preview renderer. The renderer
     * keeps its copy only while paused.
     */
    public void startBitmapOverlay(Bitmap background, float offsetX, float offsetY, float width, float height) {
        encoder.setExternalVideoEnabled(true);
        filterManager.setExternalVideoEnabled(true);

        playerSourceActive = true;
        frontMirror = CameraSharedData.isFrontCamera && !config.isFrontCameraMirror();

        if (pipMode > 0) {
            backgroundFilter = new ImageFilterChain(false, pipMode, offsetX, offsetY, width, height);
            setFilterAt(backgroundFilter, 0);
            currentFilter = new ImageFilterChain(frontMirror, pipMode, offsetX, offsetY, width, height);
            setFilterAt(currentFilter, 1);
        } else {
            backgroundFilter = new CropFlipFilter(false, offsetX, offsetY, width, height);
            setFilterAt(backgroundFilter, 0);
            currentFilter = new CropFlipFilter(frontMirror, offsetX, offsetY, width, height);
            setFilterAt(currentFilter, 1);
        }

        encoder.addFilter(currentFilter);

        // Set overlay Bitmap into Encoder
        if (encoder != null) {
            encoder.setOverlayBitmap(background);
            encoder.getPreviewRenderer().setOverlayBitmap(background);
        }
    }

    public void stopBitmapOverlay() {
        // The player flag is cleared before setPipMode so that call takes a non-player branch.
        playerSourceActive = false;

        encoder.setExternalVideoEnabled(false);
        filterManager.setExternalVideoEnabled(false);
        setPipMode(pipMode);

        if (currentFilter != null) {
            encoder.removeFilter(currentFilter);
        }

        rawVideoStarted = false;

        // clear overlay Bitmap into Encoder
        if (encoder != null) {
            encoder.clearOverlayBitmap();
        }
    }

    public int getActualWidth() {
        return muxer != null ? muxer.getActualWidth() : 0;
    }

    public int getActualHeight() {
        return muxer != null ? muxer.getActualHeight() : 0;
    }

    // RTC Events

    @Override
    public void onRegister(int status) {}

    @Override
    public void onUnregister(int status) {}

    /**
     * Registers this object for remote raw video and starts RTC audio. Frames then arrive at
     * onVideoRawData.
     */
    @Override
    public void onCallStart(int status) {
        NativeRTC.setVideoRawDataListener(this);
        audioPipeline.startRtcAudio();
    }

    @Override
    public void onCallStop(int status) {
        // Audio stops first, then the RTC video setup is undone.
        audioPipeline.stopRtcAudio();
        stopRtcPreview();
    }

    /**
     * An incoming call always uses type 2, so remote video becomes the main frame.
     */
    @Override
    public void onIncomingCall(String incoming) {
        setRtcCallType(2);
    }

    /**
     * Only read by the first RTC frame and by stopRtcPreview, so it must be set before frames
     * start to take effect.
     */
    public void setRtcCallType(int type) {
        rtcCallType = type;
    }

    @Override
    public void onServiceError() {}

    @Override
    public void onDataChannelConnectChange(int status) {}

    @Override
    public void onAuthFailed() {}

    public void setMuteAudio(boolean mute) {
        if (audioPipeline != null) {
            audioPipeline.setMuteAudio(mute);
        }
    }

    public void setVoiceEffectEnabled(boolean enabled) {
        if (audioPipeline != null) {
            audioPipeline.setVoiceEffectEnabled(enabled);
        }
    }

    public void setTempo(float tempo) {
        if (audioPipeline != null) {
            audioPipeline.setTempo(tempo);
        }
    }

    public void setPitch(float pitch) {
        if (audioPipeline != null) {
            audioPipeline.setPitch(pitch);
        }
    }

    public void setSpeed(float speed) {
        if (audioPipeline != null) {
            audioPipeline.setSpeed(speed);
        }
    }

    /**
     * The config is updated first because frontMirror is recomputed from it. Example: front camera
     * with mirror true gives frontMirror false, so the slot-1 filter is not flipped.
     */
    public void setFrontCameraMirror(boolean mirror) {
        if (config != null) {
            config.setFrontCameraMirror(mirror);
        }

        if (encoder != null) {
            encoder.setFrontCameraMirror(mirror);
        }

        if (currentFilter != null) {
            frontMirror = CameraSharedData.isFrontCamera && !config.isFrontCameraMirror();
            if (currentFilter instanceof ImageFilterChain) {
                ((ImageFilterChain) currentFilter).setFlipped(frontMirror);
            } else if (currentFilter instanceof CropFlipFilter) {
                ((CropFlipFilter) currentFilter).setFlipped(frontMirror);
            }
        }
    }
}
