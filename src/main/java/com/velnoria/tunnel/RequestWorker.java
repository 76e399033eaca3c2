package com.velnoria.tunnel;

import com.velnoria.dns.DnsRelayHandler;

/**
 * Handles one DNS request on its own thread. If open() fails, nothing is sent and closeSocket() is
 * not called.
 */
class RequestWorker extends Thread {

    private final DnsRelayHandler handler;
    private final Packet packet;
    final TunnelRunner owner;

    RequestWorker(TunnelRunner aOwner, DnsRelayHandler handler,
                  Packet packet) {
        owner = aOwner;
        this.handler = handler;
        this.packet = packet;
    }

    public void run() {
        if (handler.open()) {
            handler.handleRequest(this.packet);
            handler.closeSocket();
        }
    }
}
