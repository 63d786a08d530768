/*
 * Callback given count raw samples that returns the array to carry on with.
 */
package com.ralviria.recordlib.service.util.audio;

public interface OnAudioRawDataListener {
    /**
     * @return 处理后的音频数据, 之后使用返回的数组
     */
    short[] OnAudioRawData(short[] data, int count);
}
