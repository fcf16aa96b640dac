/*
 * Maps a zoom ratio to a tracker bucket through an ordered chain of upper bounds, so each ratio
 * gets the first bucket whose bound it is below.
 */
package com.ixlalor.camera

object VideoZoomCode : (Float) -> Int {
    override fun invoke(videoZoomRatio: Float): Int {
        return when {
            // Each bucket covers the range from the previous bound up to, but not including, its
            // own. For example, 2.05 is not below 2.0 but is below 2.1, so it gives ZOOM_2X.
            videoZoomRatio < 0.7 -> EventTracker.CaptureVideoZoom.ZOOM_0_6X.value
            videoZoomRatio < 1.0f -> EventTracker.CaptureVideoZoom.ZOOM_0_7X_TO_0_9X.value
            videoZoomRatio < 1.1f -> EventTracker.CaptureVideoZoom.ZOOM_1X.value
            videoZoomRatio < 2.0f -> EventTracker.CaptureVideoZoom.ZOOM_1_1X_TO_1_9X.value
            videoZoomRatio < 2.1f -> EventTracker.CaptureVideoZoom.ZOOM_2X.value
            videoZoomRatio < 3.0f -> EventTracker.CaptureVideoZoom.ZOOM_2_1X_TO_2_9X.value
            videoZoomRatio < 3.1f -> EventTracker.CaptureVideoZoom.ZOOM_3X.value
            videoZoomRatio < 5.0f -> EventTracker.CaptureVideoZoom.ZOOM_3_1X_TO_4_9X.value
            videoZoomRatio < 5.1f -> EventTracker.CaptureVideoZoom.ZOOM_5X.value
            videoZoomRatio < 10.0f -> EventTracker.CaptureVideoZoom.ZOOM_5_1X_TO_9_9X.value
            // Only exactly 10.0 gives ZOOM_10X. Ratios above 10 and NaN fail every comparison and
            // return 0.
            videoZoomRatio == 10.0f -> EventTracker.CaptureVideoZoom.ZOOM_10X.value
            else -> 0
        }
    }
}
