/*
 * Works out the hardware platform once, when the companion is first used. If the native library
 * loads, the native selector's result is used as an index into the enum's declaration order;
 * otherwise the platform is UNKNOWN.
 */
package com.ixlalor.base

import kotlin.jvm.JvmStatic

/**
 * Hardware platform type.
 */
enum class HardwarePlatform {
    UNKNOWN,
    MSM8996,
    MSM8998,
    SDM845,
    SM8150,
    SM8250,
    SM7250,
    ALISHAN
    ;

    // Companion object.
    companion object {
        // Current hardware platform.
        @JvmStatic
        val current : HardwarePlatform;

        // Initialize
        init {
            val isNativeLibraryLoaded = NativeLibrary.load()
            current = if (isNativeLibraryLoaded) values()[selectHardwarePlatform()] else UNKNOWN;
        }

        @JvmStatic
        private external fun selectHardwarePlatform() : Int;
    }
}
