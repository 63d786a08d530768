package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * 灰度滤镜，无参数
 */

public class GrayscaleFilter extends KSYImageFilter {

    public GrayscaleFilter() {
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
        7);
    }
}
