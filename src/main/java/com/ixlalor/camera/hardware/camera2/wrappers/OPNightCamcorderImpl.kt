/*
 * Adds night-mode video recording to a Camera2 camcorder by overriding the lifecycle hooks that
 * CamcorderImpl and CaptureDecisionHandler invoke. While the camcorder is enabled, preview,
 * session-parameter and capture requests all get the same stabilization mode and a fixed AE
 * frame-rate range, and enabling also acquires handles that switch other camera features off or on
 * until it is disabled again. The preview params kept from onPrepareStartingPreview carry extras
 * shared between hooks: a has-recorded flag, the latest preview state and a delay flag. When
 * preview reaches STOPPING a fresh request builder is created, and onClosingCaptureSession later
 * uses it to send an end-of-stream capture before stopping the repeating request.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.util.Range
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.emptyIntArray
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.OisCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.captureAndWait
import com.ixlalor.camera.next.hardware.camera2.abortCapturesSafely
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.isVideoRecordingSupported
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.stopRepeatingSafely
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.util.Feature

/**
 * Constructor is private, so instances come only from Builder.build after its platform and camera
 * checks.
 */
class OPNightCamcorderImpl private constructor(
    camera: Camera2
): CamcorderImpl(camera), CaptureDecisionHandler, NightCamcorder {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<CamcorderImpl>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<CamcorderImpl>.onBind(wrappedCamera)
    }


    companion object {

        // Extra key for preview parameters
        private val EXTRA_HAS_RECORDED = Camera.ExtraKey.create("OPNightCamcorder.HasRecorded", Boolean::class.javaObjectType)
        /**
         * Holds the latest preview OperationState so onPrepareStopping can tell whether preview
         * was already STOPPING; HAS_RECORDED above is set once recording starts on the current
         * preview.
         */
        private val EXTRA_PREVIEW_STATE = Camera.ExtraKey.create("OPNightCamcorder.PreviewState", OperationState::class.java)
        /**
         * Written by onPrepareStopping and read by onClosingCaptureSession to decide whether to
         * sleep before sending the end-of-stream capture.
         */
        private val EXTRA_REQUIRED_DELAY_CLOSING_SESSION = Camera.ExtraKey.create("OPNightCamcorder.RequiredDelayClosingSession", Boolean::class.javaObjectType)

        /**
         * Feature for enabling/disabling OIS when starting camcorder.
         */
        private val FEATURE_ENABLE_OIS = Feature.create("OPNightCamcorder.EnableOis")

        /**
         * Feature for enabling/disabling using standard video stabilization when recording.
         */
        private val FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION = Feature.create("OPNightCamcorder.EnableStandardVideoStabilization")

        /**
         * Feature for overriding preview capture session type.
         */
        private val FEATURE_SESSION_TYPE = Feature.create("OPNightCamcorder.SessionType")

        /**
         * Read with getLong in onClosingCaptureSession; only a value above zero causes a sleep,
         * and only when the delay-closing flag is set on the preview extras.
         */
        private val FEATURE_STOP_REPEATING_WHEN_CLOSING_CAPTURE_SESSION_DELAY = Feature.create("OPCamcorder.StopRepeatingWhenClosingCaptureSessionDelay")

        /**
         * Feature for choosing OpenGL output surface for preview.
         */
        private val FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT = Feature.create("OPNightCamcorder.UseOpenGLPreviewOutput")

        /**
         * Passed as the timeout to captureAndWait when the end-of-stream request is sent while
         * closing the session.
         */
        private const val TIME_OUT_FOR_SETTING = 3000L

        // Camera characteristics keys
        @Suppress("UNCHECKED_CAST")
        private val KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS
                + "IsSupportUpscale4KSize", IntArray::class.java)
        /**
         * Any non-zero value is treated as support for real-time YUV preview frames; a missing key
         * defaults to 0, meaning unsupported.
         */
        private val KEY_IS_REALTIME_YUV_SUPPORTED = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "isSupportVideoWithRtYuv", Int::class.javaObjectType)

        // Cache keys
        private const val CACHE_KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS = "OPCamcorderImpl.CustomUpscale4KResolutionSupportedFps"
        /**
         * Values are stored in the camera's persistent cache under these keys so later instances
         * skip the characteristics lookup.
         */
        private const val CACHE_KEY_IS_RT_YUV_SUPPORTED = "OPCamcorderImpl.IsRealtimeYuvSupported"

        // capture key
        internal val KEY_RECORDING_END_OF_STREAM = newCaptureRequestKey("org.quic.camera.recording.endOfStream", Byte::class.javaObjectType)
        /**
         * Both keys are set to 1 on the end-of-stream request; the stop-recording key only on
         * platforms at or below SM8150.
         */
        internal val KEY_STOP_RECORDING = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "stopRecording", Byte::class.javaObjectType)
    }

    class Builder : AbstractCameraInterfaceBuilder<OPNightCamcorderImpl>(OPNightCamcorderImpl::class.java) {
        override fun build(camera: Camera): OPNightCamcorderImpl? {
            // Platforms ordered below SM8250 never get this wrapper.
            if (HardwarePlatform.current < HardwarePlatform.SM8250) {
                return null
            }

            // Only a Camera2 that is also an OPCameraCore with raw id "0" qualifies.
            if (camera is Camera2
                && camera is OPCameraCore
                && camera.rawId == "0") {
                val cache = camera.persistentCache
                // A cached answer wins; on a miss, isVideoRecordingSupported is evaluated once and
                // stored, so later builds read the cache.
                val isSupported = cache.getBoolean("OPCameraCore.IsVideoRecordingSupported")
                        ?: camera.isVideoRecordingSupported.also {
                            cache["OPCameraCore.IsVideoRecordingSupported"] = it
                        }
                if (isSupported) {
                    return OPNightCamcorderImpl(camera)
                }
            }
            return null
        }
    }

    /**
     * Holds the handles acquired when the camcorder is enabled; INVALID means none are held, and
     * disabling replaces it with the value close() returns.
     */
    private var cameraDisablingHandleSet: Handle = Handle.INVALID

    /**
     * Taken from disableCaptureDecision when the camcorder becomes enabled and closed when it
     * becomes disabled.
     */
    private var disableCaptureDecisionHandle: Handle = Handle.INVALID

    /**
     * Created when preview enters STOPPING and cleared in onReleasePreviewResources; while null,
     * onClosingCaptureSession skips the end-of-stream capture.
     */
    private var captureRequestBuilder: CaptureRequestBuilder? = null

    /**
     * Params of the most recent preview start; their extras are the state shared between the
     * recording callback, onPrepareStopping, onPreviewStateChanged and onClosingCaptureSession.
     */
    private var previewParams: Camera.PreviewParams? = null

    /**
     * Resolved on first use, which is in set() when the camcorder is enabled.
     */
    private val oisCamera by lazy { asInterface(OisCamera::class.java) }

    private val zoomCamera by lazy { asInterface(ZoomCamera::class.java) }

    private val customUpscale4KResolutionSupportedFps: IntArray

    /**
     * Check whether underlying implementation supports capturing YUV frame for preview after starting camcorder.
     */
    @ThreadSafe
    override val isPreviewFrameCallbackSupported: Boolean

    init {
        // get metadata from persistent cache, fall back to characteristics
        (core as OPCameraCore).persistentCache.run {
            // On a cache miss the characteristic is read, defaulting to an empty array, and the
            // result is written back to the cache.
            val list = getIntArray(CACHE_KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS)
                    ?: characteristics.get(KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS, emptyIntArray())
                            .also{ this[CACHE_KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS] = it}
            customUpscale4KResolutionSupportedFps = list

            // Same cache-then-characteristics pattern: the boolean is computed from the int
            // characteristic and stored.
            isPreviewFrameCallbackSupported = getBoolean(CACHE_KEY_IS_RT_YUV_SUPPORTED)
                ?: (characteristics.get(KEY_IS_REALTIME_YUV_SUPPORTED, 0) != 0).also {
                    this[CACHE_KEY_IS_RT_YUV_SUPPORTED] = it
                }
        }

        addCallback(
            Camcorder.PROP_CAMCORDER_STATE
        ) { _: PropertySource, _: PropertyKey<Camcorder.State>, args: PropertyChangeEventArgs<Camcorder.State> ->
            if (args.newValue == Camcorder.State.RECORDING) {
                // Once recording starts, HAS_RECORDED stays true on these preview params, which
                // later makes session closing send end-of-stream; nothing is recorded if no
                // preview has started.
                previewParams?.extras?.set(EXTRA_HAS_RECORDED, true)
            }
        }

        addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED) { _: PropertySource, _: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean> ->
            if (args.newValue) {
                // Capture decision is kept disabled for as long as the camcorder is enabled.
                disableCaptureDecisionHandle = (core as OPCameraCore).disableCaptureDecision(TAG)
            } else {
                disableCaptureDecisionHandle.close()
            }
        }

        // Default video size is 1920x1080 from construction on.
        videoSize = Size(1920, 1080)
    }

    /**
     * Also decides whether enabling the camcorder disables the core's preview frame callback.
     */
    @ThreadSafe
    override val useOpenGLPreviewOutput: Boolean
        get() = FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT.isTrue

    /**
     * Shared by the capture, preview and session-parameter hooks so all three request kinds carry
     * identical stabilization and frame-rate settings.
     */
    @AccessOnDependencyThread
    private fun applyCaptureRequest(captureRequestBuilder: CaptureRequestBuilder) {
        // video stabilization
        if (FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION.isTrue) {
            // use standard video stabilization
            captureRequestBuilder[CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE] =
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
        } else {
            // Stabilization is set explicitly OFF rather than left unset when the feature is off.
            captureRequestBuilder[CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE] =
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
        }
        // ae target fps range
        val fps  = if (get(Camcorder.PROP_CAPTURE_RATE).toDouble().isNaN()) 30.0 else get(
            Camcorder.PROP_CAPTURE_RATE)
        // The range is fixed at a single rate: a NaN capture rate gives [30, 30], 60.0 gives [60,
        // 60], and 29.97 truncates to [29, 29].
        captureRequestBuilder[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE] = Range(fps.toInt(), fps.toInt())
    }

    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        // notify closing capture session
        if (super.onClosingCaptureSession(device, captureSession, params) == OperationResult.FAILED) {
            // A failure from the base class stops here, before any end-of-stream or stop-repeating
            // step.
            return OperationResult.FAILED
        }

        // check state
        if (!isEnabled) {
            // When disabled, this method neither stops repeating nor aborts captures; the base
            // class result is already handled above.
            return OperationResult.NONE
        }

        // send end of stream
        if (params.extras.get(EXTRA_HAS_RECORDED) == true) {
            val r = FEATURE_STOP_REPEATING_WHEN_CLOSING_CAPTURE_SESSION_DELAY.getLong()
            if (r > 0L && params.extras[EXTRA_REQUIRED_DELAY_CLOSING_SESSION] == true) {
                Log.d(TAG, "onClosingCaptureSession() - Delay $r ms for stop repeating")
                // Blocks the camera device thread for r ms before the end-of-stream request when
                // the feature value is positive and preview was already STOPPING when stop was
                // prepared.
                Thread.sleep(r)
            }
            val captureRequestBuilder = captureRequestBuilder
            if (captureRequestBuilder == null) {
                Log.w(TAG, "onClosingCaptureSession() - Builder is null")
                // Returning here skips stopRepeatingSafely and abortCapturesSafely below, leaving
                // the session as the base class left it.
                return OperationResult.NONE
            }

            // get the first preview stream
            val previewStream = (core as Camera2Core).outputStreams.firstOrNull { info ->
                info.isPreview && info.format == ImageFormat.PRIVATE
            }
            // The end-of-stream request targets the first preview stream in PRIVATE format;
            // without one, the method returns NONE before stopping repeating.
            if (previewStream == null) {
                Log.w(TAG, "onClosingCaptureSession() - Can not find preview stream")
                return OperationResult.NONE
            }
            // Reuses the builder made when preview entered STOPPING, adding the preview stream and
            // the end-of-stream flag.
            captureRequestBuilder.streams.add(previewStream)
            captureRequestBuilder[KEY_RECORDING_END_OF_STREAM] = 1
            // Platforms at or below SM8150 also get the stop-recording flag; newer ones send only
            // end-of-stream.
            when {
                // add stop recording flag
                HardwarePlatform.current <= HardwarePlatform.SM8150 -> captureRequestBuilder[KEY_STOP_RECORDING] =  1
                else -> {
                    // do nothing
                }
            }

            // Timing is used only for the debug log below.
            val t = System.currentTimeMillis()
            // Waits for this single capture, bounded by TIME_OUT_FOR_SETTING, on the camera state
            // callback thread's dispatcher, so stop-repeating happens only afterward.
            captureSession.captureAndWait(captureRequestBuilder.build(), core.cameraStateCallbackThread.dispatcher, TIME_OUT_FOR_SETTING)
            val t2 = System.currentTimeMillis() - t
            Log.d(TAG, "onClosingCaptureSession() - Spent $t2 ms for capturing EOS")

        }

        captureSession.stopRepeatingSafely()
        // In-flight captures are aborted on SM8250 and newer, or whenever nothing was recorded; on
        // older platforms after a recording they are left to complete.
        if (HardwarePlatform.current >= HardwarePlatform.SM8250
            || params.extras.get(EXTRA_HAS_RECORDED) != true) {
            captureSession.abortCapturesSafely()
        }

        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        return super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // check state
        if (!isEnabled) {
            // When enabled, the processing params are tagged with CaptureMode "Video" for the
            // capture decision.
            return OperationResult.NONE
        }

        // set capture mode
        processingParams.putString("CaptureMode", "Video")

        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        return super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, data, tag)
    }

    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {
        super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)
    }

    /**
     * The base class runs first; when disabled its result passes through unchanged, and when
     * enabled the request gets the shared settings and SUCCEEDED is returned.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // notify prepare capture request
        val result = super.onPrepareCaptureRequest(device, params, captureRequestBuilder)
        if (result == OperationResult.FAILED) {
            return OperationResult.FAILED
        }

        // check state
        if (!isEnabled) {
            return result
        }

        // apply capture request
        applyCaptureRequest(captureRequestBuilder)

        return OperationResult.SUCCEEDED
    }

    /**
     * Unlike the other prepare hooks, the enabled check comes first, so the base class is not
     * called at all while the camcorder is disabled.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, inputStream: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {
        // check state
        if (!isEnabled) {
            return OperationResult.NONE
        }

        // notify prepare capture session params
        if (super.onPrepareCaptureSessionParams(device, params, inputStream, outputStreams, paramsBuilder) == OperationResult.FAILED) {
            return OperationResult.FAILED
        }

        // apply capture request for preview
        applyCaptureRequest(paramsBuilder)

        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        // notify prepare capture summary
        super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

        // check state
        if (!isEnabled) {
            return
        }

        // Offline processing is marked absent whenever any current output stream is JPEG;
        // otherwise the summary keeps whatever the base class set.
        val hasJpegStream = outputStreams.firstOrNull { it.format == ImageFormat.JPEG } != null
        if (hasJpegStream) {
            summaryBuilder[Camera.SUMMARY_HAS_OFFLINE_PROCESSING] = false
        }
    }

    /**
     * Same order as onPrepareCaptureRequest: base class first, failures returned, disabled passes
     * the base result through.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        val result = super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
        if (result == OperationResult.FAILED) {
            return OperationResult.FAILED
        }
        // check state
        if (!isEnabled) {
            return result
        }

        applyCaptureRequest(captureRequestBuilder)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // Stored before delegating so the state callbacks and later hooks write to and read from
        // these params' extras.
        previewParams = params
        return super.onPrepareStartingPreview(handle, device, params)
    }

    /**
     * Sets the delay flag to true only if the last recorded preview state is STOPPING; with any
     * other or no recorded state the flag is false and closing does not sleep.
     */
    @AccessOnDependencyThread
    override fun onPrepareStopping(handle: Handle, recorder: MediaRecorder, callStop: Boolean): OperationResult {
        // save require delay closing session info
        previewParams?.extras?.set(EXTRA_REQUIRED_DELAY_CLOSING_SESSION, previewParams?.extras?.get(EXTRA_PREVIEW_STATE) == OperationState.STOPPING)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        // notify preview state changed
        super.onPreviewStateChanged(prevState, newState)

        // check state
        if (!get(Camcorder.PROP_IS_CAMCORDER_ENABLED)) {
            return
        }

        // The latest state is kept in the extras so onPrepareStopping can read it.
        previewParams?.extras?.set(EXTRA_PREVIEW_STATE, newState)
        if (newState == OperationState.STOPPING) {
            // A fresh preview request builder is made when preview begins stopping; if creation
            // fails, the previous builder, if any, is kept.
            val builder = core.createPreviewCaptureRequest()
            if (builder != null) {
                captureRequestBuilder = builder
            } else {
                Log.w(TAG, "onPreviewStateChanged() - builder is null")
            }
        }
    }

    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // Cleared before the base class releases resources so a later close cannot reuse a builder
        // from the released preview.
        captureRequestBuilder = null
        super.onReleasePreviewResources(params)
    }

    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // check state
        if (!get(Camcorder.PROP_IS_CAMCORDER_ENABLED)) {
            return OperationResult.NONE
        }

        // check whether a different session type has already been selected
        val sessionType = FEATURE_SESSION_TYPE.getInt()
        val previousSessionType = sessionTypeRef.get()
        // A conflicting earlier choice fails: with 1 already chosen and the feature giving 2,
        // FAILED is returned; an unset value or the same 2 is set and succeeds.
        if (previousSessionType != null && previousSessionType != sessionType) {
            return OperationResult.FAILED
        }

        // change session type
        Log.d(TAG, "onSelectCaptureSessionType() - Change session type to $sessionType")
        sessionTypeRef.set(sessionType)
        return OperationResult.SUCCEEDED
    }

    /**
     * Calculate the max possible capture duration, as [CamcorderImpl] does; named here because
     * the interface also provides a default.
     */
    @AccessOnDependencyThread
    override fun calculateMaxDuration() = super<CamcorderImpl>.calculateMaxDuration()

    /**
     * Prepare recording, as [CamcorderImpl] does; named here because the interface also provides
     * a default.
     */
    @AccessOnDependencyThread
    override fun prepare(flags: Int) = super<CamcorderImpl>.prepare(flags)

    @AccessOnDependencyThread
    override fun onSelectProfile(videoSize: Size, captureRate: Double, frameRate: Double): Camcorder.Profile? {
        // Uses the default profile for the requested size and rates with the currently selected
        // video encoder.
        return Camcorder.Profile.getDefaultProfile(videoSize,captureRate,frameRate,get(Camcorder.PROP_VIDEO_ENCODER))
    }

    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        if (key == Camcorder.PROP_IS_CAMCORDER_ENABLED) {
            // Access is verified only for this key; other keys go straight to the base class.
            verifyAccess()
            val enabled = value as Boolean
            // Handles change only when the base class accepts the new value; otherwise false is
            // returned and nothing is acquired or released.
            if (super.set(key, value)) {
                if (!enabled) {
                    // Disabling closes every handle gathered in the set at once.
                    cameraDisablingHandleSet = cameraDisablingHandleSet.close()
                }
                else if (cameraDisablingHandleSet.isInvalid) {
                    // Built only when no set is held, so enabling twice does not acquire duplicate
                    // handles.
                    cameraDisablingHandleSet = HandleSet().apply {
                        if (useOpenGLPreviewOutput) {
                            // The preview frame callback is disabled only when the OpenGL preview
                            // output is in use.
                            this += core.disablePreviewFrameCallback()
                        }
                        if (FEATURE_ENABLE_OIS.isTrue) {
                            // OIS is enabled only when the feature allows it and an OisCamera
                            // interface exists.
                            this += oisCamera?.enable()
                        }
                        // Zoom is disabled whenever the camcorder is enabled and a ZoomCamera
                        // interface exists.
                        this += zoomCamera?.disable()
                    }
                }
                return true
            }
            return false
        }
        return super.set(key, value)
    }
}
