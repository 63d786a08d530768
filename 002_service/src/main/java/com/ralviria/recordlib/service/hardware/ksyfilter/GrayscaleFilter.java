/*
 * Builds a filter from the camera vertex shader and fragment shader type 7, with no uniforms of
 * its own.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * 灰度滤镜，无参数
 */

public class GrayscaleFilter extends KSYImageFilter {

    public GrayscaleFilter() {
        super(CAMERA_VERTEX, 7);
    }
}
