/*
 * Relays one app's intercepted TCP flow to its real destination and logs how the connect went.
 * connect() opens a blocking SocketChannel with a 6-second timeout; on success it switches the
 * channel to non-blocking, has the TcpStateMachine send the SYN-ACK through the TunWriter and
 * registers the channel with the shared Selector. After that, process() and handlePacket() pass
 * selector events and tun packets to the state machine, which calls back into read, write,
 * setReadable, setWritable, halfClose and closeSocket. Each connect attempt also stores a database
 * row, an RTT sample on success or an error code on failure, and every 300 stored rows start the
 * upload service. The "remote" getters return the app side of the flow and the "local" getters
 * return the server side.
 */
package com.velnoria.tunnel;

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
import com.velnoria.util.CommonMethods;
import com.velnoria.web.OneTimeUploadService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class TcpConnection implements Connection {
    public final VpnService vpnService;
    public final TunWriter tunWriter;
    public final Selector selector;

    public final TcpStateMachine state;
    public final long id;
    public final String tag;
    /**
     * Shared by all connections. Each constructor pre-increments it to build id and tag, so the
     * first connection is TC#1.
     */
    private static int connectionCounter = 0;

    private final Context context;
    private String packageName; // package name of this connection
    private int uid;

    private SocketChannel channel = null;

    private String domain; // the domain the destination IP was resolved from, or ""

    private long connectStartTime;
    private long connectEndTime;
    /**
     * Connect duration in milliseconds, taken from nanoTime and truncated by integer division; for
     * example, 12,700,000 ns becomes 12 ms.
     */
    private long connectRttMillis;     //for RttLog

    /**
     * Interest flags that registerInterest copies into the selector key. connect() resets them to
     * read-only before it connects.
     */
    private boolean readable = true;
    private boolean writable = false;

    public TcpConnection(VpnService vpnService, TunWriter tunWriter, Selector selector,
                       String packageName, int uid,
                       byte[] src, int srcPort, byte[] dst, int dstPort, int seq) {
        this.vpnService = vpnService;
        this.tunWriter = tunWriter;
        this.selector = selector;
        this.packageName = packageName;
        this.uid = uid;
        state = new TcpStateMachine(this, src, srcPort, dst, dstPort, seq);
        // Looked up once, from the destination IP at construction time. It is stored as "detail"
        // in both log tables.
        this.domain = VelnoRiaState.domainOf(getDestAddress());
        this.context = vpnService.getApplicationContext();

        id = ++connectionCounter;
        tag = String.format("TC#%s", id);
    }

    /**
     * Registering a channel that is already registered with this selector changes the existing
     * key's interest set and attachment instead of adding a key. With both flags set, opts is
     * OP_READ|OP_WRITE. This throws ClosedChannelException once closeSocket has closed the
     * channel.
     */
    private void registerInterest() throws ClosedChannelException {
        int opts = 0;
        if (readable) opts |= SelectionKey.OP_READ;
        if (writable) opts |= SelectionKey.OP_WRITE;
        channel.register(selector, opts, this);
    }

    /**
     * Returns the byte count, 0, or -1 at end of stream. onSocketReadReady sends its FIN whenever
     * the result is not positive.
     */
    public int read(ByteBuffer out) throws IOException{
       return channel.read(out);
    }

    public void setUid(int uid) {this.uid = uid;}

    // Write one RTT record into rttlog
    public void saveRttLog(long syntime, long acktime, long rttnano, String signalStrength) {
        // Rows are written only when isBrowser returns false for this package. The row is skipped
        // when hasManyRttSamples reports enough samples for the same network row, package,
        // destination IP and port.
        if (!CommonMethods.isBrowser(this.getPackageName())) {
            VelnoRiaDbHelper dbHelper = new VelnoRiaDbHelper(context);
            //if it is not a recorded rtt record yet
            if (!dbHelper.hasManyRttSamples(CommonMethods.lastRowId,this.getPackageName(), this.getDestAddress(), this.getLocalPort())) {
                // A new helper is made on every call and handed to DatabaseManager before the
                // database is opened; the database is closed again after the single insert.
                DatabaseManager.initialize(dbHelper);
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                ContentValues cv = new ContentValues();
                cv.put("syntime", syntime);
                cv.put("acktime", acktime);
                cv.put("rttnano", rttnano);
                cv.put("destIP", this.getDestAddress());
                // destPort is the server's port, because getLocalPort returns the destination
                // side.
                cv.put("destPort", this.getLocalPort());
                cv.put("pkgname", this.getPackageName());
                cv.put("network_info_id", CommonMethods.lastRowId);
                cv.put("signal_strength", signalStrength);
                cv.put("detail", this.getDomain());
                db.insert("rttlog", null, cv);
                // recordCount is a static counter shared with saveErrorLog, so RTT rows and error
                // rows add to the same total. Reaching 300 resets it to zero and starts
                // OneTimeUploadService.
                VelnoRiaState.recordCount += 1;
                if (VelnoRiaState.recordCount >= 300) {
                    VelnoRiaState.recordCount = 0;
                    Intent mIntent = new Intent(context, OneTimeUploadService.class);
                    context.startService(mIntent);
                }
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Uses the same browser filter and open–insert–close sequence as saveRttLog. The duplicate
     * check also includes the exception text and the domain.
     */
    public void saveErrorLog(String exception) {
        if (!CommonMethods.isBrowser(this.getPackageName())) {
            VelnoRiaDbHelper dbHelper = new VelnoRiaDbHelper(context);
            //if it is not a recorded error record yet
            if (!dbHelper.hasManyErrors(CommonMethods.lastRowId,this.getPackageName(),exception, this.getDomain(), this.getDestAddress(), this.getLocalPort())) {
                DatabaseManager.initialize(dbHelper);
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                ContentValues cv = new ContentValues();
                cv.put("network_info_id", CommonMethods.lastRowId);
                // syntime is the wall-clock time stamped just before the failed connect attempt.
                cv.put("syntime", connectStartTime);
                cv.put("destIP", this.getDestAddress());
                cv.put("destPort", this.getLocalPort());
                cv.put("pkgname", this.getPackageName());
                cv.put("exception", exception);
                cv.put("detail", this.getDomain());
                db.insert("errlog", null, cv);
                VelnoRiaState.recordCount += 1;
                if (VelnoRiaState.recordCount >= 300) {
                    VelnoRiaState.recordCount = 0;
                    Intent mIntent = new Intent(context, OneTimeUploadService.class);
                    context.startService(mIntent);
                }
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }

    /**
     * Re-registers with the selector only when the flag really changes, so repeated calls with the
     * same value are cheap.
     */
    public void setReadable(boolean readable) throws ClosedChannelException {
        if (this.readable != readable) {
            this.readable = readable;
            registerInterest();
        }
    }

    /**
     * Returns true once the socket is connected, including when no package name is found (only the
     * RTT row is skipped then). Returns false on any connect failure. An IOException escapes only
     * from channel setup or a failed protect.
     */
    public boolean connect() throws IOException{
        channel = SocketChannel.open();
        // The socket is protected only on KitKat or older. A failed protect aborts with an
        // IOException before any connect is tried.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            if (!vpnService.protect(channel.socket())) {
                throw new IOException("vpn protect failed");
            }
        }

        readable = true;
        writable = false;

        int dport = getLocalPort();

        // The destination is a dotted-quad literal, so getByName parses it and does no name
        // lookup.
        InetAddress address = InetAddress.getByName(getDestAddress());

        long connect_start = 0;

        // Socket.connect with a timeout needs blocking mode. The channel is switched to
        // non-blocking only after the connect succeeds.
        channel.configureBlocking(true);

        this.connectStartTime = System.currentTimeMillis();
        // Two clocks are used: nanoTime measures the RTT, and currentTimeMillis gives the
        // timestamps that are stored.
        connect_start = System.nanoTime();
        try {
            channel.socket().connect(new InetSocketAddress(address, dport), 6000); //6 seconds default connect to socket
        } catch (Exception ex) {
            String errCode = "NA";
            String msg = ex.getMessage();
            // A null message or the full network-unreachable text returns false with no error row.
            // This means the ENETUNREACH branch below only catches messages that have the code
            // without that exact text.
            if (msg == null)
                return false;
            if (msg.contains("ENETUNREACH (Network is unreachable)"))
                return false;
            // The first match wins. Any exception without a listed code is stored as "NA".
            // Android's message names the errno, "ECONNREFUSED (Connection refused)"; a JVM's
            // gives only its text.
            if (msg.contains("ECONNREFUSED") || msg.contains("Connection refused"))
                errCode = "ECONNREFUSED";
            else if (msg.contains("EBADF"))
                errCode = "EBADF";
            else if (msg.contains("ENETUNREACH"))
                errCode = "ENETUNREACH";
            else if (msg.contains("ETIMEDOUT"))
                errCode = "ETIMEDOUT";
            else if (msg.contains("EACCES"))
                errCode = "EACCES";
            else if (msg.contains("ENOTSOCK"))
                errCode = "ENOTSOCK";
            else if (msg.contains("EISCONN"))
                errCode = "EISCONN";
            else if (msg.contains("EALREADY"))
                errCode = "EALREADY";
            else if (msg.contains("EAGAIN"))
                errCode = "EAGAIN";
            else if (msg.contains("EAFNOSUPPORT"))
                errCode = "EAFNOSUPPORT";
            else if (msg.contains("EADDRINUSE"))
                errCode = "EADDRINUSE";
            else if (msg.contains("EINPROGRESS"))
                errCode = "EINPROGRESS";
            else if (msg.contains("EFAULT"))
                errCode = "EFAULT";
            // When the package name is still unknown, ProcNetScanner is refreshed once, then again
            // after a 50 ms sleep. If the name is still null after that, the error is only logged
            // to logcat and nothing is stored.
            if (this.packageName == null) {
                ProcNetScanner.getInstance().refresh(tag);
            }
            if (this.getPackageName() == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                    Log.e(tag, "At Thread.sleep(): " + e1);
                }
                if (this.getPackageName() == null) {
                    ProcNetScanner.getInstance().refresh(tag);
                }
                if (this.getPackageName() == null) {
                    Log.e("VelnoRiaMAP", String.format("%s ConnectError failed", tag));
                    return false;
                }
            }
            // The row records the exception class and the code. For example, a ConnectException
            // whose message is "ECONNREFUSED (Connection refused)" is stored as "ConnectException:
            // ECONNREFUSED".
            saveErrorLog(String.format("%s: %s", ex.getClass().getSimpleName(), errCode));
            // log error
            return false;
        }
        if (channel.isConnected()) {
            long now = System.nanoTime();
            this.connectEndTime = System.currentTimeMillis();
            // For example, 48,300,000 ns between the nanoTime readings gives connectRttMillis =
            // 48.
            this.connectRttMillis = (now - connect_start) / 1000000;

            // The channel must be non-blocking before it can be registered with the selector. The
            // SYN-ACK goes out before registration, so the app hears back before any server data
            // is read.
            channel.configureBlocking(false);
            state.sendSynAck();
            registerInterest();

            String detail = "";
            //If WIFI, get the signal_strength
            if (CommonMethods.getNetworkType(this.context).equals("WIFI")) {
                WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wi = wm.getConnectionInfo();
                detail = "" + wi.getRssi();
            } else {
                detail = VelnoRiaService.mobileSignalStrength;
            }

            // Uses the same two-step package lookup as the failure path. Because the connection is
            // already up, a lookup that still fails returns true and only the RTT row is dropped.
            if (this.packageName == null) {
                ProcNetScanner.getInstance().refresh(tag);
            }
            if (this.getPackageName() == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Log.e(tag, "At Thread.sleep(): " + e);
                }
                if (this.getPackageName() == null) {
                    ProcNetScanner.getInstance().refresh(tag);
                }
                if (this.getPackageName() == null) {
                    Log.e("VelnoRiaMAP", String.format("%s findMatchingNetInfo failed", tag));
                    return true;
                }
            }
            saveRttLog(this.connectStartTime, this.connectEndTime, this.connectRttMillis, detail);
            return true;
        }
        return false;
    }
    @Override
    public boolean process(SelectionKey key) {
        boolean goOn = true;
        if (key.isValid() && key.isReadable()) {
            goOn = state.onSocketReadReady();
        } else if (key.isValid() && key.isWritable()) {
            goOn = state.onSocketWriteReady();
        }
        return goOn;
    }

    public int write(ByteBuffer data) throws IOException {
        return channel.write(data);
    }

    public void setWritable(boolean writable) throws ClosedChannelException{
        if (this.writable != writable){
            this.writable = writable;
            registerInterest();
        }
    }

    @Override
    public boolean handlePacket(Packet packet) {
        return state.onPacket(packet);
    }

    @Override
    public byte[] getRemoteAddress() {
        // The app's address is the source IP of the intercepted packet, and that is what "remote"
        // means in this class.
        return state.srcIp;
    }

    @Override
    public int getRemotePort() {
        return state.srcPort;
    }

    @Override
    public byte[] getLocalAddress() {
        // "Local" means the server the app is trying to reach, the destination of the intercepted
        // packet.
        return state.dstIp;
    }

    @Override
    public int getLocalPort() {
        return state.dstPort;
    }

    @Override
    public int getProtocol() {
        return 6; // IP protocol number of TCP
    }

    @Override
    public void close() {
        state.release();
    }

    public void closeSocket() {
        // The mapping for the app's source port is dropped first. The channel is closed and
        // nulled, and the state becomes HALF_CLOSED_BY_SERVER on every path, including errors and
        // RSTs.
        ProcNetScanner.getInstance().unregisterPort(getRemotePort());
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                Log.e(tag, "At sockClose(): " + e);
            }
            channel = null;
        }
        state.setHalfClosedByServer();
    }

    public void halfClose() throws IOException {
        // Shuts down only the output side, which passes the app's FIN on to the server while the
        // channel can still be read.
        channel.socket().shutdownOutput();
    }

    public String getSourceAddress() {
        byte[] srcIp = getRemoteAddress();
        // Assumes a 4-byte IPv4 address. The & 0xFF turns a signed byte such as -64 back into 192.
        return String.format("%d.%d.%d.%d",
                (srcIp[0] & 0xFF), (srcIp[1] & 0xFF), (srcIp[2] & 0xFF), (srcIp[3] & 0xFF));
    }

    public String getDestAddress() {
        byte[] dst = getLocalAddress();
        return String.format("%d.%d.%d.%d",
                (dst[0] & 0xFF), (dst[1] & 0xFF), (dst[2] & 0xFF), (dst[3] & 0xFF));
    }

    public String getDomain() {
        return domain;
    }

    public String getPackageName() {
        return packageName;
    }

    public void resolvePackageName() {
        // -10 marks a connection whose uid could not be mapped
        if (uid != -10) {
            // Takes the first package that shares the uid. If none is found, the name becomes
            // "UID(<uid>)", for example "UID(10123)".
            String[] pkgs = context.getPackageManager().getPackagesForUid(uid);
            if (pkgs != null) {
                this.packageName = pkgs[0];
            }
            if (packageName == null){
                this.packageName = String.format("%s(%s)", "UID", uid);
            }
        }
    }

    @Override
    public String toString() {
        // Produces a string such as "TC#3: a.b.c.d:40000-->w.x.y.z:443", with the app side first
        // and the server side second.
        return String.format("%s: %s:%s-->%s:%s",
                tag,
                getSourceAddress(),
                getRemotePort(),
                getDestAddress(),
                getLocalPort());
    }
}
