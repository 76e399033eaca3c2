/*
 * Runs a real dnsmasq for the whole class and sends DNS queries through the tunnel that
 * VelnoRiaService starts. It checks the relayed reply, the rttlog or errlog row and the domain
 * map, then feeds dnsmasq's answers and hand-built messages straight to DnsMessage. ask and
 * dnsQuery talk to dnsmasq without the tunnel, both to wait for it at start and to give the parser
 * real input.
 */
package com.velnoria.dns;

import static com.velnoria.Fixtures.*;
import static org.junit.Assert.*;

import com.velnoria.VelnoRiaState;
import com.velnoria.stubs.ShadowVpnServiceBuilder;
import com.velnoria.tunnel.Packet;
import com.velnoria.tunnel.VpnManager;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * DNS through the tunnel to Debian's dnsmasq on 127.0.0.1:53, the only port the app relays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class DnsRelayTest {
    private static Process dnsmasq;

    @BeforeClass
    public static void startDnsServer() throws Exception {
        // --no-resolv and --no-hosts leave only the records given here: an A record, an AAAA
        // record and a CNAME onto chat.example.
        dnsmasq = new ProcessBuilder("dnsmasq", "--no-daemon", "--port=53", "--listen-address=127.0.0.1",
                "--bind-interfaces", "--no-resolv", "--no-hosts", "--pid-file",
                "--host-record=chat.example,127.0.0.1", "--host-record=v6.example,::1",
                "--cname=www.chat.example,chat.example").inheritIO().start();
        // Makes up to 100 tries, each a 500 ms timeout or an unreachable port plus a 50 ms pause,
        // before giving up.
        for (int i = 0; i < 100; i++) {
            try {
                ask("chat.example", 1);
                return;
            } catch (SocketTimeoutException | java.net.PortUnreachableException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("dnsmasq did not answer");
    }

    @AfterClass
    public static void stopDnsServer() {
        dnsmasq.destroy();
    }

    private static byte[] dnsQuery(String name, int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // DNS header: id 0x1234, recursion desired, one question, no other records.
        out.writeBytes(new byte[] {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            // Each label goes in after its length byte, so chat.example becomes 4 chat 7 example.
            out.write(label.length());
            out.writeBytes(label.getBytes());
        }
        // Writes the root's zero byte, then type and class IN as two bytes each; only the low byte
        // of type is set, so only types below 256 fit.
        out.writeBytes(new byte[] {0, 0, (byte) type, 0, 1});
        return out.toByteArray();
    }

    /**
     * dnsmasq's answer, behind the 28 bytes of IP and UDP header that DnsMessage expects.
     */
    private static byte[] ask(String name, int type) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(500);
            byte[] q = dnsQuery(name, type);
            socket.send(new DatagramPacket(q, q.length, InetAddress.getLoopbackAddress(), 53));
            byte[] answer = new byte[1500];
            // Offset 28 plus 1472 bytes fills the 1500-byte buffer up to its end.
            DatagramPacket datagram = new DatagramPacket(answer, 28, 1472);
            socket.receive(datagram);
            return answer;
        }
    }

    private static List<String> answers(DnsMessage message) {
        List<String> records = new ArrayList<String>();
        for (DnsRecord record : message.getAnswers()) {
            records.add(record.getType() + "|" + record.getData());
        }
        return records;
    }

    @Test
    public void relaysAQueryAndStoresItsTime() throws Exception {
        freshProcess();
        startService(0);
        try {
            send(udp(40053, 53, dnsQuery("chat.example", 1)));
            Packet reply = receive(5000);
            assertArrayEquals(LOOPBACK, reply.srcAddr);
            assertEquals(53, reply.srcPort);
            assertArrayEquals(APP, reply.dstAddr);
            assertEquals(40053, reply.dstPort);
            // A correct datagram summed together with its own checksum gives 0.
            assertEquals(0, Packet.udpChecksum(reply.buffer, 20, reply.totalLength - 20, reply.srcAddr, reply.dstAddr));
            assertEquals(Arrays.asList("1|127.0.0.1"), answers(new DnsMessage(reply.buffer)));

            List<List<String>> rows = waitFor(() -> {
                List<List<String>> found = query("SELECT pkgname, destIP, destPort, detail FROM rttlog");
                return found.isEmpty() ? null : found;
            });
            assertEquals(Arrays.asList(Arrays.asList("DNS", "127.0.0.1", "53", "chat.example,,1|127.0.0.1##")), rows);
            // The A answer also filled the address-to-domain map.
            assertEquals("chat.example", VelnoRiaState.domainOf("127.0.0.1"));
        } finally {
            VpnManager.getInstance().stop();
        }
    }

    @Test
    public void unansweredQueryIsStoredAsATimeout() throws Exception {
        freshProcess();
        startService(0);
        try (DatagramSocket silent = new DatagramSocket(53, InetAddress.getByName("127.0.0.2"))) {
            byte[] q = dnsQuery("chat.example", 1);
            Packet query = new Packet(1500);
            System.arraycopy(q, 0, query.buffer, 28, q.length);
            // The query goes to the silent socket's address instead of dnsmasq's.
            query.buildUdp(APP, 40054, silent.getLocalAddress().getAddress(), 53, q.length);
            send(query);
            List<List<String>> errors = waitFor(() -> {
                List<List<String>> found = query("SELECT pkgname, destIP, destPort, detail, exception FROM errlog");
                return found.isEmpty() ? null : found;
            });
            // The relay's wait ends in a SocketTimeoutException, and with no answer the detail
            // holds only the question's name.
            assertEquals(Arrays.asList(Arrays.asList("DNS", "127.0.0.2", "53", "chat.example", "SocketTimeoutException")), errors);
        } finally {
            VpnManager.getInstance().stop();
        }
    }

    @Test
    public void parsesRealAnswers() throws Exception {
        DnsMessage cname = new DnsMessage(ask("www.chat.example", 1));
        assertEquals("www.chat.example", cname.getQuestion().getName());
        // The CNAME (type 5) comes before the A record it points to.
        assertEquals(Arrays.asList("5|chat.example", "1|127.0.0.1"), answers(cname));

        DnsMessage aaaa = new DnsMessage(ask("v6.example", 28));
        // Type 28 is AAAA; ::1 comes out as eight four-digit groups.
        assertEquals(Arrays.asList("28|0000:0000:0000:0000:0000:0000:0000:0001"), answers(aaaa));

        // An authority record owned by the root name, one zero byte and not a pointer.
        ByteArrayOutputStream nxdomain = new ByteArrayOutputStream();
        // 28 zero bytes fill the place of the IP and UDP headers.
        nxdomain.write(new byte[28]);
        nxdomain.write(dnsQuery("nope", 1));
        nxdomain.write(new byte[] {0, 0, 6, 0, 1, 0, 0, 0, 60, 0, 36, 1, 'a', 4, 'r', 'o', 'o', 't', 0, 1, 'n', 4, 'r', 'o', 'o', 't', 0,
                0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 5});
        byte[] soa = Arrays.copyOf(nxdomain.toByteArray(), 1500);
        // These header bytes mark the message as an answer and set an authority count of one, so
        // the record after the question is read.
        soa[28 + 2] = (byte) 0x81;
        soa[28 + 3] = (byte) 0x83;
        soa[28 + 9] = 1;
        assertEquals(Arrays.asList("6|a.root,n.root,1,2,3,4"), answers(new DnsMessage(soa)));

        // A request carrying records is refused.
        byte[] request = new byte[1500];
        byte[] q = dnsQuery("chat.example", 1);
        System.arraycopy(q, 0, request, 28, q.length);
        // Byte 7 of the DNS header is the low byte of the answer count, so this query claims one
        // answer.
        request[28 + 7] = 1;
        assertThrows(DnsFormatException.class, () -> new DnsMessage(request));
    }
}
