/*
 * Checks Packet on its own: header checksums against fixed values, building and parsing TCP with
 * and without an MSS option, how ConnectionTable matches a packet to its tunnel, and which UDP
 * packets isDnsQuery accepts. The packets come from Fixtures, so they run from the tunnel's
 * address to 127.0.0.1.
 */
package com.velnoria.tunnel;

import static com.velnoria.Fixtures.*;
import static org.junit.Assert.*;

import java.math.BigInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The packet rules the tunnel rests on: parsing, building and checksums, connection keys, and
 * what counts as a DNS query.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    /**
     * Reads 16 bits big-endian: bytes 0xa9 and 0xce give 0xa9ce.
     */
    private static int word(Packet packet, int offset) {
        return (packet.buffer[offset] & 0xFF) << 8 | (packet.buffer[offset + 1] & 0xFF);
    }

    @Test
    public void buildsAndParsesTcpWithReferenceChecksums() {
        // The first byte, 0x45, has its top bit clear, so toByteArray adds no sign byte and the
        // array is exactly 20 bytes, with its checksum field zero.
        byte[] header = new BigInteger("450000730000400040110000c0a80001c0a800c7", 16).toByteArray();
        assertEquals((short) 0xb861, Packet.checksum(header, 0, 20));

        // References computed apart from the app; "abc" sums an odd trailing byte.
        Packet empty = new Packet(1500);
        // 0xF0000001 is negative as an int; getSeq below prints it unsigned, as 4026531841.
        empty.buildTcp(APP, 40000, LOOPBACK, 80, 0xF0000001, 1000, 24, 65535, 0);
        // Offset 10 holds the IP header checksum and 36 = 20 + 16 the TCP one.
        assertEquals(0xa9ce, word(empty, 10));
        assertEquals(0x8e50, word(empty, 36));
        Packet abc = tcp(40000, 80, 0xF0000001, 1000, 24, "abc");
        assertEquals(0xa9cb, word(abc, 10));
        assertEquals(0xc9ea, word(abc, 36));

        assertTrue(abc.parse());
        assertTrue(abc.isTcp());
        // 43 = 40 header bytes + 3 bytes of data.
        assertEquals(43, abc.totalLength);
        assertEquals(40, abc.dataOffset);
        assertEquals(40000, abc.srcPort);
        assertEquals(80, abc.dstPort);
        assertEquals("4026531841", abc.getSeq());
        assertEquals(1000, abc.ackNumber);
        assertEquals("ACK PSH", abc.getFlagsString());

        Packet synAck = new Packet(1500);
        // Flags 18 is SYN with ACK. The last argument goes into an MSS option, which makes the TCP
        // header 24 bytes, so data starts at 44 and the MSS value sits at 42.
        synAck.buildTcpWithOptions(LOOPBACK, 80, APP, 40000, 7, 1001, 18, 65535, 0, 1460);
        assertTrue(synAck.parse());
        assertEquals(44, synAck.dataOffset);
        assertEquals(1460, word(synAck, 42));
        assertTrue(synAck.isSyn());
        assertEquals(0, Packet.tcpChecksum(synAck.buffer, 20, 24, LOOPBACK, APP));
    }

    @Test
    public void findsAConnectionByTheAppsPacketOnly() {
        // A lookup matches on the app's packet: protocol, app port and server port. Another app
        // port, or TCP on the same numbers, misses.
        UdpTunnel tunnel = new UdpTunnel(null, null, "", null, LOOPBACK, 5353, APP, 40000);
        ConnectionTable.getInstance().addConnection(tunnel);
        try {
            Packet fromApp = udp(40000, 5353, new byte[1]);
            fromApp.parse();
            assertSame(tunnel, ConnectionTable.getInstance().findConnection(fromApp));
            Packet otherPort = udp(40001, 5353, new byte[1]);
            otherPort.parse();
            assertNull(ConnectionTable.getInstance().findConnection(otherPort));
            Packet sameTupleTcp = tcp(40000, 5353, 1, 0, 16, "");
            sameTupleTcp.parse();
            assertNull(ConnectionTable.getInstance().findConnection(sameTupleTcp));
        } finally {
            // The table is a singleton, so the tunnel is removed even when an assertion fails.
            ConnectionTable.getInstance().removeConnection(tunnel);
        }
        Packet fromApp = udp(40000, 5353, new byte[1]);
        fromApp.parse();
        assertNull(ConnectionTable.getInstance().findConnection(fromApp));
    }

    private static Packet dnsPacket(String name, int port) {
        // 12 header bytes, then the encoded name at 2 bytes more than the dotted text, then 4 for
        // type and class: chat.example gives 12 + 18 = 30 bytes, with all header fields zero.
        byte[] payload = new byte[12 + name.length() + 6];
        int i = 12;
        for (String label : name.split("\\.")) {
            payload[i++] = (byte) label.length();
            System.arraycopy(label.getBytes(), 0, payload, i, label.length());
            i += label.length();
        }
        Packet packet = udp(40053, port, payload);
        packet.parse();
        return packet;
    }

    @Test
    public void onlyDottedNamesToPort53AreDnsQueries() {
        assertTrue(dnsPacket("chat.example", 53).isDnsQuery());
        assertFalse(dnsPacket("localhost", 53).isDnsQuery());
        assertFalse(dnsPacket("chat.example", 5353).isDnsQuery());
    }
}
