// Stand-in for the phone maker's compat utilities (com.ixlalor.utils.Utils), which do not ship with
// the app.
package com.ixlalor.utils;

/**
 * Tells whether the phone maker's inner wrapper library can be used.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Whether the inner wrapper library is present; false here, since it is part of the phone
     * maker's system, so the compat classes reach the hidden APIs by reflection.
     */
    public static boolean isWrapperSupport() {
        return false;
    }

    /**
     * Whether the inner wrapper library is present at the given version or later; false here, since
     * it is part of the phone maker's system.
     */
    public static boolean isWrapperSupport(String version) {
        return false;
    }
}
