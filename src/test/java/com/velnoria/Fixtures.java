/*
 * Test helpers that reset the app's static state, start VelnoRiaService through Robolectric, read
 * and write the app's SQLite tables, and build, send and receive raw IPv4 packets on the shadow
 * builder's device side. Tests call freshProcess first and then startService. They trade packets
 * with send and receive, and use waitFor to poll the database for rows written on the tunnel's own
 * threads.
 */
package com.velnoria;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velnoria.database.DatabaseManager;
import com.velnoria.database.VelnoRiaDbHelper;
import com.velnoria.stubs.ShadowVpnServiceBuilder;
import com.velnoria.tunnel.Packet;
import com.velnoria.util.CommonMethods;
import com.velnoria.util.PacketConstants;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared by the tests: the app's process-wide state put back as at a fresh start, rows in its
 * database, and the device's side of the stand-in TUN device.
 */
public final class Fixtures {
    public static final byte[] APP = PacketConstants.vpnAddress;
    public static final byte[] LOOPBACK = {127, 0, 0, 1};

    private Fixtures() {
    }

    /**
     * Static state outlives a Robolectric test, whose application and database are new each time.
     */
    public static void freshProcess() throws Exception {
        // Nulling DatabaseManager's singleton and helper makes the next use open the current
        // test's database instead of an earlier, closed one.
        for (String name : new String[] {"instance", "openHelper"}) {
            Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Restarting the row counter lets a test expect network_info ids 1 and then 2.
        CommonMethods.lastRowId = 0;
        VelnoRiaState.recordCount = 0;
        VelnoRiaState.ipToName.clear();
        // Only a test that sets this to false sees establish fail.
        ShadowVpnServiceBuilder.available = true;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("com.velnoria_preferences", Context.MODE_MULTI_PROCESS);
    }

    /**
     * VelnoRiaService with cmd 0, as AppListFragment sends it.
     */
    public static ServiceController<VelnoRiaService> startService(int cmd) {
        Intent intent = new Intent(app(), VelnoRiaService.class).putExtra("cmd", cmd);
        // create and then startCommand (flags 0, start id 1) run onStartCommand on this thread, so
        // startVpn has finished when this returns.
        return Robolectric.buildService(VelnoRiaService.class, intent).create().startCommand(0, 1);
    }

    public static long insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Arguments alternate column and value, and every value is stored as its
            // String.valueOf text.
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // Each call makes a new helper and closes it at the end, so no handle outlives the test's
        // database.
        SQLiteDatabase db = new VelnoRiaDbHelper(app()).getWritableDatabase();
        try {
            return db.insert(table, null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Each row of the query as its columns' strings.
     */
    public static List<List<String>> query(String sql, String... args) {
        SQLiteDatabase db = new VelnoRiaDbHelper(app()).getReadableDatabase();
        List<List<String>> rows = new ArrayList<List<String>>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<String>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.add(cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /**
     * Polls every 20 ms for up to 10 s. null and Boolean.FALSE mean not yet; any other value, an
     * empty list included, is returned, so callers map an empty result to null.
     */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    public static Packet tcp(int appPort, int serverPort, int seq, int ack, int flags, String data) {
        Packet packet = new Packet(1500);
        byte[] bytes = data.getBytes();
        // The payload goes at byte 40, after a 20-byte IP header and a 20-byte TCP header, before
        // buildTcp sums it.
        System.arraycopy(bytes, 0, packet.buffer, 40, bytes.length);
        packet.buildTcp(APP, appPort, LOOPBACK, serverPort, seq, ack, flags, 65535, bytes.length);
        return packet;
    }

    public static Packet udp(int appPort, int serverPort, byte[] payload) {
        Packet packet = new Packet(1500);
        // 28 = 20 bytes of IP header plus 8 of UDP.
        System.arraycopy(payload, 0, packet.buffer, 28, payload.length);
        packet.buildUdp(APP, appPort, LOOPBACK, serverPort, payload.length);
        return packet;
    }

    /**
     * An app's packet into the tunnel.
     */
    public static void send(Packet packet) throws Exception {
        ShadowVpnServiceBuilder.deviceSide.write(ByteBuffer.wrap(packet.buffer, 0, packet.length));
    }

    /**
     * The next packet the tunnel writes to the device, parsed.
     */
    public static Packet receive(int timeoutMillis) throws Exception {
        DatagramSocket device = ShadowVpnServiceBuilder.deviceSide.socket();
        // If no packet arrives in time, the read throws SocketTimeoutException.
        device.setSoTimeout(timeoutMillis);
        Packet packet = new Packet(1500);
        DatagramPacket datagram = new DatagramPacket(packet.buffer, 1500);
        device.receive(datagram);
        // The length comes from the datagram, so parse reads only the bytes that arrived.
        packet.length = datagram.getLength();
        packet.parse();
        return packet;
    }
}
