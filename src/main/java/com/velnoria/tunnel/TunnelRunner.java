/*
 * Runs the tunnel's packet loop on one thread built around a NIO selector. Packets arrive through
 * enqueuePacket into a locked queue and wake the selector; each pass handles ready sockets, then
 * drains the queue through dispatchPacket, which parses each packet and routes TCP to
 * TcpConnection, DNS queries to a RequestWorker thread and other UDP to UdpTunnel, all tracked in
 * ConnectionTable. Replies go out through TunWriter, and TunReader and TunWriter run as their own
 * threads over the tun descriptor. stop expects start and the loop's setup to have run, since it
 * interrupts the loop and shuts the helpers and interface.
 */
package com.velnoria.tunnel;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velnoria.dns.DnsRelayHandler;
import com.velnoria.util.PacketConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class TunnelRunner implements Runnable {

    private static Intent intent = null;

    private int packetCount = 0;

    private Selector selector;
    private Thread thread;
    /**
     * Written by requestStop on another thread and read by the loop, hence volatile.
     */
    private volatile boolean stopRequested;
    private final VpnService vpnService;
    private final ParcelFileDescriptor tunInterface;
    private final FileDescriptor tunDescriptor;
    private final Context context;

    private TunReader tunReader;
    private TunWriter tunWriter;
    /**
     * Filled by enqueuePacket from other threads and emptied by the loop; every access holds this
     * list's monitor.
     */
    private ArrayList<Packet> pendingPackets;

    static {
        if (intent == null) {
            intent = new Intent();
            intent.setAction(PacketConstants.newPacketAction);
        }
    }

    public TunnelRunner(VpnService vpnService,
                        ParcelFileDescriptor tunInterface) {
        this.vpnService = vpnService;
        this.context = this.vpnService.getApplicationContext();
        this.tunInterface = tunInterface;
        this.tunDescriptor = this.tunInterface.getFileDescriptor();
        this.pendingPackets = new ArrayList<Packet>();
        this.stopRequested = false;
    }

    /**
     * After each ready key it also dispatches at most one queued packet, so tun traffic keeps
     * moving while many sockets are ready; each dispatched packet goes back to PacketPool at once.
     */
    private void processSelectedKeys() {

        Set<SelectionKey> selectedKeys = selector.selectedKeys();
        Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

        SelectionKey key;
        Connection connection;
        Packet p;

        while (keyIterator.hasNext()) {
            key = keyIterator.next();
            // The selector never clears its selected set itself, so without this removal the key
            // would be handled again after the next select.
            keyIterator.remove();
            connection = (Connection) key.attachment();

            // A false result drops the flow, and removeConnection also closes it.
            if (!connection.process(key)) {
                ConnectionTable.getInstance().removeConnection(connection);
            }

            // Drain pendingPackets
            synchronized (pendingPackets) {
                if (pendingPackets.size() > 0) {
                    p = pendingPackets.remove(0);
                    dispatchPacket(p);
                    PacketPool.recycle(p);
                }
            }

        }
    }

    /**
     * Empties the queue while holding its lock, so enqueuePacket blocks until the drain ends;
     * after each packet it handles at most one still-selected key, fetching the set fresh each
     * time.
     */
    private void drainPendingPackets() {
        synchronized (pendingPackets) {
            // Drain pendingPackets
            while (pendingPackets.size() > 0) {
                Packet p = pendingPackets.remove(0);
                dispatchPacket(p);
                PacketPool.recycle(p);

                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
                SelectionKey key;
                Connection connection;

                if (keyIterator.hasNext()) {
                    key = keyIterator.next();
                    keyIterator.remove();
                    connection = (Connection) key.attachment();

                    if (!connection.process(key)) {
                        ConnectionTable.getInstance().removeConnection(
                                connection);
                    }
                }
            }
        }
    }

    private void initSelector() {

        try {
            this.selector = Selector.open();
        } catch (IOException e) {
            Log.e("VelnoRiaTag", "At Selector.open(): " + e);
        }

        // TunReader gets this runner; both helpers share the one tun descriptor.
        tunReader = new TunReader(this.tunDescriptor, this);

        tunWriter = new TunWriter(this.tunDescriptor);

        tunReader.start();
        tunWriter.start();
    }

    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Waking the selector makes a blocked select return, so the loop drains the new packet without
     * waiting for socket activity.
     */
    public void enqueuePacket(Packet packet) {

        this.packetCount++;
        synchronized (pendingPackets) {
            pendingPackets.add(packet);
            selector.wakeup();
        }

    }

    public void stop() {
        // Interrupting a thread blocked in select wakes the selector, and the loop then exits at
        // its interrupt check.
        thread.interrupt();
        tunReader.shutdown();
        tunWriter.shutdown();
        try {
            tunInterface.close();
        } catch (IOException e2) {
            Log.e("VelnoRiaTag", "At this.mInterface.close(): " + e2);
        }

        // download a blank page
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);

            Uri uri = Uri
                    .parse("http://blank-pages.example/mopeyeblank.html");
            DownloadManager.Request request = new DownloadManager.Request(uri);
            downloadManager.enqueue(request);
        }
    }

    /**
     * Invalid or unparsable packets are marked not in use and dropped. TCP SYNs open new flows,
     * other TCP segments go to their flow or draw a reset, and UDP goes to an existing flow, a DNS
     * worker or a new tunnel.
     */
    public void dispatchPacket(Packet packet) {

        if (packet == null || packet.buffer == null
                || packet.length <= 0) {
            Log.w("VelnoRiaTag", "processTunReadPacket: packet is not valid");
            if (packet != null)
                packet.inUse = false;
            return;
        }

        if (!packet.parse()) {
            Log.d("VelnoRiaTag", "processTunReadPacket: packet is not parsed correctly");
            packet.inUse = false;
            return;
        }

        Connection connection;

        if (packet.isTcp()) // TCP packet
        {
            if (packet.isSyn()) {

                // not found in the connection table, so create a new one
                if (ConnectionTable.getInstance().findConnection(packet) == null) {
                    // A repeated SYN for a known flow is ignored; a new flow's source port is
                    // registered for the uid scan, and its connect runs on a ConnectionReaper
                    // thread so the loop does not wait on it.
                    connection = new TcpConnection(vpnService, tunWriter,
                            selector, null, -10, packet.srcAddr, packet.srcPort,
                            packet.dstAddr, packet.dstPort, packet.seqNumber);
                    ConnectionTable.getInstance().addConnection(connection);
                    ProcNetScanner.getInstance().registerPort(packet.srcPort,
                            (TcpConnection) connection);

                    new ConnectionReaper(this, -1, (TcpConnection) connection).start();
                }
            } else {

                connection = ConnectionTable.getInstance().findConnection(
                        packet);
                if (connection != null) {

                    if (!connection.handlePacket(packet)) {
                        ConnectionTable.getInstance().removeConnection(
                                connection);
                        return;
                    }

                } else if (!packet.isRst()) {
                    // no connection for this non-SYN packet, so answer with a RST
                    Packet pkt = PacketPool.obtain();
                    pkt.buildTcp(packet.dstAddr, packet.dstPort, packet.srcAddr,
                            packet.srcPort, packet.ackNumber, 0, 4, 0, 0);
                    tunWriter.enqueue(pkt);
                    return;
                }
            }

        } else if (packet.isUdp()) {

            connection = ConnectionTable.getInstance().findConnection(packet);
            if (connection != null) {

                if (!connection.handlePacket(packet)) {
                    ConnectionTable.getInstance().removeConnection(connection);

                    connection.close();
                }

            } else {
                // Create a new connection

                String remoteHost = "not implemented";

                // Each DNS query gets a new handler on its own thread and is never added to the
                // table, so later packets of the same pair take this path again.
                if (packet.isDnsQuery()) {

                    DnsRelayHandler dnsRelayHandler = new DnsRelayHandler(
                            vpnService, selector, remoteHost, tunWriter,
                            packet.dstAddr, packet.dstPort, packet.srcAddr,
                            packet.srcPort);

                    RequestWorker worker = new RequestWorker(this, dnsRelayHandler, packet);

                    worker.start();

                    return;

                } else {
                    connection = new UdpTunnel(vpnService, selector, remoteHost,
                            tunWriter, packet.dstAddr, packet.dstPort,
                            packet.srcAddr, packet.srcPort);

                    // Added before open so the failure path below can remove it through the table.
                    ConnectionTable.getInstance().addConnection(connection);

                    if (((UdpTunnel) connection).open() == false
                            || !connection.handlePacket(packet)) {
                        ConnectionTable.getInstance().removeConnection(
                                connection);
                        connection.close();
                        return;
                    }
                }

            }

        }
    }

    /**
     * The loop answers by clearing the flag and pruning closed UDP tunnels from the table; it
     * keeps running.
     */
    public void requestStop() {
        this.stopRequested = true;
        this.selector.wakeup();
    }

    /**
     * Each pass waits in select, handles ready keys, drains the queue, prunes on request, then
     * exits only if interrupted.
     */
    public void run() {

        // Set up the selector
        initSelector();

        do {

            try {
                selector.select();
            } catch (IOException e) {
                Log.e("VelnoRiaTag", "At this.selector.select(): " + e);
            }

            processSelectedKeys();

            drainPendingPackets();

            if (this.stopRequested) {
                this.stopRequested = false;

                Iterator<Connection> itr = ConnectionTable.getInstance().connectionIterator();
                while (itr.hasNext()) {
                    Connection cur = itr.next();
                    // Protocol 17 is UDP; removing through the iterator deletes the table entry
                    // without calling close.
                    if (cur.getProtocol() == 17) {
                        if (((UdpTunnel) cur).isClosed())
                            itr.remove();
                    }
                }
            }

            if (Thread.currentThread().isInterrupted())
                break;

        } while (true);
    }
}
