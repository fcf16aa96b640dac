package com.ixlalor.camera.next.hardware.camera2

import android.util.Size
import java.util.Locale

/**
 * Being a data class, equality and hash come from width, height and format, so it can serve as a
 * key.
 */
data class InputStreamInfo
/**
 * Initialize new InputStreamInfo instance.
 *
 * @param width Width.
 * @param height Height.
 * @param format Format.
 */
(val width: Int, val height: Int, val format: Int) {

    /**
     * Initialize new InputStreamInfo instance.
     *
     * @param size [Size].
     * @param format Format.
     */
    constructor(size: Size, format: Int) : this(size.width, size.height, format)

    /**
     * Convert to readable string.
     *
     * @return String.
     */
    override fun toString(): String {
        // Locale.US keeps the digits ASCII in any device locale, e.g. "InputStreamInfo(1920x1080,
        // 35)".
        return String.format(Locale.US, "InputStreamInfo(%dx%d, %d)", this.width, this.height, this.format)
    }
}
