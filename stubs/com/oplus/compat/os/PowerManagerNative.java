// Stand-in for the vendor's compat SDK's power manager access (com.oplus.compat.os.PowerManagerNative),
// which does not ship with the app.
package com.oplus.compat.os;

import android.os.PowerManager;

/**
 * Reaches hidden power manager calls.
 */
public class PowerManagerNative {

    private PowerManagerNative() {
    }

    /**
     * Get the maximum screen brightness setting, through the hidden PowerManager call.
     */
    public static int getMaximumScreenBrightnessSetting(PowerManager powerManager) {
        return powerManager.getMaximumScreenBrightnessSetting();
    }
}
