package com.velnoria.tunnel;

import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * TunWriter extends Thread which handles write the data to tun device.
 * Other threads or tunnel connection will call TunWriter#enqueue(Packet)
 * to write the data.
 */
public class TunWriter extends Thread {
    private FileOutputStream output;
    /**
     * Guarded by its own monitor, and every access happens inside synchronized(queue).
     */
    private final ArrayDeque<Packet> queue;

    public TunWriter(FileDescriptor vpnfd) {
        output = new FileOutputStream(vpnfd);
        queue = new ArrayDeque<Packet>();
    }

    /**
     * Terminate the TunWriter
     */
    public void shutdown() {
        this.interrupt();
        try{
            output.close();
        }catch (IOException e){
            Log.e("VelnoRiaTunWriter", "cannot close FileOutputStream out");
        }
    }

    /**
     * Callable from any thread. A notify is needed only when the queue goes from empty to one,
     * because the writer waits only on an empty queue.
     */
    public void enqueue(Packet p) {
        synchronized (queue) {
            queue.addLast(p);
            if (queue.size() <= 1) {
                queue.notify();
            }
        }
    }

    @Override
    public void run() {
        Packet p = null;
        int sleepcounter = 0;
        for (;;) {
            synchronized (queue) {
                p = queue.pollFirst();
            }
            if (p == null) {
                // spin for a while before blocking on an empty queue
                if (++sleepcounter <= 100000) {
                } else {
                    synchronized (queue) {
                        // The size is rechecked under the lock, so a packet enqueued after the
                        // empty poll is not missed by wait().
                        if (queue.size() == 0) {
                            sleepcounter = 0;
                            try {
                                queue.wait();
                            } catch (InterruptedException e) {
                                Log.w("VelnoRiaTunWriter", Log.getStackTraceString(e));
                                interrupt(); // the exception cleared the flag that ends the loop
                            }
                        }
                    }
                }
                if (isInterrupted()) {
                    break;
                }
            } else {
                try {
                    // A packet goes back to the pool only after a successful write. One whose
                    // write fails is not recycled.
                    output.write(p.buffer, 0, p.length);
                    PacketPool.recycle(p);
                } catch (IOException e) {
                    Log.e("VelnoRiaTunWriter", Log.getStackTraceString(e));
                }
                sleepcounter /= 2;
            }
        }
    }
}
