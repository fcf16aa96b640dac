@file:JvmName("BokehCamcorderKt")

package com.ixlalor.camera.next.hardware

/**
 * Get/set zoom ratio.
 */
var BokehCamcorder.zoom : Float
    get() = get(BokehCamcorder.PROP_ZOOM)
    set(value) { set(BokehCamcorder.PROP_ZOOM, value) }
