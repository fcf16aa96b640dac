package com.ixlalor.camera.next.hardware

import android.hardware.camera2.params.MeteringRectangle
import android.util.Size

/**
 * Convert normalized ROI list to [MeteringRectangle] array.
 * @param sensorSize Sensor size.
 * @param zoomFactor Zoom factor.
 * @return [MeteringRectangle] array.
 */
fun List<NormalizedROI>.toMeteringRectangles(sensorSize: Size, zoomFactor: Float): Array<MeteringRectangle> {
    // map
    val rects = ArrayList<MeteringRectangle>()
    // Each ROI is converted on its own, and any that yields null is dropped, so the result can be
    // shorter than this list.
    for (roi in this) {
        roi.toMeteringRectangle(sensorSize, zoomFactor)?.let {
            rects.add(it)
        }
    }

    // check
    return when {
        // When nothing converts, a single all-zero rectangle with weight 0 is returned, so callers
        // always get a non-empty array.
        rects.isEmpty() -> arrayOf(MeteringRectangle(0, 0, 0, 0, 0))
        else -> rects.toTypedArray()
    }
}
