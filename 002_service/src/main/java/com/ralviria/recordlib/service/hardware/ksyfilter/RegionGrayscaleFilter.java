package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

/**
 * 只作用于 leftTop 到 rightBtm 区域的灰度滤镜
 */

public class RegionGrayscaleFilter extends KSYImageFilter {

    public int leftTopLocation;
    public int rightBtmLocation;
    private float regionX;
    private float regionY;
    private float regionWidth;
    private float regionHeight;


    public RegionGrayscaleFilter(float regionX, float regionY, float regionWidth, float regionHeight) {
        super(
                "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position =  aPosition;\n" +
                        "    vTextureCoord = aTextureCoord.xy;\n" +
                        "}\n",
                8 );

        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;

    }

    @Override
    public void onInitialized() {
        // -1 when the shader lacks these uniforms; OpenGL ignores writes to -1.
        leftTopLocation = GLES20.glGetUniformLocation(mGLProgId, "leftTop");
        rightBtmLocation = GLES20.glGetUniformLocation(mGLProgId, "rightBtm");
    }

    /**
     * Sent before every draw, with rightBtm = origin + size.
     */
    @Override
    protected void onDrawArraysPre() {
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
