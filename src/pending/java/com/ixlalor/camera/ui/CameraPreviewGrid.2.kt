package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.camera.drawable.CameraPreviewGridDrawable.GridType

/**
 * Camera preview grid displaying component.
 */
interface CameraPreviewGrid : Component {
    companion object {
        /**
         * Grid type to be used.
         */
        val PROP_TYPE = PropertyKey("Type", GridType::class.java, CameraPreviewGrid::class.java, GridType.NONE)
    }
}

/**
 * Grid type to be used.
 */
@AccessOnDependencyThread
var CameraPreviewGrid.gridType: GridType
    get() = this.get(CameraPreviewGrid.PROP_TYPE)
    set(value) {
        // The result of set is dropped, so callers cannot tell whether the type actually changed.
        this.set(CameraPreviewGrid.PROP_TYPE, value)
    }
