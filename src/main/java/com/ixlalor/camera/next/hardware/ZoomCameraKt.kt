@file:JvmName("ZoomCameraKt")

package com.ixlalor.camera.next.hardware

import android.util.Range
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe

/**
 * Check if the camera has camera(s) that has wider zoom range than this one or not
 */
@ThreadSafe
val ZoomCamera.hasWideZoom: Boolean
    get() = (this[ZoomCamera.PROP_ZOOM_RANGE].lower < 0.99f)

/**
 * Check if camera has zoom lens or not
 */
@ThreadSafe
val ZoomCamera.hasOpticalZoom: Boolean
    get() = (this[ZoomCamera.PROP_OPTICAL_ZOOM_RANGE].run { upper > lower })

/**
 * Check if zoom feature is disabled or not.
 */
@ThreadSafe
val ZoomCamera.isDisabled: Boolean
    get() = this[ZoomCamera.PROP_ENABLING_STATE].isDisabled()

/**
 * Check if zoom feature is enabled/available or not.
 */
@ThreadSafe
val ZoomCamera.isEnabled: Boolean
    get() = this[ZoomCamera.PROP_ENABLING_STATE].isEnabled()

/**
 * Whether optical zoom is being used or not.
 */
@ThreadSafe
val ZoomCamera.isOpticalZoom: Boolean
    get() = hasOpticalZoom && this[ZoomCamera.PROP_OPTICAL_ZOOM_RANGE].contains(this[ZoomCamera.PROP_ZOOM])

/**
 * Get zoom range supported by optical zoom lens if possible.
 * If the range is not available, returns Range(1.0, 1.0)
 */
@ThreadSafe
val ZoomCamera.opticalZoomRange
    get() = this[ZoomCamera.PROP_OPTICAL_ZOOM_RANGE] ?: Range(1.0f, 1.0f)

/**
 * Get/Set current zoom ratio.
 */
@AccessOnDependencyThread
var ZoomCamera.zoom
    get() = this[ZoomCamera.PROP_ZOOM]
    set(value) { this[ZoomCamera.PROP_ZOOM] = value }

/**
 * Get zoom range of camera.
 */
@ThreadSafe
val ZoomCamera.zoomRange
    get() = this[ZoomCamera.PROP_ZOOM_RANGE]
