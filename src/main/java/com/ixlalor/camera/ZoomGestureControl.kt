package com.ixlalor.camera

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.camera.ui.ZoomAdapter

/**
 * Component to control behavior of camera zoom when using gestures.
 */
interface ZoomGestureControl : Component {

    /**
     * Defaults to false, so isZooming reads false until an implementation sets this property.
     */
    companion object {
        /**
         * Read-only property to indicate that zooming is in progress or not.
         */
        val PROP_IS_ZOOMING = PropertyKey("IsZooming", Boolean::class.java, ZoomGestureControl::class.java, false)
    }

    /**
     * Disable zooming temporarily.
     * @param flags Reserved.
     * @return Handle to temporary disabled zoom state.
     */
    @AccessOnDependencyThread
    fun disable(flags: Int = 0) : Handle

    /**
     * Set zoom adapter.
     * @param zoomAdapter [ZoomAdapter] to set.
     * @param flags Reserved.
     * @return Handle to zoom adapter settings.
     */
    @AccessOnDependencyThread
    fun setZoomAdapter(zoomAdapter: ZoomAdapter, flags:Int = 0) : Handle
}
