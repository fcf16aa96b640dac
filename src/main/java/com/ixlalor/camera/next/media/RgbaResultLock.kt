/*
 * Last step of the RGBA chain, which already holds the V, U and Y plane addresses. It locks the
 * result buffer and has ImageFormatConversion write RGBA into it, passing the image size and each
 * plane's pixel and row strides. A failed result lock or conversion is only logged.
 */
package com.ixlalor.camera.next.media

import android.os.SystemClock
import com.ixlalor.base.Log
import com.ixlalor.util.nativeAccess

/**
 * Receives the locked Y plane address, locks the result buffer and converts to RGBA.
 */
internal class RgbaResultLock(val outer: RgbaYPlaneLock, val uPtr: Long) : (Long) -> Unit {
    override fun invoke(yPtr: Long) {
        if (!outer.outer.result.nativeAccess {
            val profileStartTime = SystemClock.elapsedRealtime()
            val result = ImageFormatConversion.multiPlaneYuvToRgba(outer.outer.image.width, outer.outer.image.height,
                    yPtr, outer.outer.planes[0].pixelStride, outer.outer.planes[0].rowStride,
                    uPtr, outer.outer.planes[1].pixelStride, outer.outer.planes[1].rowStride,
                    outer.vPtr, outer.outer.planes[2].pixelStride, outer.outer.planes[2].rowStride,
                    it)
            // The elapsed time covers only the conversion call and is logged only when the
            // profiling flag is on.
            if (Image.FEATURE_PROFILE_YUV_CONVERSION.isTrue)
                Log.d("Image", "tryConvertToRgba() - Spent : ${SystemClock.elapsedRealtime() - profileStartTime}")
            if (!result)
                Log.e("Image", "tryConvertToRgba() - Failed to convert")
        }) {
            Log.e("Image", "tryConvertToRgba() - Failed to lock result buffer")
        }
    }
}
