@file:JvmName("WhiteBalanceControlCameraKt")

package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe

/**
 * Get active color temperature.
 */
@ThreadSafe
val WhiteBalanceControlCamera.activeColorTemperature
    get() = get(WhiteBalanceControlCamera.PROP_ACTIVE_COLOR_TEMPERATURE)

/**
 * Check whether WhiteBalanceMode.COLOR_TEMPERATURE is supported by camera device.
 */
@ThreadSafe
val WhiteBalanceControlCamera.isColorTemperatureSupported: Boolean
    get() {
        // Callers should check this before using requestedColorTemperature, because a device can
        // support white balance modes without COLOR_TEMPERATURE.
        return supportedWhiteBalanceModes.contains(WhiteBalanceControlCamera.WhiteBalanceMode.COLOR_TEMPERATURE);
    }

/**
 * Whether white balance is locked.
 */
@ThreadSafe
val WhiteBalanceControlCamera.isWhiteBalanceLocked: Boolean
    get() {
        // LOCKING counts as locked, so a lock that is still in progress already reports true
        // before the state reaches LOCKED.
        return whiteBalanceState == WhiteBalanceControlCamera.WhiteBalanceState.LOCKING || whiteBalanceState == WhiteBalanceControlCamera.WhiteBalanceState.LOCKED
    }

/**
 * Get/Set white balance mode.
 */
@AccessOnDependencyThread
var WhiteBalanceControlCamera.whiteBalanceMode
    get() = get(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_MODE)
    set(value) { set(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_MODE, value) }

/**
 * Get region of interest for white balance calculation.
 */
@ThreadSafe
val WhiteBalanceControlCamera.whiteBalanceROI
    get() = get(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_ROI)

/**
 * Get/Set desired color temperature which white balance control should conform.
 */
@AccessOnDependencyThread
var WhiteBalanceControlCamera.requestedColorTemperature
    get() = get(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE)
    set(value) { set(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE, value) }

/**
 * Get current [WhiteBalanceControlCamera.WhiteBalanceState] of camera.
 */
@ThreadSafe
val WhiteBalanceControlCamera.whiteBalanceState
    get() = get(WhiteBalanceControlCamera.PROP_WHITE_BALANCE_STATE)
