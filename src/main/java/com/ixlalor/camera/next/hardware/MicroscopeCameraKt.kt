/*
 * Read-only extension properties that return the microscope camera's blur state and sharpness
 * value by looking up their property keys.
 */
@file:JvmName("MicroscopeCameraKt")

package com.ixlalor.camera.next.hardware

import com.ixlalor.base.ThreadSafe

@ThreadSafe
val MicroscopeCamera.blurState: MicroscopeCamera.BlurState
    get() = get(MicroscopeCamera.PROP_BLUR_STATE)

@ThreadSafe
val MicroscopeCamera.sharpnessValue: Int
    get() = get(MicroscopeCamera.PROP_SHARPNESS_VALUE)
