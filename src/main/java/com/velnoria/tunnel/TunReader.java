package com.velnoria.tunnel;

import android.os.Build;
import android.util.Log;

import com.velnoria.util.AppLogger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * TunReader extends Thread which keeps reading the packet from VPN interface.
 * The reading call will be blocked when no packet is available.
 * It calls TunnelRunner#enqueuePacket to pass the packet.
 */
public class TunReader extends Thread {

    private FileInputStream input;
    private TunnelRunner dispatcher;

    public TunReader(FileDescriptor vpnfd, TunnelRunner dispatcher) {
        input = new FileInputStream(vpnfd);
        this.dispatcher = dispatcher;
    }

    /**
     * This is a dummy UDP packet to wake up the VPN, so that the TunReader
     * will be unblocked. Usually it is blocked at reading
     */
    final void sendWakeupPacket() {
        // An empty UDP datagram to port 53 on a public DNS address.
        InetSocketAddress dtg_to = new InetSocketAddress("8.8.8.8", 53);
        byte[] dtg_body = "".getBytes();
        try (DatagramSocket socket = new DatagramSocket()) {
            DatagramPacket dtg = new DatagramPacket(dtg_body, dtg_body.length, dtg_to);
            socket.send(dtg);
        } catch (IOException e) {
            Log.e("VelnoRiaTag", Log.getStackTraceString(e));
        }
    }

    /**
     * Terminate the TunReader
     */
    public void shutdown() {
        // Interrupting does not unblock a FileInputStream read. Closing the stream, and on KitKat
        // and older a wakeup packet, let run() reach its loop check.
        this.interrupt();
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (IOException e2) {
            Log.e("VelnoRiaTunReader", "cannot close FileInputStream in");
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Sent on its own thread so shutdown does not wait for the send.
            new Thread(new WakeupTask(this)).start();
        }
    }

    @Override
    public void run() {
        // Each read returns one packet of up to 1500 bytes. packet.buffer must hold at least sz
        // bytes.
        byte[] PACKET_READ_BUFFER = new byte[1500];
        do {
            try {
                int sz = input.read(PACKET_READ_BUFFER);
                if (sz <= 0) {
                    Log.w("VelnoRiaTunReader", "No input from read");
                    continue;
                }
                AppLogger.println(0, "VelnoRiaTunReader", String.format("Read a new input: %s", sz));

                Packet packet = PacketPool.obtain();
                System.arraycopy(PACKET_READ_BUFFER, 0, packet.buffer, 0, sz);
                packet.length = sz;
                // A first byte of 0 cannot start an IPv4 header. Such reads are parsed and logged,
                // then still dispatched.
                if (PACKET_READ_BUFFER[0] == 0) {
                    packet.parse();
                    Log.w("VelnoRiaPKT", String.format("[READ CONTROL] %s", packet.toString()));
                }
                if (packet != null) {
                    dispatcher.enqueuePacket(packet);
                }
            } catch (IOException | NullPointerException e) { // shutdown() may null input before a read
                Log.w("VelnoRiaTunReader", Log.getStackTraceString(e));
            }
        } while ((!isInterrupted()) & (input != null));
    }
}
