/*
 * Builds an enhancement filter from the camera vertex shader and shader type 2. It feeds the
 * shader a fixed four-value params uniform and a step offset scaled to the texture size.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * 使用预设参数和单步偏移的增强滤镜
 */

public class EnhanceFilter extends KSYImageFilter {
    /**
     * BlurFilter's preset 3.
     */
    private static final float[] PARAMS = {0.6f, 0.8f, 0.25f, 0.25f};
    private int paramsLocation;
    private int stepOffsetLocation;

    public EnhanceFilter() {
        super(CAMERA_VERTEX, 2);
    }

    @Override
    public void onInitialized() {
        // Locations are read once init has built the program; the values are only queued and are
        // written at the next draw.
        stepOffsetLocation = getUniformLocation("singleStepOffset");
        paramsLocation = getUniformLocation("params");
        // 2/128 until the size is known.
        setFloatVec2(stepOffsetLocation, new float[] {0.015625f, 0.015625f});
        setFloatVec4(paramsLocation, PARAMS);
    }

    @Override
    public void onSizeChanged(int texWidth, int texHeight) {
        // For a 720x1280 texture the offset becomes about 0.00278 by 0.00156.
        super.onSizeChanged(texWidth, texHeight);
        // Two texels in texture coordinates.
        setFloatVec2(stepOffsetLocation, new float[] {2.f/texWidth, 2.f/texHeight });
    }
}
