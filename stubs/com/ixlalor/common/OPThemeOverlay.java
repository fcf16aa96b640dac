// Stand-in for the phone maker's theme overlay service (com.ixlalor.common.OPThemeOverlay), which
// does not ship with the app. Without the maker's system themes there is no overlay to apply.
package com.ixlalor.common;

import android.app.Activity;
import android.util.Log;

/**
 * Applies the phone maker's system theme overlays (accent colour, dark theme) to activities.
 */
public class OPThemeOverlay {

    private static final String TAG = "OPThemeOverlay";

    private static final OPThemeOverlay INSTANCE = new OPThemeOverlay();

    private OPThemeOverlay() {
    }

    /**
     * Get the theme overlay.
     */
    public static OPThemeOverlay getInstance() {
        return INSTANCE;
    }

    /**
     * Apply the system theme overlays to the activity; there are none here.
     */
    public void applyThemeOverlays(Activity activity) {
        Log.v(TAG, "applyThemeOverlays() - No system theme overlays");
    }
}
