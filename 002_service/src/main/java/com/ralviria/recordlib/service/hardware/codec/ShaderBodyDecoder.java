/*
 * decode always throws UnsupportedOperationException whatever the body, so no caller ever gets
 * shader bytes from it.
 */
package com.ralviria.recordlib.service.hardware.codec;

/**
 * Stand-in for the decoder of hidden filter shader bodies (see README). The shaders are not
 * decoded in this project: the stand-in library hands back no shader model, so
 * KSYFilterShaderWrapper never reaches this.
 */
public class ShaderBodyDecoder {
    public static byte[] decode(char[] body) {
        throw new UnsupportedOperationException("filter shaders are not decoded in this build");
    }
}
