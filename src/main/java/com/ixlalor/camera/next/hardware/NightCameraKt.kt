@file:JvmName("NightCameraKt")

package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe

/**
 * Get whether auto mode is supported or not.
 */
@ThreadSafe
val NightCamera.isAutoModeSupported: Boolean
    get() = supportedModes.contains(NightCamera.Mode.AUTO)

/**
 * Get whether night mode required is detected or not.
 */
@ThreadSafe
val NightCamera.isNightDetected: Boolean
    get() = get(NightCamera.PROP_IS_NIGHT_DETECTED)

/**
 * Get/set whether tripod mode is enabled or not.
 */
@AccessOnDependencyThread
var NightCamera.isTripodModeEnabled: Boolean
    get() = get(NightCamera.PROP_IS_TRIPOD_MODE_ENABLED)
    set(value) { set(NightCamera.PROP_IS_TRIPOD_MODE_ENABLED, value) }

/**
 * Get/set mode for night camera.
 */
@AccessOnDependencyThread
var NightCamera.mode: NightCamera.Mode
    get() = get(NightCamera.PROP_MODE)
    set(value) { set(NightCamera.PROP_MODE, value) }

/**
 * Zoom of Night Camera
 */
@AccessOnDependencyThread
var NightCamera.zoom: Float
    get() = get(NightCamera.PROP_ZOOM)
    set(value) { set(NightCamera.PROP_ZOOM, value) }
