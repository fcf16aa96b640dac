/*
 * Decides on each preview frame whether bokeh should be suggested for a back camera, and publishes
 * the verdict and a debug message as read-only properties. The nested builder attaches it only to
 * back-facing cameras outside service mode. Each completed preview capture runs a chain of checks:
 * zoom, then face AF, then focus distance. The first check that fails publishes false with its
 * reason, and a real verdict is computed only for a frame that passes all three.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.util.Range
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.wrappers.OPBaseSuggestionCameraImpl
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.BokehSuggestionCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.SuggestionCamera.Companion.PROP_DEBUG_MESSAGE
import com.ixlalor.camera.next.hardware.SuggestionCamera.Companion.PROP_IS_SUGGESTED
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.hasWideZoom
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.util.Feature

/**
 * Implementation of Bokeh suggestion feature.
 */
class OPBokehSuggestionCameraImpl(camera: Camera2)
    : OPBaseSuggestionCameraImpl(camera), BokehSuggestionCamera
    , PreviewCaptureHandler {

    /**
     * Builder for [OPBokehSuggestionCameraImpl].
     */
    class Builder : AbstractCameraInterfaceBuilder<OPBokehSuggestionCameraImpl>(OPBokehSuggestionCameraImpl::class.java) {

        // Build camera.
        override fun build(camera: Camera): OPBokehSuggestionCameraImpl? {
            // check source
            if (camera !is Camera2 || camera !is OPCameraCore)
                return null
            // check service mode
            if (camera.onePlusCamera.isServiceMode)
                // In service mode the camera gets no suggestion interface at all.
                return null
            // check lens facing
            return if (camera.lensFacing == CameraInfo.LensFacing.BACK)
                OPBokehSuggestionCameraImpl(camera)
            else
                null
        }
    }


    // Parameters.
    companion object {

        /**
         * Key to query whether face AF is used or not.
         */
        private val KEY_IS_FACE_AF = newCaptureResultKey<Byte>(OPCameraMetadata.KEY_PREFIX_CAPTURE_RESULT + "IsFaceAF", Byte::class.javaObjectType)

        /**
         * Range for checking bokeh status.
         */
        private val FOCUS_DISTANCE_RANGE = Range(30f, 200f)

        /**
         * Feature for dumping information related to Bokeh suggestion.
         */
        private val FEATURE_DUMP_BOKEH_SUGGESTION = Feature.create("Dump.Bokeh.Suggestion")
    }


    // Private properties.
    private val zoomCamera: ZoomCamera? by lazy { asInterface(ZoomCamera::class.java) }


    // Interface implementation.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // check state
        if (!this.isEnabled)
            // While the interface is disabled, frames are ignored, and the last published
            // properties stay as they were.
            return

        // check zoom
        val zoomCamera = this.zoomCamera
        // The zoom interface is resolved lazily, and if the camera has none the zoom check is
        // skipped. Wide zoom, or any zoom not close to 1x, blocks the suggestion.
        if (zoomCamera != null && (zoomCamera.hasWideZoom || !zoomCamera.zoom.isCloseTo(1f, 0.00001f))) {
            val msg = if (zoomCamera.hasWideZoom) "[Bokeh Suggestion] Has wide zoom, skip" else "[Bokeh Suggestion] Zoom is not 1x, skip"
            if (FEATURE_DUMP_BOKEH_SUGGESTION.isTrue)
                Log.w(TAG, msg)
            // Every skip path writes both properties, so a true verdict from an earlier frame does
            // not linger.
            setReadOnly(PROP_DEBUG_MESSAGE, msg)
            setReadOnly(PROP_IS_SUGGESTED, false)
            return
        }

        // check AF type
        if (result[KEY_IS_FACE_AF, 0.toByte()] == 0.toByte()) {
            // A result without the face-AF key reads as 0, so the frame is treated as having no
            // face AF.
            if (FEATURE_DUMP_BOKEH_SUGGESTION.isTrue)
                Log.w(TAG, "[Bokeh Suggestion] No face AF, skip")
            setReadOnly(PROP_DEBUG_MESSAGE, "[Bokeh Suggestion] No face AF, skip")
            setReadOnly(PROP_IS_SUGGESTED, false)
            return
        }

        // check focus distance
        val focusDistance = result[CaptureResult.LENS_FOCUS_DISTANCE, 0f]
        // LENS_FOCUS_DISTANCE is in diopters, and 0 means focus at infinity. Readings this close
        // to zero are rejected before the division below could produce a huge or infinite value.
        if (Math.abs(focusDistance) < 0.001) {
            if (FEATURE_DUMP_BOKEH_SUGGESTION.isTrue)
                Log.w(TAG, "[Bokeh Suggestion] Focus distance is invalid, skip")
            setReadOnly(PROP_DEBUG_MESSAGE, "[Bokeh Suggestion] Focus distance is invalid, skip")
            setReadOnly(PROP_IS_SUGGESTED, false)
            return
        }

        // check output
        val isSuggested = FOCUS_DISTANCE_RANGE.contains((100f / focusDistance))
        // The verdict divides 100 by the diopters to get the focus distance in centimetres, then
        // tests it against the inclusive 30 to 200 range. For example, 2 diopters gives 50 cm and
        // is suggested, 0.4 gives 250 cm and is not, and a negative reading gives a negative value
        // and is not.
        val msg = "[Bokeh Suggestion] Bokeh suggestion : $isSuggested"
        if (FEATURE_DUMP_BOKEH_SUGGESTION.isTrue)
            Log.v(TAG, msg)
        setReadOnly(PROP_DEBUG_MESSAGE, msg)
        setReadOnly(PROP_IS_SUGGESTED, isSuggested)
    }
}
