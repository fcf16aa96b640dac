package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey

/**
 * Hardware wrapper interface for watermark information control.
 */
interface WatermarkCamera : SimpleFeatureCamera {
    /**
     * The three display keys pass 2 as the last argument while the custom name key passes 0 and
     * allows null, so the custom name text may be absent, unlike the other keys.
     */
    companion object {
        /**
         * Read-Write [Boolean] property to control the display of date time in watermark.
         */
        val PROP_DATE_TIME_ENABLED = PropertyKey.create<Boolean>("DateTimeEnabled", WatermarkCamera::class.java, false, 2)

        /**
         * Read-Write [Int] property to control the display of (extro) lens counts in watermark.
         */
        val PROP_DISPLAY_LENS_COUNTS = PropertyKey.create<Int>("DisplayLensCounts", WatermarkCamera::class.java, 1, 2)

        /**
         * Read-Write [Boolean] property to control whether text string in watermark.
         */
        val PROP_SLOGAN_ENABLED = PropertyKey.create<Boolean>("SloganEnabled", WatermarkCamera::class.java, false, 2)

        /**
         * Read-Write [CharSequence] property to store TextWaterMark CustomName string.
         */
        val PROP_CUSTOM_NAME_TEXT = PropertyKey.create<CharSequence?>("CustomNameText", WatermarkCamera::class.java, null, 0)
    }
}
