/*
 * Chains several image filters into one and feeds each stage's output texture to the next. init
 * builds every member. onSizeChanged passes the size on and deletes the intermediate framebuffers,
 * which draw then recreates lazily at mTexWidth by mTexHeight. Each draw reads the caller's
 * framebuffer, viewport and clear colour first and restores them for the last stage, so the group
 * can be drawn wherever a single filter could.
 */
package com.ralviria.recordlib.service.hardware.filter;

import android.opengl.GLES20;

import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;

import java.util.List;

/**
 * Runs its filters one after another: every stage but the last draws into a framebuffer texture
 * of the filter's size (made at the first draw after a size change), cleared to transparent, which
 * the next stage draws with an identity matrix. The last stage draws into the framebuffer and
 * viewport bound when draw was called.
 */
public class KSYImageGroupFilter extends KSYImageFilter {
    /**
     * Raw list in draw order; every element must be a KSYImageFilter or the casts in init, draw
     * and release throw ClassCastException.
     */
    protected List filters;

    /**
     * One framebuffer and colour texture per stage except the last. Null until the first draw
     * after init or a size change, and always null with fewer than two filters.
     */
    private int[] frameBuffers;
    private int[] frameBufferTextures;
    /**
     * Used for every stage after the first, since intermediate textures need no further transform
     * of their coordinates.
     */
    private final float[] identityMatrix = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1};

    public KSYImageGroupFilter(List filters) {
        super();
        this.filters = filters;
    }

    /**
     * Builds every stage for the current GL context. Framebuffers of an earlier context are
     * dropped; new ones come with the next draw.
     */
    @Override
    public void init() {
        for (Object filter : filters) {
            ((KSYImageFilter) filter).init();
        }
        frameBuffers = null;
        frameBufferTextures = null;
        // Sets the flag itself instead of calling super.init, so the group builds no program of
        // its own and draws only through its members.
        mIsInitialized = true;
        onInitialized();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        for (Object filter : filters) {
            ((KSYImageFilter) filter).onSizeChanged(width, height);
        }
        // Deletes GL objects, so this must run on the GL thread; the next draw recreates the
        // framebuffers at the new size.
        destroyFrameBuffers();
    }

    @Override
    public void draw(int textureId, float[] texMatrix) {
        if (!mIsInitialized) {
            init();
        }
        // With fewer than two filters the arrays stay null, so this runs on every draw and returns
        // at once.
        if (frameBuffers == null) {
            createFrameBuffers(mTexWidth, mTexHeight);
        }
        int size = filters.size();

        // Saved so the last stage draws where the caller set up: a caller drawing into framebuffer
        // 0 with viewport 0,0,720,1280 gets exactly those back.
        int[] boundFrameBuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, boundFrameBuffer, 0);
        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        float[] clearColor = new float[4];
        GLES20.glGetFloatv(GLES20.GL_COLOR_CLEAR_VALUE, clearColor, 0);

        int input = textureId;
        float[] matrix = texMatrix;
        for (int i = 0; i < size; i++) {
            KSYImageFilter filter = (KSYImageFilter) filters.get(i);
            boolean last = i == size - 1;
            if (!last) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
                GLES20.glViewport(0, 0, mTexWidth, mTexHeight);
                // Cleared to transparent because init enables blending; without the clear, a stage
                // would blend over the previous frame's pixels.
                GLES20.glClearColor(0f, 0f, 0f, 0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, boundFrameBuffer[0]);
                GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
                // Only the clear colour is restored; the last stage's target is not cleared, so it
                // draws over what the caller's framebuffer holds.
                GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
            }
            filter.draw(input, matrix);
            if (!last) {
                // The first stage samples the caller's texture with texMatrix; each later one
                // samples the previous stage's 2D texture.
                input = frameBufferTextures[i];
                matrix = identityMatrix;
            }
        }
    }

    /**
     * Safe to call twice and before init.
     */
    @Override
    public void release() {
        destroyFrameBuffers();
        for (Object filter : filters) {
            ((KSYImageFilter) filter).release();
        }
        super.release();
    }

    private void createFrameBuffers(int width, int height) {
        // Stages minus one; with one filter or none, nothing is created.
        int count = filters.size() - 1;
        if (count <= 0) {
            return;
        }
        // Saved and restored at the end, because the loop binds each new framebuffer in turn.
        int[] boundFrameBuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, boundFrameBuffer, 0);
        frameBuffers = new int[count];
        frameBufferTextures = new int[count];
        GLES20.glGenFramebuffers(count, frameBuffers, 0);
        GLES20.glGenTextures(count, frameBufferTextures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[i]);
            // Null data allocates width x height storage without filling it; the clear in draw
            // sets its contents.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameBufferTextures[i], 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, boundFrameBuffer[0]);
    }

    /**
     * Each array is deleted and nulled on its own, so a missing one is simply skipped.
     */
    private void destroyFrameBuffers() {
        if (frameBufferTextures != null) {
            GLES20.glDeleteTextures(frameBufferTextures.length, frameBufferTextures, 0);
            frameBufferTextures = null;
        }
        if (frameBuffers != null) {
            GLES20.glDeleteFramebuffers(frameBuffers.length, frameBuffers, 0);
            frameBuffers = null;
        }
    }
}
