package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

import com.ralviria.recordlib.service.streamer.preview.GLUtil;

/**
 * 把纹理的宽高传入着色器，只作用于 leftTop 到 rightBtm 区域
 */

public class RegionTextureSizeFilter extends KSYImageFilter {
    private int widthLocation = -1;
    private int heightLocation = -1;
    public int leftTopLocation;
    public int rightBtmLocation;
    private float regionX;
    private float regionY;
    private float regionWidth;
    private float regionHeight;

    public RegionTextureSizeFilter(float regionX, float regionY, float regionWidth, float regionHeight) {
        super(
                "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main() {\n" +
                        "    gl_Position =  aPosition;\n" +
                        "    vTextureCoord = aTextureCoord.xy;\n" +
                        "}\n",
                4 );

        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
    }

    @Override
    public void onInitialized() {
        widthLocation = GLES20.glGetUniformLocation(mGLProgId, "textureWidth");
        GLUtil.checkLocation(widthLocation, "textureWidth");
        heightLocation = GLES20.glGetUniformLocation(mGLProgId, "textureHigh");
        GLUtil.checkLocation(heightLocation, "textureHigh");
        leftTopLocation = GLES20.glGetUniformLocation(mGLProgId, "leftTop");
        rightBtmLocation = GLES20.glGetUniformLocation(mGLProgId, "rightBtm");

        if (widthLocation != -1){
            setFloat(widthLocation, mTexWidth);
            setFloat(heightLocation, mTexHeight);
        }
    }

    @Override
    public void onSizeChanged(int texWidth, int texHeight) {
        super.onSizeChanged(texWidth, texHeight);
        setFloat(widthLocation, mTexWidth);
        setFloat(heightLocation, mTexHeight);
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
