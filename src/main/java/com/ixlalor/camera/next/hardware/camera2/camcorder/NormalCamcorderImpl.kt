package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.isVideoRecordingSupported
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.util.Feature

/**
 * Camcorder for Camera2 whose default capture rate and video size come from per-facing features;
 * instances are only created through Builder.
 */
open class NormalCamcorderImpl protected constructor(camera: Camera2) : CamcorderImpl(camera), NormalCamcorder {
    // Companion objects
    companion object {
        // Feature Names
        private val FEATURE_DEFAULT_CAPTURE_RATE_BACK = Feature.create("NormalCamcorder.DefaultCaptureRate.Back")
        private val FEATURE_DEFAULT_VIDEO_SIZE_BACK = Feature.create("NormalCamcorder.DefaultVideoSize.Back")
        private val FEATURE_DEFAULT_CAPTURE_RATE_FRONT = Feature.create("NormalCamcorder.DefaultCaptureRate.Front")
        private val FEATURE_DEFAULT_VIDEO_SIZE_FRONT = Feature.create("NormalCamcorder.DefaultVideoSize.Front")
        private val FEATURE_PREPARE_RECORDER_SURFACE_FIRST = Feature.create("NormalCamcorder.PrepareRecorderSurfaceFirst")
    }


    /**
     * Calculate the max possible capture duration, as [CamcorderImpl] does; named here because
     * the interface also provides a default.
     */
    @AccessOnDependencyThread
    override fun calculateMaxDuration() = super<CamcorderImpl>.calculateMaxDuration()


    /**
     * Prepare the recorder, as [CamcorderImpl] does; named here because the interface also
     * provides a default.
     */
    @AccessOnDependencyThread
    override fun prepare(flags: Int) = super<CamcorderImpl>.prepare(flags)

    // Constructor
    init {
        // Setup video size and capture rate
        this.captureRate = (if (isBackCamera) {
            // Back-facing cameras take their default rate from the back feature; the front feature
            // is used only when the camera is not back-facing.
            FEATURE_DEFAULT_CAPTURE_RATE_BACK.getDouble()
        } else if (isFrontCamera) {
            FEATURE_DEFAULT_CAPTURE_RATE_FRONT.getDouble()
        } else {
            // A camera that is neither back- nor front-facing gets NaN, so no feature value is
            // applied as its capture rate.
            Double.NaN
        })
        // No size string is read for a camera that is neither back- nor front-facing, so the video
        // size is left unchanged.
        val sizeStr = if (isBackCamera) FEATURE_DEFAULT_VIDEO_SIZE_BACK.getString() else if (isFrontCamera) FEATURE_DEFAULT_VIDEO_SIZE_FRONT.getString() else null
        if (sizeStr != null) {
            // A malformed size string makes Size.parseSize throw; the error is swallowed so
            // construction still succeeds and the video size stays unchanged.
            try { this.videoSize = Size.parseSize(sizeStr) } catch (ignored: Throwable) {}
        }
    }


    // Whether recorder surface should be prepared first or not
    @ThreadSafe
    override val prepareRecorderSurfaceFirst: Boolean
        get() = FEATURE_PREPARE_RECORDER_SURFACE_FIRST.isTrue


    /**
     * Builder of basic NormalCamcorder.
     */
    class Builder : AbstractCameraInterfaceBuilder<NormalCamcorderImpl>(NormalCamcorderImpl::class.java) {
        /**
         * Build camcorder implementation for given camera.
         */
        override fun build(camera: Camera): NormalCamcorderImpl? {
            // check camera type
            if (camera !is Camera2)
                // Only Camera2 instances can be wrapped; a null result lets another builder handle
                // the camera.
                return null

            // check feature support
            if (!camera.isVideoRecordingSupported)
                // Cameras without video recording support get no normal camcorder.
                return null

            // create implementation
            return NormalCamcorderImpl(camera)
        }
    }
}
