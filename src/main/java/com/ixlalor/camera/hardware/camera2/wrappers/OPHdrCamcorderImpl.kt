/*
 * Provides HDR video recording for Camera2 cameras, built by Builder only on platforms from SM8250
 * that report the HDR video characteristic and are not in service mode. While the camcorder is
 * enabled, it claims its own capture session type, sets the stabilization mode on preview and
 * still requests, and holds handles that turn off capture decision, zoom and, optionally, the
 * preview frame callback. The extras of the last started preview's params carry state between
 * callbacks: whether recording happened, the latest preview state and whether closing must be
 * delayed. onPrepareStartingPreview must run before the other callbacks can write to those extras.
 * onClosingCaptureSession reads them to decide whether to wait for an end-of-stream capture before
 * it stops and aborts the session's captures.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.DroppableCaptureCallback
import com.ixlalor.camera.next.hardware.camera2.abortCapturesSafely
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.stopRepeatingSafely
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.threading.Dispatcher
import com.ixlalor.util.Feature
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.ExtraKey
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * HDR video recording component based on Camera2.
 * Feature requirement: QBC HDR video
 */
class OPHdrCamcorderImpl(camera: Camera2) : CamcorderImpl(camera), CaptureDecisionHandler, HdrCamcorder, StreamConfigSelector  {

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


    /**
     * Builder of HDR video recording component.
     */
    class Builder : AbstractCameraInterfaceBuilder<OPHdrCamcorderImpl>(OPHdrCamcorderImpl::class.java) {

        // Build new component.
        override fun build(camera: Camera): OPHdrCamcorderImpl? {
            // check qbc hdr video supported or not
            if (HardwarePlatform.current >= HardwarePlatform.SM8250 && camera is Camera2 && camera is OPCameraCore) {
                // not available in service mode
                if (camera.onePlusCamera.isServiceMode) {
                    // Service mode yields no component, so the camera runs without HDR video
                    // recording.
                    return null
                }
                // check QBC HDR video support
                if (camera.persistentCache.getBoolean(CACHE_KEY_IS_QBC_HDR_VIDEO_SUPPORTED) ?:
                    (camera.characteristics.get(KEY_IS_QBC_HDR_VIDEO_SUPPORTED, 0) != 0).also {
                        // The characteristic is read only when the persistent cache holds no
                        // value, and the result is cached so later builds skip the query; a
                        // missing characteristic reads as 0, which counts as unsupported.
                        camera.persistentCache.set(CACHE_KEY_IS_QBC_HDR_VIDEO_SUPPORTED, it)
                    }
                ) {
                    return OPHdrCamcorderImpl(camera)
                }
            }
            // Reached when the platform is below SM8250, when the camera is not both Camera2 and
            // OPCameraCore, or when support is reported false.
            return null
        }

    }

    // Static.
    companion object {

        /**
         * the private key in camera characteristics key to define if qbc hdr video is supported.
         * see [Builder]
         */
        private val KEY_IS_QBC_HDR_VIDEO_SUPPORTED = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "IsQBCHDRVideoSupported", Int::class.java)

        /**
         * Removing video frame delay time in millis of 30fps recording.
         */
        private val FEATURE_VIDEO_FRAME_30FPS_DELAY_TIME = Feature.create("OPNormalCamcorder.VideoFrame30FpsDelayTime")
        /**
         * Removing video frame delay time in millis of 60fps recording.
         */
        private val FEATURE_VIDEO_FRAME_60FPS_DELAY_TIME = Feature.create("OPNormalCamcorder.VideoFrame60FpsDelayTime")

        /*
        * Cache keys
        * */
        private const val CACHE_KEY_IS_QBC_HDR_VIDEO_SUPPORTED = "OPHdrCamcorderImpl.IsQbcHdrVideoSupported"
        /*
        * Enable standard video stabilization mode.
        * */
        private val FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION = Feature.create("OPHdrCamcorder.EnableStandardVideoStabilization")

        /**
         * Cache entry under which isPreviewFrameCallbackSupported keeps the realtime YUV flag once
         * it has been read from characteristics.
         */
        private const val CACHE_KEY_IS_RT_YUV_SUPPORTED = "OPCamcorderImpl.IsRealtimeYuvSupported"
        /**
         * Read through useOpenGLPreviewOutput; when true, enabling the camcorder also disables the
         * core's preview frame callback.
         */
        private val FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT = Feature.create("OPHdrCamcorder.UseOpenGLPreviewOutput")
        /**
         * Milliseconds to sleep in onClosingCaptureSession before the end-of-stream capture,
         * applied only when positive and only when the stop happened while the preview was
         * stopping.
         */
        private val FEATURE_STOP_REPEATING_WHEN_CLOSING_CAPTURE_SESSION_DELAY = Feature.create("OPCamcorder.StopRepeatingWhenClosingCaptureSessionDelay")

        /*
         * Extra key to indicate whether the session has been recorded or not.
         * */
        private val EXTRA_HAS_RECORDED = ExtraKey.create("OPHdrCamcorder.HasRecorded", Boolean::class.java)

        /**
         * Latest preview state, written by onPreviewStateChanged while enabled and read by
         * onPrepareStopping.
         */
        private val EXTRA_PREVIEW_STATE = ExtraKey.create("OPHdrCamcorder.PreviewState", OperationState::class.java)

        /**
         * Set by onPrepareStopping and read by onClosingCaptureSession to gate the delay.
         */
        private val EXTRA_REQUIRED_DELAY_CLOSING_SESSION = ExtraKey.create("OPHdrCamcorder.RequiredDelayClosingSession", Boolean::class.java)

        /**
         * Any nonzero value means supported; a missing characteristic reads as 0.
         */
        private val KEY_IS_REALTIME_YUV_SUPPORTED = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "isSupportVideoWithRtYuv", Int::class.java)

        /*
        * End of stream key
        * */
        internal val KEY_RECORDING_END_OF_STREAM =
            newCaptureRequestKey("org.quic.camera.recording.endOfStream", Byte::class.java)

        /*
        * Stop Recording key
        * */
        internal val KEY_STOP_RECORDING =
            newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "stopRecording", Byte::class.java)

        /*
        * Capture session type for HDR video.
        * */
        private const val SESSION_TYPE_VIDEO_HDR = 0xf01e

        private const val TIME_OUT_FOR_SETTING = 3000L

    }

    /**
     * Evaluated on every read, so a feature change is seen at the next enable.
     */
    @ThreadSafe
    override val useOpenGLPreviewOutput: Boolean get() = FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT.isTrue

    /**
     * Params of the most recent preview start, whose extras hold the state shared by the callbacks
     * below; while null, every extras read or write is skipped.
     */
    private var previewParams: PreviewParams? = null
    /**
     * Holds the handles taken on enable; INVALID means none are held, which keeps a repeated
     * enable from building a second set.
     */
    private var disablingHandleSet = Handle.INVALID
    private var enablingHandleSet = Handle.INVALID

    // camcorder is enabled. disable other feature.
    private var disablingCaptureDecisionHandle = Handle.INVALID

    @ThreadSafe
    override val isVideoSnapshotEnabled = true

    /**
     * Computed once at construction, from the cache when present, else from the characteristic,
     * with the result written back to the cache.
     */
    @ThreadSafe
    override val isPreviewFrameCallbackSupported = (core as OPCameraCore).persistentCache.getBoolean(CACHE_KEY_IS_RT_YUV_SUPPORTED)
            ?: (characteristics.get(KEY_IS_REALTIME_YUV_SUPPORTED, 0) != 0).also {
                (core as OPCameraCore).persistentCache.set(CACHE_KEY_IS_RT_YUV_SUPPORTED, it)
            }

    /**
     * Apply video stabilization mode component within of OPCamcoder.
     */
    @AccessOnDependencyThread
    private fun applyCaptureRequest(captureRequestBuilder: CaptureRequestBuilder) {
        // Used for both preview and still requests, so both carry the same mode; the mode is set
        // explicitly to OFF rather than left unset.
        if (FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION.isTrue) {
            captureRequestBuilder[CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE] =
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON
        } else {
            captureRequestBuilder[CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE] =
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
        }
    }

    /**
     * Capture end of stream and stop repeating before closing capture session.
     */
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams): OperationResult {
        // super
        if (super.onClosingCaptureSession(device, captureSession, params) == OperationResult.FAILED) {
            // A base failure ends the sequence here, with no end-of-stream capture and no stop of
            // repeating requests.
            return OperationResult.FAILED
        }
        // check state
        if (!this.isEnabled) {
            // When disabled, closing is left entirely to the base class and NONE reports that
            // nothing was done.
            return OperationResult.NONE
        }
        // check whether camcorder has recorded or not
        if (params.extras.get(EXTRA_HAS_RECORDED) == true) {
            // delay before capturing EOS
            FEATURE_STOP_REPEATING_WHEN_CLOSING_CAPTURE_SESSION_DELAY.getLong().let { time ->
                if (time > 0 && params.extras.get(EXTRA_REQUIRED_DELAY_CLOSING_SESSION) == true) {
                    Log.d(TAG, "onClosingCaptureSession() - Delay $time ms for stop repeating")
                    // This sleep blocks the calling camera device thread for the whole delay.
                    Thread.sleep(time)
                }
            }
            // capture EOS
            val startTime = System.currentTimeMillis()
            // Kept so that the capture callbacks, whatever thread they run on, can post the frame
            // pop back to this thread.
            val currentDispatcher = Dispatcher.current
            // Pushing this frame runs a nested dispatch loop until a callback pops it, so this
            // method waits for the end-of-stream capture to finish.
            val dispatcherFrame = Dispatcher.Frame()
            // Each of the three outcomes pops the frame, so the wait ends on completion, failure
            // or drop alike; without any one of them, push could never return.
            val captureCallback = object : DroppableCaptureCallback() {
                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    Log.d(TAG, "onCaptureCompleted() - Capture EOS completed")
                    currentDispatcher.post { dispatcherFrame.pop() }
                }

                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    Log.w(TAG, "onCaptureFailed() - Capture EOS failed")
                    currentDispatcher.post { dispatcherFrame.pop() }
                }

                override fun onDropped() {
                    Log.w(TAG, "onDropped() - Capture EOS dropped")
                    currentDispatcher.post { dispatcherFrame.pop() }
                }
            }
            // The capture is issued on the component's dispatcher, while this thread waits in the
            // frame below.
            dispatcher.post {
                this.core.requestSinglePreviewCapture(captureCallback) { request ->
                    request[KEY_RECORDING_END_OF_STREAM] = 1
                    // On SM8150 and older, the stop recording key is sent together with the
                    // end-of-stream key.
                    if (HardwarePlatform.current <= HardwarePlatform.SM8150) {
                        request[KEY_STOP_RECORDING] = 1
                    }
                    OperationResult.SUCCEEDED
                }
            }
            // Returns only after one of the callbacks has popped the frame; the time spent waiting
            // is then logged.
            dispatcherFrame.push()
            val spentTime = System.currentTimeMillis() - startTime
            Log.d(TAG, "onClosingCaptureSession() - Spent $spentTime ms for capturing EOS")
        }
        // stop repeating
        captureSession.stopRepeatingSafely()
        // abort captures, except on platforms before SM8250 when the video has been recorded
        if (HardwarePlatform.current >= HardwarePlatform.SM8250 || params.extras.get(EXTRA_HAS_RECORDED) != true) {
            // For example, SM8150 after a recording skips the abort, while SM8250 or newer aborts
            // in every case, and so does any platform when nothing was recorded.
            captureSession.abortCapturesSafely()
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Only marks the processing as video mode while enabled; otherwise NONE leaves the parameters
     * untouched.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // check state
        if (!this.isEnabled) {
            return OperationResult.NONE
        }
        // set parameters
        processingParams.putString("CaptureMode", "Video")
        return OperationResult.SUCCEEDED
    }

    /**
     * The base result is passed through unchanged; stabilization is added only while enabled.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // super
        val result = super.onPrepareCaptureRequest(device, params, captureRequestBuilder)
        if (result == OperationResult.FAILED) {
            return OperationResult.FAILED
        }
        // check state
        if (!this.isEnabled) {
            return result
        }
        this.applyCaptureRequest(captureRequestBuilder)
        return result
    }

    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // super
        val result = super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
        if (result == OperationResult.FAILED) {
            return OperationResult.FAILED
        }
        // check state
        if (!this.isEnabled) {
            return result
        }
        // apply
        applyCaptureRequest(captureRequestBuilder)
        // When enabled, any non-failed base result becomes SUCCEEDED, so a NONE from the base
        // turns into SUCCEEDED here.
        return OperationResult.SUCCEEDED
    }

    init {
        // setup initial states
        addCallback(Camcorder.PROP_CAMCORDER_STATE) { _, _, args ->
            if (args.newValue == Camcorder.State.RECORDING) {
                // Marks the current preview session as recorded, so closing it later sends the
                // end-of-stream capture; with no preview started, nothing is marked.
                this.previewParams?.extras?.set(EXTRA_HAS_RECORDED, true)
            }
        }
        addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED) { _, _, args ->
            if (args.newValue) {
                // Capture decision stays off for as long as the camcorder is enabled; closing the
                // handle on disable releases it.
                disablingCaptureDecisionHandle = (this.core as OPCameraCore).disableCaptureDecision(TAG)
            } else {
                disablingCaptureDecisionHandle.close()
            }
        }
        enablePropertyLogs(Camcorder.PROP_IS_CAMCORDER_ENABLED, 1)
    }

    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: PreviewParams): OperationResult {
        // Stored before the base call, so every later callback writes to this session's extras.
        this.previewParams = params
        return super.onPrepareStartingPreview(handle, device, params)
    }

    @AccessOnDependencyThread
    override fun onPrepareStopping(handle: Handle, recorder: MediaRecorder, callStop: Boolean): OperationResult {
        this.previewParams?.extras?.also {
            // For example, if the preview was STOPPING when the recorder stops, the flag becomes
            // true and the closing delay applies; in any other state it becomes false.
            it.set(EXTRA_REQUIRED_DELAY_CLOSING_SESSION, (it.get(EXTRA_PREVIEW_STATE) == OperationState.STOPPING))
        }
        // Only records the flag and never affects the recorder itself.
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        super.onPreviewStateChanged(prevState, newState)
        // check state
        if (!get(Camcorder.PROP_IS_CAMCORDER_ENABLED)) {
            // Preview state is tracked only while enabled, so EXTRA_PREVIEW_STATE can hold a stale
            // value from an earlier enabled period.
            return
        }
        this.previewParams?.extras?.also {
            it.set(EXTRA_PREVIEW_STATE, newState)
        }
    }

    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // check state
        if (this.isDisabled) {
            return OperationResult.NONE
        }
        // For example, null is filled with the HDR session type and succeeds, the same type
        // already set also succeeds, and any other type already set by another component fails.
        return sessionTypeRef.get()?.let {
            if (it == SESSION_TYPE_VIDEO_HDR)
                OperationResult.SUCCEEDED
            else {
                Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $it")
                OperationResult.FAILED
            }
        } ?: run {
            sessionTypeRef.set(SESSION_TYPE_VIDEO_HDR)
            OperationResult.SUCCEEDED
        }
    }

    /**
     * Sizes are offered only when the target frame rate is NaN; any numeric rate yields an empty
     * set.
     */
    @AccessOnDependencyThread
    override fun peekVideoSizes(targetFrameRate: Double): Set<Size> = if (targetFrameRate.isNaN()) setOf(Size(1920, 822), Size(1920, 1080), Size(3840, 1644), Size(3840, 2160)) else emptySet()

    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        if (key == Camcorder.PROP_IS_CAMCORDER_ENABLED) {
            // The value for this key is a Boolean, which the cast asserts.
            value as Boolean
            // Side effects run only when the base class accepted the change; a rejected set
            // returns false and changes no handles.
            return if (super.set(key, value)) {
                if (!value) {
                    // Disabling releases both handle sets; the set is rebuilt on the next enable
                    // because closing leaves it invalid.
                    this.disablingHandleSet.close()
                    this.enablingHandleSet.close()
                } else if (this.disablingHandleSet.isInvalid) {
                    // Every handle taken here is released together when the camcorder is disabled.
                    this.disablingHandleSet = HandleSet().also { handleSet ->
                        if (this.useOpenGLPreviewOutput) {
                            handleSet.addHandle(core.disablePreviewFrameCallback())
                        }
                        // Zoom is disabled only when the camera exposes a ZoomCamera interface.
                        this.asInterface(ZoomCamera::class.java)?.run {
                            handleSet.addHandle(this.disable())
                        }
                    }
                }

                true
            } else false
        } else {
            return super.set(key, value)
        }
    }

    /**
     * Get removing video frame delay time in milliseconds according to the target frame rate.
     */
    @ThreadSafe
    override val videoFrameDelayTime: Long
        get() = when {
            // Examples: NaN and 30 both use the 30fps value, 60 uses the 60fps value, and 120
            // gives 0; each feature defaults to 0 when unset.
            captureRate.isNaN() -> FEATURE_VIDEO_FRAME_30FPS_DELAY_TIME.getLong(0L)
            captureRate <= 31 -> FEATURE_VIDEO_FRAME_30FPS_DELAY_TIME.getLong(0L)
            captureRate <= 61 -> FEATURE_VIDEO_FRAME_60FPS_DELAY_TIME.getLong(0L)
            else -> 0L
        }

}
