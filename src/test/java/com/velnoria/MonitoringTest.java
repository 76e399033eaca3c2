/*
 * Starts VelnoRiaService through Fixtures with isClickStart on and checks each outcome: the result
 * screen and its cmd, the network_info rows, a reply from the tunnel, and that a stop ends both
 * the service and the tunnel's writer thread. Each test stops the VpnManager, so no tunnel thread
 * runs on into the next one.
 */
package com.velnoria;

import static com.velnoria.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.velnoria.stubs.ShadowVpnServiceBuilder;
import com.velnoria.tunnel.Packet;
import com.velnoria.tunnel.TunWriter;
import com.velnoria.tunnel.VpnManager;
import com.velnoria.ui.StartedActivity;
import com.velnoria.ui.UnstartedActivity;
import com.velnoria.util.CommonMethods;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * VelnoRiaService's start (cmd 0) and stop (cmd 1), on the stand-in TUN device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class MonitoringTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
        // With isClickStart set, every start shows a result screen, read back with
        // getNextStartedActivity.
        prefs().edit().putBoolean("isClickStart", true).commit();
    }

    @After
    public void tearDown() {
        VpnManager.getInstance().stop();
    }

    @Test
    public void startRunsTheTunnelAndRecordsTheNetwork() throws Exception {
        startService(0);
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartedActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(3, shown.getIntExtra("cmd", -1));
        // This is the one row startVpn writes itself.
        assertEquals("1", query("SELECT COUNT(*) FROM network_info").get(0).get(0));

        // The tunnel answers a packet of no known connection with RST.
        send(tcp(40000, 80, 5, 777, 16, ""));
        Packet rst = receive(5000);
        assertTrue(rst.isRst());
        assertEquals(777, rst.seqNumber);
        assertEquals(40000, rst.dstPort);

        // Each connectivity change while it runs records the network again.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered only when the main looper runs; it is not sticky, so the
        // receiver records it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", query("SELECT MAX(_id) FROM network_info").get(0).get(0));
        assertEquals(2, CommonMethods.lastRowId);
    }

    @Test
    public void failedEstablishShowsUnstarted() throws Exception {
        ShadowVpnServiceBuilder.available = false;
        startService(0);
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UnstartedActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(2, shown.getIntExtra("cmd", -1));
        // startVpn returns before recordNetworkInfo when establish fails.
        assertEquals("0", query("SELECT COUNT(*) FROM network_info").get(0).get(0));
    }

    @Test
    public void stopEndsTheTunnelAndTheService() throws Exception {
        ServiceController<VelnoRiaService> service = startService(0);
        send(tcp(40000, 80, 5, 777, 16, ""));
        assertTrue(receive(5000).isRst());
        // The writer has nothing left to write and waits for more.
        Thread writer = waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof TunWriter && t.getState() == Thread.State.WAITING).findFirst().orElse(null));
        // Sends cmd 1 to the same service instance with a new start id.
        service.withIntent(new Intent(app(), VelnoRiaService.class).putExtra("cmd", 1)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        send(tcp(40000, 80, 5, 777, 16, ""));
        // With the tunnel gone, no reply comes, and the timeout is itself an IOException.
        assertThrows(IOException.class, () -> receive(500));
        // The writer that was waiting must end once the tunnel stops.
        writer.join(5000);
        assertFalse(writer.isAlive());
    }
}
