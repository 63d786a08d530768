/*
 * Base for filters that limit their effect to a rectangle: the constructor fixes the two corners,
 * onInitialized looks up their uniform locations in the compiled program, and onDrawArraysPre
 * uploads both corners before each draw. The vertex shader passes position and texture coordinate
 * through unchanged, so each subclass's shaderType decides what happens inside the region.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

/**
 * 只作用于 leftTop 到 rightBtm 区域的滤镜（滤镜组中的一级）
 */

abstract class RegionFilter extends KSYImageFilter {
    /**
     * Valid only after onInitialized, which must run before the first draw, or the corners go to
     * an unset location.
     */
    private int leftTopLocation;
    private int rightBtmLocation;
    /**
     * The corners are final and never rewritten, so changing the region means building a new
     * filter.
     */
    private final float[] leftTop;
    /**
     * The origin plus the size.
     */
    private final float[] rightBtm;

    RegionFilter(int shaderType, float regionX, float regionY, float regionWidth, float regionHeight) {
        super(
                "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position =  aPosition;\n" +
                        "    vTextureCoord = aTextureCoord.xy;\n" +
                        "}\n",
                shaderType);
        // A region of (0.25, 0.25, 0.5, 0.5) gives leftTop (0.25, 0.25) and rightBtm (0.75, 0.75);
        // nothing checks that width or height is positive.
        leftTop = new float[] {regionX, regionY};
        rightBtm = new float[] {regionX + regionWidth, regionY + regionHeight};
    }

    @Override
    public void onInitialized() {
        // -1 when the shader lacks these uniforms; OpenGL ignores writes to -1.
        leftTopLocation = GLES20.glGetUniformLocation(mGLProgId, "leftTop");
        rightBtmLocation = GLES20.glGetUniformLocation(mGLProgId, "rightBtm");
    }

    /**
     * Sent before every draw.
     */
    @Override
    protected void onDrawArraysPre() {
        setFloatVec2(leftTopLocation, leftTop);
        setFloatVec2(rightBtmLocation, rightBtm);
    }
}
