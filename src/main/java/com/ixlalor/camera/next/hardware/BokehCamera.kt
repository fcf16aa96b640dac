/*
 * Declares the contract for a bokeh-capable camera: the property keys that its values are read and
 * written through, the value types those keys carry, and read-only capability figures such as
 * maximum strength and supported zoom factors. The extension properties in BokehCameraKt wrap
 * these keys, so a key added here can be exposed there as a typed property.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.util.Feature

interface BokehCamera : Camera {

    data class BeautyLevel(val level: Int)

    enum class Mode {
        ON,
        OFF
    }

    /**
     * Only NORMAL counts as active for isBokehActive, so every other state, including LOW_LIGHT or
     * NO_SUBJECT, reads as inactive.
     */
    enum class State {
        CALIBRATION,
        CAMERA_COVERED,
        DISABLED,
        DISTANCE_TOO_CLOSE,
        DISTANCE_TOO_FAR,
        ERROR,
        INITIALIZING,
        LOW_LIGHT,
        NO_DEPTH_EFFECT,
        NO_SUBJECT,
        NORMAL,
    }


    companion object {
        val FEATURE_DUMP_BOKEH_PICTURE_YUV_DATA = Feature.create("Dump.BokehCamera.BokehPictureYuvData")
        val FEATURE_DUMP_PICTURE_CAPTURE_RESULT = Feature.create("Dump.BokehCamera.PictureCaptureResult")
        val FEATURE_SINGLE_BLUR_PREVIEW = Feature.create("BokehCamera.SingleBlurPreview")
        /**
         * Each key pairs a name with its value class and BokehCamera as owner; PROP_STATE is built
         * without the numeric argument the other keys pass.
         */
        val PROP_FACE_BEAUTY_STEP = PropertyKey("FaceBeautyStep", BeautyLevel::class.java, BokehCamera::class.java, 2, BeautyLevel(0))
        val PROP_HDR_MODE = PropertyKey("HdrMode", HdrCamera.Mode::class.java, BokehCamera::class.java, 2, HdrCamera.Mode.OFF)
        val PROP_MODE = PropertyKey("Mode", Mode::class.java, BokehCamera::class.java, 2, Mode.OFF)
        val PROP_STATE = PropertyKey("State", BokehCamera.State::class.java, BokehCamera::class.java, BokehCamera.State.DISABLED)
        val PROP_STRENGTH = PropertyKey("Strength", Int::class.javaObjectType, BokehCamera::class.java, 2, 0)
        val PROP_ZOOM = PropertyKey("Zoom", Float::class.javaObjectType, BokehCamera::class.java, 2, 1f)
        val SUMMARY_IS_ACTIVE = CaptureSummary.Key<Boolean>("BokehCamera.IsActive")
    }


    val defaultFaceBeautyStep: BeautyLevel
    val defaultStrength: Int
    val maxFaceBeautyStep: BeautyLevel
    val maxStrength: Int


    /**
     * isDiscreteZoomSupported reports true only when this list has more than one entry.
     */
    val supportedDiscreteZoomFactors: List<Float>


    @ThreadSafe
    val supportedHdrModes: Set<HdrCamera.Mode>

    /**
     * Supported bokeh modes.
     */
    val supportedModes: Set<Mode>

    /**
     * Check whether supports setting discrete zoom factor when preview is active or not.
     */
    @ThreadSafe
    val canSetDiscreteZoomWhenPreviewActive: Boolean
}
