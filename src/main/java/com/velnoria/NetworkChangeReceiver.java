/*
 * VelnoRiaService registers this receiver after writing its own first network row and unregisters
 * it in onDestroy, so each later change adds one more row.
 */
package com.velnoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnoria.util.CommonMethods;

/**
 * Records the network again each time connectivity changes while the VPN runs.
 */
class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered on registration is the network already recorded at start.
        if (!isInitialStickyBroadcast()) {
            CommonMethods.recordNetworkInfo(context);
        }
    }
}
