/*
 * Hands out direct byte buffers from a shared FIFO queue, allocating a fresh 65535-byte one when
 * the queue is empty, and takes them back unless 60 are already held.
 */
package com.velnoria.tunnel;

import com.velnoria.util.AppLogger;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * The class for pooling {@link ByteBuffer}.
 */
public class BufferPool {

    private static ArrayDeque<ByteBuffer> pool = new ArrayDeque<ByteBuffer>();

    public static ByteBuffer obtain() {
        ByteBuffer buffer = null;
        synchronized (pool) {
            buffer = pool.pollFirst();
        }
        if (buffer != null) {
            AppLogger.println(1, "VelnoRiaTag", "Reuse an existing buffer");
        } else {
            AppLogger.println(0, "VelnoRiaTag", "Assign a new buffer");
            buffer = ByteBuffer.allocateDirect(65535);
        }
        return buffer;
    }

    public static void recycle(ByteBuffer buffer) {
        synchronized (pool) {
            if (pool.size() < 60) {
                // Clearing resets position and limit so the next obtain sees full capacity; the
                // old bytes are not erased.
                buffer.clear();
                pool.addLast(buffer);
            }
        }
    }
}
