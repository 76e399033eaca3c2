/*
 * Process-wide registry of live flows, shared by the selector thread and helper threads through a
 * ConcurrentHashMap. Each flow is filed under a key packed from its local and remote endpoints and
 * protocol, and incoming packets are matched by packing the same fields with source and
 * destination swapped.
 */
package com.velnoria.tunnel;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionTable {

    private static ConnectionTable instance = new ConnectionTable();

    private ConcurrentHashMap<ConnectionKey, Connection> connections;

    public static ConnectionTable getInstance(){

        return instance;
    }

    private ConnectionTable(){

        connections = new ConcurrentHashMap<ConnectionKey, Connection>();
    }

    /**
     * Packs 17 bytes: both addresses (only the first four bytes of each array are read), both
     * ports big-endian, then the protocol's low byte; port 443 becomes 00 00 01 BB.
     */
    private ConnectionKey buildKey(byte[] srcAddr, int srcPort, byte[] dstAddr, int dstPort, int protocol){

        byte[] buff = new byte[17];
        System.arraycopy(srcAddr, 0, buff, 0, 4);
        System.arraycopy(dstAddr, 0, buff, 4, 4);

        buff[8] = (byte) (srcPort >> 24);
        buff[9] = (byte) (srcPort >> 16);
        buff[10] = (byte) (srcPort >> 8);
        buff[11] = (byte) (srcPort >> 0);

        buff[12] = (byte) (dstPort >> 24);
        buff[13] = (byte) (dstPort >> 16);
        buff[14] = (byte) (dstPort >> 8);
        buff[15] = (byte) (dstPort >> 0);

        buff[16] = (byte)protocol;


        return new ConnectionKey(this, buff);
    }

    public Connection findConnection(Packet packet){

        // The packet's destination fills the local slots, so a flow matches when its local end
        // equals the packet's destination and its remote end equals the packet's source.
        ConnectionKey ck = buildKey(packet.dstAddr, packet.dstPort,
                packet.srcAddr, packet.srcPort,
                packet.protocol);
        return connections.get(ck);
    }

    public void addConnection(Connection connection){

        ConnectionKey connectionKey = buildKey(
                connection.getLocalAddress(), connection.getLocalPort(),
                connection.getRemoteAddress(), connection.getRemotePort(),
                connection.getProtocol());

        connections.put(connectionKey, connection);
    }

    public void removeConnection(Connection connection){

        connection.close();
        // The key is rebuilt from the getters, so they must return what they did at add time or
        // the entry stays; close runs first either way.
        ConnectionKey connectionKey = buildKey(
                connection.getLocalAddress(), connection.getLocalPort(),
                connection.getRemoteAddress(), connection.getRemotePort(),
                connection.getProtocol());
        connections.remove(connectionKey);
    }

    public Iterator<Connection> connectionIterator() {

        return connections.values().iterator();
    }
}
