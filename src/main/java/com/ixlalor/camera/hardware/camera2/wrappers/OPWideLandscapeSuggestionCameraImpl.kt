/*
 * Decides, on each completed preview frame, whether to suggest switching to a wide landscape shot
 * for back-facing cameras, and publishes the outcome through the read-only suggestion properties.
 * The Builder only creates an instance for a Camera2 that is also an OPCameraCore, is not in
 * service mode and faces back. The preview callback runs a fixed chain of gates: rotation, macro,
 * zoom, scene detection, focus distance and lux. The first gate that fails writes its reason and a
 * false flag, then returns, so later gates are not evaluated. Helper camera interfaces are looked
 * up lazily and then reused.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.SuggestionCamera
import com.ixlalor.camera.next.hardware.WideLandscapeSuggestionCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.focusDistance
import com.ixlalor.camera.next.hardware.hasWideZoom
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.luxIndex
import com.ixlalor.camera.next.hardware.scenes
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.util.Feature

/**
 * Wide landscape suggestion camera implementation for OnePlus camera.
 */
class OPWideLandscapeSuggestionCameraImpl
/**
 * Initialize OPWideLandscapeSuggestionCameraImpl instance.
 * @param camera Camera. 
 */
(camera: Camera2): OPBaseSuggestionCameraImpl(camera), WideLandscapeSuggestionCamera, PreviewCaptureHandler {


    // Builder for WideLandscapeSuggestionCamera
    class Builder : AbstractCameraInterfaceBuilder<OPWideLandscapeSuggestionCameraImpl>(OPWideLandscapeSuggestionCameraImpl::class.java) {

        /**
         * Returns null for any camera that is not both Camera2 and OPCameraCore, for one in
         * service mode, and for any lens facing other than BACK, so front cameras get no wide
         * suggestion.
         */
        override fun build(camera: Camera): OPWideLandscapeSuggestionCameraImpl? {
            if (camera is Camera2 && camera is OPCameraCore) {
                // Check service mode
                if (camera.onePlusCamera.isServiceMode)
                    return null
                // Check lens facing
                if (camera.lensFacing == CameraInfo.LensFacing.BACK)
                    return OPWideLandscapeSuggestionCameraImpl(camera)
            }
            return null
        }
    }


    companion object {
        /**
         * Only controls whether decisions are logged; the debug message and suggested flag are
         * written whether or not it is on.
         */
        private val FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION = Feature.create("Dump.WideLandscape.Suggestion")

        /**
         * The focus gate rejects a frame when 1 / focusDistance falls below this value, so a
         * focusDistance of 2.0 (0.5 < 1.0) is rejected and 0.5 (2.0) passes.
         */
        private const val FOCUS_DISTANCE_THRESHOLD = 1.0
        /**
         * Inclusive upper bound: a luxIndex of 260 passes the light gate, while 261 is rejected.
         */
        private const val MAX_DAY_LIGHT_LUX = 260;
    }


    // Each helper interface is resolved by the lazy delegate on first access and cached for the
    // life of this object, so the lookup is not repeated per frame; a null result is cached the
    // same way.
    private val exposureControlCamera: ExposureControlCamera? by lazy { (this as Camera)?.asInterface(ExposureControlCamera::class.java) }
    private val focusControlCamera: FocusControlCamera? by lazy { (this as Camera)?.asInterface(FocusControlCamera::class.java) }
    private val macroCamera: MacroCamera? by lazy { (this as Camera)?.asInterface(MacroCamera::class.java) }
    private val sceneDetectionCamera: SceneDetectionCamera? by lazy { (this as Camera)?.asInterface(SceneDetectionCamera::class.java) }
    private val zoomCamera: ZoomCamera? by lazy { (this as Camera)?.asInterface(ZoomCamera::class.java) }


    /**
     * Called when capturing of preview completed.
     * @param params Preview parameters.
     * @param request Capture request.
     * @param result Capture result.
     * @param state Extra state.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // Skip when suggestion is disabled
        if (!isEnabled)
            // Returning here leaves PROP_IS_SUGGESTED and PROP_DEBUG_MESSAGE at whatever the last
            // evaluated frame set.
            return
        // Not valid in portrait
        when (get(Camera.PROP_CAPTURE_ROTATION)) {
            // Only the two portrait rotations are rejected; every other rotation falls through to
            // the remaining checks.
            Rotation.PORTRAIT, Rotation.INVERSE_PORTRAIT ->
            {
                val reason = "[Wide Suggestion] Portrait orientation, skip"
                if (FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION.isTrue) {
                    Log.w(TAG, reason)
                }
                setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, reason)
                setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
                return
            }
            else -> {}
        }
        // Disable when macro camera is enabled
        val macroCamera = this.macroCamera
        // A missing macro interface is treated as macro being off, unlike the zoom, focus and
        // exposure interfaces, whose absence rejects the frame.
        if (macroCamera != null && macroCamera.isEnabled)
        {
            val reason = "[Wide Suggestion] Macro camera is enabled, skip"
            if (FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION.isTrue) {
                Log.w(TAG, reason)
            }
            setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, reason)
            setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
            return
        }
        val zoomCamera = this.zoomCamera
        if (zoomCamera == null)
        {
            val reason = "[Wide Suggestion] Zoom camera is empty, skip"
            if (FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION.isTrue) {
                Log.w(TAG, reason)
            }
            setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, reason)
            setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
            return
        }
        // Both wide-zoom support and a zoom within 0.00001 of 1x are required, so 1.0 passes and
        // 1.5 is rejected. The reason string reports the unsupported-wide case first when both
        // conditions fail.
        if (!zoomCamera.hasWideZoom || !zoomCamera.zoom.isCloseTo(1f, 0.00001f))
        {
            val reason = if (!zoomCamera.hasWideZoom) "[Wide Suggestion] Wide zoom is not supported, skip" else "[Wide Suggestion] Zoom is not 1x, skip"
            if (FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION.isTrue) {
                Log.w(TAG, reason)
            }
            setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, reason)
            setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
            return
        }

        //Check whether landscape is detected
        var landscapeCount= 0
        var isLandscape = false
        // Without scene detection the list is empty, which always fails the scene gate below.
        val scenes = sceneDetectionCamera?.scenes ?: emptyList()
        for (suggestion in scenes)
        {
            if (suggestion.type == SceneDetectionCamera.SceneType.LANDSCAPE)
            {
                // A LANDSCAPE scene decides the gate alone. It still counts toward landscapeCount,
                // though that count is not needed once isLandscape is set.
                landscapeCount++
                isLandscape = true;
            }
            else if (suggestion.type == SceneDetectionCamera.SceneType.BLUE_SKY
                    || suggestion.type ==  SceneDetectionCamera.SceneType.CLOUDY
                    || suggestion.type == SceneDetectionCamera.SceneType.OVERCAST
                    || suggestion.type == SceneDetectionCamera.SceneType.SAND_BEACH
                    || suggestion.type == SceneDetectionCamera.SceneType.MEADOW
                    || suggestion.type == SceneDetectionCamera.SceneType.SUNRISE_SUNSET
                    || suggestion.type == SceneDetectionCamera.SceneType.BUILDING)
            {
                // Each related scene adds one to the count, and duplicates count again, so two
                // BLUE_SKY entries reach 2 just as BLUE_SKY plus MEADOW do.
                landscapeCount++
            }
        }
        // Passes with any LANDSCAPE scene or with at least two related scenes; a single BLUE_SKY
        // (count 1) is rejected.
        if (!isLandscape && landscapeCount < 2)
        {
            val reason = "[Wide Suggestion] Scene detection is not sufficient : " + scenes + ", skip"
            if (FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION.isTrue) {
                Log.w(TAG, reason)
            }
            setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, reason)
            setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
            return
        }

        //Check whether focus distance is too closed
        val focusControlCamera = this.focusControlCamera
        if (focusControlCamera == null)
        {
            val reason = "[Wide Suggestion] Focus camera is empty, skip"
            if (FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION.isTrue) {
                Log.w(TAG, reason)
            }
            setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, reason)
            setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
            return
        }
        val focusDistance = focusControlCamera.focusDistance
        // For positive values this rejects any focusDistance above 1.0, as the worked example on
        // FOCUS_DISTANCE_THRESHOLD shows.
        if ((1 / focusDistance) < FOCUS_DISTANCE_THRESHOLD)
        {
            val reason = "[Wide Suggestion] Focus distance is too closed : " + focusDistance + ", skip"
            if (FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION.isTrue) {
                Log.w(TAG, reason)
            }
            setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, reason)
            setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
            return
        }

        //Check whether light is sufficient
        val exposureControlCamera = this.exposureControlCamera
        if (exposureControlCamera == null)
        {
            val reason = "[Wide Suggestion] Exposure camera is empty, skip"
            if (FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION.isTrue) {
                Log.w(TAG, reason)
            }
            setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, reason)
            setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
            return
        }
        val luxIndex = exposureControlCamera.luxIndex
        // A higher lux index is rejected, so only frames at or below MAX_DAY_LIGHT_LUX can reach
        // the positive result.
        if (luxIndex > MAX_DAY_LIGHT_LUX)
        {
            val reason = "[Wide Suggestion] Lux index invalid : " + luxIndex + ", skip"
            if (FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION.isTrue) {
                Log.w(TAG, reason)
            }
            setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, reason)
            setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
            return
        }

        // The success path logs at verbose level, while every skip above logs as a warning.
        if (FEATURE_DUMP_WIDE_LANDSCAPE_SUGGESTION.isTrue) {
            Log.v(TAG, "[Wide Suggestion] Wide landscape suggestion : true")
        }
        // Reached only when every gate has passed; each property is written once per evaluated
        // frame on this path as on each skip path.
        setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, "[Wide Suggestion] Wide landscape suggestion : true")
        setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, true)
    }
}
