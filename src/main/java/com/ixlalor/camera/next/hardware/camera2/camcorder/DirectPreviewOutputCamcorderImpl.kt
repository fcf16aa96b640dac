package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.PreviewFrameCamcorder
import com.ixlalor.camera.next.hardware.camera2.Camera2

/**
 * Implementation of [PreviewFrameCamcorder] which receives preview output directly.
 */
class DirectPreviewOutputCamcorderImpl(camera: Camera2) : AbstractDirectPreviewOutputCamcorder(camera), PreviewFrameCamcorder {
    /**
     * Prepare the recorder, as [AbstractDirectPreviewOutputCamcorder] does; named here because
     * the interface also provides a default.
     */
    @AccessOnDependencyThread
    override fun prepare(flags: Int) = super<AbstractDirectPreviewOutputCamcorder>.prepare(flags)

    /**
     * Calculate the max possible capture duration, as [AbstractDirectPreviewOutputCamcorder] does;
     * named here because the interface also provides a default.
     */
    @AccessOnDependencyThread
    override fun calculateMaxDuration() = super<AbstractDirectPreviewOutputCamcorder>.calculateMaxDuration()
}
