package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.media.CamcorderProfile
import android.media.MediaRecorder
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.TimeLapseCamcorder
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.util.Feature

import java.lang.reflect.InvocationTargetException

/**
 * Time-lapse camcorder: it records at a capture rate 6 times slower than 30 fps and has no audio
 * source.
 */
open class TimeLapseCamcorderImpl protected constructor(camera: Camera2) : CamcorderImpl(camera), TimeLapseCamcorder {
    // Companion objects
    companion object {
        // Constants
        private const val SPEED_RATIO = 6.0f

        // Feature Names
        private val FEATURE_DEFAULT_VIDEO_SIZE_BACK = Feature.create("TimeLapseCamcorderImpl.DefaultVideoSize.Back")
        /**
         * Front-facing default video size, read only when the camera is not back-facing.
         */
        private val FEATURE_DEFAULT_VIDEO_SIZE_FRONT = Feature.create("TimeLapseCamcorderImpl.DefaultVideoSize.Front")
        /**
         * When true, the recorder surface is prepared before other outputs.
         */
        private val FEATURE_PREPARE_RECORDER_SURFACE_FIRST = Feature.create("TimeLapseCamcorderImpl.PrepareRecorderSurfaceFirst")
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
        // setup capture rate and video size
        this.captureRate = 30.0
        // A camera that is neither back- nor front-facing keeps its current video size.
        val sizeStr = if (isBackCamera) FEATURE_DEFAULT_VIDEO_SIZE_BACK.getString() else if (isFrontCamera) FEATURE_DEFAULT_VIDEO_SIZE_FRONT.getString() else null
        if (sizeStr != null) {
            // A malformed size string is ignored so construction never fails on it.
            try { this.videoSize = Size.parseSize(sizeStr) } catch (ignored: Throwable) {}
        }
    }


    // Prepare MediaRecorder
    @AccessOnWorkerThread
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    override fun onPrepareMediaRecorder(mediaRecorder: MediaRecorder, params: CamcorderImpl.InternalRecordingParams): Boolean {
        // call super
        if (!super.onPrepareMediaRecorder(mediaRecorder, params))
            // If the base preparation fails, the recorder is left as it is and this preparation
            // also fails.
            return false

        // set capture rate
        mediaRecorder.setCaptureRate(30.0 / SPEED_RATIO)
        // The rate is 30.0 / 6.0 = 5 frames per second captured; played back at 30 fps, this makes
        // footage 6 times faster.
        return true
    }


    // Select video recording profile
    @AccessOnDependencyThread
    override fun onSelectProfile(videoSize: Size, captureRate: Double, frameRate: Double): Camcorder.Profile? {
        // check state
        verifyAccess()

        // check capture rate and frame rate
        if (!(captureRate < 30.0) || (!frameRate.isNaN() && !frameRate.isCloseTo(30.0, 0.1))) {
            // Time-lapse profiles are chosen only when the capture rate is below 30 and the frame
            // rate is unset (NaN) or within 0.1 of 30; a NaN capture rate also falls back to the
            // base selection.
            return super.onSelectProfile(videoSize, captureRate, frameRate)
        }

        // select profile by video size
        var profile: CamcorderProfile? = null
        // Only exact 16:9 sizes 1280x720, 1920x1080 and 3840x2160 map to time-lapse profiles; any
        // other size gives a null profile.
        when (videoSize.height) {
            720 -> if (videoSize.width == 1280) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_720P)
            }
            1080 -> if (videoSize.width == 1920) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_1080P)
            }
            2160 -> if (videoSize.width == 3840) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_TIME_LAPSE_2160P)
            }
        }

        // check profile
        if (profile != null)
            // The platform profile is wrapped in the camcorder's own Profile type.
            return Camcorder.Profile(profile)
        // A size with no time-lapse profile gives null and does not fall back to the base
        // selection.
        return null
    }


    // Whether recorder surface should be prepared first or not
    @ThreadSafe
    override val prepareRecorderSurfaceFirst: Boolean
        get() = FEATURE_PREPARE_RECORDER_SURFACE_FIRST.isTrue


    // Select audio source
    @AccessOnDependencyThread
    override fun onSelectAudioSource(): Int? = null


    /**
     * Builder of basic TimeLapseCamcorder.
     */
    class Builder : AbstractCameraInterfaceBuilder<TimeLapseCamcorderImpl>(TimeLapseCamcorderImpl::class.java) {
        /**
         * Build camcorder implementation for given camera.
         */
        override fun build(camera: Camera): TimeLapseCamcorderImpl? {
            // check camera type
            if (camera !is Camera2)
                // Non-Camera2 cameras are rejected; unlike the normal builder, video recording
                // support is not checked here.
                return null

            // create implementation
            return TimeLapseCamcorderImpl(camera)
        }
    }
}
