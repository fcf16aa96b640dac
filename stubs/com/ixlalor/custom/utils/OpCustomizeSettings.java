// Stand-in for the phone maker's customization settings (com.ixlalor.custom.utils.OpCustomizeSettings),
// which do not ship with the app.
package com.ixlalor.custom.utils;

/**
 * Customized editions of the phone.
 */
public class OpCustomizeSettings {

    private OpCustomizeSettings() {
    }

    /**
     * Customized edition of a phone.
     */
    public enum CUSTOM_TYPE {
        /**
         * Not a customized edition.
         */
        NONE,
        /**
         * JCC edition.
         */
        JCC,
        /**
         * McLaren edition.
         */
        MCL,
        /**
         * RED edition.
         */
        RED
    }
}
