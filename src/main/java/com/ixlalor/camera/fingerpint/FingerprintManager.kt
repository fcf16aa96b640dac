package com.ixlalor.camera.fingerpint

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.component.Component
import com.ixlalor.util.Feature

/**
 * Each call to enableFingerprintButton returns its own Handle, and the button is enabled only
 * while that handle stays open.
 */
interface FingerprintManager : Component {

    /**
     * Enable fingerprint button.
     *
     * @return Handle to the enabled fingerprint button. Call [Handle.close] to disable.
     */
    @AccessOnDependencyThread
    fun enableFingerprintButton(flags:Int = 0):Handle

    /**
     * KEYCODE_SYSTEM_FINGERPRINT is the key code this component uses for the fingerprint button's
     * key events.
     */
    companion object{
        /** Keycode for fingerprint button */
        const val KEYCODE_SYSTEM_FINGERPRINT = 289

        /**
         * Indicate that fingerprint support is enabled.
         *
         * Type: Boolean
         */
        val FEATURE_IS_FINGERPRINT_ENABLED:Feature = Feature.create("FingerprintManager.IsFingerprintEnabled")
    }
}
