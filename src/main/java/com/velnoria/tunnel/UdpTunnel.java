/*
 * Relays one UDP flow between the tun device and a non-blocking DatagramChannel. open binds the
 * channel, starts a UdpTimeoutTask that closes it three seconds later, and registers it for reads
 * on the shared selector with this tunnel as the key's attachment. On read readiness, process
 * wraps each received datagram in UDP and IP headers and queues it on the TunWriter. In the other
 * direction, handlePacket strips the headers from a tun packet and sends the payload. The timer
 * thread can close and null channel at any moment, so both paths end up in their catch blocks once
 * that has happened.
 */
package com.velnoria.tunnel;

import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class UdpTunnel implements Connection {

    
    protected DatagramChannel channel = null;
    public final VpnService vpnService;
    protected final Selector selector;
    protected final String label;
    public final TunWriter packetSink;

    /**
     * Local endpoint, passed first to buildUdp and returned by getLocalAddress and getLocalPort;
     * getIpString expects four bytes here.
     */
    protected final byte[] ipAddress;
    protected final int port;
    protected final byte[] remoteAddress;
    protected final int remotePort;
    /**
     * Written by closeSocket and by the timeout task on its own thread, so it is volatile for
     * isClosed readers.
     */
    protected volatile boolean closed;

    public UdpTunnel(VpnService _vpnService, Selector _selector, String _label, TunWriter _packetSink,
                     byte[] _ipAddr, int _port, byte[] _remoteAddr, int _remotePort) {
        vpnService = _vpnService;
        selector = _selector;
        label = _label;
        packetSink = _packetSink;
        ipAddress = _ipAddr;
        port = _port;
        remoteAddress = _remoteAddr;
        remotePort = _remotePort;
        closed = false;
    }

    public boolean open() {
        try {
            channel = DatagramChannel.open();
            DatagramSocket sock = channel.socket();
            // A null address binds to an ephemeral port on any local interface before the channel
            // is switched to non-blocking.
            sock.bind(null);
            channel.configureBlocking(false);
            // The timer is started before the remaining steps, so it runs even if open fails;
            // closeSocket tolerates a null channel, so its later call does no harm.
            new Thread(new UdpTimeoutTask(this)).start();
            // VpnService.protect keeps this socket's traffic out of the VPN, and it is only called
            // on KitKat and older. A false result is thrown into the catch block, which closes the
            // socket and returns false.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && !vpnService.protect(sock)) {
                throw new IOException("vpn protect failed");
            }
            // Attaching this tunnel to the key lets whoever handles the selected key call process
            // on it.
            channel.register(selector, SelectionKey.OP_READ, this);
            return true;
        } catch (Exception ex) {
            Log.e("VelnoRiaUDP", "At openConnection: " + ex);
            closeSocket();
            return false;
        }
    }

    @Override
    public boolean process(SelectionKey selectedKey) {
        // An invalid or non-readable key is ignored and the tunnel kept; false is returned only
        // after closeSocket has run.
        if (!selectedKey.isValid() ||
                !selectedKey.isReadable()) {
            return true;
        }
        try {
            // 1472 is a 1500-byte MTU minus a 20-byte IP header and an 8-byte UDP header; longer
            // datagrams are truncated by receive.
            ByteBuffer buffer = ByteBuffer.allocate(1472);
            channel.receive(buffer);
            // A non-blocking receive with nothing waiting leaves position at 0, and so does an
            // empty datagram; either case closes the socket.
            int bufSize = buffer.position();
            if (bufSize != 0) {
                int recvLength = Math.min(bufSize, 1472);
                Packet pkt = PacketPool.obtain();
                buffer.flip();
                // Leave room for the IP and UDP headers in front of the payload
                buffer.get(pkt.buffer, 28, recvLength);
                // A 100-byte payload sits at bytes 28 to 127, and buildUdp is told its length,
                // 100.
                pkt.buildUdp(ipAddress, port, remoteAddress, remotePort, recvLength);
                packetSink.enqueue(pkt);
                return true;
            }
            closeSocket();
            return false;
        } catch (Exception ex) {
            // The timer thread may have closed and nulled channel meanwhile.
            Log.e("VelnoRiaUDP", "At onSockEvent: " + ex);
            closeSocket();
            return false;
        }
    }

    @Override
    public boolean handlePacket(Packet pkt) {
        // The payload length is totalLength minus the IP header and 8; for example, totalLength 60
        // with a 20-byte header copies 32 bytes starting at offset 28.
        ByteBuffer buffer = ByteBuffer.allocate(1500);
        // Skip the IP header and the 8-byte UDP header
        buffer.put(pkt.buffer, pkt.ipHeaderLength + 8,
                pkt.totalLength - pkt.ipHeaderLength - 8);
        buffer.flip();
        try {
            InetSocketAddress dstAddr = new InetSocketAddress(
                    InetAddress.getByAddress(pkt.dstAddr), pkt.dstPort
            );
            // The datagram goes to the packet's own destination address and port, not to
            // remoteAddress.
            channel.send(buffer, dstAddr);

            return true;
        } catch (Exception ex) {
            Log.e("VelnoRiaUDP", "At onTunInput: " + Log.getStackTraceString(ex));
            Log.e("VelnoRiaUDP", "The UDP packet is: " + pkt.toString());
            if (channel == null) {
                Log.e("VelnoRiaUDP", "Chan is null");
            }
            return false;
        }
    }

    @Override
    public void close() {
        //Never actually close
    }

    /**
     * Safe to call repeatedly. Closing the channel also cancels its selector key, and nulling it
     * makes later sends fail into their catch blocks. If close throws, closed stays unchanged.
     */
    public void closeSocket() {
        try {
            if (channel != null) {
                channel.close();
                channel = null;
            }
            closed = true;
        } catch (Exception ex) {
            Log.e("VelnoRiaUDP", "At sockClose: " + ex);
        }
    }

    @Override
    public byte[] getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public int getRemotePort() {
        return remotePort;
    }

    @Override
    public byte[] getLocalAddress() { return ipAddress; }

    @Override
    public int getLocalPort() { return port; }

    @Override
    public int getProtocol() { return 17; } // UDP

    public boolean isClosed() { return closed; }

    /**
     * The mask turns signed bytes into 0..255, so the byte -56 prints as 200.
     */
    public String getIpString() {
        byte[] ipAddr = getLocalAddress();
        return String.format("%d.%d.%d.%d", ipAddr[0] & 0xFF, ipAddr[1] & 0xFF, ipAddr[2] & 0xFF, ipAddr[3] & 0xFF);
    }


}
