/*
 * Passes shader type 8 and the region to RegionFilter, which does all the work.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * 只作用于 leftTop 到 rightBtm 区域的灰度滤镜
 */

public class RegionGrayscaleFilter extends RegionFilter {

    public RegionGrayscaleFilter(float regionX, float regionY, float regionWidth, float regionHeight) {
        super(8, regionX, regionY, regionWidth, regionHeight);
    }
}
