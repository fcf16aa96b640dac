package co.miveza.renderer.util;

import android.util.Log;

import java.util.Locale;

/**
 * The renderer's formatted verbose log.
 */
public final class Log2 {
    private static final String TAG = "MivezaRender";

    private Log2() {
    }

    /**
     * Logs a String.format message at verbose level.
     */
    public static void log(String format, Object... args) {
        // With no args the format is logged as it stands, so a literal % is not parsed. Locale.US
        // keeps number formatting the same on every device locale.
        Log.v(TAG, args.length == 0 ? format : String.format(Locale.US, format, args));
    }
}
