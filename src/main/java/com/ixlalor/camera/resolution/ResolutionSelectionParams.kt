package com.ixlalor.camera.resolution

import android.util.Range
import android.util.Size

/**
 * Parameters used to select media resolution.
 */
class ResolutionSelectionParams {
    /** Max side length.  */
    @JvmField
    var maxSide: Int = 0
    /** Max total pixel count.  */
    @JvmField
    var maxPixelCount: Int = 0
    /** Capture frame rate range for video.  */
    @JvmField
    var encodingFrameRateRange: Range<Double>? = null


    /**
     * Check whether given media resolution matching all parameters or not.
     */
    fun match(resolution: Resolution): Boolean {
        // Uses the resolution's capture rate, so frame-rate checking follows the same rules as the
        // width and height overload.
        return match(resolution.width, resolution.height, resolution.captureRate)
    }


    /**
     * Check whether given media resolution matching all parameters or not.
     */
    fun match(size: Size, frameRate: Double): Boolean {
        // Android's Size carries no frame rate, so the caller supplies one.
        return match(size.width, size.height, frameRate)
    }


    /**
     * Check whether given media resolution matching all parameters or not.
     */
    fun match(width: Int, height: Int, frameRate: Double): Boolean {
        // check max side
        if (maxSide > 0) {
            // Both sides are checked against the same limit, so orientation does not matter. A
            // limit of 0 or below disables the check.
            if (width > maxSide || height > maxSide) {
                return false
            }
        }

        // check pixel count
        if (maxPixelCount > 0) {
            // Int multiplication. For example, 4000 x 3000 gives 12,000,000, which is well within
            // range, but very large sizes could overflow. A limit of 0 or below disables the
            // check.
            if ((width * height) > maxPixelCount) {
                return false
            }
        }

        // check encoding frame rate range
        if (encodingFrameRateRange != null) {
            // NaN is rejected explicitly, so a resolution with no known rate never matches when a
            // range is set. Boundary rates are included by Range.contains.
            if (frameRate.isNaN() || !encodingFrameRateRange!!.contains(frameRate)) {
                return false
            }
        }

        // match
        return true
    }
}
