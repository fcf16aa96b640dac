/*
 * Picks an effective SDK level, treating a build whose ro.build.version.codename property is "R"
 * as 30, and calls initializeSdk30Features when that level is at least 30.
 */
package com.ixlalor.camera.features

import android.os.Build

import com.ixlalor.base.Device

/**
 * Initialize Android platform based features.
 */
internal fun initializeAndroidPlatformFeatures() {
    val systemCodename = Device.getSystemProperty("ro.build.version.codename")
    val sdkVersion = if (systemCodename == "R")
        30
    else
        Build.VERSION.SDK_INT
    if (sdkVersion >= 30)
        initializeSdk30Features()
}
