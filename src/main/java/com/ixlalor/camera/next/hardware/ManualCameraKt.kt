/*
 * Two extension properties read the manual-mode property, one returning the flag and one its
 * negation.
 */
@file:JvmName("ManualCameraKt")

package com.ixlalor.camera.next.hardware

import com.ixlalor.base.ThreadSafe

@ThreadSafe
val ManualCamera.isDisabled: Boolean
    get() = !get(ManualCamera.PROP_IS_ENABLED)

@ThreadSafe
val ManualCamera.isEnabled: Boolean
    get() = get(ManualCamera.PROP_IS_ENABLED)
