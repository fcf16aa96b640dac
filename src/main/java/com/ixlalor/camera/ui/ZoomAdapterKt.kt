package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe

/**
 * Whether current adapter supports optical zoom or not.
 */
@ThreadSafe
val ZoomAdapter.hasOpticalZoom: Boolean
    get() = this.opticalZoomRange.let { it.upper > it.lower }

/**
 * Whether zoom adapter is disabled or not.
 */
@ThreadSafe
val ZoomAdapter.isDisabled: Boolean
    get() = this.get(ZoomAdapter.PROP_ENABLING_STATE).isDisabled

/**
 * Whether zoom adapter is enabled or not.
 */
@ThreadSafe
val ZoomAdapter.isEnabled: Boolean
    get() = this.get(ZoomAdapter.PROP_ENABLING_STATE).isEnabled

/**
 * Get or set current zoom ratio.
 */
@AccessOnDependencyThread
var ZoomAdapter.zoom: Float
    get() = this.get(ZoomAdapter.PROP_ZOOM)
    set(value) { this.set(ZoomAdapter.PROP_ZOOM, value) }
