/*
 * Contract for one tunnelled flow: process handles selector readiness, handlePacket takes parsed
 * packets, and callers drop the flow when either returns false.
 */
package com.velnoria.tunnel;

import java.nio.channels.SelectionKey;

public interface Connection {

    public boolean process(SelectionKey key);

    public boolean handlePacket(Packet packet);

    public byte[] getRemoteAddress();

    public int getRemotePort();

    public byte[] getLocalAddress();

    public int getLocalPort();

    public int getProtocol();

    public void close();

}
