/*
 * Buffers captured audio blocks between the microphone read loop, which adds them, and the encode
 * thread, which polls them, in a queue bounded at 20 entries. When the queue is full, add waits up
 * to 200 ms and then drops the block.
 */
package com.ralviria.recordlib.service.recorder.camera.soft;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 输入至队列的音频帧
 * @hide
 */
public class AudioFrameQueue {
    private LinkedBlockingQueue<AudioFrame> queue;

    public AudioFrameQueue() {
        queue = new LinkedBlockingQueue<AudioFrame>(20);
    }

    public void add(short[] data, int count, long timestamp) {
        AudioFrame af = new AudioFrame();
        af.data = data;
        af.count = count;
        af.timestamp = timestamp;
        try {
            // If the queue is still full after 200 ms, the block is dropped and the caller gets no
            // signal, so lost audio shows only as missing samples.
            if (!queue.offer(af, 200, TimeUnit.MILLISECONDS)) {
                af.data = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns null instead of blocking when empty, so the encode thread never waits here.
     */
    public AudioFrame poll() {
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
     * Drains what is left and clears each frame's sample reference.
     */
    public void release() {
        while (queue.size() > 0) {
            queue.poll().data = null;
        }
    }

}
