/*
 * Finds which app owns each newly opened TCP flow by reading the kernel socket tables, IPv6 first
 * and then IPv4, matching each row's local port against the registered ports. A match sets the
 * connection's uid, resolves its package name and drops the port, and the scan returns as soon as
 * no ports remain. The scanning flag keeps scans from overlapping; read or parse errors are logged
 * and the scan moves on to the next file.
 */
package com.velnoria.tunnel;

import android.util.Log;

import com.velnoria.util.LineReader;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ProcNetScanner {

    /**
     * Maps the local port of an app's socket to the connection waiting for its uid; entries leave
     * once resolved.
     */
    private ConcurrentHashMap<Integer, TcpConnection> portConnections;

    private static ProcNetScanner instance = new ProcNetScanner();

    public static ProcNetScanner getInstance() {
        return instance;
    }

    private AtomicBoolean scanning;

    private ProcNetScanner() {
        portConnections = new ConcurrentHashMap<Integer, TcpConnection>();
        scanning = new AtomicBoolean(false);
    }

    public void unregisterPort(int port) {
        portConnections.remove(port);
    }

    public void registerPort(int port, TcpConnection connection) {
        portConnections.put(port, connection);
    }

    public boolean refresh(final String tag) {

        if (portConnections.isEmpty())
            return false;
        // Only one scan runs at a time; every return after this point resets the flag.
        if (!scanning.compareAndSet(false, true))
            return false;

        LineReader tcp6 = null;
        try {
            tcp6 = new LineReader("/proc/net/tcp6");
            // the first line is the header
            if (tcp6.readLine() != null) {

                String line = tcp6.readLine();

                int port = 0;
                TcpConnection con;

                // Each row's local port is four hex digits at the offset below, so a row showing
                // 01BB there yields port 443.
                while (line != null) {

                    // 40th is the start index of the local port
                    port = Integer.parseInt(line.substring(39, 43), 16);
                    con = portConnections.get(port);
                    // if the current port number included in the connection
                    // table
                    if (con != null) {
                        int uid = -1;
                        try {
                            uid = Integer.parseInt(line.substring(124, 129));
                        } catch (Exception ee) {
                            // A padded column such as " 1000" makes the plain parse throw;
                            // trimming first gives 1000.
                            uid = Integer.parseInt(line.substring(124, 129).trim());
                        }
                        con.setUid(uid);
                        con.resolvePackageName();

                        // Removing the port means a later row or the IPv4 pass cannot resolve the
                        // same connection twice.
                        unregisterPort(port);

                        if (portConnections.isEmpty()) {
                            scanning.set(false);
                            return true;
                        }

                    }

                    line = tcp6.readLine();
                }
            }

        } catch (IOException | RuntimeException e) {
            Log.e("VelnoRiaTag", Log.getStackTraceString(e));
        } finally {
            if (tcp6 != null) {
                tcp6.closeQuietly();
            }
        }

        LineReader tcp = null;

        try {
            // Reached even after an IPv6 error, so remaining ports still get a chance in the IPv4
            // table, whose rows use shorter offsets.
            tcp = new LineReader("/proc/net/tcp");

            // An empty file ends the scan and reports it as done.
            if (tcp.readLine() == null) {
                scanning.set(false);
                return true;
            }

            String line = tcp.readLine();

            int port = 0;
            TcpConnection con;

            while (line != null) {

                // 16th is the start index of the local port
                port = Integer.parseInt(line.substring(15, 19), 16);
                con = portConnections.get(port);
                if (con != null) {
                    int uid = -1;
                    try {
                        uid = Integer.parseInt(line.substring(76, 81));
                    } catch (Exception ee) {
                        uid = Integer.parseInt(line.substring(76, 81)
                                .trim());
                    }
                    con.setUid(uid);
                    con.resolvePackageName();

                    portConnections.remove(port);

                    if (portConnections.isEmpty()) {
                        scanning.set(false);
                        return true;
                    }
                }

                line = tcp.readLine();
            }
        } catch (IOException | RuntimeException e) {
            Log.e("VelnoRiaTag", Log.getStackTraceString(e));
        } finally {
            if (tcp != null) {
                tcp.closeQuietly();
            }
        }

        // Ports still unmatched stay registered for the next refresh.
        scanning.set(false);

        return true;
    }
}
