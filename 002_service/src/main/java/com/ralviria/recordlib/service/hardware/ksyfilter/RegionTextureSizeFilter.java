/*
 * Adds the texture width and height to the region filter as the textureWidth and textureHigh
 * uniforms: sent once at initialization with the size held then, and again each time onSizeChanged
 * reports a size.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

import com.ralviria.recordlib.service.streamer.preview.GLUtil;

/**
 * 把纹理的宽高传入着色器，只作用于 leftTop 到 rightBtm 区域
 */

public class RegionTextureSizeFilter extends RegionFilter {
    private int widthLocation = -1;
    private int heightLocation = -1;

    public RegionTextureSizeFilter(float regionX, float regionY, float regionWidth, float regionHeight) {
        super(4, regionX, regionY, regionWidth, regionHeight);
    }

    @Override
    public void onInitialized() {
        // Runs first so the region corner locations are looked up as well.
        super.onInitialized();
        widthLocation = GLES20.glGetUniformLocation(mGLProgId, "textureWidth");
        GLUtil.checkLocation(widthLocation, "textureWidth");
        heightLocation = GLES20.glGetUniformLocation(mGLProgId, "textureHigh");
        GLUtil.checkLocation(heightLocation, "textureHigh");

        // When the width uniform is missing both uploads are skipped; the height is sent only
        // alongside the width.
        if (widthLocation != -1){
            setFloat(widthLocation, mTexWidth);
            setFloat(heightLocation, mTexHeight);
        }
    }

    @Override
    public void onSizeChanged(int texWidth, int texHeight) {
        // The size is sent after super.onSizeChanged has handled it; before onInitialized both
        // locations are still -1.
        super.onSizeChanged(texWidth, texHeight);
        setFloat(widthLocation, mTexWidth);
        setFloat(heightLocation, mTexHeight);
    }
}
