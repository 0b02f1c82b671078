/*
 * Bounded FIFO of AVFrame objects shared between a producer that enqueues and a consumer that
 * dequeues, with each method synchronized on the queue. A separate size counter mirrors the list
 * length, and dequeue relies on it to decide whether the queue is empty. When the queue grows past
 * maxSize, enqueue discards old frames so that what remains starts at an I-frame.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

public class FrameQueue {

    private volatile int maxSize;
    private volatile int size;
    public volatile LinkedList<AVFrame> frames;

    private final String tag = FrameQueue.class.getSimpleName();

    public FrameQueue() {
        this.frames = new LinkedList<>();
        this.size = 0;
        // Default limit of 1500 frames until setMaxSize changes it.
        this.maxSize = 1500;
    }

    public synchronized void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized void clear() {
        if (!this.frames.isEmpty()) {
            this.frames.clear();
        }

        this.size = 0;
    }

    public AVFrame dequeue() {
        synchronized (this) {
            // Returns null instead of blocking, so a consumer must poll and handle an empty
            // result.
            if (this.size == 0) {
                return null;
            } else {
                --this.size;
                return this.frames.removeFirst();
            }
        }
    }

    public synchronized int getSize() {
        return this.size;
    }

    public synchronized void enqueue(AVFrame frame) {
        // When full, drop the head frame and then everything up to the next I-frame
        if (this.size > this.maxSize) {
            // The check runs before the new frame is added, so the queue can hold maxSize + 1
            // frames: with 1500, trimming starts on the enqueue made while 1501 are held.
            boolean isRemove = true;

            while (!this.frames.isEmpty()) {
                AVFrame head = this.frames.get(0);
                // The first head is removed even if it is an I-frame; only later iterations stop
                // at one.
                if (isRemove) {
                    this.frames.removeFirst();
                    --this.size;
                } else {
                    // Trimming stops with this I-frame left at the head. If no I-frame follows,
                    // the whole queue is emptied before the new frame is added.
                    if (head.isIFrame()) {
                        break;
                    }

                    this.frames.removeFirst();
                    --this.size;
                }

                isRemove = false;
            }
        }

        this.frames.addLast(frame);
        ++this.size;
    }
}
