// Stand-in for the vendor's compat SDK's version checks (com.oplus.compat.utils.util.VersionUtils),
// which do not ship with the app.
package com.oplus.compat.utils.util;

import android.os.Build;

/**
 * Tells which Android and vendor OS version the app runs on.
 */
public class VersionUtils {

    private VersionUtils() {
    }

    /**
     * Whether the app runs on Android S (12, API 31) or later.
     */
    public static boolean isS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Whether the vendor OS is version 12.0 or later; false here, since the vendor OS (and its
     * inner wrappers) is not present.
     */
    public static boolean isOsVersion12_0() {
        return false;
    }
}
