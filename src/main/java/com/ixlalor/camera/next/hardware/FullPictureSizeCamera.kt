package com.ixlalor.camera.next.hardware

import android.util.Size
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

/**
 * Picture sizes are either a discrete set in supportedPictureSizes or continuous, as reported by
 * isDynamicPictureSize.
 */
interface FullPictureSizeCamera : SimpleFeatureCamera {

    /**
     * Whether the picture size is continuous and not restricted in a discrete list.
     */
    @get:ThreadSafe val isDynamicPictureSize: Boolean

    /**
     * Supported discrete zoom factors.
     */
    @get:ThreadSafe
    val supportedDiscreteZoomFactors: List<Float>
    /**
     * Supported picture sizes.
     */
    val supportedPictureSizes: Set<Size>

    /**
     * PROP_ZOOM defaults to 1f, a zoom factor of 1, until a value is set.
     */
    companion object {
        /**
         * Zoom factor.
         */
        val PROP_ZOOM = PropertyKey<Float>("Zoom", Float::class.javaObjectType,
                FullPictureSizeCamera::class.java, 2, 1f)
    }
}
