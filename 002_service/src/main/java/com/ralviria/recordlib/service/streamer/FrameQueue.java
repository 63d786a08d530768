/*
 * Passes video frames from a producer to a consumer through a blocking queue that holds one frame,
 * so at most one frame waits at a time. Both the offer and the poll wait at most 10 ms.
 * clearFrames drains whatever is left and frees each frame's native memory.
 */
package com.ralviria.recordlib.service.streamer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class FrameQueue {
    private LinkedBlockingQueue frames;

    public FrameQueue() {
        frames = new LinkedBlockingQueue(1);
    }

    public boolean offerFrame(VideoFrame videoFrame) {
        boolean result = false;
        try {
            // If the slot is still full after 10 ms, or the wait is interrupted, this returns
            // false and the caller keeps the frame.
            result = frames.offer(videoFrame, 10, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    public VideoFrame pollFrame() {
        if (!frames.isEmpty()) {
            VideoFrame videoFrame = null;
            try {
                videoFrame = (VideoFrame) frames.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return videoFrame;
        }

        return null;
    }

    public void clearFrames() {
        while (frames.size() > 0) {
            VideoFrame frame = (VideoFrame)frames.poll();
            frame.releaseNativeAllocation();
        }

    }
}
