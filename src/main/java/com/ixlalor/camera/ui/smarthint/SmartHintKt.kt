/*
 * Smart hints are supported outside service mode on platforms declared at or after SDM845 in
 * HardwarePlatform.
 */
@file:JvmName("SmartHintKt")

package com.ixlalor.camera.ui.smarthint

import com.ixlalor.base.HardwarePlatform
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.isServiceMode

internal val CameraActivity.isSmartHintSupported: Boolean
    get() = !this.isServiceMode && HardwarePlatform.current.ordinal >= HardwarePlatform.SDM845.ordinal
