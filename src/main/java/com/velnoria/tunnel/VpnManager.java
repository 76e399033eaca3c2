/*
 * Holds one process-wide TunnelRunner and replaces it on each start, stopping any previous one
 * first.
 */
package com.velnoria.tunnel;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

public class VpnManager {

    private static VpnManager instance = new VpnManager();
    private TunnelRunner tunnel = null;

    public static VpnManager getInstance() {
        return instance;
    }

    public void start(VpnService service, ParcelFileDescriptor fd) {
        if (tunnel != null) {
            tunnel.stop();
        }
        tunnel = new TunnelRunner(service, fd);
        tunnel.start();
    }

    /**
     * Only asks the tunnel to stop and keeps the reference, so a later stop or start still calls
     * stop on it.
     */
    public void pause() {
        if (tunnel != null) {
            tunnel.requestStop();
        }
    }

    public void stop() {
        if (tunnel != null) {
            tunnel.stop();
        }
        tunnel = null;
    }
}
