/*
 * Reuses Packet objects through a shared FIFO queue: obtain takes the oldest pooled packet and
 * resets its parsed flag, inUse flag and length to 1500, or builds a new 1500-byte packet; recycle
 * keeps up to 200.
 */
package com.velnoria.tunnel;

import com.velnoria.util.AppLogger;

import java.util.ArrayDeque;

/**
 * The class for pooling {@link Packet}.
 */
public class PacketPool {
    private static ArrayDeque<Packet> pool = new ArrayDeque<Packet>();
    public static Packet obtain() {
        Packet packet = null;
        synchronized (pool) {
            packet = pool.pollFirst();
        }
        if (packet != null) {
            packet.parsed = false;
            packet.inUse = true;
            packet.length = 1500;
            AppLogger.println(1, "VelnoRiaTag", "Reuse an existing pkt");
        } else {
            AppLogger.println(0, "VelnoRiaTag", "Assign a new pkt");
            // A newly built packet keeps inUse false, unlike a reused one.
            packet = new Packet(1500);
        }
        return packet;
    }

    public static void recycle(Packet packet) {
        synchronized (pool) {
            if (pool.size() < 200) {
                pool.addLast(packet);
            }
        }
    }
}
