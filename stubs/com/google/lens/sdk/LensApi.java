// Stand-in for the Google Lens SDK (com.google.lens.sdk.LensApi), which does not ship with the app.
// Without the SDK, Lens is reported unavailable.
package com.google.lens.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Tells whether Google Lens can be used and starts it.
 */
public class LensApi {

    private static final String TAG = "LensApi";

    /**
     * Status: Lens is ready.
     */
    public static final int LENS_READY = 0;

    /**
     * Status: Lens is not available.
     */
    public static final int LENS_UNAVAILABLE = 1;

    /**
     * Receives the availability of Lens.
     */
    public interface LensAvailabilityCallback {
        /**
         * Called with the availability status, LENS_READY when Lens can be used.
         */
        void onAvailabilityStatusFetched(int status);
    }

    /**
     * Receives the result of starting Lens.
     */
    public interface LensLaunchStatusCallback {
        /**
         * Called with the launch status, LENS_READY when Lens started.
         */
        void onLaunchStatusFetched(int status);
    }

    /**
     * Create the API object.
     */
    public LensApi(Context context) {
    }

    /**
     * Fetch the availability of Lens; unavailable without the SDK.
     */
    public void checkLensAvailability(LensAvailabilityCallback callback) {
        callback.onAvailabilityStatusFetched(LENS_UNAVAILABLE);
    }

    /**
     * Start Lens; fails without the SDK.
     */
    public void launchLensActivity(Activity activity, LensLaunchStatusCallback callback) {
        Log.w(TAG, "launchLensActivity() - Lens not available");
        callback.onLaunchStatusFetched(LENS_UNAVAILABLE);
    }
}
