package com.ixlalor.camera.next.hardware

import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

/**
 * Simple camera feature for some simple operations (simple enable, disable only).
 */
interface SuggestionCamera : Camera {
    /**
     * Both keys are created with this interface as owner and a default value, so reading them
     * before any implementation sets them yields an empty message or false.
     */
    companion object {
        /**
         * Read-only [String] property for debug message.
         */
        val PROP_DEBUG_MESSAGE = PropertyKey.create<String>("DebugMessage", SuggestionCamera::class.java, "")

        /**
         * Read-only [Boolean] property for whether the suggestion is suggested or not.
         */
        val PROP_IS_SUGGESTED = PropertyKey.create<Boolean>("IsSuggested", SuggestionCamera::class.java, false)
    }

    /**
     * Check whether feature is enabled or not.
     */
    val isEnabled: Boolean

    /**
     * Check whether feature can be enabled while start preview.
     */
    @ThreadSafe
    val canEnableWhenPreviewActive: Boolean

    /**
     * Enable feature.
     * @return [Handle] to disable (null will be returned if failed to enable this feature).
     */
    fun enable(flags: Int = 0): Handle?
}
