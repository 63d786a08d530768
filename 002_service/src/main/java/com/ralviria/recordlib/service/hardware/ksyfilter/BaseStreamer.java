/*
 * Shares the filter-switching steps among drawers. The manager calls onFilterChanged, which only
 * sets the volatile flag. Later, the drawer's GL thread calls updateFilter with its slot to swap
 * in the manager's current filter.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

/**
 * Something that draws the camera through the filter of one KSYImageFilterManager slot. The
 * manager marks it dirty when that filter changes; the drawer then takes the new one with
 * updateFilter on its GL thread.
 */
public class BaseStreamer {
    /**
     * Set when the manager's filter changed and not yet taken.
     */
    protected volatile boolean dirty;
    protected WatermarkFilter watermarkFilter;
    private KSYImageFilterManager filterManager;

    public void onFilterChanged() {
        dirty = true;
    }

    public void setFilterManager(KSYImageFilterManager filterManager) {
        this.filterManager = filterManager;
    }

    /**
     * Returns the manager's filter of the slot (without a manager, a camera pass-through),
     * initialized for the current GL context. The current filter is released when another
     * instance replaces it. GL thread only.
     */
    protected KSYImageFilter updateFilter(KSYImageFilter current, int slot) {
        // Cleared first, so a change arriving while the new filter is set up marks it again.
        dirty = false;
        // Without a manager, each call makes a new pass-through, so the current filter is always
        // released.
        KSYImageFilter filter = filterManager != null
                ? filterManager.getFilter(slot) : new KSYImageFilter();
        if (current != null && current != filter) {
            current.release();
        }
        // init runs even when the same instance comes back, rebuilding its program in the current
        // context.
        filter.init();
        return filter;
    }
}
