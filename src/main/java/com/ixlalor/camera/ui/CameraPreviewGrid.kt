/*
 * Exposes the preview grid type as the PROP_TYPE property, which defaults to NONE. The gridType
 * extension reads it with get() and writes it with set(), so callers can change the grid without
 * handling the property key themselves.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.camera.drawable.CameraPreviewGridDrawable
import com.ixlalor.camera.drawable.CameraPreviewGridDrawable.GridType

/**
 * Camera preview grid lines.
 */
interface CameraPreviewGrid : Component {
    companion object {
        /**
         * Property for grid type.
         */
        val PROP_TYPE = PropertyKey<CameraPreviewGridDrawable.GridType>("Type", CameraPreviewGridDrawable.GridType::class.java, CameraPreviewGrid::class.java, 2, CameraPreviewGridDrawable.GridType.NONE)
    }
}

/**
 * Grid type to be used.
 */
@AccessOnDependencyThread
var CameraPreviewGrid.gridType: GridType
    get() = this.get(CameraPreviewGrid.PROP_TYPE)
    set(value) {
        this.set(CameraPreviewGrid.PROP_TYPE, value)
    }
