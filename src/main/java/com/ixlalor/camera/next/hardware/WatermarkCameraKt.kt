package com.ixlalor.camera.next.hardware

/**
 * Simple extension property for [WatermarkCamera.PROP_DATE_TIME_ENABLED].
 */
var WatermarkCamera.isDateTimeEnabled
    get() = this[WatermarkCamera.PROP_DATE_TIME_ENABLED]
    set(v) { this[WatermarkCamera.PROP_DATE_TIME_ENABLED] = v }

/**
 * Simple extension property for [WatermarkCamera.PROP_SLOGAN_ENABLED].
 */
var WatermarkCamera.isSloganEnabled
    get() = this[WatermarkCamera.PROP_SLOGAN_ENABLED]
    set(v) { this[WatermarkCamera.PROP_SLOGAN_ENABLED] = v }

/**
 * Simple extension property for [WatermarkCamera.PROP_DISPLAY_LENS_COUNTS].
 */
var WatermarkCamera.displayLensCounts
    get() = this[WatermarkCamera.PROP_DISPLAY_LENS_COUNTS]
    set(v) { this[WatermarkCamera.PROP_DISPLAY_LENS_COUNTS] = v }

/**
 * Simple extension property for [WatermarkCamera.PROP_CUSTOM_NAME_TEXT].
 */
var WatermarkCamera.customNameText
    get() = this.get(WatermarkCamera.PROP_CUSTOM_NAME_TEXT)
    set(v){ this.set(WatermarkCamera.PROP_CUSTOM_NAME_TEXT, v)}
