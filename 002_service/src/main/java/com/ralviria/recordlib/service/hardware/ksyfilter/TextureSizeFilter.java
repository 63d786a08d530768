/*
 * Sends the texture's width and height as the float uniforms textureWidth and textureHigh, writing
 * them once at initialization from the inherited size fields and again after every size change.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

import com.ralviria.recordlib.service.streamer.preview.GLUtil;

/**
 * 把纹理的宽高传入着色器
 */

public class TextureSizeFilter extends KSYImageFilter {
    /**
     * Both stay -1 until onInitialized looks them up, and stay -1 if the shader has no such
     * uniform.
     */
    private int widthLocation = -1;
    private int heightLocation = -1;

    public TextureSizeFilter() {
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
    3 );
    }

    @Override
    public void onInitialized() {
        widthLocation = GLES20.glGetUniformLocation(mGLProgId, "textureWidth");
        GLUtil.checkLocation(widthLocation, "textureWidth");
        heightLocation = GLES20.glGetUniformLocation(mGLProgId, "textureHigh");
        GLUtil.checkLocation(heightLocation, "textureHigh");

        // Only the width location guards both writes.
        if (widthLocation != -1){
            setFloat(widthLocation, mTexWidth);
            setFloat(heightLocation, mTexHeight);
        }
    }

    @Override
    public void onSizeChanged(int texWidth, int texHeight) {
        // Runs before mTexWidth and mTexHeight are read, so any update super.onSizeChanged makes
        // to them is what gets sent.
        super.onSizeChanged(texWidth, texHeight);
        setFloat(widthLocation, mTexWidth);
        setFloat(heightLocation, mTexHeight);
    }

}
