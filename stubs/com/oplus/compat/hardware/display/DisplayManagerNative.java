// Stand-in for the vendor's compat SDK's display manager access
// (com.oplus.compat.hardware.display.DisplayManagerNative), which does not ship with the app.
package com.oplus.compat.hardware.display;

import android.hardware.display.DisplayManagerGlobal;

/**
 * Reaches hidden display manager calls.
 */
public class DisplayManagerNative {

    private DisplayManagerNative() {
    }

    /**
     * Set a temporary adjustment of the automatic brightness, through the hidden
     * DisplayManagerGlobal call.
     */
    public static void setTemporaryAutoBrightnessAdjustment(float adjustment) {
        DisplayManagerGlobal.getInstance().setTemporaryAutoBrightnessAdjustment(adjustment);
    }
}
