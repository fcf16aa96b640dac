/*
 * Adds time-lapse recording behaviour for cameras that are both Camera2 and OPCameraCore, layered
 * on TimeLapseCamcorderImpl. While the camcorder is enabled, its hooks force a fixed capture
 * session type, write a video stabilization mode into every preview, capture and session-parameter
 * request, widen the video size list, and at session close send an end-of-stream capture and wait
 * for its outcome. Hooks share state through the extras of the stored previewParams: recording
 * start, preview state changes and onPrepareStopping each write a flag that
 * onClosingCaptureSession reads. Because of this, onPrepareStartingPreview must run first; until
 * it does, those extras writes are skipped.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Device
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.emptyIntArray
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.media.setTitle
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.DroppableCaptureCallback
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.abortCapturesSafely
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.isVideoRecordingSupported
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.stopRepeatingSafely
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.camcorder.TimeLapseCamcorderImpl
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.threading.Dispatcher
import com.ixlalor.util.Feature

/**
 * Time-lapse implementation of [Camcorder] based on [Camera2] API.
 */
class OPTimeLapseCamcorderImpl private constructor(camera: Camera2) : TimeLapseCamcorderImpl(camera), CaptureDecisionHandler, PreviewStateReceiver<Camera2> {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The super qualifier selects the TimeLapseCamcorderImpl implementation among the several
        // supertypes; nothing is added beyond delegation.
        super<TimeLapseCamcorderImpl>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Delegates binding to TimeLapseCamcorderImpl through the same explicit qualifier as
        // onUnbind.
        super<TimeLapseCamcorderImpl>.onBind(wrappedCamera)
    }


    // Constants.
    companion object {

        // Timeout for setting.
        private const val TIME_OUT_FOR_SETTING = 3000L

        // Cache keys.
        private const val CACHE_KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS = "OPCamcorderImpl.CustomUpscale4KResolutionSupportedFps"
        /**
         * Values read from camera characteristics are stored in the camera's persistent cache
         * under these keys, so later instances skip the characteristics lookup.
         */
        private const val CACHE_KEY_IS_RT_YUV_SUPPORTED = "OPCamcorderImpl.IsRealtimeYuvSupported"

        // Extra keys.
        private val EXTRA_HAS_RECORDED = Camera.ExtraKey.create("OPTimeLapseCamcorderImpl.HasRecorded", Boolean::class.javaObjectType)
        /**
         * Holds the newest preview state, written by onPreviewStateChanged and read by
         * onPrepareStopping.
         */
        private val EXTRA_PREVIEW_STATE = Camera.ExtraKey.create("OPTimeLapseCamcorderImpl.PreviewState", OperationState::class.java)
        /**
         * Written by onPrepareStopping and read by onClosingCaptureSession to decide whether to
         * sleep before stopping the repeating request.
         */
        private val EXTRA_REQUIRED_DELAY_CLOSING_SESSION = Camera.ExtraKey.create("OPTimeLapseCamcorderImpl.RequiredDelayClosingSession", Boolean::class.javaObjectType)

        // Features.
        private val FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION = Feature.create("OPTimeLapseCamcorder.EnableStandardVideoStabilization")
        /**
         * Its integer value overrides the session type on SM8250 and later platforms; a value of 0
         * keeps the default.
         */
        private val FEATURE_SESSION_TYPE = Feature.create("OPTimeLapseCamcorder.SessionType")
        /**
         * A value above 0 is the delay in milliseconds that onClosingCaptureSession sleeps when
         * the delay flag is set.
         */
        private val FEATURE_STOP_REPEATING_WHEN_CLOSING_CAPTURE_SESSION_DELAY = Feature.create("OPCamcorder.StopRepeatingWhenClosingCaptureSessionDelay")
        private val FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT = Feature.create("OPTimeLapseCamcorder.UseOpenGLPreviewOutput")

        /**
         * Session type of [CameraCaptureSession] for OnePlus time-lapse.
         * On SM8250 and later it can be overridden by a non-zero feature value.
         */
        private val OP_SESSION_TYPE_TIME_LAPSE: Int = if (HardwarePlatform.current >= HardwarePlatform.SM8250)
            /**
             * With a feature value of 0 the type is 0xF01C, and any non-zero value is used as it
             * is. Platforms older than SM8250 always get 0x8005, whatever the feature holds.
             */
            FEATURE_SESSION_TYPE.getInt().let { if (it != 0) it else 0xF01C }
        else
            0x8005

        // Key for camera characteristics.
        private val KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS = newCameraCharacteristicsKey<IntArray>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "IsSupportUpscale4KSize")
        /**
         * The vendor key holds an Int. Any non-zero value counts as support for the preview frame
         * callback.
         */
        private val KEY_IS_REALTIME_YUV_SUPPORTED = newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "isSupportVideoWithRtYuv")

        // Key for capture request.
        internal val KEY_STOP_RECORDING = newCaptureRequestKey<Byte>(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "stopRecording")
        /**
         * Both request keys appear only in the single end-of-stream capture sent from
         * onClosingCaptureSession.
         */
        internal val KEY_RECORDING_END_OF_STREAM = newCaptureRequestKey<Byte>("org.quic.camera.recording.endOfStream")

        // Prefix to prepare title of video.
        private val PREFIX_ALLIES1 = with(StringBuilder()) {
            // Appends one character for each index 0 through 3, producing a four-character prefix
            // used at the start of the recorder title in onPrepareMediaRecorder.
            var b: Char = 'o'
            (0..3).forEach {
                when (it) {
                    0 -> b = 'o'
                    1, 2 -> b = 'p'
                    3 -> b = 'o'
                }
                append(b)
            }
            toString()
        }
    }


    // Private fields.
    private lateinit var customUpscale4KResolutionSupportedFps: IntArray
    /**
     * Starts as INVALID. It holds the handle from disableCaptureDecision while the camcorder is
     * enabled and is closed when the camcorder is disabled.
     */
    private var disableCapturedDecisionHandle = Handle.INVALID
    /**
     * Captured in onPrepareStartingPreview. While it is null, every extras write made with ?. is
     * skipped.
     */
    private var previewParams: Camera.PreviewParams? = null
    /**
     * Holds the handle from disablePreviewFrameCallback while the camcorder is enabled with OpenGL
     * preview output. It is reassigned from close() on disable.
     */
    private var previewFrameCallbackDisabler = Handle.INVALID


    /**
     * Check whether preview frame callback is supported or not.
     */
    @ThreadSafe
    override val isPreviewFrameCallbackSupported: Boolean


    // Builder.
    class Builder : AbstractCameraInterfaceBuilder<OPTimeLapseCamcorderImpl>(OPTimeLapseCamcorderImpl::class.java) {
        /**
         * Returns null, so no instance is created, when the camera is not both Camera2 and
         * OPCameraCore or cannot record video.
         */
        override fun build(camera: Camera): OPTimeLapseCamcorderImpl? {
            return if (camera !is Camera2 || camera !is OPCameraCore) {
                null
            } else {
                val cache = camera.persistentCache
                // getBoolean yields null on the first lookup. The support check then runs once and
                // its result is stored, so later builds read the cached Boolean.
                val videoRecordingSupported = cache.getBoolean("OPCameraCore.IsVideoRecordingSupported")
                        ?: camera.isVideoRecordingSupported.also {
                            cache.set("OPCameraCore.IsVideoRecordingSupported", it)
                        }
                if (!videoRecordingSupported) {
                    null
                } else {
                    OPTimeLapseCamcorderImpl(camera)
                }
            }
        }
    }


    // Initialize.
    init {
        // Check feature of custom upscale 4K size.
        run {
            // An absent characteristic becomes an empty array and is cached as well. A non-empty
            // array is what makes peekVideoSizes add the upscaled 4K sizes.
            val cache = (this.core as OPCameraCore).persistentCache
            customUpscale4KResolutionSupportedFps = cache.getIntArray(CACHE_KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS)
                    ?: characteristics.get(KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS, emptyIntArray()).also {
                        cache.set(CACHE_KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS, it)
                    }
        }

        // Check RT YUV supported.
        isPreviewFrameCallbackSupported = run {
            // Follows the same cache-or-read pattern as above. The computed Boolean is cached
            // whether it is true or false.
            val cache = (this.core as OPCameraCore).persistentCache
            cache.getBoolean(CACHE_KEY_IS_RT_YUV_SUPPORTED) ?: run {
                characteristics.get(KEY_IS_REALTIME_YUV_SUPPORTED, 0) != 0
            }.also {
                cache.set(CACHE_KEY_IS_RT_YUV_SUPPORTED, it)
            }
        }

        // Callbacks.
        this.addCallback(Camcorder.PROP_CAMCORDER_STATE) { _, _, args ->
            if (args.newValue == Camcorder.State.RECORDING) {
                // Marks that recording happened during the current preview, which makes
                // onClosingCaptureSession send the end-of-stream capture.
                previewParams?.extras?.set(EXTRA_HAS_RECORDED, true)
            }
        }
        this.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED) { _, _, args ->
            if (args.newValue) {
                // Capture decision stays disabled on the core for as long as the camcorder is
                // enabled. The handle returned under TAG is released in the else branch.
                disableCapturedDecisionHandle = (this.core as OPCameraCore).disableCaptureDecision(TAG)
            } else {
                disableCapturedDecisionHandle.close()
            }
        }
    }


    // Called after checking capture decision is completed.
    @AccessOnDependencyThread()
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // The three capture-decision overrides only forward to the CaptureDecisionHandler
        // defaults, named explicitly because several supertypes are involved.
        return super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, data, tag)
    }


    // Called to prepare parameters for preparing capture decision.
    @AccessOnDependencyThread()
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        return super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)
    }


    // Called to release resources which are holding for capture decision.
    @AccessOnDependencyThread()
    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {
        super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)
    }


    /**
     * Check whether open GL preview output should be used or not.
     */
    @ThreadSafe
    override val useOpenGLPreviewOutput: Boolean
        get() = FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT.isTrue


    // Set capture request.
    @AccessOnDependencyThread()
    private fun applyCaptureRequest(captureRequestBuilder: CaptureRequestBuilder) {
        // Always writes the stabilization key, ON or OFF, so the value here replaces anything the
        // super hooks placed in the builder before this call.
        when {
            FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION.isTrue ->
                captureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON)
            else ->
                captureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
        }
    }


    // Get sizes of video recording.
    @AccessOnDependencyThread()
    override fun peekVideoSizes(frameRate: Double): Set<Size> {
        // When upscale FPS entries exist, 3840x2160 and 3840x1644 are added to a copy, so the set
        // returned by super is never changed.
        var resultSizes = super.peekVideoSizes(frameRate)
        if (customUpscale4KResolutionSupportedFps.isNotEmpty()) {
            resultSizes = resultSizes.toHashSet().also {
                it.add(Size(3840, 2160))
                it.add(Size(3840, 1644))
            }
        }

        // Makes another mutable copy so removeIf can run on it.
        val resultSet = HashSet(resultSizes)

        // Remove sizes with height of 1644 or more for multi-lens cameras on some platforms.
        if (isMultiLenses) {
            when (HardwarePlatform.current) {
                // For example, a multi-lens camera on SM8150 loses both 3840x2160 and 3840x1644
                // (heights at or above 1644), while 1920x1080 stays.
                HardwarePlatform.SDM845, HardwarePlatform.SM8150, HardwarePlatform.SM7250, HardwarePlatform.ALISHAN ->
                    resultSet.removeIf {
                        it.height >= 1644
                    }
                else -> {}
            }
        }
        return resultSet
    }


    // Called when closing capture session.
    @AccessOnCameraDeviceThread()
    override fun onClosingCaptureSession(cameraDevice: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        // A failure from super is returned at once. When the camcorder is disabled the result is
        // NONE, and the base handling stands alone.
        val presetOperation = super.onClosingCaptureSession(cameraDevice, captureSession, params)
        if (presetOperation == OperationResult.FAILED)
            return OperationResult.FAILED

        if (!isEnabled)
            return OperationResult.NONE

        // The end-of-stream capture is only sent when recording started in this preview session.
        if (params.extras.get(EXTRA_HAS_RECORDED) == true) {
            // Add delay for stop repeating for some devices.
            val stopRepeatingDelay = FEATURE_STOP_REPEATING_WHEN_CLOSING_CAPTURE_SESSION_DELAY.getLong()
            // Both conditions are required. For example, a feature value of 200 together with a
            // preview state of STOPPING at stop time sleeps 200 ms on this thread.
            if (stopRepeatingDelay > 0 && params.extras.get(EXTRA_REQUIRED_DELAY_CLOSING_SESSION) == true) {
                Log.d(TAG, "onClosingCaptureSession() - Delay $stopRepeatingDelay ms for stop repeating")
                Thread.sleep(stopRepeatingDelay)
            }

            // Capture EOS.
            val eosStartTime = System.currentTimeMillis()
            // The request is posted, then frame.push() waits until one of the three callback
            // outcomes posts frame.pop(). Completion, failure and drop all end the wait.
            with(Dispatcher.current) {
                val frame = Dispatcher.Frame()
                val callback = object : DroppableCaptureCallback() {
                    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                        Log.d(TAG, "onCaptureCompleted() - Capture EOS completed")
                        // post runs on Dispatcher.current, captured by with, which is the
                        // dispatcher that pushed the frame.
                        post { frame.pop() }
                    }

                    override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                        Log.w(TAG, "onCaptureFailed() - Capture EOS failed")
                        post { frame.pop() }
                    }

                    override fun onDropped() {
                        Log.w(TAG, "onDropped() - Capture EOS dropped")
                        post { frame.pop() }
                    }
                }

                // The capture is issued from the camcorder's own dispatcher, not from the current
                // thread.
                this@OPTimeLapseCamcorderImpl.dispatcher.post {
                    core.requestSinglePreviewCapture(callback) {
                        // Every platform gets end-of-stream set to 1. The stop-recording key is
                        // only added on SM8150 and older platforms.
                        it[KEY_RECORDING_END_OF_STREAM] = 1.toByte()
                        if (HardwarePlatform.current <= HardwarePlatform.SM8150)
                            it[KEY_STOP_RECORDING] = 1.toByte()
                        OperationResult.SUCCEEDED
                    }
                }

                // Blocks here until a callback posts pop, so the timing log below measures the
                // end-of-stream round trip.
                frame.push()
            }
            Log.d(TAG, "onClosingCaptureSession() - Spent ${System.currentTimeMillis() - eosStartTime} ms for capturing EOS")
        }
        // Stop repeating first.
        captureSession.stopRepeatingSafely()

        // In-flight captures are aborted on SM8250 and later, or when nothing was recorded, and
        // only if the video stream is not part of the preview. For example, on SM8150 after a
        // recording nothing is aborted.
        if ((HardwarePlatform.current >= HardwarePlatform.SM8250 || params.extras.get(EXTRA_HAS_RECORDED) != true) && !this.includeVideoStreamInPreview) {
            captureSession.abortCapturesSafely()
        }
        return OperationResult.SUCCEEDED
    }


    // Called to prepare parameters for capture decision processing.
    @AccessOnDependencyThread()
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // When disabled, NONE is returned and the processing params are left untouched.
        if (!isEnabled)
            return OperationResult.NONE

        processingParams.putString("CaptureMode", "Time-lapse")
        return OperationResult.SUCCEEDED
    }


    // Called to prepare capture request.
    @AccessOnDependencyThread()
    override fun onPrepareCaptureRequest(cameraDevice: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // Checks run in order: when disabled, super is never called; a failure from super is
        // passed on; otherwise the stabilization mode is written over the builder.
        return when {
            !isEnabled -> OperationResult.NONE
            super.onPrepareCaptureRequest(cameraDevice, params, captureRequestBuilder) == OperationResult.FAILED -> OperationResult.FAILED
            else -> {
                applyCaptureRequest(captureRequestBuilder)
                OperationResult.SUCCEEDED
            }
        }
    }


    // Called to prepare details of capture session.
    @AccessOnDependencyThread()
    override fun onPrepareCaptureSessionParams(cameraDevice: CameraDevice, params: Camera.PreviewParams, inputStreamInfo: InputStreamInfo?, outputStreamInfoList: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {
        // Follows the same order as onPrepareCaptureRequest, applied to the session parameters
        // builder.
        return when {
            !isEnabled -> OperationResult.NONE
            super.onPrepareCaptureSessionParams(cameraDevice, params, inputStreamInfo, outputStreamInfoList, paramsBuilder) == OperationResult.FAILED -> OperationResult.FAILED
            else -> {
                applyCaptureRequest(paramsBuilder)
                OperationResult.SUCCEEDED
            }
        }
    }


    // Called to prepare parameters of capture summary.
    @AccessOnDependencyThread()
    override fun onPrepareCaptureSummary(cameraDevice: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        super.onPrepareCaptureSummary(cameraDevice, params, captureRequest, summaryBuilder)
        // The summary changes only while the camcorder is enabled. A JPEG output stream, if any,
        // marks the capture as having no offline processing.
        if (isEnabled) {
            val jpegStreamInfo = outputStreams.firstOrNull { it.format == ImageFormat.JPEG }
            if (jpegStreamInfo != null)
                summaryBuilder.set(Camera.SUMMARY_HAS_OFFLINE_PROCESSING, false)
        }
    }


    // Called when preparing MediaRecorder.
    @AccessOnWorkerThread
    override fun onPrepareMediaRecorder(recorder: MediaRecorder, params: CamcorderImpl.InternalRecordingParams): Boolean {
        // A failure in the base preparation stops recording setup. On devices where isSupportedOS1
        // is false, no title is set.
        if (!super.onPrepareMediaRecorder(recorder, params))
            return false
        if (!Device.isSupportedOS1())
            return true

        // Title selects the destination gallery: 8 for time-lapse, combined with 1 for front camera or 0 for back camera.
        Log.d(TAG, "onPrepareMediaRecorder() - Prepare time lapse media recorder with allies1 gallery")
        // For example, the front camera gives 9 and the back camera gives 8.
        val cameraTitleInfo = 8 or (if (camera.isFrontCamera) 1 else 0)

        // A failure to set the title is only logged, and true is still returned, so recording goes
        // ahead.
        if (!recorder.setTitle("${PREFIX_ALLIES1}_${cameraTitleInfo}")) {
            Log.w(TAG, "onPrepareMediaRecorder() - Fail to set title")
        }

        return true
    }


    // Called to prepare preview capture request.
    @AccessOnDependencyThread()
    override fun onPreparePreviewCaptureRequest(cameraDevice: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // Uses the same three-way order as onPrepareCaptureRequest, for the repeating preview
        // request.
        return when {
            !isEnabled -> OperationResult.NONE
            super.onPreparePreviewCaptureRequest(cameraDevice, params, captureRequestBuilder) == OperationResult.FAILED -> OperationResult.FAILED
            else -> {
                applyCaptureRequest(captureRequestBuilder)
                OperationResult.SUCCEEDED
            }
        }
    }


    // Called when preparing to start preview.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(previewStartHandle: Handle, cameraDevice: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // Stored before super runs, so callbacks fired during preview start can already write to
        // its extras.
        previewParams = params
        return super.onPrepareStartingPreview(previewStartHandle, cameraDevice, params)
    }


    // Called before stopping camcorder.
    @AccessOnDependencyThread
    override fun onPrepareStopping(previewStartHandle: Handle, recorder: MediaRecorder, previewStopped: Boolean): OperationResult {
        // The delay flag is true only when the last recorded preview state is STOPPING. It is
        // overwritten on every stop, so a stale true does not carry over. Returns SUCCEEDED
        // without calling super.
        previewParams?.extras?.set(EXTRA_REQUIRED_DELAY_CLOSING_SESSION, previewParams?.extras?.get(EXTRA_PREVIEW_STATE) == OperationState.STOPPING)
        return OperationResult.SUCCEEDED
    }


    // Called when state of preview has been changed.
    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        // Super is always notified first. The state is stored in extras only while the camcorder
        // is enabled.
        super<TimeLapseCamcorderImpl>.onPreviewStateChanged(prevState, newState)

        if (!get(Camcorder.PROP_IS_CAMCORDER_ENABLED))
            return

        previewParams?.extras?.set(EXTRA_PREVIEW_STATE, newState)
    }


    // Called to select capture session type.
    @AccessOnDependencyThread()
    override fun onSelectCaptureSessionType(cameraDevice: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        return when {
            !get(Camcorder.PROP_IS_CAMCORDER_ENABLED) -> OperationResult.NONE
            // A different type already chosen by another handler causes FAILED. A null value, or
            // the same value again, leads to the time-lapse type being set.
            sessionTypeRef.get() != null && sessionTypeRef.get() != OP_SESSION_TYPE_TIME_LAPSE -> OperationResult.FAILED
            else -> {
                Log.d(TAG, "onSelectCaptureSessionType() - Change session type to $OP_SESSION_TYPE_TIME_LAPSE")
                sessionTypeRef.set(OP_SESSION_TYPE_TIME_LAPSE)
                OperationResult.SUCCEEDED
            }
        }
    }


    // Set property.
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, newValue: TValue): Boolean = when (key) {
        Camcorder.PROP_IS_CAMCORDER_ENABLED -> {
            // Handle bookkeeping happens only when super accepts the change. The return value
            // mirrors super's result.
            val generalResult = super.set(key, newValue as Boolean)
            if (generalResult) {
                when {
                    // Disabling closes the handle. Enabling asks for a new one only when OpenGL
                    // output is used and no valid handle is held, so enabling twice does not take
                    // a second handle.
                    !(newValue as Boolean) -> previewFrameCallbackDisabler = previewFrameCallbackDisabler.close()
                    useOpenGLPreviewOutput && previewFrameCallbackDisabler.isInvalid ->
                        previewFrameCallbackDisabler = core.disablePreviewFrameCallback()
                }
                true
            } else {
                false
            }
        }
        else -> super.set(key, newValue)
    }
}
