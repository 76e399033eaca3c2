/*
 * Calls TunReader.sendWakeupPacket on a separate thread that TunReader.shutdown starts.
 */
package com.velnoria.tunnel;

class WakeupTask implements Runnable {
    final TunReader reader;

    WakeupTask(TunReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        reader.sendWakeupPacket();
    }
}
