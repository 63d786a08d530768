/*
 * Feeds a shader whose vertex stage passes positions and texture coordinates through unchanged
 * with a params preset, a singleStepOffset step and the two corner uniforms leftTop and rightBtm.
 * The rectangle is fixed at construction. onInitialized looks up all four locations and writes the
 * preset and the first step, onSizeChanged rescales the step, and onDrawArraysPre rewrites both
 * corners before every draw.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

/**
 * 只作用于 leftTop 到 rightBtm 区域的预设参数滤镜
 */

public class RegionBlurFilter extends KSYImageFilter {
    private int paramsLocation;
    private int presetMode = 3;
    private float[] stepOffset;
    private float[] presetParams;

    private int stepOffsetLocation;
    public int leftTopLocation;
    public int rightBtmLocation;
    private float regionX;
    private float regionY;
    private float regionWidth;
    private float regionHeight;


    /**
     * The region values are stored as given with no range check; onDrawArraysPre later turns them
     * into the corners x,y and x+width,y+height.
     */
    public RegionBlurFilter(float regionX, float regionY, float regionWidth, float regionHeight) {
        super(
                "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position =  aPosition;\n" +
                        "    vTextureCoord = aTextureCoord.xy;\n" +
                        "}\n",
                5 );

        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;

    }

    @Override
    public void onInitialized() {
        stepOffsetLocation = getUniformLocation("singleStepOffset");
        paramsLocation = getUniformLocation( "params" );
        // Looked up directly with glGetUniformLocation on mGLProgId, so a name the linked shader
        // lacks yields -1.
        leftTopLocation = GLES20.glGetUniformLocation(mGLProgId, "leftTop");
        rightBtmLocation = GLES20.glGetUniformLocation(mGLProgId, "rightBtm");
        presetParams = new float[4];
        // With presetMode at 3 the preset written is {0.6, 0.8, 0.25, 0.25}; a value outside 1 to
        // 5 would leave four zeros.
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

        setFloatVec2(stepOffsetLocation, stepOffset);
        setFloatVec4(paramsLocation, presetParams);
    }

    @Override
    public void onSizeChanged(int texWidth, int texHeight) {
        super.onSizeChanged(texWidth, texHeight);
        // The step is two texels of the whole texture per axis, not of the region.
        stepOffset = new float[] {2.f/texWidth, 2.f/texHeight };
        setFloatVec2(stepOffsetLocation, stepOffset);
    }

    @Override
    protected void onDrawArraysPre() {
        // Corners are rebuilt on every draw; region 0.25, 0.25, 0.5, 0.5 gives leftTop {0.25,
        // 0.25} and rightBtm {0.75, 0.75}.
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
