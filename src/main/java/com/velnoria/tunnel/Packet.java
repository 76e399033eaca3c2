package com.velnoria.tunnel;

import android.util.Log;

import com.velnoria.dns.DnsMessage;

import java.util.Arrays;

/**
 * The packet represents an IP packet. This class supports TCP and UDP segments (not for ICMP).
 *
 * <p>The headers are parsed by {@link #parse()}, and outgoing packets are written into the
 * buffer by the build methods.
 */
public class Packet {

    // Set when this object is handed out again by the pool
    public boolean inUse;
    // The raw header and payload packet
    public byte[] buffer;
    // Current packet length
    public int length;
    // Indicate this object has been parsed
    public boolean parsed;
    /**
     * Parsed from the high nibble of byte 0; parse() only goes on when this is 4.
     */
    public int ipVersion;
    /**
     * In bytes: the header length nibble times 4, so 0x45 gives 20.
     */
    public int ipHeaderLength;
    // Total length in the IP header
    public int totalLength;
    public int ttl;
    public int protocol;
    /**
     * Four-byte copies made by parse(); null until an IPv4 parse sets them.
     */
    public byte[] srcAddr;
    public byte[] dstAddr;
    public int srcPort;
    public int dstPort;
    // SEQ and ACK number in the TCP header
    public int seqNumber;
    public int ackNumber;
    /**
     * Raw flag byte, which can be negative; mask with 0xFF before reading it as an int.
     */
    public byte tcpFlags;
    public int window;
    // The byte array offset of real data
    public int dataOffset;


    /**
     * Constructs a Packet object with allocated buffer
     * @param bufferLength the size of the buffer
     */
    public Packet(int bufferLength) {
        buffer = new byte[bufferLength];
        // length starts equal to the capacity; the build methods overwrite it with the built
        // packet size.
        length = bufferLength;
        parsed = false;
        dstAddr = null;
        srcAddr = null;
        inUse = false;
    }

    /** Calculate the IP checksum for UDP and TCP. */
    public static short ipChecksum(int initial, byte[] buf, int start, int len) {
        // One's complement sum of big-endian 16-bit words. The initial seed lets callers fold in a
        // pseudo-header sum.
        int sum = initial;
        int i;
        // Covers the even part only; (len & ~1) turns 21 into 20.
        for (i = start; i < start + (len & ~1); i += 2) {
            sum += (0xFF & buf[i]) << 8 | (0xFF & buf[i + 1]);
        }
        if ((len & 1) != 0) {
            // A trailing odd byte becomes the high half of a word padded with zero.
            sum += (0xFF & buf[i]) << 8;
        }
        // Carries are folded twice, because one fold can leave up to 0x1FFFE. For example, 0x30001
        // folds to 0x0004 and the result is 0xFFFB.
        sum = (sum & 0xFFFF) + ((sum >> 16) & 0xFFFF);
        sum += (sum >> 16) & 0xFFFF;
        return (short) ~sum;
    }

    /**
     * No seed; used for the 20-byte IP header.
     */
    public static short checksum(byte[] buf, int start, int len) {
        return ipChecksum(0, buf, start, len);
    }

    /** Calculate the TCP checksum. */
    public static short tcpChecksum(byte[] pktArr, int offset, int tcpLen, byte[] src, byte[] dst) {
        int ProtoTCP = 0x0006;
        // Pseudo-header: protocol 6, segment length and both IPv4 addresses as 16-bit words. Only
        // the first four bytes of src and dst are read.
        int sum = ProtoTCP + tcpLen;
        sum += (src[0] & 0xFF) << 8 | (src[1] & 0xFF);
        sum += (src[2] & 0xFF) << 8 | (src[3] & 0xFF);
        sum += (dst[0] & 0xFF) << 8 | (dst[1] & 0xFF);
        sum += (dst[2] & 0xFF) << 8 | (dst[3] & 0xFF);
        return ipChecksum(sum, pktArr, offset, tcpLen);
    }

    /** Calculate the UDP checksum. */
    public static short udpChecksum(byte[] pktArr, int offset, int udpLen, byte[] src, byte[] dst) {
        int ProtoUDP = 0x0011;
        // Same pseudo-header as tcpChecksum, but with protocol 17.
        int sum = ProtoUDP + udpLen;
        sum += (src[0] & 0xFF) << 8 | (src[1] & 0xFF);
        sum += (src[2] & 0xFF) << 8 | (src[3] & 0xFF);
        sum += (dst[0] & 0xFF) << 8 | (dst[1] & 0xFF);
        sum += (dst[2] & 0xFF) << 8 | (dst[3] & 0xFF);
        return ipChecksum(sum, pktArr, offset, udpLen);
    }

    /**
     * Build a UDP packet
     * Here for simplicity, we do not support IP options
     */
    public void buildUdp(
            byte[] src, int srcPort, byte[] dst, int dstPort, int payloadLen) {
        // The payload must already sit at offset 28, after 20 IP and 8 UDP header bytes. The
        // buffer must hold length bytes, so a 1500-byte pooled packet takes at most 1472 bytes of
        // payload.
        length = payloadLen + 8 + 20;

        // IP Header
        buffer[0] = 0x45; // ip version and header length
        buffer[1] = 0; // service type
        buffer[2] = (byte) (length >> 8);
        buffer[3] = (byte) (length);
        buffer[4] = 0; // ID
        buffer[5] = 0;
        buffer[6] = 0x40; // flag: don't split; fragment offset
        buffer[7] = 0;
        buffer[8] = 0x40; // TTL: 64
        buffer[9] = 0x11; // UDP protocol
        // The checksum field must be zero while summing, because the checksum covers its own
        // field.
        buffer[10] = 0; // IP header checksum
        buffer[11] = 0;
        buffer[12] = src[0];
        buffer[13] = src[1];
        buffer[14] = src[2];
        buffer[15] = src[3];
        buffer[16] = dst[0];
        buffer[17] = dst[1];
        buffer[18] = dst[2];
        buffer[19] = dst[3];
        // Sums only the 20 header bytes, since no IP options are written.
        int crc = checksum(buffer, 0, 20);
        buffer[10] = (byte) (crc >> 8);
        buffer[11] = (byte) (crc);

        // UDP Header
        buffer[20] = (byte) (srcPort >> 8);
        buffer[21] = (byte) (srcPort);
        buffer[22] = (byte) (dstPort >> 8);
        buffer[23] = (byte) (dstPort);
        int UDPLength = payloadLen + 8;
        buffer[24] = (byte) (UDPLength >> 8);
        buffer[25] = (byte) (UDPLength);
        // Zeroed for the same reason as the IP checksum field.
        buffer[26] = 0;
        buffer[27] = 0;
        // Covers the UDP header plus payload, from offset 20 to the end.
        crc = udpChecksum(buffer, 20, UDPLength, src, dst);
        buffer[26] = (byte) (crc >> 8);
        buffer[27] = (byte) (crc);
    }

    /**
     * Build a TCP packet
     * Here for simplicity, we do not support IP options
     */
    public void buildTcp(
            byte[] src, int srcPort, byte[] dst, int dstPort, int SEQNum, int ACKNum, int flag, int window, int payloadLen) {
        // The payload must already sit at offset 40 (20 IP + 20 TCP bytes), so at most 1460 bytes
        // fit in a 1500-byte buffer.
        length = payloadLen + 40;

        // IP Header
        buffer[0] = 0x45; // ip version and header length
        buffer[1] = 0; // service type
        buffer[2] = (byte) (length >> 8);
        buffer[3] = (byte) (length);
        buffer[4] = 0; // ID
        buffer[5] = 0;
        buffer[6] = 0x40; // flag: don't split; fragment offset
        buffer[7] = 0;
        buffer[8] = 0x40; // TTL: 64
        buffer[9] = 0x06; // TCP protocol
        buffer[10] = 0; // IP header checksum
        buffer[11] = 0;
        buffer[12] = src[0];
        buffer[13] = src[1];
        buffer[14] = src[2];
        buffer[15] = src[3];
        buffer[16] = dst[0];
        buffer[17] = dst[1];
        buffer[18] = dst[2];
        buffer[19] = dst[3];
        int crc = checksum(buffer, 0, 20);
        buffer[10] = (byte) (crc >> 8);
        buffer[11] = (byte) (crc);

        // TCP Header
        buffer[20] = (byte) (srcPort >> 8);
        buffer[21] = (byte) (srcPort);
        buffer[22] = (byte) (dstPort >> 8);
        buffer[23] = (byte) (dstPort);
        buffer[24] = (byte) (SEQNum >> 24);
        buffer[25] = (byte) (SEQNum >> 16);
        buffer[26] = (byte) (SEQNum >> 8);
        buffer[27] = (byte) (SEQNum);
        buffer[28] = (byte) (ACKNum >> 24);
        buffer[29] = (byte) (ACKNum >> 16);
        buffer[30] = (byte) (ACKNum >> 8);
        buffer[31] = (byte) (ACKNum);
        // 0x50 is 5 words, which is 20 bytes, so parse() finds data at offset 40.
        buffer[32] = 0x50; // Header length + UNUSED the lower 4 bits
        // 0x10 is ACK flag, 0x02 is SYN flag, 0x01 is FIN flag, here we assume that
        // the input flag param is ready with its bits properly set
        buffer[33] = (byte) flag;
        buffer[34] = (byte) (window >> 8);
        buffer[35] = (byte) (window);
        buffer[36] = 0; // TCP checksum
        buffer[37] = 0;
        buffer[38] = 0; // Urgent pointer
        buffer[39] = 0;

        // The segment length 20 + payloadLen sets both the pseudo-header length and the range that
        // is summed.
        crc = tcpChecksum(buffer, 20, 20 + payloadLen, src, dst);
        buffer[36] = (byte) (crc >> 8);
        buffer[37] = (byte) (crc);
    }

    /**
     * Build a TCP packet with TCP options (only for MSS)
     */
    public void buildTcpWithOptions(
            byte[] src, int srcPort, byte[] dst, int dstPort, int SEQNum, int ACKNum, int flag,
            int window, int payloadLen, int MSS) {
        // The MSS option is kind 2, length 4. It grows the TCP header to 24 bytes and moves the
        // payload to offset 44.
        int optionLength = 4;
        length = payloadLen + 40 + optionLength;

        // IP Header
        buffer[0] = 0x45; // ip version and header length
        buffer[1] = 0; // service type
        buffer[2] = (byte) (length >> 8);
        buffer[3] = (byte) (length);
        buffer[4] = 0; // ID
        buffer[5] = 0;
        buffer[6] = 0x40; // flag: don't split; fragment offset
        buffer[7] = 0;
        buffer[8] = 0x40; // TTL
        buffer[9] = 0x06; // TCP protocol
        buffer[10] = 0; // IP header checksum
        buffer[11] = 0;
        buffer[12] = src[0];
        buffer[13] = src[1];
        buffer[14] = src[2];
        buffer[15] = src[3];
        buffer[16] = dst[0];
        buffer[17] = dst[1];
        buffer[18] = dst[2];
        buffer[19] = dst[3];
        // The IP checksum is on the first twenty bytes, here no options
        int crc = checksum(buffer, 0, 20);
        buffer[10] = (byte) (crc >> 8);
        buffer[11] = (byte) crc;

        // TCP Header
        buffer[20] = (byte) (srcPort >> 8);
        buffer[21] = (byte) srcPort;
        buffer[22] = (byte) (dstPort >> 8);
        buffer[23] = (byte) dstPort;
        buffer[24] = (byte) (SEQNum >> 24);
        buffer[25] = (byte) (SEQNum >> 16);
        buffer[26] = (byte) (SEQNum >> 8);
        buffer[27] = (byte) SEQNum;
        buffer[28] = (byte) (ACKNum >> 24);
        buffer[29] = (byte) (ACKNum >> 16);
        buffer[30] = (byte) (ACKNum >> 8);
        buffer[31] = (byte) ACKNum;
        // 0x60 is 6 words, which is 24 bytes including the MSS option.
        buffer[32] = 0x60; // Header length + UNUSED the lower 4 bits
        // 0x10 is ACK flag, 0x02 is SYN flag, 0x01 is FIN flag, here we assume that
        // the input flag param is ready with its bits properly set
        buffer[33] = (byte) flag;

        buffer[34] = (byte) (window >> 8);
        buffer[35] = (byte) window;
        buffer[36] = 0; // TCP checksum
        buffer[37] = 0;
        buffer[38] = 0; // Urgent pointer
        buffer[39] = 0;

        buffer[40] = 2; // the first option is MSS
        buffer[41] = 4; // option length: 4
        buffer[42] = (byte) (MSS >> 8);
        buffer[43] = (byte) MSS;
        // The 4 option bytes count in both the pseudo-header length and the summed range.
        crc = tcpChecksum(buffer, 20, 20 + payloadLen + optionLength, src, dst);
        buffer[36] = (byte) (crc >> 8);
        buffer[37] = (byte) crc;
    }

    /**
     * Parse the IP and TCP/UDP headers.
     */
    public boolean parse() {
        // Only a successful TCP or UDP parse is cached. ICMP, other protocols and IPv6 are
        // examined and logged again on every call.
        if (parsed) return parsed;

        this.ipVersion = buffer[0] >> 4 & 0x0F;
        if (this.ipVersion == 4) { // ipv4
            // The ports start at this offset, after any IP options.
            this.ipHeaderLength = buffer[0] & 0x0F; // IP header length
            this.ipHeaderLength *= 4; // trans to bytes
            // Read from the header, independent of the length field.
            this.totalLength = ((buffer[2] & 0xFF) << 8) + (buffer[3] & 0xFF);
            this.ttl = buffer[8] & 0xFF;
            this.protocol = buffer[9] & 0xFF;
            this.srcAddr = Arrays.copyOfRange(buffer, 12, 16);
            this.dstAddr = Arrays.copyOfRange(buffer, 16, 20);
            int offset = this.ipHeaderLength; // from the IP header, we know about the application protocol:

            switch (this.protocol) {
                case 0x06: // TCP
                    this.srcPort = ((buffer[offset] & 0xFF) << 8)
                            + (buffer[offset + 1] & 0xFF);
                    this.dstPort = ((buffer[offset + 2] & 0xFF) << 8)
                            + (buffer[offset + 3] & 0xFF);
                    // Assembled in an int, so values of 2^31 and above are negative; getSeq() and
                    // getAck() print them unsigned.
                    this.seqNumber = ((buffer[offset + 4] & 0xFF) << 24)
                            + ((buffer[offset + 5] & 0xFF) << 16)
                            + ((buffer[offset + 6] & 0xFF) << 8)
                            + (buffer[offset + 7] & 0xFF);
                    this.ackNumber = ((buffer[offset + 8] & 0xFF) << 24)
                            + ((buffer[offset + 9] & 0xFF) << 16)
                            + ((buffer[offset + 10] & 0xFF) << 8)
                            + (buffer[offset + 11] & 0xFF);
                    // The high nibble times 4: 0x50 gives 20, so behind a 20-byte IP header the
                    // data starts at 40.
                    int TcpHeaderLength = (buffer[offset + 12] >> 4 & 0x0F) * 4;
                    this.dataOffset = offset + TcpHeaderLength; // Real data offset
                    this.tcpFlags= buffer[offset + 13];
                    this.window = ((buffer[offset + 14] & 0xFF) << 8)
                            + (buffer[offset + 15] & 0xFF);

                    parsed = true;
                    break;
                case 0x11: // UDP
                    // For UDP only the ports are set; the TCP fields keep whatever values they
                    // held before.
                    this.srcPort = ((buffer[offset] & 0xFF) << 8)
                            + (buffer[offset + 1] & 0xFF);
                    this.dstPort = ((buffer[offset + 2] & 0xFF) << 8)
                            + (buffer[offset + 3] & 0xFF);
                    parsed = true;
                    break;
                case 0x01: // ICMP
                    parsed = false;
                    Log.d("VelnoRiaTag", "parseFrame(): an ICMP pkt");
                    break;
                default:
                    parsed = false;
                    Log.w("VelnoRiaTag", "parseFrame(): unknown IPv4 application protocol: " + this.protocol);
                    break;
            }

        } else { // ipv6
            parsed = false;
            Log.w("VelnoRiaTag", "parseFrame(): an IPv6 pkt");
        }

        return parsed;
    }

    /**
     * Only meaningful after parse() has read the header.
     */
    public boolean isTcp() {
        return this.protocol == 0x06;
    }

    public boolean isUdp() {
        return this.protocol == 0x11;
    }

    public boolean isDnsQuery() {
        // For DNS query, it must be to the DNS port and be UDP.
        if (this.protocol != 0x11 || this.dstPort != 53) return false;

        // The question name starts at 40: a 20-byte IP header, an 8-byte UDP header and a 12-byte
        // DNS header.
        String domain = DnsMessage.readName(this.buffer, 40);

        // A name without a dot is refused and logged.
        if (!domain.contains(".")) {
            Log.w("VelnoRiaDNS", String.format("No dot in the DNS QNAME: %s", domain));
            return false;
        }

        if (domain.contains("....") || domain.contains(": ") || domain.contains("TooLongDNS")) {
            Log.w("VelnoRiaDNS", String.format("Illegal DNS request: %s", domain));
            return false;
        }

        return true;
    }

    /**
     * SYN is bit 0x02 and RST is 0x04, the same bits getFlagsString() tests.
     */
    public boolean isSyn() {
        return (this.tcpFlags & 0x02) != 0;
    }

    public boolean isRst() {
        return (this.tcpFlags & 0x04) != 0;
    }

    /**
     * Needs srcAddr from parse(); it is null on a fresh Packet.
     */
    public String getSrcIp() {
        return String.format("%d.%d.%d.%d",
                this.srcAddr[0] & 0xFF, this.srcAddr[1] & 0xFF,
                this.srcAddr[2] & 0xFF, this.srcAddr[3] & 0xFF);
    }

    public String getDstIp() {
        return String.format("%d.%d.%d.%d",
                this.dstAddr[0] & 0xFF,
                this.dstAddr[1] & 0xFF, this.dstAddr[2] & 0xFF, this.dstAddr[3] & 0xFF);
    }

    public String getFlagsString() {
        if (!isTcp()) return "";
        String ret = "";
        // The mask makes the flag byte read as 0 to 255.
        int flags = (int) this.tcpFlags & 0xFF;
        if ((flags & 0x02) != 0) ret += "SYN ";
        if ((flags & 0x10) != 0) ret += "ACK ";
        if ((flags & 0x01) != 0) ret += "FIN ";
        if ((flags & 0x08) != 0) ret += "PSH ";
        if ((flags & 0x04) != 0) ret += "RST ";

        return ret.trim();
    }

    public String getTcpInfo() {
        if (!isTcp()) {
            return "";
        }
        return String.format("Flg:%s Seq:%s Ack:%s Win:%s",
                getFlagsString(), getSeq(), getAck(), this.window);
    }

    public String getSeq() {
        if (!isTcp()) return "";
        // Masked to unsigned, so 0xFFFFFFFF prints as 4294967295, not -1.
        return String.format("%d", 0xFFFFFFFFL & this.seqNumber);
    }

    public String getAck() {
        if (!isTcp()) return "";
        return String.format("%d", 0xFFFFFFFFL & this.ackNumber);
    }

    @Override
    public String toString() {
        // Returns null, not a string, for an unparsed packet.
        if (!parsed) return null;

        return String.format(
                "Pkt %s:%s-->%s:%s, Len:%s(%s), %s",
                this.getSrcIp(), this.srcPort, this.getDstIp(), this.dstPort,
                this.totalLength, this.ipHeaderLength, this.getTcpInfo()
        );
    }
}
