/*
 * Decides whether a camera gets a watermark interface and which implementation backs it. The
 * interface is created before preview starts, per the policy given to the base builder. Only a
 * back-facing Camera2 that is also an OPCameraCore, and not in service mode, qualifies.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.watermark

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.WatermarkCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.isBackCamera

class OPWatermarkCameraBuilder : AbstractCameraInterfaceBuilder<WatermarkCamera>(
    WatermarkCamera::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {
    @AccessOnDependencyThread
    override fun build(camera: Camera): WatermarkCamera? {
        if (camera !is Camera2) {
            return null
        }
        if (!camera.isBackCamera) {
            return null
        }
        // The OPCameraCore check must come before the service-mode check, because onePlusCamera is
        // read only after this smart cast.
        if (camera !is OPCameraCore) {
            return null
        }
        if (camera.onePlusCamera.isServiceMode) {
            return null
        }
        // Platforms at or above SM8250 get OPWatermarkCameraImpl, and older ones get
        // OPHidlWatermarkCameraImpl.
        return if (HardwarePlatform.current >= HardwarePlatform.SM8250) {
             OPWatermarkCameraImpl(camera)
        } else {
             OPHidlWatermarkCameraImpl(camera)
        }
    }
}
