package com.ralviria.recordlib.service.recorder.camera.soft;

import com.ralviria.recordlib.service.recorder.Frame;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * @hide
 */
public class VideoFrameQueue {

    private LinkedBlockingQueue<VideoFrame> queue;

    public VideoFrameQueue() {
        // Holds at most 15 frames. When it is full, add waits up to 200 ms for room.
        queue = new LinkedBlockingQueue<VideoFrame>(15);
    }

    /**
     * Returns false when no room appeared within 200 ms or the wait was interrupted. The caller
     * then still owns the native frame and must free it; once queued, the consumer frees it.
     */
    public boolean add(Frame frame, long timestamp, int w, int h, int degrees) {
        VideoFrame videoFrame = new VideoFrame();
        videoFrame.frame = frame;
        videoFrame.timestamp = timestamp;
        videoFrame.width = w;
        videoFrame.height = h;
        videoFrame.degrees = degrees;
        boolean success = false;
        try {
            success = queue.offer(videoFrame, 200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return success;
    }

    public VideoFrame poll() {
        if (!queue.isEmpty()) {
            return queue.poll();
        }
        return null;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public int size() {
        return queue.size();
    }

    /**
     * Frees the native memory of every frame still queued, since no consumer will take them.
     */
    public void release() {
        while (queue.size() > 0) {
            queue.poll().frame.releaseNativeAllocation();
        }

    }
}
