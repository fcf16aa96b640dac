// Stand-in for the vendor's linear motor vibrator service (com.oplus.os.LinearmotorVibrator); the
// linear motor is a device that is not present here, so effects are only logged.
package com.oplus.os;

import android.util.Log;

/**
 * The linear motor vibrator ("linearmotor" system service).
 */
public class LinearmotorVibrator {

    private static final String TAG = "LinearmotorVibrator";

    /**
     * Play a vibration effect.
     */
    public void vibrate(WaveformEffect effect) {
        Log.d(TAG, "vibrate() - No linear motor, effect type : " + effect.getEffectType() + ", loop : " + effect.getEffectLoop());
    }
}
