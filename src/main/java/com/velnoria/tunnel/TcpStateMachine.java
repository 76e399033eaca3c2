/*
 * Plays the server's end of a TCP connection toward the app over the tun device, while the real
 * payload travels through the TcpConnection's SocketChannel. onPacket copies in-order app payload
 * into writeBuffer, and onSocketWriteReady drains it to the socket, advancing ackSeq. The app's
 * ACK numbers free bytes from readBuffer, which onSocketReadReady fills from the socket and sends
 * back as PSH|ACK segments of at most 1460 bytes. Sequence numbers are derived from buffer
 * positions: the oldest unacked server byte is at localSeq, and the next expected app byte is
 * ackSeq plus writeBuffer's position. The socket is closed once the app's FIN has been flushed and
 * our FIN has been acked.
 */
package com.velnoria.tunnel;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;

public class TcpStateMachine {

    private final TcpConnection connection;
    public final byte[] srcIp;
    public final int srcPort;
    public final byte[] dstIp;
    public final int dstPort;
    /**
     * Sequence number of the first byte in readBuffer, that is, the oldest server byte the app has
     * not yet acked.
     */
    public int localSeq;
    /**
     * Sequence number of the first app byte not yet written to the socket. Bytes after it wait in
     * writeBuffer.
     */
    public int ackSeq;
    public TcpState state;
    public long lastAck;

    /**
     * Kept in write mode between calls, so position() is the count of server bytes sent to the app
     * but not yet acked.
     */
    private ByteBuffer readBuffer;
    /**
     * Holds in-order app bytes waiting for the socket. remaining() is the window advertised to the
     * app.
     */
    private ByteBuffer writeBuffer;

    private boolean appFinReceived;
    private boolean finSent;
    private boolean finAcked;
    private boolean readyToClose;

    public int dupAckCount;
    private final String tag = "VelnoRiaTag";

    public TcpStateMachine(TcpConnection connection,
                            byte[] srcIp, int srcPort,
                            byte[] dstIp, int dstPort,
                            int clientSeq) {
        this.connection = connection;
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;

        // The app's SYN uses one sequence number, so a client sequence of 1000 gives ackSeq 1001.
        this.ackSeq = clientSeq + 1;
        state = TcpState.CONNECTING_TO_SERVER;
        appFinReceived = false;
        finSent = false;
        finAcked = false;
        readyToClose = false;
        // lastAck holds the last ACK number seen from the app. The first real ACK normally
        // differs from this start value and resets dupAckCount.
        lastAck = 0x80000000l;
        dupAckCount = 0;

        // Both buffers come from BufferPool and go back to it in release().
        readBuffer = BufferPool.obtain();
        writeBuffer = BufferPool.obtain();
    }

    public void sendSynAck() {
        // Random initial sequence number. Flags 18 are SYN(2)|ACK(16). After the packet is queued,
        // localSeq is advanced by one because the SYN uses a sequence number.
        localSeq = new Random().nextInt();
        Packet packet = PacketPool.obtain();
        packet.buildTcpWithOptions(dstIp, dstPort, srcIp, srcPort,
                                   localSeq, ackSeq,
                                   18, // SYN|ACK
                                   65535, 0, 1460);
        connection.tunWriter.enqueue(packet);

        localSeq++;
        state = TcpState.CONNECTED_TO_SERVER;
    }

    /**
     * Returns false after an RST or a full close; otherwise it returns what onTunInput returns.
     * Payload is taken only when it starts exactly at the next expected sequence; any other
     * segment gets a repeat ACK for the current position.
     */
    public boolean onPacket(Packet packet) {
        if (packet.isRst()){
            connection.closeSocket();
            return false;
        }

        if ((!appFinReceived) && isNextExpected(packet)) {
            int packetDataLen = (packet.totalLength - packet.dataOffset);
            if (packetDataLen > 0) {
                // Payload beyond the free space is dropped. The ACK covers only the bytes that
                // were stored, so the app sends the rest again.
                writeBuffer.put(packet.buffer, packet.dataOffset,
                                Math.min(writeBuffer.remaining(), packetDataLen));
                try{
                    connection.setWritable(true);
                }catch (IOException e){
                    Log.e("VelnoRiaTag", "At onTunInput: " + e);
                }
            }
            // FIN flag, taken only once all of the segment's data is stored
            if ((packet.tcpFlags & 1) != 0 && packet.seqNumber + packetDataLen == ackSeq + writeBuffer.position()){
                appFinReceived = true;
                state = TcpState.HALF_CLOSED_BY_APP;
                try{
                    connection.setWritable(true);
                }catch (IOException e){
                    Log.e("VelnoRiaTag", "At onTunInput: " + e);
                }
                // Sent after appFinReceived is set, so getNextSeq adds one for the FIN.
                sendAck(writeBuffer.remaining());
            }
        }else if ((!appFinReceived) && (!isNextExpected(packet))){
            sendAck(writeBuffer.remaining());
        }

        // Counts how many unacked bytes this ACK releases. Subtracting ints gives the right count
        // across sequence wrap-around.
        int ackNum = packet.ackNumber - localSeq;
        // The flip turns readBuffer into read mode, so remaining() is the number of unacked bytes.
        // onTunInput's compact switches it back.
        readBuffer.flip();
        int ackLen = readBuffer.remaining();
        if (finSent){
            // After our FIN, a valid ACK may be one past the data. For example, with 500 unacked
            // bytes an ACK offset of 501 sets finAcked and releases all 500 bytes. An out-of-range
            // ACK only skips the release.
            if ((ackNum < 0) || (ackNum > ackLen + 1)){
                return onTunInput(packet);
            }

            if (ackNum == ackLen + 1){
                finAcked = true;
                // Moves past the acked bytes so the compact call drops them. The FIN's extra
                // sequence number is not added to localSeq.
                readBuffer.position(ackNum-1);
                localSeq += (ackNum-1);
                if (isFullyClosed())  {
                    connection.closeSocket();
                    readBuffer.compact();
                    return false;
                }
                return onTunInput(packet);
            }else{
                readBuffer.position(ackNum);
                localSeq += ackNum;
                return onTunInput(packet);
            }
        }else{
            if ((ackNum < 0) || (ackNum > ackLen)){
                return onTunInput(packet);
            }else{
                readBuffer.position(ackNum);
                localSeq += ackNum;
                return onTunInput(packet);
            }
        }
    }

    /**
     * Compacting discards the acked bytes and returns readBuffer to write mode. Read interest is
     * then turned off when the buffer is full, which stops socket reads until the app acks. A
     * registration failure resets the app side and returns false.
     */
    private boolean onTunInput(Packet packet) {
        readBuffer.compact();
        if (isRetransmitNeeded(packet)) {
            sendRetransmit();
        }

        try {
            if (readBuffer.remaining() <= 0) {
                connection.setReadable(false);
            } else {
                connection.setReadable(true);
            }
            return true;
        } catch (IOException e) {
            Log.e("VelnoRiaRST", String.format("At onTunInput: %s, and remove the client", e));
            connection.closeSocket();
            sendRst();
            return false;
        }
    }

    // Third duplicate ACK for data still in the buffer triggers a retransmit
    private boolean isRetransmitNeeded(Packet packet) {
        // Duplicates count only when the ACK points inside unacked data and the segment carries
        // no data. A retransmit fires exactly on the third duplicate, and not again until the ACK
        // changes.
        if ((int)lastAck != packet.ackNumber){
            // A changed ACK number resets the duplicate count.
            lastAck = packet.ackNumber;
            dupAckCount = 0;
        }else if (packet.totalLength == packet.dataOffset){
            // Offset of the repeated ACK from localSeq. It counts only when it points inside the
            // unacked bytes; for example, offset 0 with 800 bytes buffered counts.
            int ackNumber = (int) lastAck - localSeq;
            if (ackNumber < 0) {
                dupAckCount = 0;
                return false;
            }
            int buffer_len = readBuffer.position();
            if (ackNumber >= buffer_len){
                dupAckCount = 0;
                return false;
            }

            dupAckCount += 1;
            // The check is == rather than >=, so only the third duplicate triggers a retransmit,
            // not the fourth or later ones.
            if (dupAckCount == 3) {
                return true;
            }
        }
        return false;
    }

    public void setHalfClosedByServer() {
        state = TcpState.HALF_CLOSED_BY_SERVER;
    }

    public void markClosed() {
        state = TcpState.DISCONNECTED;
    }

    private boolean isNextExpected(Packet packet) {
        // The next expected byte sits after the stored but unwritten bytes. For example, ackSeq
        // 1001 with 200 stored bytes expects seq 1201.
        return packet.seqNumber == (ackSeq + writeBuffer.position());
    }

    private boolean isFullyClosed() {
        return readyToClose && finAcked;
    }

    /**
     * New socket bytes go after the bytes still unacked, so each new byte's sequence is localSeq +
     * readPosition + offset. For example, localSeq 7000 with 300 unacked bytes and 2000 new bytes
     * gives segments at 7300 (1460 bytes) and 8760 (540 bytes).
     */
    public boolean onSocketReadReady() {
        try {
            int rcvLen = 0;
            int readPosition = readBuffer.position();
            rcvLen = connection.read(readBuffer);
            if (rcvLen > 0) {
                int nextReadPosition = readBuffer.position();
                readBuffer.flip();
                // Flip, then move to the old position, so only the newly read bytes are
                // packetized.
                readBuffer.position(readPosition);
                int pos = 0;
                while (rcvLen > 0 && !appFinReceived) {
                    int sz = Math.min(rcvLen, 1460);
                    Packet packet = PacketPool.obtain();
                    // payload starts after the IPv4 and TCP headers
                    readBuffer.get(packet.buffer, 40, sz);

                    sendDataSegment(localSeq + readPosition + pos, writeBuffer.remaining(), packet, sz);
                    rcvLen -= sz;
                    pos += sz;
                }
                // Restores write mode with the old unacked bytes and the new ones all counted.
                readBuffer.clear();
                readBuffer.position(nextReadPosition);
            } else if (!finSent) {
                sendFinAck(writeBuffer.remaining());
                finSent = true;
            }

            // Socket reading continues only while there is free space and no FIN has been seen in
            // either direction.
            if(readBuffer.hasRemaining() && !finSent && !appFinReceived){
                connection.setReadable(true);
            }else{
                connection.setReadable(false);
            }
            return true;
        } catch (IOException e) {
            String msg = String.format("%s at onSockReadReady(): %s", connection.tag, Log.getStackTraceString(e));
            Log.e(tag, msg);
            connection.closeSocket();
            sendRst();
            return false;
        }
    }

    /**
     * Writes whatever the socket accepts and advances ackSeq by exactly that amount, so the app's
     * bytes are acked only once they reach the server. While bytes remain, the method keeps write
     * interest and returns before any FIN handling.
     */
    public boolean onSocketWriteReady() {
        try {
            if(writeBuffer.position() > 0){
                writeBuffer.flip();
                int sent = connection.write(writeBuffer);
                writeBuffer.compact();

                if (sent > 0) {
                    ackSeq = ackSeq + sent;
                    sendAck(writeBuffer.remaining());
                }
            }
            if (writeBuffer.position() > 0){
                connection.setWritable(true);
                return true;
            }else{
                connection.setWritable(false);
            }
            // Once the app's FIN is received and all its data is flushed, readyToClose is set. The
            // socket is half-closed to pass the FIN on, or fully closed with false returned if our
            // FIN was already acked.
            if (appFinReceived) {
                readyToClose = true;
                if (!isFullyClosed()) {
                    connection.halfClose();
                }else{
                    connection.closeSocket();
                    return false;
                }
            }

            return true;
        } catch (IOException e) {
            String msg = String.format("%s at onSockWriteReady(): %s", connection.tag, Log.getStackTraceString(e));
            Log.e(tag, msg);
            connection.closeSocket();
            sendRst();
            return false;
        }
    }

    /**
     * The fields are set to null, so this must come after the last packet or socket event for this
     * connection.
     */
    public void release() {
        BufferPool.recycle(readBuffer);
        BufferPool.recycle(writeBuffer);
        readBuffer = null;
        writeBuffer = null;
    }

    public void sendRst() {
        // Uses the next unsent sequence, plus one after our FIN. Flags 20 are RST(4)|ACK(16).
        int seq = localSeq + readBuffer.position();
        if (finSent) {
            seq += 1;
        }
        Packet packet = PacketPool.obtain();
        packet.buildTcp(dstIp, dstPort, srcIp, srcPort, seq, getNextSeq(), 20 /* RST|ACK */, 0, 0);
        connection.tunWriter.enqueue(packet);
    }

    private void sendFinAck(int win) {
        // The FIN takes the sequence number just after all buffered data. Flags 17 are
        // FIN(1)|ACK(16).
        int seq = localSeq + readBuffer.position();

        Packet packet = PacketPool.obtain();
        packet.buildTcp(dstIp, dstPort, srcIp, srcPort, seq, getNextSeq(), 17 /* FIN|ACK */, win, 0);
        connection.tunWriter.enqueue(packet);
        packet.parse();
    }

    /**
     * Resends every unacked byte from localSeq in segments of at most 1460 bytes; for example,
     * 3000 bytes go out as 1460, 1460 and 80. If a FIN was already sent, it is sent again.
     */
    private void sendRetransmit() {
        Log.w("VelnoRiaTag", String.format("%s going to sendRetransmit", connection.toString()));
        readBuffer.flip();
        int packetSize = readBuffer.limit();
        int pos = 0;
        while (pos < packetSize) {
            int sz = Math.min(packetSize - pos, 1460);
            Packet packet = PacketPool.obtain();
            readBuffer.get(packet.buffer, 40, sz);
            sendDataSegment(localSeq + pos, writeBuffer.remaining(), packet, sz);
            pos += sz;
        }

        if (finSent) {
            Log.e("VelnoRiaTime", String.format("%s going to sendFin in sendRetransmit", connection.tag));
            sendFinAck(writeBuffer.remaining());
        }

        readBuffer.clear();
        // Puts readBuffer back in write mode with every unacked byte still counted.
        readBuffer.position(packetSize);
    }

    private void sendDataSegment(int seq, int win, Packet packet, int packetSize) {
        // Once the app's FIN has been received, data segments are no longer sent toward the app.
        if (appFinReceived)
            return;

        // Flags 24 are PSH(8)|ACK(16). The window is the free space in writeBuffer.
        packet.buildTcp(dstIp, dstPort, srcIp, srcPort,
                        seq, getNextSeq(), 24, // PSH|ACK
                        win, packetSize);
        connection.tunWriter.enqueue(packet);
    }

    private void sendAck(int win) {
        // The seq is the next unsent byte, moved past our FIN once it has been sent, so a bare ACK
        // never rewinds the sequence.
        int seq = localSeq + readBuffer.position();
        if (finSent){
            seq += 1;
        }
        Packet packet = PacketPool.obtain();
        packet.buildTcp(dstIp, dstPort, srcIp, srcPort, seq, getNextSeq(), 16 /* ACK */, win, 0);
        connection.tunWriter.enqueue(packet);
    }

    private int getNextSeq() {
        // Example: ackSeq 1001, 200 stored bytes and a received FIN give 1202.
        return ackSeq + writeBuffer.position() + (appFinReceived ? 1 : 0);
    }
}
