/*
 * Last step of the NV21 chain, which already holds the V, U and Y plane addresses. It locks the
 * result buffer and converts the three planes into NV21 there, passing the image size and each
 * plane's pixel and row strides. A failed result lock or conversion is only logged.
 */
package com.ixlalor.camera.next.media

import com.ixlalor.base.Log
import com.ixlalor.util.nativeAccess

/**
 * Receives the locked Y plane address, locks the result buffer and converts to NV21.
 */
internal class NV21ResultLock(val outer: NV21YPlaneLock, val uPtr: Long) : (Long) -> Unit {
    override fun invoke(yPtr: Long) {
        if (!outer.outer.result.nativeAccess {
            if (!ImageFormatConversion.multiPlaneYuvToNV21(outer.outer.image.width, outer.outer.image.height,
                    yPtr, outer.outer.planes[0].pixelStride, outer.outer.planes[0].rowStride,
                    uPtr, outer.outer.planes[1].pixelStride, outer.outer.planes[1].rowStride,
                    outer.vPtr, outer.outer.planes[2].pixelStride, outer.outer.planes[2].rowStride,
                    it))
                Log.e("Image", "tryConvertToNV21() - Failed to convert")
        }) {
            Log.e("Image", "tryConvertToNV21() - Failed to lock result buffer")
        }
    }
}
