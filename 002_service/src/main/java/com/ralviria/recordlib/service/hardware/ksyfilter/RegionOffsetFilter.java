/*
 * Feeds its shader only a per-axis step and the corners of a fixed rectangle, with no preset
 * params. onInitialized looks up singleStepOffset, leftTop and rightBtm, onSizeChanged writes two
 * texels' worth of the full texture as the step, and onDrawArraysPre writes the corners before
 * every draw.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

/**
 * 按纹理单步偏移处理 leftTop 到 rightBtm 区域的滤镜
 */

public class RegionOffsetFilter extends KSYImageFilter {

    private int stepOffsetLocation;
    private float[] stepOffset;
    public int leftTopLocation;
    public int rightBtmLocation;
    private float regionX;
    private float regionY;
    private float regionWidth;
    private float regionHeight;


    /**
     * The rectangle is kept as origin plus size; the corners are derived later in onDrawArraysPre.
     */
    public RegionOffsetFilter(float regionX, float regionY, float regionWidth, float regionHeight) {
        super(
                "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position =  aPosition;\n" +
                        "    vTextureCoord = aTextureCoord.xy;\n" +
                        "}\n",
                12 );

        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;

    }

    @Override
    public void onInitialized() {
        stepOffsetLocation = getUniformLocation("singleStepOffset");


        stepOffset = new float[] {0.015625f, 0.015625f};
        // Looked up straight from mGLProgId; GL returns -1 for a name the linked program lacks.
        leftTopLocation = GLES20.glGetUniformLocation(mGLProgId, "leftTop");
        rightBtmLocation = GLES20.glGetUniformLocation(mGLProgId, "rightBtm");
    }

    @Override
    public void onSizeChanged(int texWidth, int texHeight) {
        super.onSizeChanged(texWidth, texHeight);
        // A 1920x1080 texture gives {0.0010417, 0.0018519}.
        stepOffset = new float[] {2.f/texWidth, 2.f/texHeight };
        setFloatVec2(stepOffsetLocation, stepOffset);
    }

    @Override
    protected void onDrawArraysPre() {
        // Region 0, 0, 1, 1 gives corners {0, 0} and {1, 1}.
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
