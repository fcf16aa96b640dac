// Stand-in for the vendor's statistics SDK (com.oplus.statistics.OplusTrack), which does not ship with
// the app. Its upload service is not present, so events are only logged.
package com.oplus.statistics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Records usage events for the vendor's statistics service.
 */
public class OplusTrack {

    private static final String TAG = "OplusTrack";

    private static volatile OTrackConfig config;

    private OplusTrack() {
    }

    /**
     * Initialize the tracker.
     */
    public static void init(Context context, OTrackConfig trackConfig) {
        config = trackConfig;
        Log.v(TAG, "init()");
    }

    /**
     * Record an event of the given application id; ignored before init().
     */
    public static void onCommon(Context context, String appId, String eventId, Map<String, String> data) {
        if (config == null) {
            Log.w(TAG, "onCommon() - Not initialized");
            return;
        }
        Log.v(TAG, "onCommon() - App : " + appId + ", event : " + eventId + ", data : " + data);
    }
}
