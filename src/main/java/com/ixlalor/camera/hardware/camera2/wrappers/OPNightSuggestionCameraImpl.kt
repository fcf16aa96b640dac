/*
 * Adds a night-scene suggestion on back-facing cameras. It writes a night-mode byte into preview
 * capture requests, then after each preview result it publishes whether the result reports night
 * detected through the suggestion properties. Enabling sets that byte to auto and disabling resets
 * it to off. Enabling is refused while the separate night camera mode is on, and that mode turning
 * on later disables this interface through a property callback. A result is marked not suggested
 * when zoom is not 1x or night mode is on.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.NightSuggestionCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SuggestionCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.util.Feature

class OPNightSuggestionCameraImpl(camera: Camera2) : OPBaseSuggestionCameraImpl(camera), NightSuggestionCamera, PreviewCaptureHandler {
    /**
     * Byte sent in preview requests; it stays OFF until onEnable succeeds and returns to OFF in
     * onDisable.
     */
    private var nightMode = NIGHT_MODE_OFF
    /**
     * The interface is looked up on first access, and the mode callback is registered only then,
     * so mode changes before that access never reach it.
     */
    private val nightCamera: NightCamera? by lazy {
        val nightCamera = (this as Camera).asInterface(NightCamera::class.java)
        nightCamera?.addCallback(NightCamera.PROP_MODE, object : PropertyChangedCallback<NightCamera.Mode> {
            public override fun onPropertyChanged(source: PropertySource, key: PropertyKey<NightCamera.Mode>, e: PropertyChangeEventArgs<NightCamera.Mode>) {
                // Keeps this interface and night mode from being on together, matching the refusal
                // in onEnable.
                if (isEnabled && e.newValue == NightCamera.Mode.ON) {
                    this@OPNightSuggestionCameraImpl.disable()
                }
            }
        })
        nightCamera
    }
    private val zoomCamera: ZoomCamera? by lazy {
        (this as Camera).asInterface(ZoomCamera::class.java)
    }

    @AccessOnDependencyThread
    override fun onDisable() {
        verifyAccess()
        // Resetting here means the next prepared preview request carries 0.
        nightMode = NIGHT_MODE_OFF
    }

    @AccessOnDependencyThread
    override fun onEnable(flags: Int): Boolean {
        verifyAccess()
        // Returning false here leaves nightMode at OFF.
        if (nightCamera?.mode == NightCamera.Mode.ON) {
            return false
        }
        nightMode = NIGHT_MODE_AUTO
        return true
    }

    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // With night mode ON or app picture processing enabled, no night-mode key is written and
        // NONE is returned instead of SUCCEEDED.
        if (nightCamera?.mode == NightCamera.Mode.ON) {
            return OperationResult.NONE
        }
        if (isAppPictureProcessingEnabled) {
            return OperationResult.NONE
        }
        // Runs whether or not this interface is enabled, so a disabled instance still sends OFF
        // (0).
        captureRequestBuilder.set(KEY_OP_NIGHT_MODE, Byte::class.javaObjectType, nightMode)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        if (!isEnabled) {
            return
        }
        // A missing zoom interface skips this check; otherwise any zoom not within 1e-5 of 1.0
        // marks the result as not suggested.
        if (zoomCamera != null && !zoomCamera!!.zoom.isCloseTo(1.0f, 1.0E-5f)) {
            val message = "[Night Suggestion] Zoom is not 1x, skip : " + zoomCamera?.zoom
            // Logging depends on the feature flag, but the properties below are set either way.
            if (FEATURE_DUMP_NIGHT_SUGGESTION.isTrue) {
                Log.w(this.TAG, message)
            }
            this.setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, message)
            this.setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
        } else if (nightCamera?.mode === NightCamera.Mode.ON) {
            if (FEATURE_DUMP_NIGHT_SUGGESTION.isTrue) {
                Log.w(this.TAG, "[Night Suggestion] Night mode is on, skip")
            }
            this.setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, "[Night Suggestion] Night mode is on, skip")
            this.setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, false)
        } else {
            // 0 is passed as the default to get, so a missing value counts as not detected; any
            // nonzero value counts as detected.
            val isNightDetected = (result as CaptureResult).get(KEY_META_DATA_NIGHT_DETECTED, 0) != 0
            val message2 = "[Night Suggestion] Night suggestion : $isNightDetected"
            if (FEATURE_DUMP_NIGHT_SUGGESTION.isTrue) {
                Log.v(this.TAG, message2)
            }
            this.setReadOnly(SuggestionCamera.PROP_DEBUG_MESSAGE, message2)
            this.setReadOnly(SuggestionCamera.PROP_IS_SUGGESTED, isNightDetected)
        }
    }

    /**
     * Gives an instance only for a Camera2 that is also an OPCameraCore, is not in service mode,
     * and faces back; any other camera gets null.
     */
    class Builder : AbstractCameraInterfaceBuilder<OPNightSuggestionCameraImpl>(OPNightSuggestionCameraImpl::class.java) {
        override fun build(camera: Camera): OPNightSuggestionCameraImpl? {
            if (camera is Camera2 && camera is OPCameraCore) {
                if (camera.onePlusCamera.isServiceMode) {
                    return null
                }
                if (camera.lensFacing === CameraInfo.LensFacing.BACK) {
                    return OPNightSuggestionCameraImpl(camera)
                }
            }
            return null
        }
    }

    companion object {
        private val FEATURE_DUMP_NIGHT_SUGGESTION = Feature.create("Dump.Night.Suggestion")
        /**
         * Key name joins the shared capture-request prefix with OPNightMode, and its Byte type
         * matches nightMode.
         */
        private val KEY_OP_NIGHT_MODE = newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}OPNightMode", Byte::class.javaObjectType)
        private val KEY_META_DATA_NIGHT_DETECTED = newCaptureResultKey("com.qti.stats_control.night_detected", Int::class.javaObjectType)
        /**
         * The two values written to KEY_OP_NIGHT_MODE: AUTO after a successful enable, OFF
         * otherwise.
         */
        private val NIGHT_MODE_AUTO: Byte = 1
        private val NIGHT_MODE_OFF: Byte = 0
    }
}
