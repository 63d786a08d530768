/*
 * Holds one process-wide set of streaming figures: sent, failed and dropped counters, bitrate,
 * elapsed time, frame size, fps, key-frame interval and volume, all reached through getInstance.
 * Producers bump counters or set values, readers poll the getters, and resetAll zeroes everything.
 * releaseInstance drops the shared object, so the next getInstance builds a fresh zeroed one,
 * while code still holding the old reference keeps using it.
 */
package com.ralviria.recordlib.service.stats.device;

/**
 * Shared stream statistics. The fields are volatile so other threads see the latest value.
 * Increments also lock on the class, because ++ is a read-modify-write that volatile alone would
 * not keep atomic; the counters' resets take the same lock, so an increment cannot undo one.
 */
public class StreamStats {

    /**
     * Created lazily by getInstance under the class lock and cleared by releaseInstance.
     */
    private static StreamStats instance = null;

    /**
     * sentCount has no getter, so readers use the public field directly.
     */
    public volatile int sentCount;
    public volatile int failedCount;
    public volatile int droppedCount;
    public volatile int bitrate;
    public volatile long elapsedTime;
    public volatile int width;
    public volatile int height;
    public volatile int fps;
    public volatile int keyFrameInterval;
    public volatile float volume;

    /**
     * The null check and the creation both sit inside the lock, so two racing threads cannot build
     * two instances.
     */
    public static StreamStats getInstance() {
        synchronized (StreamStats.class) {
            if (instance == null) {
                instance = new StreamStats();
            }
            return instance;
        }
    }

    /**
     * The next getInstance returns a new instance with every field zero.
     */
    public static void releaseInstance(){
        instance = null;
    }

    public void increaseSentCount() {
        synchronized (StreamStats.class) {
            sentCount++;
        }
    }

    public void resetSentCount() {
        synchronized (StreamStats.class) {
            sentCount = 0;
        }
    }

    public void increaseFailedCount() {
        synchronized (StreamStats.class) {
            failedCount++;
        }
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void resetFailedCount() {
        synchronized (StreamStats.class) {
            failedCount = 0;
        }
    }

    public void increaseDroppedCount() {
        synchronized (StreamStats.class) {
            droppedCount++;
        }
    }

    public int getDroppedCount() {
        return droppedCount;
    }

    public void resetDroppedCount() {
        synchronized (StreamStats.class) {
            droppedCount = 0;
        }
    }

    /**
     * Resets of the non-counter fields are single volatile writes with no lock.
     */
    public void resetElapsedTime() {
        elapsedTime = 0;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        synchronized (StreamStats.class) {
            this.bitrate = bitrate;
        }
    }

    public void resetBitrate() {
        bitrate = 0;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Because the field is volatile, the 64-bit write and read are atomic even on 32-bit VMs.
     */
    public void setElapsedTime(long elapsedTime) {
        synchronized (StreamStats.class) {
            this.elapsedTime = elapsedTime;
        }
    }

    /**
     * Has the same effect as resetElapsedTime.
     */
    public void clearElapsedTime() {
        elapsedTime = 0l;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        synchronized (StreamStats.class) {
            this.width = width;
        }
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        synchronized (StreamStats.class) {
            this.height = height;
        }
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        synchronized (StreamStats.class) {
            this.fps = fps;
        }
    }

    public void resetWidth() {
        width = 0;
    }

    public void resetHeight() {
        height = 0;
    }

    public void resetFps() {
        fps = 0;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public void setKeyFrameInterval(int keyFrameInterval) {
        synchronized (StreamStats.class) {
            this.keyFrameInterval = keyFrameInterval;
        }
    }

    public void resetKeyFrameInterval() {
        keyFrameInterval = 0;
    }

    /**
     * Unlike the other setters, this one takes no lock.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void resetVolume() {
        volume = 0;
    }

    /**
     * Each reset runs on its own, so the whole reset is not atomic: an increment landing between
     * two calls survives, and a reader may see some fields already zero while others still hold
     * old values. Elapsed time is cleared twice, by clearElapsedTime and by resetElapsedTime.
     */
    public void resetAll() {
        resetFailedCount();
        resetSentCount();
        resetDroppedCount();
        resetBitrate();
        clearElapsedTime();
        resetElapsedTime();
        resetKeyFrameInterval();
        resetWidth();
        resetHeight();
        resetFps();
        resetVolume();
    }
}
