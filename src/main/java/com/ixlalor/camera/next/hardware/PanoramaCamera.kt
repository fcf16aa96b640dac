package com.ixlalor.camera.next.hardware

import android.graphics.Bitmap
import android.graphics.Rect
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.util.Feature

/**
 * Most panorama state is published as properties, and capture progress is reported through events
 * raised on the driver thread.
 */
interface PanoramaCamera : SimpleFeatureCamera {
    /**
     * Indicating which directions are supported for capturing.
     */
    @ThreadSafe
    val supportedDirections: Set<Direction>
    /**
     * Suggestion for capturing.
     */
    enum class CaptureSuggestion {
        /**
         * No any suggestion.
         */
        NONE,
        /**
         * Move slower.
         */
        MOVE_SLOWER,
        /**
         * Move to correct direction.
         */
        MOVE_TO_CORRECT_DIRECTION,
        /**
         * Move to upper position.
         */
        MOVE_UPPER,
        /**
         * Move to lower position.
         */
        MOVE_LOWER,
        /**
         * Move to left direction.
         */
        MOVE_LEFT,
        /**
         * Move to right direction.
         */
        MOVE_RIGHT,
        /**
         * Move to left or right direction.
         */
        MOVE_LEFT_OR_RIGHT
    }

    /**
     * Panorama direction.
     */
    enum class Direction {
        /**
         * UNDEFINED is the value of PROP_DIRECTION until panorama has been started.
         */
        UNDEFINED,
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    /**
     * Panorama capture result.
     */
    enum class CaptureResult {
        /**
         * Have attached picture, but result is failed.
         */
        ATTACH_FAILED,
        /**
         * Move backward.
         */
        BACKWARD,
        /**
         * Move too fast.
         */
        MOVE_TOO_FAST,
        /**
         * Pitch too much.
         */
        PITCH_TOO_MUCH,
        /**
         * Capture successfully.
         */
        SUCCESS
    }

    /**
     * Event arguments for [PanoramaCamera.EVENT_CAPTURE_COMPLETED].
     * @property captureResult Capture result.
     */
    class CaptureCompletedEventArgs(val captureResult: PanoramaCamera.CaptureResult) : EventArgs()

    /**
     * This picture is meant to be re-read after EVENT_PREVIEW_PICTURE_UPDATED fires.
     */
    val previewPicture: Bitmap?
    /**
     * These bounds describe the region within previewPicture that relates to the current preview.
     */
    val previewPictureBounds: Rect?

    /**
     * PROP_DIRECTION and PROP_TARGET_VIEW_ANGLE pass an extra argument of 2 that the other
     * properties here do not.
     */
    companion object {
        /**
         * The Y direction between attaching upper picture and last attached picture.
         * It can be negative value, means that attaching upper picture but lower position.
         * Default value is 0, means that the Y direction of attaching or attached picture is same.
         */
        val PROP_ATTACHING_CENTER_Y_DIFF = PropertyKey.createAdvanced(
                "AttachingCenterYDiff", PanoramaCamera::class.java, 0f)
        /**
         * Property for capture suggestion.
         * Default value is [PanoramaCamera.CaptureSuggestion.NONE].
         */
        val PROP_CAPTURE_SUGGESTION = PropertyKey.createAdvanced(
                "CaptureSuggestion", PanoramaCamera::class.java, PanoramaCamera.CaptureSuggestion.NONE)

        /**
         * Property for panorama direction.
         * This property is valid after panorama has been started.
         * Default value is [Direction.UNDEFINED].
         * Owner is [PanoramaCamera].
         */
        val PROP_DIRECTION = PropertyKey.createAdvanced(
                "Direction", PanoramaCamera::class.java, PanoramaCamera.Direction.UNDEFINED, 2)
        /**
         * Property for target view angle (degree) of panorama.
         * Default value is 360.
         * Owner is [PanoramaCamera].
         */
        val PROP_TARGET_VIEW_ANGLE = PropertyKey.createAdvanced(
                "TargetViewAngle", PanoramaCamera::class.java, 360f, 2)
        /**
         * The Simulation, Dump and Profiling features below look like debug and tuning switches,
         * not capture behaviour.
         */
        val FEATURE_MAX_PREVIEW_FRAME_SIDE = Feature.create("PanoramaCamera.MaxPreviewFrameSide")
        val FEATURE_SLOW_FRAME_PROCESSING_DELAY: Feature = Feature.create("Simulation.Delay.Panorama.SlowFrameProcessing")
        val FEATURE_DUMP_PANORAMA_FRAME: Feature =
                Feature.create("Dump.Panorama.Frame")
        val FEATURE_PROFILE_ENGINE_INFO: Feature = Feature.create("Profiling.Panorama.EngineInfo")
        val FEATURE_PROFILE_PANORAMA_FRAME: Feature =
                Feature.create("Profiling.Panorama.Frame")

        /**
         * Key for captured angle.
         */
        val SUMMARY_CAPTURED_ANGLE = CaptureSummary.Key<Float>("PanoramaCamera.CapturedAngle")

        /**
         * Event for notifying that [PanoramaCamera] completed picture capture.
         * Event dependency thread is driver thread.
         */
        val EVENT_CAPTURE_COMPLETED = EventKey<PanoramaCamera.CaptureCompletedEventArgs>(
                "CaptureCompleted", PanoramaCamera.CaptureCompletedEventArgs::class.java, PanoramaCamera::class.java)
        /**
         * Event for notifying that [PanoramaEngine] updated preview picture.
         * Event dependency thread is driver thread.
         */
        val EVENT_PREVIEW_PICTURE_UPDATED = EventKey<EventArgs>(
                "PreviewPictureUpdated", EventArgs::class.java, PanoramaCamera::class.java)
    }
}


/**
 * A negative value means the picture being attached lies lower than the last one attached, and 0
 * means they are level.
 */
@ThreadSafe
val PanoramaCamera.attachingCenterYDiff: Float
    get() = this[PanoramaCamera.PROP_ATTACHING_CENTER_Y_DIFF]


@ThreadSafe
val PanoramaCamera.captureSuggestion: PanoramaCamera.CaptureSuggestion
    get() = this[PanoramaCamera.PROP_CAPTURE_SUGGESTION]


/**
 * This reads UNDEFINED until panorama capture has started.
 */
@ThreadSafe
val PanoramaCamera.direction: PanoramaCamera.Direction
    get() = this[PanoramaCamera.PROP_DIRECTION]


/**
 * The angle is in degrees, and the default of 360 asks for a full circle.
 */
@ThreadSafe
val PanoramaCamera.targetViewAngle: Float
    get() = this[PanoramaCamera.PROP_TARGET_VIEW_ANGLE]
