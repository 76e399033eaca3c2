/*
 * Robolectric tests of OneTimeUploadService against a StandInServer. setUp seeds rows already
 * uploaded and rows still pending, and upload() runs the service's work on the test thread.
 * pending() then counts rows still marked is_uploaded = 0 in each table, and held() counts rows
 * the server received at each endpoint. Registration, sending and the marking of sent rows are
 * checked together. The last test checks that VelnoRiaService's record counter starts an upload.
 */
package com.velnoria.web;

import static com.velnoria.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.velnoria.VelnoRiaService;
import com.velnoria.VelnoRiaState;
import com.velnoria.stubs.StandInServer;
import com.velnoria.tunnel.TcpConnection;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * OneTimeUploadService against the stand-in of the app's server.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        server = new StandInServer(0, "22");
        prefs().edit().putString("com.velnoria.server_url", server.url()).commit();
        // Rows given is_uploaded 1 must not be sent. The rest are inserted without it and count as
        // pending: 1 network, 50 samples and 1 error, as the refused test reads back.
        insert("network_info", "network_type", "WIFI", "network_time", 1, "is_uploaded", 1);
        insert("network_info", "network_type", "LTE", "network_time", 2);
        // Fifty samples with syntimes 1000 to 1049, on the pending LTE network, let the test check
        // that each arrives exactly once.
        for (int i = 0; i < 50; i++) {
            insert("rttlog", "syntime", 1000 + i, "pkgname", "com.example.chat", "network_info_id", 2, "rttnano", 7);
        }
        insert("rttlog", "syntime", 1, "pkgname", "com.example.old", "network_info_id", 1, "is_uploaded", 1);
        insert("errlog", "syntime", 5, "pkgname", "com.example.chat", "network_info_id", 2, "exception", "ConnectException: ECONNREFUSED");
        insert("errlog", "syntime", 6, "pkgname", "com.example.old", "network_info_id", 1, "is_uploaded", 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void upload() {
        Intent intent = new Intent(app(), OneTimeUploadService.class);
        // onHandleIntent is called directly on the created service, so the whole upload finishes
        // on the test thread before any assertion.
        Robolectric.buildIntentService(OneTimeUploadService.class, intent).create().get().onHandleIntent(intent);
    }

    private static List<String> pending() {
        return Arrays.asList(query("SELECT COUNT(*) FROM network_info WHERE is_uploaded = 0").get(0).get(0),
                query("SELECT COUNT(*) FROM rttlog WHERE is_uploaded = 0").get(0).get(0),
                query("SELECT COUNT(*) FROM errlog WHERE is_uploaded = 0").get(0).get(0));
    }

    private List<Integer> held() {
        return Arrays.asList(server.rows("/upload_network_info").size(), server.rows("/upload_rttlog").size(),
                server.rows("/upload_errorlog").size());
    }

    @Test
    public void registersAndUploadsEachPendingRowOnce() throws Exception {
        // No uid is stored, so the upload first registers and keeps the uid it gets back.
        upload();
        assertNotNull(prefs().getString("uid", null));
        assertEquals(Arrays.asList(1, 50, 1), held());
        assertEquals("LTE", server.rows("/upload_network_info").get(0).getString("network_type"));
        TreeSet<Long> syntimes = new TreeSet<Long>();
        // Each sent sample carries its network's network_time, 2 for the LTE row, and no _id
        // column.
        for (JSONObject row : server.rows("/upload_rttlog")) {
            assertFalse(row.has("_id"));
            assertEquals("2", row.getString("network_time"));
            syntimes.add(row.getLong("syntime"));
        }
        assertEquals(50, syntimes.size());
        assertEquals(1000L, (long) syntimes.first());
        assertEquals(1049L, (long) syntimes.last());
        assertEquals("ConnectException: ECONNREFUSED", server.rows("/upload_errorlog").get(0).getString("exception"));
        assertEquals(Arrays.asList("0", "0", "0"), pending());
        assertTrue(prefs().getLong("last_upload_timestamp", -1) > 0);

        // Sent rows were marked uploaded, so a second run sends nothing more.
        upload();
        assertEquals(Arrays.asList(1, 50, 1), held());
    }

    @Test
    public void refusedUploadLeavesRowsPending() {
        // A uid the server never handed out gets the upload refused. Nothing is held, all rows
        // stay pending and no upload time is stored.
        prefs().edit().putString("uid", "not-given-out").commit();
        upload();
        assertEquals(Arrays.asList(0, 0, 0), held());
        assertEquals(Arrays.asList("1", "50", "1"), pending());
        assertEquals(-1, prefs().getLong("last_upload_timestamp", -1));
    }

    @Test
    public void failedRegistrationSendsNothing() {
        // A server address with /nowhere appended makes registration fail, so no uid is kept and
        // nothing is sent.
        prefs().edit().putString("com.velnoria.server_url", server.url() + "/nowhere").commit();
        upload();
        assertNull(prefs().getString("uid", null));
        assertEquals(Arrays.asList(0, 0, 0), held());
    }

    @Test
    public void every300thRowStartsAnUpload() {
        VelnoRiaService service = Robolectric.setupService(VelnoRiaService.class);
        TcpConnection connection = new TcpConnection(service, null, null, "com.example.chat", 0,
                APP, 40000, LOOPBACK, 443, 1);
        // The counter starts at 298. The sample makes it 299 and starts nothing. The error log
        // makes it 300, which starts an upload and resets it to 0, so both logs feed one counter.
        VelnoRiaState.recordCount = 298;
        connection.saveRttLog(1, 2, 1, "0");
        assertNull(shadowOf(service.getApplication()).getNextStartedService());
        connection.saveErrorLog("ConnectException: ECONNREFUSED");
        Intent started = shadowOf(service.getApplication()).getNextStartedService();
        assertEquals(OneTimeUploadService.class.getName(), started.getComponent().getClassName());
        assertEquals(0, VelnoRiaState.recordCount);
    }
}
