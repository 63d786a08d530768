package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * 使用预设参数和单步偏移的增强滤镜
 */

public class EnhanceFilter extends KSYImageFilter {
    private int paramsLocation;
    /**
     * Fixed at 3, as in BlurFilter, so the params uniform gets {0.6, 0.8, 0.25, 0.25}.
     */
    private int presetMode = 3;
    private float[] stepOffset;
    private float[] presetParams;

    private int stepOffsetLocation;

    public EnhanceFilter() {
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
        2);
    }

    @Override
    public void onInitialized() {
        stepOffsetLocation = getUniformLocation("singleStepOffset");
        paramsLocation = getUniformLocation("params");

        presetParams = new float[4];
        switch (presetMode) {
            case 1:
                presetParams = new float[] {1.0f, 1.0f, 0.15f, 0.15f};
                break;
            case 2:
                presetParams = new float[] {0.8f, 0.9f, 0.2f, 0.2f};
                break;
            case 3:
                presetParams = new float[] {0.6f, 0.8f, 0.25f, 0.25f};
                break;
            case 4:
                presetParams = new float[] {0.4f, 0.7f, 0.38f, 0.3f};
                break;
            case 5:
                presetParams = new float[] {0.33f, 0.63f, 0.4f, 0.35f};
                break;
        }
        // 2/128 until the size is known.
        stepOffset = new float[] {0.015625f, 0.015625f};

        setFloatVec2(stepOffsetLocation, stepOffset);
        setFloatVec4(paramsLocation, presetParams);
    }

    @Override
    public void onSizeChanged(int texWidth, int texHeight) {
        super.onSizeChanged(texWidth, texHeight);
        // Two texels in texture coordinates.
        stepOffset = new float[] {2.f/texWidth, 2.f/texHeight };
        setFloatVec2(stepOffsetLocation, stepOffset);
    }
}
