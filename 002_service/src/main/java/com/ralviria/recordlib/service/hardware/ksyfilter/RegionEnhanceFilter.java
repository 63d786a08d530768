/*
 * Feeds the same params preset and leftTop/rightBtm corner uniforms as a region filter, but scales
 * singleStepOffset to the region instead of the whole texture. onInitialized looks up the uniforms
 * and writes only params; singleStepOffset gets its value in onSizeChanged, and the corners are
 * rewritten before each draw from the rectangle fixed at construction.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

/**
 * 只作用于 leftTop 到 rightBtm 区域的预设参数滤镜，单步偏移按区域大小换算
 */

public class RegionEnhanceFilter extends KSYImageFilter {
    private int paramsLocation;
    private int presetMode = 3;
    private float[] stepOffset;
    private float[] presetParams;

    private int stepOffsetLocation;
    public int leftTopLocation;
    public int rightBtmLocation;
    private float regionX;
    private float regionY;
    /**
     * Width and height are read both for the corners and to divide the step in onSizeChanged.
     */
    private float regionWidth;
    private float regionHeight;


    /**
     * Because regionWidth and regionHeight divide the step, a zero width or height gives an
     * infinite float step.
     */
    public RegionEnhanceFilter(float regionX, float regionY, float regionWidth, float regionHeight) {
        super(
                "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position =  aPosition;\n" +
                        "    vTextureCoord = aTextureCoord.xy;\n" +
                        "}\n",
                1 );

        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;

    }

    @Override
    public void onInitialized() {
        stepOffsetLocation = getUniformLocation("singleStepOffset");
        paramsLocation = getUniformLocation( "params" );
        presetParams = new float[4];
        leftTopLocation = GLES20.glGetUniformLocation(mGLProgId, "leftTop");
        rightBtmLocation = GLES20.glGetUniformLocation(mGLProgId, "rightBtm");

        // With presetMode fixed at 3 the preset is {0.6, 0.8, 0.25, 0.25}; any value outside 1 to
        // 5 leaves four zeros.
        switch (presetMode) {
            case 1:
                presetParams = new float[] {1.0f, 1.0f, 0.15f, 0.15f};
                break;
            case 2:
                presetParams = new float[] {0.8f, 0.9f, 0.2f, 0.2f};
                break;
            case 3:
                presetParams = new float[] {0.6f, 0.8f, 0.25f, 0.25f};
                break;
            case 4:
                presetParams = new float[] {0.4f, 0.7f, 0.38f, 0.3f};
                break;
            case 5:
                presetParams = new float[] {0.33f, 0.63f, 0.4f, 0.35f};
                break;
        }
        stepOffset = new float[] {0.015625f, 0.015625f};

        setFloatVec4(paramsLocation, presetParams);
    }

    @Override
    public void onSizeChanged(int texWidth, int texHeight ) {
        super.onSizeChanged(texWidth, texHeight);
        // Two texels of the region per axis: a 1280-wide texture with regionWidth 0.5 gives
        // 2/(1280*0.5) = 0.003125.
        stepOffset = new float[] {2.f/(texWidth*this.regionWidth), 2.f/(texHeight * this.regionHeight) };
        setFloatVec2(stepOffsetLocation, stepOffset);
    }

    @Override
    protected void onDrawArraysPre() {
        // Region 0.1, 0.2, 0.5, 0.4 gives leftTop {0.1, 0.2} and rightBtm {0.6, 0.6}.
        float leftTop[] = new float[2];
        leftTop[0] = this.regionX;
        leftTop[1] = this.regionY;
        float rightBtm[] = new float[2];
        rightBtm[0] = this.regionX + this.regionWidth;
        rightBtm[1] = this.regionY + this.regionHeight;

        setFloatVec2(this.leftTopLocation, leftTop);
        setFloatVec2(this.rightBtmLocation, rightBtm );
    }
}
