package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe

/**
 * Simple feature camera.
 * This camera can selectively enables/disables.
 */
interface SimpleFeatureCamera : Camera {

    /**
     * PROP_IS_ENABLED defaults to false, so a feature counts as disabled until enable succeeds and
     * the property is updated.
     */
    companion object {
        /** Readable property to indicate whether feature is enabled or not */
        val PROP_IS_ENABLED: PropertyKey<Boolean> = PropertyKey("IsEnabled", Boolean::class.javaObjectType, SimpleFeatureCamera::class.java, false)
    }

    /**
     * Check whether camera is able to be enabled when preview is active or not.
     */
    @ThreadSafe
    val canEnableWhenPreviewActive: Boolean

    /**
     * Enable feature.
     * @param flags Combination of FLAG_ values.
     * @return [Handle] to enabling operation. Call [Handle.close] to disable feature.
     */
    @AccessOnDependencyThread
    fun enable(flags: Int = 0): Handle
}
