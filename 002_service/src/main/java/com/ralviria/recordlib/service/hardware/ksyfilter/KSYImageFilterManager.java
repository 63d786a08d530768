package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.util.Log;

import com.ralviria.recordlib.service.streamer.RecorderConstants;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds one filter per camera id, 0 and 1, and tells the registered streamers when one changes.
 */
public class KSYImageFilterManager {
	private String tag = "KSYImageFilterManager";
	private boolean enabled = false; 
	private HashMap observers;  //记录streamer对象，发现有更新就通知并调用streamers的接口
	private HashMap filters; //前置摄像头0， 后置摄像头1，

	public KSYImageFilterManager() {
		this.observers = new HashMap();
		this.filters = new HashMap();
		this.initDefaultFilters();
	}
 
	public void setExternalVideoEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	 
	private void initDefaultFilters() {
		this.filters.put(0,
				new KSYImageFilter());
		this.filters.put(1,
				new KSYImageFilter());
	} 
	
	/**
	 * Codes 16 to 20 select the classes below, and any other value gives the base KSYImageFilter.
	 * The result applies to both cameras.
	 */
	public void setFilterType(int filterType) {
		KSYImageFilter imageFilter = null;
		switch (filterType) {
		case RecorderConstants.FILTER_BEAUTY_SOFT:
			imageFilter = new EnhanceFilter();
			break;
		case RecorderConstants.FILTER_BEAUTY_DENOISE:
			imageFilter = new TextureSizeFilter();
			break;
		case RecorderConstants.FILTER_BEAUTY_ILLUSION:
			imageFilter = new BlurFilter();
			break;
		case RecorderConstants.FILTER_SKINWHITEN:
			imageFilter = new GrayscaleFilter();
			break;
		case RecorderConstants.FILTER_BEAUTY_SHAPER:
			imageFilter = new TexelOffsetFilter();
			break;
			
		default:
			imageFilter = new KSYImageFilter();
			break;
		}
		setFilter(imageFilter);
	}

	public void setFilter(KSYImageFilter imageFilter) {
		replaceFilter(imageFilter,-1);
	}

	/**
	 * Puts the filter into one slot, even one of the same class as the filter there, and tells
	 * the streamer registered for that slot.
	 */
	public void setFilter(KSYImageFilter imageFilter, int cameraId) {
		filters.put(cameraId, imageFilter);
		notifyFilterChanged(cameraId);
	}
	
	/**
	 * 更新滤镜
	 * 
	 * @param imageFilter
	 * @param cameraId
	 *            cameraId>-1,仅在相对应摄像头生效,
	 *            cameraId==-1时，前后摄像头都生效
	 */
	public void replaceFilter(KSYImageFilter imageFilter,int cameraId) { 
		if (imageFilter == null) {
			throw new IllegalArgumentException("new ImageFilter = null");
		}
		if(cameraId==-1){
			// Returns early only when both cameras already have a filter of this class.
			if(imageFilter.getClass().getName().equals(((KSYImageFilter)filters.get(0)).getClass().getName())
					&& imageFilter.getClass().getName().equals(((KSYImageFilter)filters.get(1)).getClass().getName())){
				return;
			}
			// Each camera gets a fresh instance from the no-arg constructor, so the passed object
			// and its field values are not stored. A class without a public no-arg constructor
			// is refused with an IllegalArgumentException.
			try {
				filters.put(0,
						imageFilter.getClass().newInstance());
				filters.put(1,
						imageFilter.getClass().newInstance());
				notifyFilterChanged(-1);
			} catch (Exception e) {
				throw new IllegalArgumentException("cannot make one " + imageFilter.getClass().getName() + " per camera", e);
			}
		}else{
			KSYImageFilter current = (KSYImageFilter) filters.get(cameraId);
			if(current != null && imageFilter.getClass().getName().equals(current.getClass().getName())){
				Log.e(tag, "same filter no need to update");
				return;
			}
			// Ids other than 0 and 1 are logged and ignored.
			if(cameraId==1||cameraId==0){ 
				try {
					filters.put(cameraId,imageFilter);
					notifyFilterChanged(cameraId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{  
				Log.e(tag, "wrong filter type in updateFilter");
			}
		}

	}

	/**
	 * An unknown id returns a new base filter that is not stored in the map.
	 */
	public KSYImageFilter getFilter(int cameraId) {
		if(filters.containsKey(cameraId)){
			return (KSYImageFilter) filters.get(cameraId);
		}else{
			Log.e(tag, "wrong filter type in updateFilter");
			return new KSYImageFilter();
		}
	}

	/**
	 * -1 notifies every registered streamer. Any other id notifies only the one registered for it,
	 * if any.
	 */
	private void notifyFilterChanged(int cameraId) {
		Log.e(tag, "notifyFilterChanged 。。。");
		if(cameraId==-1){
			Iterator iterator = observers.keySet().iterator();
			while(iterator.hasNext()){
				int camId = (Integer)iterator.next();
				((BaseStreamer) this.observers.get(camId)).onFilterChanged();
			}
		}else{ 
			if(observers.containsKey(cameraId)){
				((BaseStreamer) this.observers.get(cameraId)).onFilterChanged();
			}
		} 
	} 

	/**
	 * One streamer per camera id; a later registration replaces the earlier one.
	 */
	public void addObserver(BaseStreamer streamer,int cameraId) {
		observers.put(cameraId, streamer);
		streamer.setFilterManager(this);
	} 
	
	public void clearObservers(){
		this.observers.clear();
	}
}
