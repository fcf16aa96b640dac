/*
 * Reads the SDK version once, by reflection, from a static SDK_VERSION field on the app class. It
 * falls back to VERSION_UNKNOWN (-1) when the class, the field or the cast fails.
 */
package com.ixlalor.camera

import com.ixlalor.base.Log

class CameraSDK {
    companion object {

        /**
         * Invalid Camera SDK version.
         */
        const val VERSION_UNKNOWN = -1

        /**
         * Camera SDK version 1.0.
         */
        const val VERSION_1_0 = 20190510

        /**
         * Camera SDK version.
         */
        @JvmField
        val VERSION : Int = try {
            Class.forName("com.ixlalor.camera.CameraApp")
                    .getField("SDK_VERSION")
                    .get(null) as Int
        } catch (ex: Throwable) {
            Log.e("CameraSDK", "Failed to get Camera SDK version")
            VERSION_UNKNOWN
        }
    }
}
