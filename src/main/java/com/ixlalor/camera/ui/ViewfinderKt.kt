package com.ixlalor.camera.ui

import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.defaultLogTag
import com.ixlalor.camera.next.hardware.NormalizedROI

import kotlin.math.roundToInt

/**
 * Get bounds of camera preview output.
 */
@ThreadSafe
val Viewfinder.cameraPreviewOutputBounds: RectF
    get() = this[Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS]

/**
 * Convert point from camera preview coordinates to view coordinates.
 * @param previewX X coordinate.
 * @param previewY Y coordinate.
 * @param result The [Point] object to receive result.
 * @return True if conversion done successfully, False otherwise.
 */
@AccessOnDependencyThread
fun Viewfinder.pointFromPreview(previewX: Float, previewY: Float, result: Point) =
        this.pointFromPreview(previewX, previewY, true, result)

/**
 * Convert point from view coordinates to camera preview coordinates.
 * @param screenX X coordinate.
 * @param screenY Y coordinate.
 * @param result The [PointF] object to receive result.
 * @return True if conversion done successfully, False otherwise.
 */
@AccessOnDependencyThread
fun Viewfinder.pointToPreview(screenX: Float, screenY: Float, result: PointF) =
        this.pointToPreview(screenX, screenY, true, result)

/**
 * Convert rectangle from camera preview coordinates to view coordinates.
 * @param previewRect ROI in camera preview.
 * @param tempPoint A [Point] instance for internal calculation. Can be null.
 * @param result The [Rect] object to receive result.
 * @return True if conversion done successfully, False otherwise.
 */
@AccessOnDependencyThread
fun Viewfinder.rectFromPreview(previewRect: NormalizedROI, tempPoint: Point?, result: Rect): Boolean {
    // get orientation difference from camera
    val orientationDiff = this[Viewfinder.PROP_ORIENTATION_DIFF_FROM_CAMERA] ?: return false

    // convert coordinates
    val p = tempPoint ?: Point()
    // One Point holds both corner conversions, so each result is copied into locals before the
    // next call overwrites it.
    if (!this.pointFromPreview(previewRect.left, previewRect.top, p))
        return false
    val x1 = p.x
    val y1 = p.y
    if (!this.pointFromPreview(previewRect.right, previewRect.bottom, p))
        return false
    val x2 = p.x
    val y2 = p.y
    val previewBounds = this.cameraPreviewOutputBounds
    val previewWidth = previewBounds.width().roundToInt()
    val previewHeight = previewBounds.height().roundToInt()
    // Corners are swapped to follow the rotation. For 180 they are mirrored against the rounded
    // preview size: with width 1000 and x1=100, x2=300, the new left is 700 and the new right is
    // 900.
    when (orientationDiff) {
        0 -> result.set(x1, y1, x2, y2)
        180 -> result.set(previewWidth - x2, previewHeight - y2, previewWidth - x1, previewHeight - y1)
        90 -> result.set(x2, y1, x1, y2)
        270 -> result.set(x1, y2, x2, y1)
        else -> {
            Log.e(this.defaultLogTag, "rectFromPreview() - Unknown orientation difference: $orientationDiff")
            return false
        }
    }
    // The corners can come out swapped after the mapping, so sorting makes left <= right and top
    // <= bottom.
    result.sort()
    return true
}
