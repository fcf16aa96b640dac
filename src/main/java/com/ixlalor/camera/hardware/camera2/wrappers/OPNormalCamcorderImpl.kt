/*
 * Extends the base normal camcorder with vendor-specific camera and recorder behaviour. Size
 * tables, an upscaled-4K rate list and a realtime-YUV flag are read once in the constructor, from
 * the persistent cache or the camera characteristics, and they drive video size, sensor mode and
 * profile selection. Capture, preview and session-parameter hooks add stabilization and a fixed
 * frame-rate range. The session-closing hook may also send an end-of-stream capture before
 * repeating stops. The media recorder hook configures Ozo audio, and the audio callbacks then push
 * zoom, width and wind-noise settings on the recorder thread. previewParams extras carry recording
 * and preview state from the state callbacks to the session-closing hook.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import android.util.Range
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.Rotation
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.emptyIntArray
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.callingPackageName
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.media.disableAudioWindNoiseReduction
import com.ixlalor.camera.media.enableAudioWindNoiseReduction
import com.ixlalor.camera.media.isOzoAudioSupported
import com.ixlalor.camera.media.setAudioFocusGain
import com.ixlalor.camera.media.setAudioFocusWidth
import com.ixlalor.camera.media.setInitialFocusParameters
import com.ixlalor.camera.media.setInitialWindNoise
import com.ixlalor.camera.media.setOzoAudioParameters
import com.ixlalor.camera.media.setOzoTuneFile
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.DroppableCaptureCallback
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.abortCapturesSafely
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.camcorder.NormalCamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.stopRepeatingSafely
import com.ixlalor.camera.next.hardware.wrappers.PreviewSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.threading.Dispatcher
import com.ixlalor.util.Feature

import java.io.File
import java.io.FileDescriptor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.HashSet

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.system.measureTimeMillis

/**
 * Normal implementation of com.ixlalor.camera.next.hardware.Camcorder.
 */
open class OPNormalCamcorderImpl(camera: Camera2) : NormalCamcorderImpl(camera), CaptureDecisionHandler, NormalCamcorder, PreviewSizesSelector<Camera2>, PreviewStateReceiver<Camera2> {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only forwards to the base implementation; callbacks registered in onBind and init stay
        // registered after this call.
        super<NormalCamcorderImpl>.onUnbind(wrappedCamera)
    }



    /**
     * Audio focus gain of Ozo audio.
     */
    private var audioFocusGain = Camcorder.PROP_AUDIO_FOCUS_GAIN.defaultValue

    // Private fields
    private val hisCamera by lazy { (this as Camera).asInterface(HyperImageStabilizationCamera::class.java) }
    /**
     * Taken from the core in the constructor and used only to read the calling package name when
     * choosing a session type.
     */
    private val onePlusCamera: OnePlusCamera
    /**
     * Set in onPrepareMediaRecorder only when Ozo audio is supported and recording is starting;
     * the apply* helpers act only while it is non-null.
     */
    private var ozoMediaRecorder: MediaRecorder? = null
    /**
     * Last params passed to onPrepareStartingPreview; its extras carry EXTRA_HAS_RECORDED,
     * EXTRA_PREVIEW_STATE and EXTRA_REQUIRED_DELAY_CLOSING_SESSION between the state callbacks and
     * onClosingCaptureSession.
     */
    private var previewParams: Camera.PreviewParams? = null
    /**
     * Looked up by reflection on first use; a null result makes onPrepareStartingPreview skip
     * sensor mode selection entirely.
     */
    private val setVendorStreamConfigModeMethod: Method? by lazy {
        try {
            CameraDevice::class.java.getMethod("setVendorStreamConfigMode", Int::class.java)
        } catch (ex: Throwable) {
            Log.w(TAG, "Failed to find CameraDevice.setVendorStreamConfigMode()", ex)
            null
        }
    }
    /**
     * Assigned at most once in onBind so the zoom callback is registered once.
     */
    private var zoomCamera: ZoomCamera? = null
    /**
     * Parsed lazily from FEATURE_CALLING_PACKAGES_TO_USE_LITE_MODE the first time a session type
     * is chosen.
     */
    private val callingPackagesToUseLiteMode: Set<String> by lazy {
        loadCallingPackagesToUseLiteMode()
    }
    /**
     * Flat triples of width, height and frame rate; peekVideoSizes reads the 60 fps entries from
     * it.
     */
    private val customHfrTable: IntArray
    /**
     * peekVideoSizes only checks its length: more than one entry adds 4K sizes for 60 fps, at
     * least one entry adds them for other rates.
     */
    private val customUpscale4KResolutionSupportedFps: IntArray
    /**
     * Obtained when the camcorder becomes enabled and closed when it becomes disabled, through the
     * callback registered in init.
     */
    private var disableCaptureDecisionHandle: Handle = Handle.INVALID
    /**
     * Valid only while the camcorder is enabled with OpenGL preview output; managed in set().
     */
    private var disablePreviewFrameCallbackHandle: Handle = Handle.INVALID
    private val previewFrameCallbackSupported: Boolean
    /**
     * Read in onPrepareStartingPreview: element 1 is used as the stride between entries, and each
     * entry from index 2 holds width, height and frame rate.
     */
    private val sensorModeTable: IntArray

    // Apply capture request parameter for both video and preview request builder.
    @AccessOnDependencyThread
    private fun applyCaptureRequest(captureRequestBuilder: CaptureRequestBuilder) {

        // video stabilization
        if (FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION.isTrue) {
            // Both branches write the key explicitly, so a builder reused from another mode never
            // keeps a stale stabilization value.
            captureRequestBuilder.set(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                Int::class.javaObjectType,
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON
            )
        } else {
            captureRequestBuilder.set(
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                Int::class.javaObjectType,
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF
            )
        }

        // An unset capture rate is NaN; it falls back to 30 so the range below is always valid.
        var captureRate = get<Double>(Camcorder.PROP_CAPTURE_RATE)
        if (captureRate.isNaN()) {
            captureRate = 30.0
        } else {
            captureRate = get(Camcorder.PROP_CAPTURE_RATE)
        }

        // Min and max are the same, pinning auto exposure to one rate. The rate is truncated, not
        // rounded: 60.0 gives Range(60, 60), while 29.97 gives Range(29, 29).
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(captureRate.toInt(), captureRate.toInt()))
    }

    // Audio zoom & Ozo audio
    @AccessOnDependencyThread
    private fun applyOzoAudioFocusWidth(audioFocusWidth: Double) {
        // Copied to a local so that the support check and the state check use one snapshot of the
        // field.
        val ozoMediaRecorder = this.ozoMediaRecorder
        if (ozoMediaRecorder != null && ozoMediaRecorder.isOzoAudioSupported()) {
            // Settings are only pushed during recording; onBind re-invokes this helper on every
            // camcorder state change, so it runs again once RECORDING is reached.
            if (camcorderState != Camcorder.State.RECORDING) {
                return
            }
            // Recorder calls run on the shared recorder thread, so the field and isEnabled are
            // read again inside the posted block in case they changed before it runs.
            CamcorderImpl.recorderThread.dispatcher.post {
                if (isEnabled) {
                    this.ozoMediaRecorder?.setAudioFocusWidth(audioFocusWidth)
                    Log.d(TAG, "applyOzoAudioFocusWidth() - Set Ozo audio focus width: $audioFocusWidth")
                }
            }
        }
    }

    /**
     * Same gating as applyOzoAudioFocusWidth: a supported recorder and the RECORDING state, then
     * the actual call is posted to the recorder thread.
     */
    @AccessOnDependencyThread
    private fun applyOzoAudioWnr(isWindNoiseReductionEnabled: Boolean) {
        val ozoMediaRecorder = this.ozoMediaRecorder
        if (ozoMediaRecorder != null && ozoMediaRecorder.isOzoAudioSupported()) {
            if (camcorderState != Camcorder.State.RECORDING) {
                return
            }
            // The flag is captured at post time; unlike the width and gain helpers, this block
            // does not re-check isEnabled.
            CamcorderImpl.recorderThread.dispatcher.post {
                if (isWindNoiseReductionEnabled) {
                    this.ozoMediaRecorder?.enableAudioWindNoiseReduction()
                    Log.d(TAG, "applyAudioWnr() - Enable Ozo audio wind noise reduction")
                } else {
                    this.ozoMediaRecorder?.disableAudioWindNoiseReduction()
                    Log.d(TAG, "applyAudioWnr() - Disable Ozo audio wind noise reduction")
                }
            }
        }
    }

    /**
     * Pushes the current audioFocusGain to the recorder, gated by the same recorder and state
     * checks as the other helpers.
     */
    @AccessOnDependencyThread
    private fun applyOzoAudioZoom() {

        val ozoMediaRecorder = this.ozoMediaRecorder
        if (ozoMediaRecorder != null && ozoMediaRecorder.isOzoAudioSupported()) {
            if (camcorderState != Camcorder.State.RECORDING) {
                return
            }
            CamcorderImpl.recorderThread.dispatcher.post {
                // Gain is applied only while the camcorder is enabled and the focus feature is on,
                // checked on the recorder thread at run time.
                if (isEnabled && FEATURE_ENABLE_OZO_AUDIO_FOCUS.isTrue) {
                    this.ozoMediaRecorder?.setAudioFocusGain(audioFocusGain)
                    Log.d(TAG, "applyOzoAudioZoom() - Set Ozo audio focus gain: $audioFocusGain")
                }
            }
        }
    }

    /**
     * Computes audio zoom activation on demand instead of storing it; all other keys go to the
     * base class.
     */
    @AccessOnDependencyThread
    override fun <TValue> get(key: PropertyKey<TValue>): TValue {
        @Suppress("UNCHECKED_CAST")
        return when (key) {
            // True only if all of these hold: the camcorder is enabled, a recorder with Ozo
            // support is attached, the zoom feature is not off, recording is in progress and the
            // gain is above 0.0.
            Camcorder.PROP_IS_AUDIO_ZOOM_ACTIVATED -> (!isDisabled && isAudioZoomSupported && ozoMediaRecorder?.isOzoAudioSupported() == true && !FEATURE_ENABLE_OZO_AUDIO_ZOOM.isFalse && camcorderState == Camcorder.State.RECORDING && audioFocusGain > 0.0) as TValue
            else -> super.get(key)
        }
    }

    /**
     * Constant, so audio zoom is always reported as supported regardless of the recorder.
     */
    @ThreadSafe
    override val isAudioZoomSupported: Boolean = true

    /**
     * Backed by the realtime-YUV flag cached in the constructor.
     */
    @ThreadSafe
    override val isPreviewFrameCallbackSupported: Boolean
        get() = previewFrameCallbackSupported

    /**
     * Audio width and wind-noise settings are read from features once per bind and captured by the
     * callbacks below.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<NormalCamcorderImpl>.onBind(wrappedCamera)

        // update zoom camera
        val audioFocusWidth = FEATURE_OZO_AUDIO_FOCUS_WIDTH.getDouble(100.0)
        val isWnrEnabled = FEATURE_ENABLE_OZO_AUDIO_WIND_NOISE_REDUCTION.getBoolean()
        // The null check keeps a second bind from adding a second zoom listener; if the camera has
        // no ZoomCamera interface, zoomCamera stays null.
        if (this.zoomCamera == null && FEATURE_ENABLE_OZO_AUDIO_ZOOM.isTrue) {
            this.zoomCamera = (this as Camera).asInterface(ZoomCamera::class.java)?.also {
                // Each zoom change re-pushes all three audio settings; the helpers themselves do
                // nothing unless recording.
                it.addCallback(ZoomCamera.PROP_ZOOM) { _, _, _ ->
                    this.applyOzoAudioFocusWidth(audioFocusWidth)
                    this.applyOzoAudioWnr(isWnrEnabled)
                    this.applyOzoAudioZoom()
                }
            }
        }

        // apply audio properties when camcorder state changes
        if (FEATURE_ENABLE_OZO_AUDIO_ZOOM.isTrue) {
            // Covers the transition into RECORDING, when the recorder becomes usable, so the audio
            // settings are applied without waiting for a zoom change.
            this.addCallback(Camcorder.PROP_CAMCORDER_STATE) { _, _, _ ->
                this.applyOzoAudioFocusWidth(audioFocusWidth)
                this.applyOzoAudioWnr(isWnrEnabled)
                this.applyOzoAudioZoom()
            }
        }

    }

    /**
     * Closes a session after recording by first sending a one-shot end-of-stream request and
     * blocking until it completes, fails or is dropped; then it stops repeating and may abort.
     */
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        // supersede
        if (super<NormalCamcorderImpl>.onClosingCaptureSession(device, captureSession, params) == OperationResult.FAILED) {
            // A base failure wins; nothing below runs.
            return OperationResult.FAILED
        }
        // not enabled
        if (!isEnabled) {
            // When disabled the session is left for other implementations to close.
            return OperationResult.NONE
        }
        // capture EOS after recording
        if (params.extras.get(EXTRA_HAS_RECORDED) == true) {
            // delay time
            val delay = FEATURE_STOP_REPEATING_WHEN_CLOSING_CAPTURE_SESSION_DELAY.getLong()
            // Delays only if onPrepareStopping saw the preview already STOPPING when recording
            // stopped, and only for a positive feature value.
            if (delay > 0 && params.extras.get(EXTRA_REQUIRED_DELAY_CLOSING_SESSION) == true) {
                Log.d(TAG, "onClosingCaptureSession() - Delay $delay ms for stop repeating")
                // Blocks the calling thread for the whole delay before the EOS capture is sent.
                Thread.sleep(delay)
            }
            // wait for capturing EOS
            val currentDispatcher = Dispatcher.current
            // The three callbacks each post frame.pop() back to this dispatcher; with one of them
            // always firing, the wait below cannot outlive the request.
            val frame = Dispatcher.Frame()
            // The callback may arrive on a camera thread, so it only posts work back rather than
            // touching the frame directly.
            val receiver = object : DroppableCaptureCallback() {
                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    Log.d(TAG, "onCaptureCompleted() - Capture EOS completed")
                    currentDispatcher.post { frame.pop() }
                }
                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    Log.w(TAG, "onCaptureFailed() - Capture EOS failed")
                    currentDispatcher.post { frame.pop() }
                }
                override fun onDropped() {
                    Log.w(TAG, "onDropped() - Capture EOS dropped")
                    currentDispatcher.post { frame.pop() }
                }
            }
            // Measures how long the EOS request held up session closing, for the log below.
            val lockTime = measureTimeMillis {
                // The request is posted rather than issued inline, then frame.push() waits here
                // until the callback posts frame.pop().
                dispatcher.post {
                    core.requestSinglePreviewCapture(receiver, preparationCallback = { builder: CaptureRequestBuilder ->
                        builder.set(KEY_RECORDING_END_OF_STREAM, Byte::class.javaObjectType, 1.toByte())
                        builder.set(KEY_STOP_RECORDING, Byte::class.javaObjectType, 1.toByte())
                        OperationResult.SUCCEEDED
                    })
                }
                // Returns once pop() runs; the log below reports the elapsed time.
                frame.push()
            }
            // Logged on the first closing after a recording; EXTRA_HAS_RECORDED stays set in these
            // extras.
            Log.d(TAG, "onClosingCaptureSession() - Spent $lockTime ms for capturing EOS")
        }
        // stop repeating
        captureSession.stopRepeatingSafely()
        // Aborting in-flight captures is skipped when the video stream is part of the preview.
        // Otherwise it happens on SM8250 or later platforms, or on any platform when no recording
        // took place; older platforms after recording only stop repeating.
        if ((HardwarePlatform.current >= HardwarePlatform.SM8250 || params.extras.get(EXTRA_HAS_RECORDED) != true)
            && !includeVideoStreamInPreview) {
            // abort
            captureSession.abortCapturesSafely()
        }
        // Reported as handled whether or not the EOS capture succeeded.
        return OperationResult.SUCCEEDED
    }

    // Implementations of CaptureDecisionHandler
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // not enabled
        if (!isEnabled) {
            // NONE lets other handlers decide when the camcorder is not active.
            return OperationResult.NONE
        }

        // Tags the decision processing with the video mode so downstream processing can tell it
        // from still capture.
        processingParams.putString("CaptureMode", "Video")

        // The selectedUnit set is left untouched.
        return OperationResult.SUCCEEDED
    }

    /**
     * The base builder runs first, then the video settings overwrite the stabilization and
     * frame-rate keys.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {

        // supersede
        val result = super<NormalCamcorderImpl>.onPrepareCaptureRequest(device, params, captureRequestBuilder)
        if (result == OperationResult.FAILED) {
            // Base failures propagate unchanged.
            return OperationResult.FAILED
        }
        else if (!isEnabled) {
            // When disabled, the base result is returned as is, so a NONE or SUCCEEDED from the
            // base is kept.
            return result
        }
        else {
            // Same keys as the preview and session-parameter paths, so still captures use the same
            // AE rate range as the video stream.
            applyCaptureRequest(captureRequestBuilder)
            return OperationResult.SUCCEEDED
        }
    }
    /**
     * Unlike the request hooks, the enabled check comes before the base call, so the base session
     * parameters are not built at all while disabled.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, inputStream: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {

        // not enabled
        if (!isEnabled) {
            return OperationResult.NONE
        }
        else
        {
            // supersede
            if (super<NormalCamcorderImpl>.onPrepareCaptureSessionParams(
                    device,
                    params,
                    inputStream,
                    outputStreams,
                    paramsBuilder) == OperationResult.FAILED) {
                return OperationResult.FAILED
            }
            // Session parameters carry the stabilization mode and fps range so the session is
            // configured for them from the start.
            applyCaptureRequest(paramsBuilder)
            return OperationResult.SUCCEEDED
        }
    }

    /**
     * The base summary is always filled; the JPEG check below only adds to it when enabled.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        // supersede

        super<NormalCamcorderImpl>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

        if (isEnabled)
        {
            // check offline processing
            if (outputStreams.firstOrNull { it.format == ImageFormat.JPEG } != null) {
                // A JPEG output stream in a video session means no offline processing is expected
                // for this capture.
                summaryBuilder.set(Camera.SUMMARY_HAS_OFFLINE_PROCESSING, false)
            }
        }


    }

    /**
     * Preview requests get the same stabilization and fixed fps range as video requests so both
     * streams run at one rate.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // supersede
        val result = super<NormalCamcorderImpl>.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
        if (result == OperationResult.FAILED) {
            // A failed base preparation stops here without adding video settings.
            return OperationResult.FAILED
        }
        else if (!isEnabled) {
            return result
        }
        else {
            applyCaptureRequest(captureRequestBuilder)
            return OperationResult.SUCCEEDED
        }


    }

    /**
     * Attaches Ozo audio settings to a recorder before it starts; every early return keeps the
     * base configuration and reports success.
     */
    @AccessOnWorkerThread
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    override fun onPrepareMediaRecorder(mediaRecorder: MediaRecorder, params: CamcorderImpl.InternalRecordingParams): Boolean {
        // supersede
        if (!super<NormalCamcorderImpl>.onPrepareMediaRecorder(mediaRecorder, params)) {
            // The base preparation decides first; false here means the recorder must not be used.
            return false
        }
        // check for disabled feature
        else if (FEATURE_ENABLE_OZO_AUDIO_ZOOM.isFalse) {
            // The feature switch overrides recorder capability; ozoMediaRecorder stays unset so no
            // audio settings are pushed later.
            return true
        }
        // not OZO audio
        else if (!mediaRecorder.isOzoAudioSupported()) {
            Log.d(TAG, "onPrepareMediaRecorder() - Ozo audio is not supported")
            return true
        }
        // not starting
        else if (camcorderState != Camcorder.State.PRESTARTING && camcorderState != Camcorder.State.STARTING) {
            // Only the start-up states configure audio; a recorder prepared at any other time is
            // left alone.
            return true
        }
        Log.d(TAG, "onPrepareMediaRecorder() - Prepare media recorder with Ozo audio")
        // Stored before the settings are applied so the apply* helpers can reach it once recording
        // starts.
        this.ozoMediaRecorder = mediaRecorder
        // set device ID
        val ozoAudioDeviceId = when (this.lensFacing) {
            CameraInfo.LensFacing.BACK -> when (get(Camera.PROP_CAPTURE_ROTATION)) {
                Rotation.INVERSE_LANDSCAPE -> FEATURE_OZO_AUDIO_DEVICE_ID_INVERSE_LANDSCAPE_BACK.getString()
                Rotation.INVERSE_PORTRAIT -> FEATURE_OZO_AUDIO_DEVICE_ID_PORTRAIT_BACK.getString()
                Rotation.LANDSCAPE -> FEATURE_OZO_AUDIO_DEVICE_ID_LANDSCAPE_BACK.getString()
                Rotation.PORTRAIT -> FEATURE_OZO_AUDIO_DEVICE_ID_PORTRAIT_BACK.getString()
                else -> FEATURE_OZO_AUDIO_DEVICE_ID_PORTRAIT_BACK.getString()
            }
            else -> when (get(Camera.PROP_CAPTURE_ROTATION)) {
                Rotation.INVERSE_LANDSCAPE -> FEATURE_OZO_AUDIO_DEVICE_ID_INVERSE_LANDSCAPE_FRONT.getString()
                Rotation.INVERSE_PORTRAIT -> FEATURE_OZO_AUDIO_DEVICE_ID_PORTRAIT_FRONT.getString()
                Rotation.LANDSCAPE -> FEATURE_OZO_AUDIO_DEVICE_ID_LANDSCAPE_FRONT.getString()
                Rotation.PORTRAIT -> FEATURE_OZO_AUDIO_DEVICE_ID_PORTRAIT_FRONT.getString()
                else -> FEATURE_OZO_AUDIO_DEVICE_ID_PORTRAIT_FRONT.getString()
            }
        } ?: throw IllegalStateException("Ozo audio device ID is null")
        // The second argument is passed as-is to setOzoAudioParameters.
        mediaRecorder.setOzoAudioParameters(ozoAudioDeviceId, 3)
        // An unset device ID never reaches this line; the elvis above throws
        // IllegalStateException.
        Log.d(TAG, "onPrepareMediaRecorder() - Ozo audio device ID: $ozoAudioDeviceId")
        // wind noise reduction - set initial value before start
        mediaRecorder.setInitialWindNoise(true)
        // audio focus parameters - set initial values before start
        mediaRecorder.setInitialFocusParameters(0.0, 0.0, 0.0, 100.0, 100.0)
        // These starting values are sent before start; the live width and gain are pushed later by
        // the apply* helpers.
        Log.d(TAG, "onPrepareMediaRecorder() - Ozo audio initial focus parameters: 0.0, 0.0, 0.0, 100.0, 100.0")
        // tune file
        if (FEATURE_ENABLE_OZO_TUNE.isTrue) {
            Log.d(TAG, "onPrepareMediaRecorder() - Ozo audio tune is enabled")
            // The tune file sits next to the video by swapping the suffix: "/dir/VID.mp4" becomes
            // "/dir/VID.ozotune". A target that does not end in "mp4" only gets "ozotune"
            // appended, and other target types yield null.
            val videoFilePath = params.outputTarget?.let { outputTarget ->
                when (outputTarget) {
                    is File, is FileDescriptor -> outputTarget.toString().removeSuffix("mp4") + "ozotune"
                    is String -> outputTarget.removeSuffix("mp4") + "ozotune"
                    else -> null
                }
            }
            // With no usable target path, no tune file is set and preparation still succeeds.
            if (videoFilePath != null) {
                mediaRecorder.setOzoTuneFile(videoFilePath)
                Log.d(TAG, "onPrepareMediaRecorder() - Ozo audio tune file: $videoFilePath")
            }
        }
        // Reached after all Ozo setup; ozoMediaRecorder now points at this recorder.
        return true
    }

    /**
     * Chooses a vendor sensor mode for the requested size and rate before the base starts the
     * preview.
     */
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // Kept so that later state callbacks and onPrepareStopping can write into these same
        // extras.
        this.previewParams = params
        // select preferred stream configuration mode
        val videoSize = get<Size?>(Camcorder.PROP_VIDEO_SIZE)
        // Rounded so that, for example, 59.94 matches table rate 60; NaN becomes 30.
        val captureRate = this.get(Camcorder.PROP_CAPTURE_RATE).let {
            if (it.isNaN()) {
                30.0
            } else {
                it
            }
        }.roundToInt()
        // -1 means no mode was selected, and no mode is applied.
        var preferredSensorModeIndex = -1
        var filteredSensorModeNumber = Int.MAX_VALUE
        // Needs at least the stride slot and one data slot plus a known video size; otherwise the
        // table is ignored.
        if (sensorModeTable.size > 2 && videoSize != null) {
            setVendorStreamConfigModeMethod?.let { setVendorStreamConfigModeMethod ->
                // find matched size and fps
                for (i in 2..sensorModeTable.size - 3 step sensorModeTable[1]) {
                    if (videoSize.width == sensorModeTable[i] && videoSize.height == sensorModeTable[i + 1] && captureRate == sensorModeTable[i + 2]) {
                        // Converts the array offset into a 1-based mode index: with a stride of 4,
                        // the entry at i = 6 gives (6 - 2) / 4 + 1 = 2.
                        preferredSensorModeIndex = (i - 2) / sensorModeTable[1] + 1
                        break
                    }
                }
                // select mode with closest resolution height
                if (preferredSensorModeIndex == -1) {
                    // Fallback: among entries with the same rate, picks the one whose height is
                    // closest to the video height; on ties the earliest entry wins because the
                    // comparison is strict.
                    for (i in 2..sensorModeTable.size - 3 step sensorModeTable[1]) {
                        if (captureRate == sensorModeTable[i + 2]) {
                            // For example, a 1080 video against modes of height 720 and 1440 gives
                            // deltas 360 and 360, so the 720 entry, seen first, is kept.
                            val delta = abs(videoSize.height - sensorModeTable[i + 1])
                            if (delta < filteredSensorModeNumber) {
                                filteredSensorModeNumber = delta
                                preferredSensorModeIndex = (i - 2) / sensorModeTable[1] + 1
                            }
                        }
                    }
                }
                // Logs -1 when no entry had a matching frame rate.
                Log.w(TAG, "onPrepareStartingPreview() - Select vendor stream configuration mode index: $preferredSensorModeIndex")
                // apply stream configuration mode
                if (preferredSensorModeIndex >= 0) {
                    try {
                        // Invoked on the device before the base starts the preview, so the mode
                        // applies to the session created next.
                        setVendorStreamConfigModeMethod.invoke(device, preferredSensorModeIndex)
                    } catch (ex: Throwable) {
                        // A failed reflective call is only logged; preview start continues with
                        // the default mode.
                        Log.e(TAG, "onPrepareStartingPreview() - Failed to set vendor stream configuration mode", ex)
                    }
                }
            }
        }
        // The base result is returned in every case, including when no mode was set.
        return super<NormalCamcorderImpl>.onPrepareStartingPreview(handle, device, params)
    }
    /**
     * Records whether the preview was already stopping when recording stopped;
     * onClosingCaptureSession sleeps before the EOS capture only in that case.
     */
    @AccessOnDependencyThread
    override fun onPrepareStopping(handle: Handle, recorder: MediaRecorder, callStop: Boolean): OperationResult {
        previewParams?.extras?.let { extras ->
            extras.set(EXTRA_REQUIRED_DELAY_CLOSING_SESSION, extras.get(EXTRA_PREVIEW_STATE) == OperationState.STOPPING)
        }
        // Always succeeds and never touches the recorder; if no preview has started, previewParams
        // is null and nothing is recorded.
        return OperationResult.SUCCEEDED
    }
    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        // The base class is always notified; the extra is updated only while enabled.
        super<NormalCamcorderImpl>.onPreviewStateChanged(prevState, newState)
        if (!get<Boolean>(Camcorder.PROP_IS_CAMCORDER_ENABLED)) {
            return
        }
        // Read by onPrepareStopping to decide on the closing delay.
        previewParams?.extras?.set(EXTRA_PREVIEW_STATE, newState)
    }

    @AccessOnDependencyThread
    override fun onSelectAudioSource(): Int? {
        // -1 is both the default and the "not set" marker, so any configured value of 0 or above
        // overrides the base choice.
        val audioSource = FEATURE_MEDIA_RECORDER_AUDIO_SOURCE.getInt(-1)
        return if (audioSource > -1) {
            audioSource
        } else {
            super.onSelectAudioSource()
        }
    }

    /**
     * Picks a vendor session type and writes it into sessionTypeRef, refusing to overwrite a
     * different type already requested.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: Camera.PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // get session type
        val sessionType = if (callingPackagesToUseLiteMode.contains(onePlusCamera.callingPackageName)
            && FEATURE_SESSION_TYPE_LITE_MODE.isNotZero) {
            FEATURE_SESSION_TYPE_LITE_MODE.getInt()
        } else if (captureRate > 30) {
            if (FEATURE_SESSION_TYPE_4K_60FPS.isNotNull) {
                // At more than 30 fps, a width of 3840 or more uses the 4K type, with 0 as its
                // fallback; narrower sizes use the 60 fps type.
                if ((videoSize?.width ?: 0) >= 3840) {
                    FEATURE_SESSION_TYPE_4K_60FPS.getInt(0)
                } else {
                    FEATURE_SESSION_TYPE_CAPTURE_RATE_60FPS.getInt()
                }
            } else {
                FEATURE_SESSION_TYPE_CAPTURE_RATE_60FPS.getInt()
            }
        } else {
            // Rates up to 30 fps use the EIS session type.
            FEATURE_EIS_SESSION_TYPE.getInt()
        }
        // check availability
        if (!get<Boolean>(Camcorder.PROP_IS_CAMCORDER_ENABLED)) {
            // A disabled camcorder leaves the session type to others.
            return OperationResult.NONE
        } else if (hisCamera?.isEnabled == true) {
            Log.d(TAG, "onSelectCaptureSessionType() - Hyper image stabilization is enabled")
            // Hyper image stabilization owns the session type when enabled, so this implementation
            // does not claim it.
            return OperationResult.NONE
        } else if (sessionType == 0) {
            // A type of 0 means no special session type, so nothing is requested.
            return OperationResult.NONE
        }
        // request session type
        else if (sessionTypeRef.get() != null) {
            // Two components asking for different session types cannot both be satisfied, so this
            // reports FAILED. An equal value passes through and is set again.
            if (sessionTypeRef.get() != sessionType) {
                return OperationResult.FAILED
            }
        }
        Log.d(TAG, "onSelectCaptureSessionType() - Change session type to $sessionType")
        // Written only after all checks pass.
        sessionTypeRef.set(sessionType)
        return OperationResult.SUCCEEDED
    }

    /**
     * For a target near 60 fps, the preview must use sizes the 60 fps video path supports.
     */
    @AccessOnDependencyThread
    override fun onSelectPreviewSizes(targetFrameRate: Double, selectedSizes: MutableSet<Size>): OperationResult {
        // use 60fps video sizes as preview sizes
        if (isEnabled && !targetFrameRate.isNaN()
            && abs(targetFrameRate - 60.0) <= 0.1) {
            // Any sizes chosen earlier are discarded and replaced with the 60 fps video sizes.
            selectedSizes.clear()
            selectedSizes.addAll(this.peekVideoSizes(60.0))
            return OperationResult.SUCCEEDED
        }
        // supersede
        return super<PreviewSizesSelector>.onSelectPreviewSizes(targetFrameRate, selectedSizes)
    }

    /**
     * Adjusts the profile bit rate by encoder, height and rate, and stores the chosen encoder in
     * the profile.
     */
    @AccessOnDependencyThread
    override fun onSelectProfile(videoSize: Size, captureRate: Double, frameRate: Double): Camcorder.Profile? {
        // The 60 fps branch asks the base for a profile with a NaN capture rate, then raises its
        // bit rate itself.
        if (captureRate.isCloseTo(60.0, 0.1)) {
            // supersede
            val profile = super.onSelectProfile(videoSize, Double.NaN, frameRate)
                ?: return null
            // update bit rate
            val videoEncoder = get(Camcorder.PROP_VIDEO_ENCODER)
            // With HEVC, heights 1080 and 1644/2160 use feature values (15 and 40 Mbps by
            // default). Other heights double the base rate: a 12000000 profile becomes 24000000.
            profile.videoBitRate = if (videoEncoder != null && videoEncoder == MediaRecorder.VideoEncoder.HEVC) {
                when (videoSize.height) {
                    1080 -> Camcorder.FEATURE_HEVC_BITRATE_1080P_60FPS.getInt(15000000)
                    1644, 2160 -> Camcorder.FEATURE_HEVC_BITRATE_4K_60FPS.getInt(40000000)
                    else -> (profile.videoBitRate * 2.0).roundToInt()
                }
            } else if (Camcorder.FEATURE_ENABLE_HEVC.isTrue && videoEncoder != null && videoEncoder == MediaRecorder.VideoEncoder.H264) {
                when (videoSize.height) {
                    1080 -> Camcorder.FEATURE_H264_BITRATE_1080P_60FPS.getInt(25000000)
                    1644, 2160 -> Camcorder.FEATURE_H264_BITRATE_4K_60FPS.getInt(80000000)
                    else -> (profile.videoBitRate * 2.0).roundToInt()
                }
            } else {
                (profile.videoBitRate * 2.0).roundToInt()
            }
            // The encoder from the property is written into the profile even when it is null.
            profile.videoEncoder = videoEncoder
            return profile

        } else {
            // supersede
            val profile = super.onSelectProfile(videoSize, captureRate, frameRate)
                ?: return null
            // update bit rate
            val videoEncoder = get(Camcorder.PROP_VIDEO_ENCODER)
            // Same height table as at 60 fps but with the 30 fps features (10 and 26 Mbps HEVC
            // defaults). Other heights keep the base rate unscaled.
            profile.videoBitRate = if (videoEncoder != null && videoEncoder == MediaRecorder.VideoEncoder.HEVC) {
                when (videoSize.height) {
                    1080 -> Camcorder.FEATURE_HEVC_BITRATE_1080P_30FPS.getInt(10000000)
                    1644, 2160 -> Camcorder.FEATURE_HEVC_BITRATE_4K_30FPS.getInt(26000000)
                    else -> profile.videoBitRate
                }
            } else if (Camcorder.FEATURE_ENABLE_HEVC.isTrue && videoEncoder != null && videoEncoder == MediaRecorder.VideoEncoder.H264) {
                // H264 defaults here are 20 and 42 Mbps, again only when the HEVC feature is
                // enabled.
                when (videoSize.height) {
                    1080 -> Camcorder.FEATURE_H264_BITRATE_1080P_30FPS.getInt(20000000)
                    1644, 2160 -> Camcorder.FEATURE_H264_BITRATE_4K_30FPS.getInt(42000000)
                    else -> profile.videoBitRate
                }
            } else {
                // Neither table matched, so the base profile's rate stays.
                profile.videoBitRate
            }
            profile.videoEncoder = videoEncoder
            return profile
        }
    }

    // Select video sizes.
    @AccessOnDependencyThread
    override fun peekVideoSizes(targetFrameRate: Double): Set<Size> {
        var sizeSet: Set<Size>
        if (targetFrameRate.isCloseTo(60.0, 0.1)) {
            // Fewer than three values cannot form one triple, so no 60 fps sizes come from the
            // table.
            sizeSet = if (customHfrTable.size < 3)
                emptySet()
            else {
                val videoSizes = HashSet<Size>()
                // Steps over the table one triple at a time: [1920, 1080, 60, 1280, 720, 120]
                // yields only 1920x1080.
                for (i in customHfrTable.indices step 3) {
                    // Stops before a trailing partial triple so i + 2 stays in bounds; a table of
                    // length 7 reads triples at 0 and 3 only.
                    if (i > (customHfrTable.size - 3)) {
                        break
                    }
                    if (customHfrTable[i + 2] == 60) {
                        videoSizes.add(Size(customHfrTable[i], customHfrTable[i + 1]))
                    }
                }
                videoSizes
            }
            // add 4K sizes of custom feature
            if (customUpscale4KResolutionSupportedFps.size > 1) {
                val videoSizes = HashSet<Size>()
                videoSizes.addAll(sizeSet)
                videoSizes.add(Size(3840, 2160))
                // The 3840x1644 size is offered only on back cameras.
                if (camera.isBackCamera) {
                    videoSizes.add(Size(3840, 1644))
                }
                sizeSet = videoSizes
            }
        } else {
            sizeSet = super<NormalCamcorderImpl>.peekVideoSizes(targetFrameRate)
            // add 4K sizes of custom feature
            if (customUpscale4KResolutionSupportedFps.isNotEmpty()) {
                val videoSizes = HashSet<Size>()
                videoSizes.addAll(sizeSet)
                videoSizes.add(Size(3840, 2160))
                if (camera.isBackCamera) {
                    videoSizes.add(Size(3840, 1644))
                }
                sizeSet = videoSizes
            }
        }

        // Copied into a mutable set so that entries can be removed below.
        val videoSize = HashSet<Size>(sizeSet)
        // remove 4K sizes for multi-lens cameras on some platforms
        if (isMultiLenses) {
            when (HardwarePlatform.current) {
                // On these platforms multi-lens cameras drop any size with width 3840 or height
                // 2160 or 1644, including the 4K sizes added above.
                HardwarePlatform.SDM845, HardwarePlatform.SM8150, HardwarePlatform.SM7250, HardwarePlatform.ALISHAN -> videoSize.removeIf { it.width == 3840 || it.height == 2160 || it.height == 1644 }
                else -> {}
            }
        }
        // Returns the filtered copy; the sets built above are not changed by the removal.
        return videoSize
    }

    // Update properties.
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Enabling or disabling also manages the handle that turns off the core preview frame
        // callback.
        val changed: Boolean
        when (key) {
            Camcorder.PROP_IS_CAMCORDER_ENABLED -> {
                val enabled = value as Boolean
                super.set(key, value).let {
                    changed = it
                    // Acts only when the base reports a change, so setting the same value twice
                    // does not take or close the handle twice.
                    if (it) {
                        if (!enabled) {
                            // Closing hands the callback back to the core; the returned handle is
                            // stored so later checks see it as closed.
                            disablePreviewFrameCallbackHandle = disablePreviewFrameCallbackHandle.close()
                        } else if (useOpenGLPreviewOutput && disablePreviewFrameCallbackHandle.isInvalid) {
                            // Only with OpenGL preview output and no handle held; a held handle is
                            // never replaced.
                            disablePreviewFrameCallbackHandle = core.disablePreviewFrameCallback()
                        }
                    }
                }
            }
            else -> changed = super<NormalCamcorderImpl>.set(key, value)
        }
        return changed
    }

    @ThreadSafe
    override val useOpenGLPreviewOutput: Boolean
        get() = FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT.isTrue
    /**
     * Delay chosen by rate band: NaN or up to 31 fps uses the 30 fps value, up to 61 uses the 60
     * fps value, above that 0. For example, 60.0 picks the 60 fps feature, 120.0 gives 0.
     */
    @ThreadSafe
    override val videoFrameDelayTime: Long
        get() = if(captureRate.isNaN() || captureRate <= 31)
            FEATURE_VIDEO_FRAME_30FPS_DELAY_TIME.getLong(0)
        else if(captureRate <= 61)
            FEATURE_VIDEO_FRAME_60FPS_DELAY_TIME.getLong(0)
        else
            0

    // Constructor for initialization.
    init {
        // Marks the current preview params as having recorded, so the next session close sends the
        // EOS capture.
        addCallback(Camcorder.PROP_CAMCORDER_STATE) { _, _, e ->
            // update extra data
            if (e.newValue == Camcorder.State.RECORDING) {
                previewParams?.extras?.set(EXTRA_HAS_RECORDED, true)
            }
        }
        // Capture decision processing stays disabled for the whole time the camcorder is enabled,
        // under this class's tag.
        addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED) { _, _, e ->
            if (e.newValue) {
                disableCaptureDecisionHandle = (core as OPCameraCore).disableCaptureDecision(TAG)
            } else {
                disableCaptureDecisionHandle.close()
            }
        }

        // Needs the wrapped camera to be an OPCameraCore; another type throws ClassCastException
        // at construction.
        this.onePlusCamera = (camera as OPCameraCore).onePlusCamera

        // cache persistent info
        val persistentCache = (core as OPCameraCore).persistentCache
        // Optional diagnostic dump of the four vendor keys for this camera id.
        if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue) {
            characteristics.dump(rawId, KEY_CUSTOM_HFR_TABLE)
            characteristics.dump(rawId, KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS)
            characteristics.dump(rawId, KEY_IS_REALTIME_YUV_SUPPORTED)
            characteristics.dump(rawId, KEY_SENSOR_MODE_TABLE)
        }
        // Each value is read from the persistent cache first. On a miss it comes from the
        // characteristics, defaulting to an empty array, and is written back, so later
        // constructions skip the characteristics read.
        customHfrTable = persistentCache.getIntArray(CACHE_KEY_CUSTOM_HFR_TABLE)
            ?: characteristics.get(KEY_CUSTOM_HFR_TABLE, emptyIntArray()).also {
                persistentCache.set(CACHE_KEY_CUSTOM_HFR_TABLE, it)
            }
        customUpscale4KResolutionSupportedFps = persistentCache.getIntArray(CACHE_KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS)
            ?: characteristics.get(KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS, emptyIntArray()).also {
                persistentCache.set(CACHE_KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS, it)
            }
        // A missing characteristic counts as 0, that is, not supported, and that false is cached
        // too.
        previewFrameCallbackSupported = persistentCache.getBoolean(CACHE_KEY_IS_RT_YUV_SUPPORTED)
            ?: (characteristics.get(KEY_IS_REALTIME_YUV_SUPPORTED, 0) != 0).also {
                persistentCache.set(CACHE_KEY_IS_RT_YUV_SUPPORTED, it)
            }
        // The sensor mode table is cached under an "OPNormalCamcorderImpl" key, unlike the other
        // entries, which use "OPCamcorderImpl" keys.
        sensorModeTable = persistentCache.getIntArray(CACHE_KEY_QC_SENSOR_MODE_TABLE)
            ?: characteristics.get(KEY_SENSOR_MODE_TABLE, emptyIntArray()).also {
                persistentCache.set(CACHE_KEY_QC_SENSOR_MODE_TABLE, it)
            }
    }

    companion object {
        /**
         * Keys in the persistent cache; renaming one abandons the cached value and triggers a
         * fresh characteristics read.
         */
        private const val CACHE_KEY_CUSTOM_HFR_TABLE = "OPCamcorderImpl.CustomHfrTable"
        private const val CACHE_KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS = "OPCamcorderImpl.CustomUpscale4KResolutionSupportedFps"
        private const val CACHE_KEY_IS_RT_YUV_SUPPORTED = "OPCamcorderImpl.IsRealtimeYuvSupported"
        private const val CACHE_KEY_QC_SENSOR_MODE_TABLE = "OPNormalCamcorderImpl.QCSensorModeTable"
        val FEATURE_MAX_OZO_AUDIO_ZOOM = Feature.create("OPNormalCamcorder.MaxOzoAudioZoom")
        val FEATURE_OZO_AUDIO_FOCUS_WIDTH = Feature.create("OPNormalCamcorder.OzoAudioFocusWidth")
        val FEATURE_OZO_AUDIO_FOCUS_GAIN_UPDATE_VALUE = Feature.create("OPNormalCamcorder.OzoAudioFocusGainUpdateValue")
        internal val FEATURE_ENABLE_OZO_AUDIO_FOCUS = Feature.create("OPNormalCamcorder.EnableOzoAudioFocus")
        private val FEATURE_ENABLE_OZO_AUDIO_ZOOM = Feature.create("OPNormalCamcorder.EnableOzoAudioZoom")
        private val FEATURE_ENABLE_OZO_AUDIO_WIND_NOISE_REDUCTION = Feature.create("OPNormalCamcorder.EnableOzoAudioWindNoiseReduction")
        private val FEATURE_ENABLE_OZO_TUNE = Feature.create("OPNormalCamcorder.EnableOzoTune")
        private val FEATURE_MEDIA_RECORDER_AUDIO_SOURCE = Feature.create("OPNormalCamcorder.MediaRecorder.AudioSource")
        private val FEATURE_VIDEO_FRAME_30FPS_DELAY_TIME = Feature.create("OPNormalCamcorder.VideoFrame30FpsDelayTime")
        private val FEATURE_VIDEO_FRAME_60FPS_DELAY_TIME = Feature.create("OPNormalCamcorder.VideoFrame60FpsDelayTime")
        internal val FEATURE_CALLING_PACKAGES_TO_USE_LITE_MODE = Feature.create("OPNormalCamcorder.CallingPackagesToUseLiteMode")
        private val FEATURE_ENABLE_STANDARD_VIDEO_STABILIZATION = Feature.create("OPNormalCamcorder.EnableStandardVideoStabilization")
        private val FEATURE_OZO_AUDIO_DEVICE_ID_INVERSE_LANDSCAPE_BACK = Feature.create("OPNormalCamcorder.OzoAudioDeviceId.InverseLandscape.Back")
        private val FEATURE_OZO_AUDIO_DEVICE_ID_INVERSE_LANDSCAPE_FRONT = Feature.create("OPNormalCamcorder.OzoAudioDeviceId.InverseLandscape.Front")
        private val FEATURE_OZO_AUDIO_DEVICE_ID_LANDSCAPE_BACK = Feature.create("OPNormalCamcorder.OzoAudioDeviceId.Landscape.Back")
        private val FEATURE_OZO_AUDIO_DEVICE_ID_LANDSCAPE_FRONT = Feature.create("OPNormalCamcorder.OzoAudioDeviceId.Landscape.Front")
        private val FEATURE_OZO_AUDIO_DEVICE_ID_PORTRAIT_BACK = Feature.create("OPNormalCamcorder.OzoAudioDeviceId.Portrait.Back")
        private val FEATURE_OZO_AUDIO_DEVICE_ID_PORTRAIT_FRONT = Feature.create("OPNormalCamcorder.OzoAudioDeviceId.Portrait.Front")
        private val FEATURE_EIS_SESSION_TYPE = Feature.create("OPNormalCamcorder.EisSessionType")
        private val FEATURE_SESSION_TYPE_CAPTURE_RATE_60FPS = Feature.create("OPNormalCamcorder.SessionTypeCaptureRate60fps")
        private val FEATURE_SESSION_TYPE_4K_60FPS = Feature.create("OPNormalCamcorder.SessionType4k60fps")
        private val FEATURE_SESSION_TYPE_LITE_MODE = Feature.create("OPNormalCamcorder.SessionTypeLiteMode")
        private val FEATURE_STOP_REPEATING_WHEN_CLOSING_CAPTURE_SESSION_DELAY = Feature.create("OPCamcorder.StopRepeatingWhenClosingCaptureSessionDelay")
        private val FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT = Feature.create("OPNormalCamcorder.UseOpenGLPreviewOutput")
        /**
         * Per-session extras on PreviewParams: recorded-at-least-once, last preview state, and
         * whether closing must sleep first.
         */
        private val EXTRA_HAS_RECORDED = Camera.ExtraKey.create("OPNormalCamcorderImpl.HasRecorded", Boolean::class.javaObjectType)
        private val EXTRA_PREVIEW_STATE = Camera.ExtraKey.create("OPNormalCamcorderImpl.PreviewState", OperationState::class.java)
        private val EXTRA_REQUIRED_DELAY_CLOSING_SESSION = Camera.ExtraKey.create("OPNormalCamcorderImpl.RequiredDelayClosingSession", Boolean::class.javaObjectType)
        // Custom HFR table.
        private val KEY_CUSTOM_HFR_TABLE = newCameraCharacteristicsKey("org.quic.camera2.customhfrfps.info.CustomHFRFpsTable", IntArray::class.java)
        // Frame rates supported by upscaled 4K resolution.
        private val KEY_CUSTOM_UPSCALE_4K_RESOLUTION_SUPPORTED_FPS = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "IsSupportUpscale4KSize", IntArray::class.java)
        // RT YUV supported flag
        private val KEY_IS_REALTIME_YUV_SUPPORTED = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "isSupportVideoWithRtYuv", Int::class.javaObjectType)

        // capture request key
        internal val KEY_RECORDING_END_OF_STREAM = newCaptureRequestKey("org.quic.camera.recording.endOfStream", Byte::class.javaObjectType)
        private val KEY_SENSOR_MODE_TABLE = newCameraCharacteristicsKey("org.quic.camera2.sensormode.info.SensorModeTable", IntArray::class.java)
        /**
         * Sent with the end-of-stream key on the same one-shot request.
         */
        internal val KEY_STOP_RECORDING = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "stopRecording", Byte::class.javaObjectType)
        private const val TIME_OUT_FOR_SETTING = 3000L

        // Parse package names separated by ':', ';' or white spaces.
        private fun loadCallingPackagesToUseLiteMode(): Set<String> {
            var string = FEATURE_CALLING_PACKAGES_TO_USE_LITE_MODE.getString() ?: return emptySet()
            // An unset value, an empty string, "none" in any case, or "0" all mean no package uses
            // lite mode.
            if (string.isEmpty() || string.equals("none", true) || string == "0") {
                return emptySet()
            }
            val idList = ArrayList<String>()
            string = string.replace(';', ':')
            string = string.replace(' ', ':')
            string = string.replace('\t', ':')
            string = string.replace('\n', ':')
            var i = 0
            while (true) {
                val startIndex = i
                // Finds the next separator from the current start; when none is left, i is reset
                // to the start so the tail is taken after the loop.
                i = string.indexOf(':', startIndex)
                if (i < 0) {
                    i = startIndex
                    break
                }
                val packageName = string.substring(startIndex, i).trim()
                if (packageName.isNotEmpty()) {
                    idList.add(packageName)
                }
                // Skips past the separator; consecutive separators give empty pieces, which are
                // dropped above.
                ++i
            }
            // The text after the last separator is the final name, and it too is dropped if blank.
            val packageName = string.substring(i).trim()
            if (packageName.isNotEmpty()) {
                idList.add(packageName)
            }
            // Duplicates collapse in the returned set.
            return idList.toSet()
        }
    }
}
