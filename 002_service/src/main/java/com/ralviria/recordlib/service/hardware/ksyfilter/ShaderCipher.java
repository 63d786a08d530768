/*
 * decrypt ignores its data and key and always throws UnsupportedOperationException, so any caller
 * gets that unchecked exception instead of bytes.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * Stand-in for the decryption of hidden filter shader bodies (see README). The shaders are not
 * decoded in this project: the stand-in library hands back no shader model, so
 * KSYFilterShaderWrapper never reaches this.
 */
public class ShaderCipher {
    public static byte[] decrypt(byte[] data, byte[] key) {
        throw new UnsupportedOperationException("filter shaders are not decoded in this build");
    }
}
