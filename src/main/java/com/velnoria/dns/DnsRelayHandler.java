package com.velnoria.dns;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.VpnService;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.velnoria.VelnoRiaService;
import com.velnoria.VelnoRiaState;
import com.velnoria.database.DatabaseManager;
import com.velnoria.database.VelnoRiaDbHelper;
import com.velnoria.tunnel.Packet;
import com.velnoria.tunnel.PacketPool;
import com.velnoria.tunnel.TunWriter;
import com.velnoria.tunnel.UdpTunnel;
import com.velnoria.util.CommonMethods;
import com.velnoria.web.OneTimeUploadService;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;

/**
 * Handler for DNS requests.
 */
public class DnsRelayHandler extends UdpTunnel {

    private final Context context = vpnService.getApplicationContext();

    public DnsRelayHandler(VpnService vpnService, Selector selector, String label, TunWriter packetSink, byte[] dstAddr, int dstPort, byte[] remoteAddress, int remotePort) {
        super(vpnService, selector, label, packetSink, dstAddr, dstPort, remoteAddress, remotePort);
    }

    private void recordRtt(long syntime, long acktime, long rttnano,
                           String detail, String qname, String signalStrength) {
        VelnoRiaDbHelper velnoRiaDbHelper = new VelnoRiaDbHelper(context);
        String pkgname = "DNS";
        // skip the record if a matching one is already stored
        if (velnoRiaDbHelper.hasRecentDnsRecords(CommonMethods.lastRowId, detail, this.getIpString(), getLocalPort(), qname)) {
            return;
        }
        DatabaseManager.initialize(velnoRiaDbHelper);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        ContentValues values = new ContentValues();
        values.put("syntime", syntime);
        values.put("acktime", acktime);
        values.put("rttnano", rttnano);
        values.put("destIP", this.getIpString());
        values.put("destPort", getLocalPort());
        values.put("pkgname", pkgname);
        values.put("network_info_id", CommonMethods.lastRowId);
        values.put("signal_strength", signalStrength);
        values.put("detail", detail);
        db.insert("rttlog", null, values);
        ++VelnoRiaState.recordCount; // counts records written since the last upload
        if (VelnoRiaState.recordCount >= 300) {
            VelnoRiaState.recordCount = 0;
            // this would trigger  OneTimeUploadService.onHandleIntent().
            Intent in = new Intent(context, OneTimeUploadService.class);
            context.startService(in);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    private void recordError(long time, String qname, String exception) {

        VelnoRiaDbHelper velnoRiaDbHelper = new VelnoRiaDbHelper(context);
        String pkgname = "DNS";
        if (velnoRiaDbHelper.hasManyErrors(CommonMethods.lastRowId, pkgname, exception, qname, this.getIpString(), getLocalPort())) {
            return;
        }
        DatabaseManager.initialize(velnoRiaDbHelper);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();
        values.put("network_info_id", CommonMethods.lastRowId);
        values.put("syntime", time);
        values.put("destIP", this.getIpString());
        values.put("destPort", getLocalPort());
        values.put("pkgname", pkgname);
        values.put("exception", exception);
        values.put("detail", qname);
        db.insert("errlog", null, values);
        ++VelnoRiaState.recordCount; // counts records written since the last upload
        if (VelnoRiaState.recordCount >= 300) {
            VelnoRiaState.recordCount = 0;
            // this would trigger  OneTimeUploadService.onHandleIntent().
            Intent in = new Intent(context, OneTimeUploadService.class);
            context.startService(in);
        }
        DatabaseManager.getInstance().closeDatabase();

    }

    public void handleRequest(Packet dnsPacket){

        try {
            DnsMessage request = new DnsMessage(dnsPacket.buffer);

            ByteBuffer payload = ByteBuffer.allocate(1500);
            payload.put(dnsPacket.buffer, dnsPacket.ipHeaderLength + 8, dnsPacket.totalLength - dnsPacket.ipHeaderLength - 8);
            payload.flip();
            InetSocketAddress serverAddress = new InetSocketAddress(InetAddress.getByAddress(dnsPacket.dstAddr), dnsPacket.dstPort);
            channel.send(payload, serverAddress); // Send to original DNS server
            long rttTime = System.nanoTime();// Send out time
            long syntime = System.currentTimeMillis();
            ByteBuffer receiveBuffer = ByteBuffer.allocate(1472);
            try {
                // The socket's timeout holds for a receive on the socket, not on its channel.
                DatagramPacket reply = new DatagramPacket(receiveBuffer.array(), 1472);
                channel.socket().receive(reply);
                receiveBuffer.position(reply.getLength());
            } catch (Exception e) {
                recordError(System.currentTimeMillis(), request.getQuestion().getName(), e.getClass().getSimpleName());
                return;
            }

            if (receiveBuffer.position() != 0) { // received something
                rttTime = System.nanoTime() - rttTime;
                long acktime = System.currentTimeMillis();

                Packet ipBack = PacketPool.obtain();
                // get the data from the buffer
                int size = Math.min(receiveBuffer.position(), 1472);
                receiveBuffer.flip(); // buffer to data in queue
                receiveBuffer.get(ipBack.buffer, 28, size);
                ipBack.buildUdp(ipAddress, port, remoteAddress, remotePort, size);
                // The writer recycles ipBack once it is written, so the answer is parsed from a copy.
                byte[] answer = ipBack.buffer.clone();
                packetSink.enqueue(ipBack);

                String currentSignalStrength = VelnoRiaService.DEFAULT_SIGNAL;
                if (CommonMethods.getNetworkType(context).equals("WIFI")) {
                    WifiManager mainWifiObj = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = mainWifiObj.getConnectionInfo();
                    currentSignalStrength = wifiInfo.getRssi() + "";
                }
                DnsMessage response =new DnsMessage(answer);
                StringBuilder sb = new StringBuilder();
                String qname = response.getQuestion().getName();
                sb.append(qname).append(",,");
                ArrayList<DnsRecord> answers = response.getAnswers();
                int type;
                String rdata;
                for(DnsRecord rr : answers){
                    type = rr.getType();
                    rdata = rr.getData();
                    if(type == 1){
                        VelnoRiaState.ipToName.put(rdata,qname);
                    }
                    sb.append(type); //we record the type first.
                    sb.append("|");
                    sb.append(rdata);
                    sb.append("##");
                }
                recordRtt(syntime, acktime, rttTime / 1000000L, sb.toString(), qname, currentSignalStrength);
            }
        }catch (DnsFormatException e){
            Log.e("VelnoRiaDNS","DNS request parsing failed");
        } catch (Exception e) {
            Log.e("VelnoRiaDNS",Log.getStackTraceString(e));
        }


    }

    @Override
    public boolean open() {
        try {
            channel = DatagramChannel.open();
            channel.configureBlocking(true); // set blocking mode
            // Bind to random port and address for udp traffic
            DatagramSocket outSocket = channel.socket();
            outSocket.bind(null);
            outSocket.setSoTimeout(6000);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ||
                    vpnService.protect(channel.socket())) {
                return true;
            } else {
                closeSocket();
                return false;
            }
        } catch (Exception e) {
            Log.e("VelnoRiaTag",Log.getStackTraceString(e));
            closeSocket();
            return false;
        }
    }

    //we ignore this method.
    @Override
    public boolean process(SelectionKey key) {
        return false;
    }

    @Override
    public boolean handlePacket(Packet packet) {
        return false;
    }
}
