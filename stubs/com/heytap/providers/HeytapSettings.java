// Stand-in for the vendor settings provider (com.heytap.providers.HeytapSettings), which does not
// ship with the app. Values go to the platform's system settings.
package com.heytap.providers;

import android.content.ContentResolver;

/**
 * The vendor's settings tables.
 */
public class HeytapSettings {

    private HeytapSettings() {
    }

    /**
     * The system settings table.
     */
    public static class System {

        private System() {
        }

        /**
         * Store an int value; true when it was stored.
         */
        public static boolean putInt(ContentResolver resolver, String name, int value) {
            return android.provider.Settings.System.putInt(resolver, name, value);
        }

        /**
         * Store a string value; true when it was stored.
         */
        public static boolean putString(ContentResolver resolver, String name, String value) {
            return android.provider.Settings.System.putString(resolver, name, value);
        }
    }
}
