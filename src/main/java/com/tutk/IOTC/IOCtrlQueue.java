/*
 * FIFO of IO control requests, each holding a type, a parameter and a payload byte array. Every
 * method synchronizes on the queue, so one thread can enqueue while another drains it. dequeue
 * returns null when the queue is empty rather than waiting.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

public class IOCtrlQueue {

    LinkedList<IOCtrlItem> queue;
    private final String tag = "TUTK_IOTCamera_IOCtrlQueue";

    public IOCtrlQueue() {
        this.queue = new LinkedList<>();
    }

    public synchronized void enqueue(int ioType, int ioSubType, byte[] data) {
        IOCtrlItem item = new IOCtrlItem(ioType, ioSubType, data);
        this.queue.addLast(item);
    }

    public synchronized boolean isEmpty() {
        return this.queue.isEmpty();
    }

    public synchronized void clear() {
        if (!this.queue.isEmpty()) {
            this.queue.clear();
        }

    }

    public synchronized IOCtrlItem dequeue() {
        return this.queue.isEmpty() ? null : this.queue.removeFirst();
    }


    /**
     * Inner, non-static class, so each item is tied to an IOCtrlQueue instance. The data array is
     * kept by reference, not copied.
     */
    public class IOCtrlItem {

        public int ioType;
        public int ioParam;
        public byte[] data;

        public IOCtrlItem(int ioType, int ioSubType, byte[] data) {
            this.ioType = ioType;
            // The sub-type passed to the constructor is stored under the name ioParam.
            this.ioParam = ioSubType;
            this.data = data;
        }
    }
}
