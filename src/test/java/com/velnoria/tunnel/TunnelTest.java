/*
 * Starts VelnoRiaService with the tunnel on the shadow device and plays an app's side of TCP and
 * UDP against real loopback servers. It covers the handshake, data and its ack, a half-close,
 * duplicate acks, a full receive window and a refused connect. Each test maps this process's uid
 * to a package name so rttlog and errlog rows carry it, and stopTunnel stops the VpnManager and
 * closes both sockets.
 */
package com.velnoria.tunnel;

import static com.velnoria.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.sun.security.auth.module.UnixSystem;
import com.velnoria.VelnoRiaState;
import com.velnoria.stubs.ShadowVpnServiceBuilder;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An app's TCP and UDP traffic through the tunnel that VelnoRiaService's cmd 0 starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class TunnelTest {
    /**
     * A loopback listener on a free port with a backlog of one; connections queue there until a
     * test accepts them.
     */
    private ServerSocket server;
    // Holds the app's port, so /proc/net shows it with this process's uid.
    private ServerSocket appSocket;
    private int appPort;

    @Before
    public void startTunnel() throws Exception {
        freshProcess();
        // The tunnel finds a connection's owner by uid, and this makes that uid read as
        // com.example.chat.
        shadowOf(app().getPackageManager()).setPackagesForUid((int) new UnixSystem().getUid(), "com.example.chat");
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        appSocket = new ServerSocket(0);
        appPort = appSocket.getLocalPort();
        startService(0);
    }

    @After
    public void stopTunnel() throws Exception {
        VpnManager.getInstance().stop();
        server.close();
        appSocket.close();
    }

    /**
     * Accepts one connection and sends the greeting. It answers each read with pong: and the bytes
     * read, and closes at end of stream, which sends the server's FIN.
     */
    private void serve(String greeting) {
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.getOutputStream().write(greeting.getBytes());
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[64];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    socket.getOutputStream().write(("pong:" + new String(buffer, 0, n)).getBytes());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private static void assertChecksums(Packet packet) {
        // A correct header or segment sums to 0 with its checksum included.
        assertEquals(0, Packet.checksum(packet.buffer, 0, 20));
        assertEquals(0, Packet.tcpChecksum(packet.buffer, 20, packet.length - 20, packet.srcAddr, packet.dstAddr));
    }

    private static String payload(Packet packet) {
        // Data runs from dataOffset to totalLength, not to the buffer's end.
        return new String(packet.buffer, packet.dataOffset, packet.totalLength - packet.dataOffset);
    }

    private Packet handshake(int port) throws Exception {
        // Flags 2 is a SYN with seq 1000, so the app's data starts at 1001; the ACK that follows
        // takes the server's seq plus one.
        send(tcp(appPort, port, 1000, 0, 2, ""));
        Packet synAck = receive(5000);
        send(tcp(appPort, port, 1001, synAck.seqNumber + 1, 16, ""));
        // The connect's thread looks up the uid and writes its row after the SYN-ACK: the app
        // waits for it, as for a real server's round trip, so the test never outlives that write.
        waitFor(() -> !query("SELECT _id FROM rttlog").isEmpty());
        return synAck;
    }

    @Test
    public void relaysTcpAndStoresTheConnectTime() throws Exception {
        // The detail column takes the domain mapped to the destination address.
        VelnoRiaState.ipToName.put("127.0.0.1", "chat.example");
        serve("");
        int port = server.getLocalPort();
        Packet synAck = handshake(port);
        assertEquals("SYN ACK", synAck.getFlagsString());
        assertEquals(1001, synAck.ackNumber);
        assertArrayEquals(LOOPBACK, synAck.srcAddr);
        assertEquals(port, synAck.srcPort);
        assertEquals(appPort, synAck.dstPort);
        assertChecksums(synAck);
        int serverSeq = synAck.seqNumber + 1;

        // 24 is PSH with ACK. Four bytes move the ack to 1001 + 4 = 1005, and the 9-byte reply
        // moves the server's seq by 9.
        send(tcp(appPort, port, 1001, serverSeq, 24, "ping"));
        Packet ack = receive(5000);
        assertEquals("ACK", ack.getFlagsString());
        assertEquals(1005, ack.ackNumber);
        Packet data = receive(5000);
        assertEquals("pong:ping", payload(data));
        assertEquals(serverSeq, data.seqNumber);
        assertEquals(1005, data.ackNumber);
        assertChecksums(data);

        // The app's FIN half-closes: the server reads the end, closes, and the app gets its FIN.
        send(tcp(appPort, port, 1005, serverSeq + 9, 17, ""));
        // 17 is FIN with ACK; the FIN uses one sequence number, moving the ack from 1005 to 1006.
        assertEquals(1006, receive(5000).ackNumber);
        Packet fin = receive(5000);
        assertEquals("ACK FIN", fin.getFlagsString());
        assertEquals(serverSeq + 9, fin.seqNumber);
        // The server's FIN took serverSeq + 9, so the last ACK is serverSeq + 10.
        Packet lastAck = tcp(appPort, port, 1006, serverSeq + 10, 16, "");
        send(lastAck);
        lastAck.parse();
        waitFor(() -> ConnectionTable.getInstance().findConnection(lastAck) == null);

        // SQLite gives 1 for a true comparison, and network_info_id must be the newest network
        // row.
        List<List<String>> rows = query("SELECT pkgname, destIP, destPort, detail, network_info_id, rttnano >= 0 FROM rttlog");
        assertEquals(Arrays.asList(Arrays.asList("com.example.chat", "127.0.0.1", String.valueOf(port), "chat.example",
                query("SELECT MAX(_id) FROM network_info").get(0).get(0), "1")), rows);
    }

    @Test
    public void refusedConnectIsStoredAsAnError() throws Exception {
        int closedPort = server.getLocalPort();
        // Closing the listener frees the port, so the tunnel's connect is refused.
        server.close();
        send(tcp(appPort, closedPort, 1000, 0, 2, ""));
        List<List<String>> errors = waitFor(() -> {
            List<List<String>> rows = query("SELECT pkgname, destIP, destPort, exception FROM errlog");
            return rows.isEmpty() ? null : rows;
        });
        assertEquals(Arrays.asList(Arrays.asList("com.example.chat", "127.0.0.1", String.valueOf(closedPort),
                "ConnectException: ECONNREFUSED")), errors);
        // After the refusal, nothing reaches the app within 300 ms.
        assertThrows(SocketTimeoutException.class, () -> receive(300));
    }

    @Test
    public void thirdDuplicateAckRetransmits() throws Exception {
        serve("hello");
        int port = server.getLocalPort();
        // serve sends hello as soon as it accepts, so the first data follows the handshake.
        int serverSeq = handshake(port).seqNumber + 1;
        Packet data = receive(5000);
        assertEquals("hello", payload(data));

        // The app keeps acking only the SYN-ACK: the data is resent on the third duplicate alone.
        send(tcp(appPort, port, 1001, serverSeq, 16, ""));
        send(tcp(appPort, port, 1001, serverSeq, 16, ""));
        assertThrows(SocketTimeoutException.class, () -> receive(300));
        send(tcp(appPort, port, 1001, serverSeq, 16, ""));
        Packet resent = receive(5000);
        assertEquals("hello", payload(resent));
        assertEquals(serverSeq, resent.seqNumber);
    }

    @Test
    public void finIsTakenOnlyWithAllOfItsData() throws Exception {
        // The server reads nothing at first, so the app's data piles up in the tunnel's buffer.
        server.setReceiveBufferSize(4096);
        int port = server.getLocalPort();
        int serverSeq = handshake(port).seqNumber + 1;
        String chunk = "x".repeat(1400);
        int seq = 1001;
        int window;
        do {
            send(tcp(appPort, port, seq, serverSeq, 24, chunk));
            // seq tracks the next byte to send: 1001, then 2401, and so on.
            seq += 1400;
            // An out-of-order segment is answered with an ACK that carries the free space.
            send(tcp(appPort, port, seq + 100000, serverSeq, 16, ""));
            Packet ack;
            do {
                ack = receive(5000);
            } while (ack.ackNumber != seq);
            window = ack.window;
        } while (window >= chunk.length());

        // The last segment and its FIN don't fit: the app resends what was not acked.
        int end = seq + chunk.length();
        // 25 is FIN, PSH and ACK together.
        send(tcp(appPort, port, seq, serverSeq, 25, chunk));
        FutureTask<Integer> received = new FutureTask<Integer>(() -> {
            try (Socket socket = server.accept()) {
                // readAllBytes returns only at end of stream, that is, once the FIN has been
                // relayed.
                return socket.getInputStream().readAllBytes().length;
            }
        });
        new Thread(received).start();
        Packet ack;
        do {
            ack = receive(5000);
        } while (ack.ackNumber == seq);
        // Resends only the unacked tail, since ackNumber - seq bytes of the chunk were already
        // taken.
        send(tcp(appPort, port, ack.ackNumber, serverSeq, 25, chunk.substring(ack.ackNumber - seq)));
        // Every data byte from 1001 up to end reached the server exactly once.
        assertEquals(end - 1001, (int) received.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void relaysUdp() throws Exception {
        // Echoes one datagram back to its sender, here the tunnel's socket.
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    DatagramPacket datagram = new DatagramPacket(new byte[1500], 1500);
                    echo.receive(datagram);
                    echo.send(datagram);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            send(udp(41000, echo.getLocalPort(), "hello".getBytes()));
            Packet reply = receive(5000);
            assertTrue(reply.isUdp());
            assertArrayEquals(LOOPBACK, reply.srcAddr);
            assertEquals(echo.getLocalPort(), reply.srcPort);
            assertArrayEquals(APP, reply.dstAddr);
            assertEquals(41000, reply.dstPort);
            // The payload starts after 20 bytes of IP header and 8 of UDP.
            assertEquals("hello", new String(reply.buffer, 28, reply.totalLength - 28));
            assertEquals(0, Packet.udpChecksum(reply.buffer, 20, reply.totalLength - 20, reply.srcAddr, reply.dstAddr));
        }
    }
}
