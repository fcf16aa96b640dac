/*
 * Decides which preview-frame camcorder, if any, to build for a camera. Only a Camera2 that
 * supports video recording gets one. The Camera2Core OpenGL preview-output feature flag then picks
 * between the direct preview-output implementation and the plain preview-frame one.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.PreviewFrameCamcorder
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.isVideoRecordingSupported

/**
 * Builder of [PreviewFrameCamcorder].
 */
class PreviewFrameCamcorderBuilder : AbstractCameraInterfaceBuilder<PreviewFrameCamcorder>(PreviewFrameCamcorder::class.java) {
    /**
     * Build camcorder implementation for given camera.
     */
    override fun build(camera: Camera): PreviewFrameCamcorder? {
        // check camera type
        if (camera !is Camera2)
            // A null result means this camera gets no preview-frame camcorder.
            return null

        // check feature support
        if (!camera.isVideoRecordingSupported)
            return null

        // build camera service
        return if (Camera2Core.FEATURE_ALWAYS_USING_OPENGL_PREVIEW_OUTPUT.isTrue) DirectPreviewOutputCamcorderImpl(camera) else PreviewFrameCamcorderImpl(camera)
    }
}
