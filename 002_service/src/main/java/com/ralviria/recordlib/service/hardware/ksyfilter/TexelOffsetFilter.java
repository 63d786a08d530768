/*
 * Feeds one uniform, singleStepOffset, to a shader whose vertex stage applies uMVPMatrix and
 * uTexMatrix. The step is recomputed on each size change and written again before every draw, so
 * the stored value is re-sent each time.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * 按纹理单步偏移处理的滤镜，每次绘制前写入偏移值
 */

public class TexelOffsetFilter extends KSYImageFilter {

    private int stepOffsetLocation;
    private float[] stepOffset;
    public TexelOffsetFilter() {
        super(
                "uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uTexMatrix;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position = uMVPMatrix * aPosition;\n" +
                        "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                        "}\n",
                11);
    }

    @Override
    public void onInitialized() {
        stepOffsetLocation = getUniformLocation("singleStepOffset");
        // Until the first size change this is the value onDrawArraysPre sends.
        stepOffset = new float[] {0.015625f, 0.015625f};
    }

    @Override
    public void onSizeChanged(int texWidth, int texHeight) {
        super.onSizeChanged(texWidth, texHeight);
        // Two texels per axis; a 640x480 texture gives {0.003125, 0.0041667}.
        stepOffset = new float[] {2.f/texWidth, 2.f/texHeight };
        setFloatVec2(stepOffsetLocation, stepOffset);
    }

    @Override
    protected void onDrawArraysPre() {
        setFloatVec2(stepOffsetLocation, stepOffset);
    }
}
