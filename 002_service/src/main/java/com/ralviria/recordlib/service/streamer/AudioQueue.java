/*
 * Queues captured PCM sample arrays as AudioFrame objects in arrival order, so one thread can
 * enqueue while another dequeues. clear drains whatever is left and drops each frame's array.
 */
package com.ralviria.recordlib.service.streamer;

import com.ralviria.recordlib.service.recorder.camera.soft.AudioFrame;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioQueue {
    /**
     * Built without a capacity, so its bound is Integer.MAX_VALUE and offer in enqueue fails only
     * once that many frames are waiting.
     */
    private LinkedBlockingQueue queue = new LinkedBlockingQueue();

    public void enqueue(short[] data, int length, long timestamp) {
        AudioFrame audioFrame = new AudioFrame();
        audioFrame.data = data;
        audioFrame.count = length;
        audioFrame.timestamp = timestamp;

        // if the queue is full, the item will be dropped
        if(!queue.offer(audioFrame))
        {
            // if the element is rejected, release the resource if needed.
            audioFrame.data = null;
        }
    }

    /**
     * Returns null at once when empty. The 200 ms wait only applies if another consumer takes the
     * last frame between the check and the poll.
     */
    public AudioFrame dequeue() {
        if (queue.isEmpty()) {
            return null;
        } else {
            try {
                return (AudioFrame) queue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public void clear() {
        while(queue.size() > 0)
        {
            AudioFrame af = (AudioFrame) queue.poll();
            af.data = null; // release the resource
        }
    }
}
