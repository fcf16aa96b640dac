package com.ixlalor.camera

import android.content.Context
import com.ixlalor.base.Settings
import com.ixlalor.base.ThreadSafe

/**
 * Base class for camera settings.
 */
open class CameraSettings(context: Context, name: String?, isVolatile: Boolean = false) : Settings(context, name, isVolatile) {

    companion object {

        /**
         * Version of legacy camera settings.
         */
        const val VERSION_LEGACY = 0

        /**
         * Version of changes of settings structure.
         */
        const val VERSION = 1

        /**
         * List of settings versions.
         */
        val VERSION_LIST = listOf(VERSION_LEGACY, VERSION)

        /**
         * Name of field for settings version.
         */
        private const val KEY_VERSION = "Version"
    }


    /**
     * Initialize new CameraSetting instance.
     */
    init {
        // Version is registered as a private key so it is kept apart from ordinary setting values.
        addPrivateKey(KEY_VERSION)
    }


    /**
     * Get or set version of settings.
     */
    @ThreadSafe
    var version: Int
        get() = getInt(KEY_VERSION, VERSION_LEGACY)
        set(value) { set(KEY_VERSION, value) }
}
