package com.ixlalor.camera.widget

import android.graphics.drawable.Drawable

/**
 * UI data for showing zoom value with icon
 */
open class ZoomSwitcherItem(
    val targetZoom : Float,
    var displayedZoom : Float = targetZoom,
    val icon : Drawable,
    val selectedIcon : Drawable? = null,
    val viewId : Int? = null)
    : SwitcherItem<Float>(targetZoom)
