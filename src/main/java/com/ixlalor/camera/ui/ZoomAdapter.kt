package com.ixlalor.camera.ui

import android.util.Range

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseObject
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.EnablingState

/**
 * Interface of adapter between [ZoomControl] and actual zoom source.
 */
interface ZoomAdapter : BaseObject {

    /**
     * By default the adapter is enabled and PROP_ZOOM starts at 1.0.
     */
    companion object {
        /** Property to indicate enabling state of this adapter. */
        val PROP_ENABLING_STATE = PropertyKey<EnablingState>("EnablingState", EnablingState::class.java, ZoomAdapter::class.java, EnablingState.ENABLED)
        /** Property to provide current zoom ratio to [ZoomControl]. */
        val PROP_ZOOM = PropertyKey<Float>("Zoom", Float::class.javaObjectType, ZoomAdapter::class.java, 2, 1.0f)
    }


    /**
     * Get range of zoom ratio.
     */
    @ThreadSafe
    val zoomRange: Range<Float>


    /**
     * Get range of supported optical zoom.
     */
    @ThreadSafe
    val opticalZoomRange: Range<Float>


    /**
     * Request to change zoom continuously.
     * @param flags Flags.
     * @return Handle to detach current zoom changing action. Or returns [Handle.INVALID] if not supported.
     */
    @AccessOnDependencyThread
    fun requestContinuousZoomChange(flags: Int = 0): Handle = Handle.INVALID
}
