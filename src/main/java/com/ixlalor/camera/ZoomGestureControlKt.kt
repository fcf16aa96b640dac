@file:JvmName("ZoomGestureControlKt")

package com.ixlalor.camera

import com.ixlalor.base.ThreadSafe

/**
 * Check whether zooming is in progress or not.
 */
@get:ThreadSafe
val ZoomGestureControl.isZooming : Boolean
    get() {
        // Reads the property directly; its default of false applies when it is not set.
        return this[ZoomGestureControl.PROP_IS_ZOOMING]
    }
