/*
 * Builds a group filter whose first stage is always a CropFlipFilter, followed by at most one
 * region filter chosen by processFilterType. The same crop rectangle is passed to both stages. A
 * type that matches none of the listed constants yields a crop-only chain.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import com.ralviria.recordlib.service.hardware.filter.KSYImageGroupFilter;
import com.ralviria.recordlib.service.streamer.RecorderConstants;

import java.util.ArrayList;
import java.util.List;

public class ImageFilterChain extends KSYImageGroupFilter {
	public ImageFilterChain(boolean flipped, int processFilterType, float x, float y,
			float width, float height) {
		super(createFilterChain(flipped, processFilterType, x, y, width, height));
	}

	private static List createFilterChain(boolean flipped,
			int processFilterType, float x, float y, float width, float height) {
	 
		List list = new ArrayList();
		list.add(new CropFlipFilter(flipped, x, y, width, height));
		// The branches are exclusive, so at most one beauty stage is added after the crop stage.
		if(processFilterType==RecorderConstants.FILTER_BEAUTY_SOFT){
			list.add(new RegionEnhanceFilter(x, y, width, height));
		}else if(processFilterType==RecorderConstants.FILTER_BEAUTY_DENOISE){
			list.add(new RegionTextureSizeFilter(x,y,width,height));
		}else if(processFilterType==RecorderConstants.FILTER_BEAUTY_ILLUSION){
			list.add(new RegionBlurFilter(x,y,width,height));
		}else if(processFilterType==RecorderConstants.FILTER_SKINWHITEN){
			list.add(new RegionGrayscaleFilter(x,y,width,height));
		}else if(processFilterType==RecorderConstants.FILTER_BEAUTY_SHAPER){
			list.add(new RegionOffsetFilter(x,y,width,height));
		}
		return list;
	}

	/**
	 * This relies on createFilterChain always placing the CropFlipFilter at index 0; reordering
	 * the list would break the cast.
	 */
	public void setFlipped(boolean flipped) {
		CropFlipFilter filter = (CropFlipFilter) this.filters.get(0);
		filter.setFlipped(flipped);
	}
}
