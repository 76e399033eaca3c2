/*
 * VelnoRiaService registers this listener with the TelephonyManager on start and clears it in
 * onDestroy; each report rewrites the shared static string.
 */
package com.velnoria;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Keeps VelnoRiaService.mobileSignalStrength current while the VPN runs.
 */
class SignalStrengthListener extends PhoneStateListener {

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // For example, asu 10 gives 2 * 10 - 113 = -93 dBm.
        int asu = signalStrength.getGsmSignalStrength();
        // 99 is unknown; otherwise the 0..31 scale is 2 dBm a step from -113 dBm.
        VelnoRiaService.mobileSignalStrength = asu == 99
                ? VelnoRiaService.DEFAULT_SIGNAL : String.valueOf(2 * asu - 113);
    }
}
