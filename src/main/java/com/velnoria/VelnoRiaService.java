/*
 * Runs the VPN as an Android service steered by the "cmd" extra of each start intent. A start
 * builds a TUN interface that takes all IPv4 traffic, records the current network, starts
 * listening for network and signal changes and hands the descriptor to the VpnManager singleton. A
 * stop ends the tunnel and the service, and onDestroy then drops the listeners.
 */
package com.velnoria;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velnoria.tunnel.VpnManager;
import com.velnoria.ui.StartedActivity;
import com.velnoria.ui.UnstartedActivity;
import com.velnoria.util.CommonMethods;
import com.velnoria.util.PacketConstants;

import java.net.InetAddress;

/**
 * The VPN service. "cmd" 0 builds and establishes the VPN and hands it to VpnManager; 1 stops it.
 */
public class VelnoRiaService extends VpnService {
    public static double longitude = 0;
    public static double latitude = 0;
    public static final String DEFAULT_SIGNAL = "0";
    /**
     * The mobile signal in dBm, kept current while the VPN runs.
     */
    public static String mobileSignalStrength = DEFAULT_SIGNAL;

    private NetworkChangeReceiver networkReceiver;
    private SignalStrengthListener signalListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or unknown "cmd" value matches neither branch and only returns.
        int cmd = intent.getIntExtra("cmd", -1);
        if (cmd == 0) {
            startVpn();
        } else if (cmd == 1) {
            VpnManager.getInstance().stop();
            stopSelf();
        }
        // START_NOT_STICKY: once the process is killed, the service is not restarted unless new
        // intents arrive.
        return START_NOT_STICKY;
    }

    private void startVpn() {
        // Holds the DNS keys and the isClickStart flag read below.
        SharedPreferences prefs = getSharedPreferences("com.velnoria_preferences", Context.MODE_MULTI_PROCESS);
        ParcelFileDescriptor tun = null;
        try {
            Builder builder = new Builder();
            builder.addAddress(InetAddress.getByAddress(PacketConstants.vpnAddress), 32);
            builder.addRoute(InetAddress.getByAddress(new byte[4]), 0);
            // The tunnel's packet buffers hold 1500 bytes.
            builder.setMtu(1500);
            // The servers ChangeDnsActivity saved; none set leaves the network's own.
            for (String key : new String[] {"com.velnoria.dns_1", "com.velnoria.dns_2"}) {
                String dns = prefs.getString(key, "");
                if (!dns.equals("")) {
                    // A value that fails to resolve throws into the catch below and leaves tun
                    // null, so the whole start fails.
                    builder.addDnsServer(InetAddress.getByName(dns));
                }
            }
            // The tunnel's sockets are protect()ed only on KitKat and older; above it the app's
            // own traffic stays out of the VPN this way.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                builder.addDisallowedApplication(getPackageName());
            }
            // establish returns null when the app has not been prepared as the VPN; a null tun
            // from either path ends the start below.
            tun = builder.establish();
        } catch (Exception e) {
            Log.e("VelnoRiaService", Log.getStackTraceString(e));
        }

        boolean isClickStart = prefs.getBoolean("isClickStart", false);
        if (tun == null) {
            if (isClickStart) {
                showResult(UnstartedActivity.class, 2);
            }
            return;
        }
        CommonMethods.setBlocking(tun.getFileDescriptor(), true);
        // The row is written before the receiver is registered, which is why the receiver skips
        // its first sticky broadcast.
        CommonMethods.recordNetworkInfo(this);
        // The guard keeps a repeated cmd 0 from registering twice. signalListener is set in the
        // same block, so onDestroy can rely on one null check.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            signalListener = new SignalStrengthListener();
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        VpnManager.getInstance().start(this, tun);
        if (isClickStart) {
            showResult(StartedActivity.class, 3);
        }
    }

    /**
     * NEW_TASK is needed because a service is not an activity context. The cmd extra tells the
     * screen which result to show: 2 failed, 3 started.
     */
    private void showResult(Class<?> activity, int cmd) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("cmd", cmd);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws, so a service whose start
        // failed skips both steps.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(signalListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }
}
