// Stand-in for the vendor's feature configuration service (com.oplus.content.OplusFeatureConfigManager),
// which does not ship with the app. A feature is present when the system property of its name is
// true.
package com.oplus.content;

import android.os.SystemProperties;

/**
 * Tells which vendor features the device has.
 */
public class OplusFeatureConfigManager {

    private static final OplusFeatureConfigManager INSTANCE = new OplusFeatureConfigManager();

    private OplusFeatureConfigManager() {
    }

    /**
     * Get the manager.
     */
    public static OplusFeatureConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the device has the feature, read from the system property of the feature's name.
     */
    public boolean hasFeature(String name) {
        return SystemProperties.getBoolean(name, false);
    }
}
