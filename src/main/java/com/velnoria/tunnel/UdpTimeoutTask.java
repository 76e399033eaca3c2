/*
 * Waits three seconds on its own thread, then closes the given tunnel's socket, marks it closed
 * and calls pause on the VpnManager singleton; UdpTunnel.open starts one per tunnel.
 */
package com.velnoria.tunnel;

import android.util.Log;

class UdpTimeoutTask implements Runnable {
    final UdpTunnel tunnel;

    UdpTimeoutTask(UdpTunnel _tun) {
        tunnel = _tun;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(3000);
        } catch (Exception ex) {
            Log.e("VelnoRiaUDP", "At Thread.sleep(3000): " + ex);
        }
        tunnel.closeSocket();
        tunnel.closed = true;
        VpnManager.getInstance().pause();
    }
}
