/*
 * Derives visibility from the cover state: visible in any state but CLOSED, and fully visible only
 * in OPENED or PREPARE_CLOSING.
 */
@file:JvmName("CameraPreviewCoverKt")
package com.ixlalor.camera.ui

import com.ixlalor.base.ThreadSafe

@ThreadSafe
val CameraPreviewCover.isFullyVisible: Boolean
    get() = when(get(CameraPreviewCover.PROP_STATE)) {
        CameraPreviewCover.State.OPENED,
        CameraPreviewCover.State.PREPARE_CLOSING -> true
        else -> false
    }


@ThreadSafe
val CameraPreviewCover.isVisible: Boolean
    get() = get(CameraPreviewCover.PROP_STATE) != CameraPreviewCover.State.CLOSED
