/*
 * Adds companion extensions that read and write the system screen brightness and brightness mode
 * through Settings.System. None of them throws: writers silently do nothing on failure, and
 * readers return 0 or false.
 */
@file:JvmName("DisplayEffectManagerKt")

package com.ixlalor.camera.display

import android.content.Context
import android.provider.Settings

internal fun DisplayEffectManager.Companion.setScreenBrightness(context: Context,
                                                                brightness: Int) {
    try {
        // Values below 10 are raised to 10, for example 3 writes 10; larger values are written
        // unchanged with no upper limit.
        Settings.System.putInt(context.contentResolver, "screen_brightness", if (brightness < 10) 10 else brightness)
    } catch (_: Throwable) {}
}


internal fun DisplayEffectManager.Companion.getSystemScreenBrightness(context: Context): Int {
    return try {
        Settings.System.getInt(context.contentResolver, "screen_brightness")
    } catch (_: Throwable) {
        // 0 marks an unreadable setting and is never written by setScreenBrightness, whose floor
        // is 10.
        0
    }
}


internal fun DisplayEffectManager.Companion.openAutoBrightness(context: Context) {
    try {
        Settings.System.putInt(context.contentResolver, "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
    } catch (_: Throwable) {}
}


internal fun DisplayEffectManager.Companion.closeAutoBrightness(context: Context) {
    try {
        Settings.System.putInt(context.contentResolver, "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
    } catch (_: Throwable) {}
}

internal fun DisplayEffectManager.Companion.isAutoBrightness(context: Context): Boolean {
    return try {
        // A read failure or any mode other than automatic yields false.
        Settings.System.getInt(context.contentResolver, "screen_brightness_mode") == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
    } catch (_: Throwable) {
        false
    }
}
