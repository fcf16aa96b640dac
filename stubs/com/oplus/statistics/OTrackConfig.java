// Stand-in for the vendor's statistics SDK's configuration (com.oplus.statistics.OTrackConfig), which
// does not ship with the app.
package com.oplus.statistics;

/**
 * Configuration of the statistics tracker.
 */
public class OTrackConfig {

    private OTrackConfig() {
    }

    /**
     * Builds an OTrackConfig.
     */
    public static class Builder {

        /**
         * Build the configuration.
         */
        public OTrackConfig build() {
            return new OTrackConfig();
        }
    }
}
