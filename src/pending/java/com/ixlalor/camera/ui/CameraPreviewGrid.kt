package com.ixlalor.camera.ui

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.camera.drawable.CameraPreviewGridDrawable

/**
 * Camera preview grid lines.
 */
interface CameraPreviewGrid : Component {
    /**
     * Grids default to NONE, which means no lines are drawn until a type is set.
     */
    companion object {
        /**
         * Property for grid type.
         */
        val PROP_TYPE = PropertyKey<CameraPreviewGridDrawable.GridType>("Type", CameraPreviewGridDrawable.GridType::class.java, CameraPreviewGrid::class.java, 2, CameraPreviewGridDrawable.GridType.NONE)
    }
}
