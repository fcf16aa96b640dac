package com.ixlalor.camera

import android.view.View

/**
 * Returns the names of the set flags, each followed by a space; e.g. FULLSCREEN plus
 * HIDE_NAVIGATION gives "SYSTEM_UI_FLAG_FULLSCREEN SYSTEM_UI_FLAG_HIDE_NAVIGATION ".
 */
fun Int.toSystemUiFlagsString(): String {
    val builder = StringBuilder()
    if (this and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        builder.append("SYSTEM_UI_FLAG_FULLSCREEN ")
    if (this and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION != 0)
        builder.append("SYSTEM_UI_FLAG_HIDE_NAVIGATION ")
    if (this and View.SYSTEM_UI_FLAG_IMMERSIVE != 0)
        builder.append("SYSTEM_UI_FLAG_IMMERSIVE ")
    if (this and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0)
        builder.append("SYSTEM_UI_FLAG_IMMERSIVE_STICKY ")
    if (this and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)
        builder.append("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN ")
    if (this and View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION != 0)
        builder.append("SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION ")
    if (this and View.SYSTEM_UI_FLAG_LAYOUT_STABLE != 0)
        builder.append("SYSTEM_UI_FLAG_LAYOUT_STABLE ")
    if (this and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR != 0)
        builder.append("SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR ")
    if (this and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
        builder.append("SYSTEM_UI_FLAG_LIGHT_STATUS_BAR ")
    if (this and View.SYSTEM_UI_FLAG_LOW_PROFILE != 0)
        builder.append("SYSTEM_UI_FLAG_LOW_PROFILE ")
    // SYSTEM_UI_FLAG_VISIBLE is 0, so this test never passes and that name is never appended; an
    // input of 0 yields an empty string.
    if (this and View.SYSTEM_UI_FLAG_VISIBLE != 0)
        builder.append("SYSTEM_UI_FLAG_VISIBLE ")
    return builder.toString()
}
