/*
 * Reads the MFNR detection flag from the camera's properties.
 */
@file:JvmName("MfnrCameraKt")

package com.ixlalor.camera.next.hardware

import com.ixlalor.base.ThreadSafe

@ThreadSafe
val MfnrCamera.isMfnrDetected: Boolean
    get() = get(MfnrCamera.PROP_IS_MFNR_DETECTED)
