package com.ixlalor.base

import android.content.Context
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.view.Display
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.Feature

/**
 * Size of screen in pixels.
 */
class ScreenSize {

    // Companion object.
    companion object {
        /**
         * Empty screen size.
         */
        @JvmField
        val EMPTY = ScreenSize()

        // Feature to use a predefined aspect ratio (name of AspectRatio) instead of the one of screen size.
        private val FEATURE_PREDEFINED_ASPECT_RATIO = Feature.create("ScreenSize.PredefinedAspectRatio")
    }


    /**
     * Screen height.
     */
    val height: Int
    /**
     * Smaller side of the largest display mode the screen supports.
     */
    val maxSupportedSizeMinSide: Int
    /**
     * Size of navigation bar.
     */
    val navigationBarSize: Int
    /**
     * Screen width.
     */
    val width: Int


    // Initialize empty screen size.
    private constructor() {
        this.width = 0
        this.height = 0
        this.navigationBarSize = 0
        this.maxSupportedSizeMinSide = 0
    }


    /**
     * Initialize new [ScreenSize] instance from default display.
     * @param context Context.
     * @param isFullScreen True for the real size of display, false for the size excluding system decorations.
     */
    @Suppress("DEPRECATION")
    constructor(context: Context, isFullScreen: Boolean) {
        // If DisplayManager or the display is missing, size stays 0x0.
        val display = context.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
        val size = Point()
        if (isFullScreen)
            display?.getRealSize(size)
        else
            display?.getSize(size)
        this.width = size.x
        this.height = size.y
        // getIdentifier() returns 0 when the resource does not exist, and navigationBarSize is
        // then 0.
        val resId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        this.navigationBarSize = if (resId != 0) context.resources.getDimensionPixelSize(resId) else 0
        // Picks the mode with the largest pixel area; with modes 1080x2400 and 1440x3200 the
        // result is 1440. With no display or no modes, the shorter side of the current size is
        // used.
        this.maxSupportedSizeMinSide = display?.supportedModes?.maxByOrNull { it.physicalWidth * it.physicalHeight }?.let {
            Math.min(it.physicalWidth, it.physicalHeight)
        } ?: Math.min(size.x, size.y)
    }


    /**
     * Aspect ratio of screen, or the predefined one if feature "ScreenSize.PredefinedAspectRatio" is set.
     */
    val aspectRatio: AspectRatio
        get() = FEATURE_PREDEFINED_ASPECT_RATIO.getString()?.let { name ->
            try {
                // An unknown name throws here; it is logged and the ratio is computed from width
                // and height instead.
                AspectRatio.valueOf(name)
            } catch (ex: IllegalArgumentException) {
                Log.e("ScreenSize", "aspectRatio - Unknown predefined aspect ratio '$name'")
                null
            }
        } ?: AspectRatio.get(this.width, this.height)


    /**
     * Check whether screen is landscape or not.
     */
    val isLandscape: Boolean
        get() = (this.width > this.height)


    /**
     * Check whether screen is portrait or not.
     */
    val isPortrait: Boolean
        get() = (this.width <= this.height)


    /**
     * Larger side of screen.
     */
    val maxSide: Int
        get() = Math.max(this.width, this.height)


    /**
     * Smaller side of screen.
     */
    val minSide: Int
        get() = Math.min(this.width, this.height)


    // Get string representation.
    override fun toString(): String = "${this.width}x${this.height}"
}
