/*
 * Wraps a Camera2 device to pick an HDR mode and turn that choice into per-capture HDR settings.
 * Mode requests go through set(PROP_MODE) and updateMode, which weigh the requested mode against
 * the handles returned by disable() and against the flash mode, then mirror the result into the
 * HDR decision camera. During preview, onPreviewCaptureCompleted and onCaptureDecisionCompleted
 * keep an InternalPreviewInfo in the preview extras. onPrepareCapturing turns it into an
 * InternalCaptureInfo in the capture extras, which the capture callbacks read for frame count,
 * request keys, per-frame exposure compensation, shutter timing, processing units and the summary.
 * When app picture processing is off, the mode only selects scene-mode and auto-HDR request keys.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.isReleased
import com.ixlalor.base.close
import com.ixlalor.base.isValid
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.hardware.estimatePictureProcessingMemoryUsage
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.shutterState
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.findFirstPostviewStreamIndex
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

import java.util.Arrays

import kotlin.math.roundToInt

/**
 * HDR camera implementation based on Camera2.
 *
 * @property supportedModes Supported HDR modes.
 */
class OPHdrCameraImpl(camera: Camera2, private val supportedModes: Set<HdrCamera.Mode>) : OPCamera2Wrapper(camera), CaptureDecisionHandler, CaptureHandler, OPHdrCamera, PreviewCaptureHandler, AppPictureProcessingCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only the base class does unbind work; disablingHandles and flashDisablingHandle are left
        // as they are.
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Only the base class does bind work; mode and requestedMode keep the values they had
        // before binding.
        super<OPCamera2Wrapper>.onBind(wrappedCamera)
    }


    /**
     * Extra for decision.
     */
    private class InternalPreviewInfo(params: Camera.PreviewParams) : OPInternalCaptureDecision(params) {
        /**
         * Get or set flag of requirement of super portrait during picture processing.
         */
        var isSuperPortraitNeeded = false
    }

    /**
     * Extra for capture.
     */
    private class InternalCaptureInfo(params: Camera.CaptureParams, captureDecision: InternalPreviewInfo?) : OPInternalCaptureInfo(params, captureDecision) {
        /**
         * Decides whether the frame-count, request-building, memory and processing callbacks act
         * on this capture at all.
         */
        var isHdrRequired: Boolean = false
        /**
         * Copied from the prepared mode in onPrepareCapturing; it stays OFF for multi-picture
         * shots even when isHdrRequired is true.
         */
        var mode: HdrCamera.Mode = HdrCamera.Mode.OFF
        /**
         * Inherits the flag from the preview decision; with no decision (the path without app
         * picture processing) it is false, so SuperPortrait is never added there.
         */
        var isSuperPortraitNeeded: Boolean = captureDecision?.isSuperPortraitNeeded ?: false
        /**
         * Set only from the decision camera; the fallback EV list in onPrepareCapturing leaves it
         * false, so that path always runs plain HDR.
         */
        var isLowLightHdr: Boolean = false
    }

    /**
     * Handle for disabling operation.
     * @property isPreemptible Whether disabling is preemptible or not.
     */
    private inner class DisablingHandle(flags: Int) : Handle("DisableHdr") {

        // Properties.
        val isPreemptible = (flags and 1) != 0

        // Complete directly.
        fun complete() {
            // Called by updateMode when a mode request overrides preemptible disabling; updateMode
            // then clears disablingHandles itself.
            super.closeDirectly()
        }

        // Close.
        override fun onClose(flags: Int) {
            // Routes closing to enable(), which ignores handles already removed, so closing a
            // handle after updateMode cleared the set changes nothing.
            this@OPHdrCameraImpl.enable(this)
        }
    }

    // Constants.
    companion object {

        /**
         * Control postview EV from HAL.
         */
        private val FEATURE_CONTROL_POSTVIEW_EV_FROM_HAL = Feature.create("OPHdrCamera.ControlPostviewEVFromHAL")

        /**
         * Extra key for default exposure compensation step of HDR capture.
         */
        private val EXTRA_DEFAULT_HDR_EXPOSURE_COMPENSATION_STEP = Camera.ExtraKey.create("OPHdrCameraImpl.DefaultExposureCompensationStep", Float::class.javaObjectType)

        /**
         * Extra key for handle of disabling auto shutter state change.
         */
        private val EXTRA_DISABLE_AUTO_SHUTTER_HANDLE = Camera.ExtraKey.create("OPHdrCameraImpl.DisableAutoShutterHandle", Handle::class.java)

        /**
         * Extra key for internal information object.
         */
        private val EXTRA_INTERNAL_CAPTURE_INFO = Camera.ExtraKey.create("OPHdrCameraImpl.InternalCaptureInfo", InternalCaptureInfo::class.java)

        /**
         * Extra key for internal decision object.
         */
        private val EXTRA_INTERNAL_PREVIEW_INFO = Camera.ExtraKey.create("OPHdrCameraImpl.InternalPreviewInfo", InternalPreviewInfo::class.java)

        // Static fields.
        private val KEY_HDR_EV_MINUS = newCaptureResultKey("com.qti.stats_control.hdr_EV_Minus", Float::class.javaObjectType)
        /**
         * Set to 1 only for AUTO and to 0 for OFF and ON in onPrepareCaptureRequest, and only when
         * app picture processing is off.
         */
        private val KEY_IS_AUTO_HDR_ENABLED = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "enable_AutoHDR", Int::class.javaObjectType)
        /**
         * Written as 1 or 0 from isHdrRequired, only on the app picture processing path.
         */
        private val KEY_IS_HDR_CAPTURE = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "HDRsnapshot", Int::class.javaObjectType)
        /**
         * Read on each preview result once a preview decision exists; only the value 1 marks super
         * portrait as needed, and a missing key counts as 0.
         */
        private val KEY_IS_SUPER_PORTRAIT_NEEDED = newCaptureResultKey("com.qti.stats_control.isSPNeeded", Int::class.javaObjectType)
    }

    /**
     * [FlashCamera] related to this camera.
     */
    private val flashCamera by lazy(FlashCameraLambda(this))
    /**
     * Held only while the applied mode is ON; updateMode takes it when the current handle is
     * invalid and closes it as soon as the mode leaves ON.
     */
    private var flashDisablingHandle: Handle? = null

    /**
     * Disabling handles.
     */
    private val disablingHandles = HashSet<DisablingHandle>()

    // Private fields.
    private val faceDetectionOnValue: Int?

    /**
     * [OPHdrCaptureDecisionCamera] related to this camera.
     */
    private val hdrCaptureDecisionCamera by lazy(HdrCaptureDecisionCameraLambda(this))

    /**
     * Current mode.
     */
    internal var mode: HdrCamera.Mode

    /**
     * Mode requested through property.
     */
    private var requestedMode: HdrCamera.Mode

    /**
     * Operation for updating mode.
     */
    internal val updateModeOperation: UniqueDispatcherOperation

    // Initialize.
    init {

        // initialize mode
        this.mode = if (this.supportedModes.contains(HdrCamera.Mode.AUTO)) HdrCamera.Mode.AUTO else HdrCamera.Mode.OFF
        // Starting requestedMode equal to mode means an update that runs before any property write
        // keeps the initial AUTO or OFF choice.
        this.requestedMode = this.mode

        // create operations
        this.updateModeOperation = UniqueDispatcherOperation(this) { updateMode(false) }

        // setup properties
        this.setReadOnly(HdrCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)
        // set(PROP_MODE) checks incoming values against this same set and rejects any mode outside
        // it.
        this.setReadOnly(HdrCamera.PROP_SUPPORTED_MODES, this.supportedModes)
        this.enablePropertyLogs(HdrCamera.PROP_ENABLING_STATE, 1)
        this.enablePropertyLogs(HdrCamera.PROP_IS_HDR_REQUIRED, 1)
        this.enablePropertyLogs(HdrCamera.PROP_MODE, 1)
        this.enablePropertyLogs(OPHdrCamera.PROP_IS_LOW_LIGHT_HDR_DETECTED, 1)

        // initialize face detection
        this.faceDetectionOnValue = this.characteristics[CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES]?.let {
            // FULL is preferred over SIMPLE; both are checked against the modes the device lists.
            if (it.contains(CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL)) {
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL
            } else if (it.contains(CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE)) {
                CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE
            } else {
                // Null when neither mode is listed, and also when the characteristic itself is
                // absent; onPrepareCaptureRequest then leaves the face-detect mode as it is.
                null
            }
        }
    }

    /**
     * Disable HDR.
     */
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle? {

        // check state
        this.verifyAccess()
        // A released camera hands out no handle, so callers get null instead of a handle they
        // would later close.
        if (this.isReleased)
            return null

        // create and add handle
        val handle = DisablingHandle(flags)
        // Every call adds a distinct handle, so disables stack up; enable() only returns to
        // ENABLED after all of them are closed.
        this.disablingHandles.add(handle)

        // update state
        val prevEnablingState = this.enablingState
        // Non-preemptible wins: ENABLED plus a preemptible handle gives PREEMPTIBLE_DISABLED, and
        // a later non-preemptible handle raises it to DISABLED. Once DISABLED, nothing here lowers
        // it.
        when (prevEnablingState) {
            EnablingState.DISABLED -> {}
            EnablingState.PREEMPTIBLE_DISABLED -> {
                if (!handle.isPreemptible)
                    this.setReadOnly(HdrCamera.PROP_ENABLING_STATE, EnablingState.DISABLED)
            }
            else -> {
                this.setReadOnly(HdrCamera.PROP_ENABLING_STATE, if (handle.isPreemptible) EnablingState.PREEMPTIBLE_DISABLED else EnablingState.DISABLED)
                // updateMode with fromProperty false yields OFF whenever the state is not enabled,
                // so this drops the applied mode right away.
                if (this.enablingState.isDisabled)
                    this.updateModeOperation.invoke()
            }
        }

        // complete
        return handle
    }

    // Enable by given handle.
    @AccessOnDependencyThread
    private fun enable(handle: DisablingHandle) {
        // check state
        this.verifyAccess()
        // A handle that is not in the set, whether closed twice or already cleared by updateMode,
        // leaves the state unchanged.
        if (!this.disablingHandles.remove(handle))
            return
        if (this.disablingHandles.isEmpty()) {
            // The update runs only when ENABLED is the value that sticks, and it is scheduled with
            // SEND priority rather than run inline as in disable().
            if (this.setReadOnlyAndCheckFinalValue(HdrCamera.PROP_ENABLING_STATE, EnablingState.ENABLED))
                this.updateModeOperation.schedule(DispatcherPriority.SEND)
        } else if (this.enablingState == EnablingState.DISABLED) {
            // update state
            var allPreemptible = true
            // Example: with handles {A preemptible, B not}, closing B leaves only A, so DISABLED
            // is lowered to PREEMPTIBLE_DISABLED and a mode request may override it again.
            for (tempHandle in this.disablingHandles) {
                if (!tempHandle.isPreemptible) {
                    allPreemptible = false
                    break
                }
            }
            if (allPreemptible)
                this.setReadOnly(HdrCamera.PROP_ENABLING_STATE, EnablingState.PREEMPTIBLE_DISABLED)
        }
    }

    /**
     * Get property.
     */
    @AccessOnDependencyThread
    override fun <TValue> get(key: PropertyKey<TValue>): TValue {
        when {
            // The mode is served from the field that updateMode maintains, not from the base
            // property store; the base class handles all other keys.
            key == HdrCamera.PROP_MODE -> @Suppress("UNCHECKED_CAST") return this.mode as TValue
            else -> return super.get(key)
        }
    }

    /**
     * Called when building capture requests.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // get HDR capture information
        val captureInfo = params.extras[EXTRA_INTERNAL_CAPTURE_INFO] ?: return OperationResult.NONE
        // Returning NONE leaves request building to other handlers when this capture needs no HDR.
        if (!captureInfo.isHdrRequired)
            return OperationResult.NONE

        // check capture info object
        if (captureInfo == null)
            return OperationResult.NONE

        // build
        if (FEATURE_CONTROL_POSTVIEW_EV_FROM_HAL.isTrue) {
            // In this branch every frame carries every stream of the builder, and only the
            // exposure compensation changes from frame to frame.
            Log.d(TAG, "onBuildCaptureRequests() - Control postview ev from HAL")
            // save/restore brackets the per-frame edits, so later users of the builder do not
            // inherit the last frame's compensation.
            captureRequestBuilder.save()
            for(frameIndex in 0 until frameCount) {
                // exposureCompensationAt supplies one entry of the exposure compensation list for
                // each frame index.
                captureRequestBuilder.set<Int>(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, captureInfo.exposureCompensationAt(frameIndex))
                captureRequests.add(captureRequestBuilder.build())
            }
            captureRequestBuilder.restore()
            return OperationResult.SUCCEEDED
        } else {
            // build capture requests for [Normal frames][Postview frame][Normal frames]
            val postviewStreamIndex = captureRequestBuilder.streams.findFirstPostviewStreamIndex()
            // The stream object is kept before it is removed, so it can be put back at the same
            // index for the postview frame.
            val finalPostviewStream = if (postviewStreamIndex >= 0) captureRequestBuilder.streams[postviewStreamIndex] else null
            // Stays 0 when there is no postview stream or no frame has zero compensation, so the
            // first frame then carries the postview.
            var firstZeroEvFrameIndex: Int = 0
            if (postviewStreamIndex >= 0) {
                // Example: compensations [-6, 0, 6] give index 1, so frames are built as frame 0
                // without postview, frame 1 with postview, then frame 2 without postview.
                context@ for (index in 0 until frameCount) {
                    if (captureInfo.exposureCompensationAt(index) == 0) {
                        firstZeroEvFrameIndex = index
                        Log.v(TAG, "onBuildCaptureRequests() - Postview frame index: "+ firstZeroEvFrameIndex)
                        break@context
                    }
                }
            }

            captureRequestBuilder.save()
            if (postviewStreamIndex >= 0)
                // The postview stream is removed so that only the single 0 EV frame outputs to it.
                captureRequestBuilder.streams.removeAt(postviewStreamIndex)
            for (frameIndex in 0 until firstZeroEvFrameIndex) {
                captureRequestBuilder.set<Int>(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, captureInfo.exposureCompensationAt(frameIndex))
                captureRequests.add(captureRequestBuilder.build())
            }
            if (finalPostviewStream != null)
                // Reinserted at its original index so the order of the remaining streams is kept
                // for the postview frame.
                captureRequestBuilder.streams.add(postviewStreamIndex, finalPostviewStream)
            captureRequestBuilder.set<Int>(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, captureInfo.exposureCompensationAt(firstZeroEvFrameIndex))
            captureRequests.add(captureRequestBuilder.build())
            if (postviewStreamIndex >= 0)
                // Removed again so the trailing frames, like the leading ones, skip the postview
                // stream.
                captureRequestBuilder.streams.removeAt(postviewStreamIndex)
            for (frameIndex in (firstZeroEvFrameIndex + 1) until frameCount) {
                captureRequestBuilder.set<Int>(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, captureInfo.exposureCompensationAt(frameIndex))
                captureRequests.add(captureRequestBuilder.build())
            }
            // Paired with the save before the frame loops.
            captureRequestBuilder.restore()
            return OperationResult.SUCCEEDED
        }
    }

    /**
     * Called to capture.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        // call super
        if (super.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback) == OperationResult.FAILED) {
            // Only a failure from the base class stops this method; NONE or SUCCEEDED from it
            // carry on to the low-light handling.
            return OperationResult.FAILED
        }

        // get capture info
        val captureInfo = params.extras[EXTRA_INTERNAL_CAPTURE_INFO] ?: return OperationResult.NONE

        // detect LLHDR
        if (captureInfo.isLowLightHdr) {
            // notify shutter state manually since auto shutter state change is disabled
            if (params.extras[EXTRA_DISABLE_AUTO_SHUTTER_HANDLE].isValid)
                // The handle is valid only when onPrepareCapturing disabled automatic shutter
                // updates for a low-light capture, so the CAPTURING state must be sent by hand
                // here.
                this.core.notifyShutterStateChanged(params, Camera.ShutterState.CAPTURING)

            // schedule closing shutter
            if (captureInfo.estimatedTotalExposureTime > 0) {
                Log.w(TAG, "onCapture() - Estimated exposure duration of low light hdr: ${captureInfo.estimatedTotalExposureTime} ms")
                // The delay is the estimated exposure time that capture decision processing
                // reported for this capture.
                this.dispatcher.post(captureInfo.estimatedTotalExposureTime) {
                    // check parameters
                    if (!this.core.isCurrentCaptureParams(params))
                        return@post

                    // check state
                    if (this.shutterState != Camera.ShutterState.CAPTURING)
                        return@post

                    // update state
                    Log.w(TAG, "onCapture() - Estimated exposure duration reached")
                    this.core.notifyShutterStateChanged(params, Camera.ShutterState.CLOSED)
                }
            } else {
                // Fallback when no exposure time was reported: the per-frame interval from the
                // feature (default 100) times the frame count, e.g. 8 frames give 800.
                val estimatedExposureDuration = OPHdrCamera.FEATURE_ESTIMATED_LOW_LIGHT_HDR_FRAME_INTERVAL.getLong(100L) * captureInfo.targetFrameCount
                Log.w(TAG, "onCapture() - Long exposure with low light hdr (${captureInfo.targetFrameCount} frames), estimated capture duration: $estimatedExposureDuration ms")
                this.dispatcher.post(estimatedExposureDuration) {
                    // check parameters
                    if (!this.core.isCurrentCaptureParams(params))
                        return@post

                    // check state
                    if (this.shutterState != Camera.ShutterState.CAPTURING)
                        return@post

                    // update state
                    Log.w(TAG, "onCapture() - Estimated capture duration reached")
                    this.core.notifyShutterStateChanged(params, Camera.ShutterState.CLOSED)
                }
            }
        }

        // complete
        return OperationResult.NONE
    }

    /**
     * Called when completing capture decision processing.
     */
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // check HDR mode
        if (this.mode == HdrCamera.Mode.OFF || this.enablingState.isDisabled) {
            // No decision data is stored while HDR is OFF or disabled, so onPrepareCapturing later
            // falls back to the default EV step.
            return OperationResult.NONE
        }

        // get intermediate information
        var decision = previewParams.extras[EXTRA_INTERNAL_PREVIEW_INFO]
        // The decision object is created once per preview params and updated in place on later
        // completions, so the super-portrait flag set from preview results is kept.
        if (decision == null) {
            decision = InternalPreviewInfo(previewParams)
            previewParams.extras[EXTRA_INTERNAL_PREVIEW_INFO] = decision
        }
        // Missing bundle entries default to 1 frame, an empty compensation list and 0 exposure
        // time; 0 makes onCapture use the frame-count estimate instead.
        decision.targetFrameCount = data.getInt("FrameCount", 1)
        decision.exposureCompensationList = data.getIntArray("ExposureCompensationStepList") ?: OPInternalCaptureDecision.EMPTY_EXPOSURE_COMPENSATION
        decision.estimatedTotalExposureTime = data.getLong("EstimatedTotalExposureTime", 0L)
        return OperationResult.SUCCEEDED
    }

    /**
     * Estimate picture processing memory usage for capture.
     */
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        // check HDR status
        val captureInfo = params.extras[EXTRA_INTERNAL_CAPTURE_INFO] ?: return OperationResult.NONE
        if (!captureInfo.isHdrRequired) {
            return OperationResult.NONE
        }

        // estimate memory usage
        estimatedBytesRef.set((this.core as OPCameraCore).estimatePictureProcessingMemoryUsage(captureInfo.targetFrameCount))
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when preparing capturing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check state
        if (this.enablingState.isDisabled || this.mode == HdrCamera.Mode.OFF) {
            return OperationResult.NONE
        }
        // Multi-picture shots record mode OFF; on the app-processing path, isHdrRequired is still
        // taken from the decision.
        val mode = if (params.isMultiPictureShot) HdrCamera.Mode.OFF else this.mode

        // check picture processing flag
        if (this.isAppPictureProcessingEnabled) {
            // create capture info
            val captureInfo: InternalCaptureInfo
            // With a decision present, the HDR and low-light requirements come from the decision
            // camera's current properties, not from the decision object.
            val decision = previewParams.extras[EXTRA_INTERNAL_PREVIEW_INFO]
            if (decision != null) {
                captureInfo = InternalCaptureInfo(params, decision)
                captureInfo.isHdrRequired = this.hdrCaptureDecisionCamera[OPHdrCaptureDecisionCamera.PROP_IS_HDR_CAPTURE_REQUIRED]
                captureInfo.isLowLightHdr = this.hdrCaptureDecisionCamera[OPHdrCaptureDecisionCamera.PROP_IS_LOW_LIGHT_HDR_CAPTURE_REQUIRED]
            } else {
                val evStep = previewParams.extras[EXTRA_DEFAULT_HDR_EXPOSURE_COMPENSATION_STEP] ?: 0.0f
                // A default step within 0.01 of zero, including the 0.0 stored when the HAL
                // omitted the key, means there is nothing to fall back on.
                if (evStep.isCloseTo(0.0f, 0.01f)) {
                    Log.w(TAG, "onPrepareCapturing() - Decision info empty")
                    return OperationResult.NONE
                }
                // Example: a step of 6.0 gives [round(4.002), 0, round(6.0)] = [4, 0, 6], i.e.
                // three frames with a 0 EV frame in the middle for the postview.
                val evStepList = intArrayOf((evStep * 0.667f).roundToInt(), 0, evStep.roundToInt())
                Log.w(TAG, "onPrepareCapturing() - Decision info empty, use default exposure compensation list: ${Arrays.toString(evStepList)}")
                val decision = InternalPreviewInfo(previewParams)
                decision.exposureCompensationList = evStepList
                decision.targetFrameCount = evStepList.size
                captureInfo = InternalCaptureInfo(params, decision)
                // The fallback always requests HDR, and isLowLightHdr stays false, so it is plain
                // HDR.
                captureInfo.isHdrRequired = true
            }

            // check HDR capture
            if (!captureInfo.isHdrRequired) {
                Log.d(TAG, "onPrepareCapturing() - Hdr is not required")
                return OperationResult.NONE
            }
            captureInfo.mode = mode

            // log
            if (captureInfo.targetFrameCount <= 1) {
                // A frame count of 1 or less is only logged; the capture info is still stored and
                // used.
                Log.w(TAG, "onPrepareCapturing() - Cannot take HDR")
            } else if (captureInfo.isLowLightHdr) {
                Log.v(TAG, "onPrepareCapturing() - Take LLHDR with ${captureInfo.targetFrameCount} frames, exposure compensations: ${Arrays.toString(captureInfo.exposureCompensationList)}")
            } else {
                Log.v(TAG, "onPrepareCapturing() - Take HDR with ${captureInfo.targetFrameCount} frames, exposure compensations: ${Arrays.toString(captureInfo.exposureCompensationList)}")
            }
            params.extras[EXTRA_INTERNAL_CAPTURE_INFO] = captureInfo
            if (captureInfo.isLowLightHdr)
                // Low-light captures disable automatic shutter state changes; the handle stays in
                // the extras so onCapture can test it and onReleaseCaptureResources can close it.
                params.extras[EXTRA_DISABLE_AUTO_SHUTTER_HANDLE] = this.core.disableAutoShutterStateChangeWhenCapturing()
        }
        else {
            // Without app processing, the required flag mirrors PROP_IS_HDR_REQUIRED, which set()
            // makes true only for ON.
            params.extras[EXTRA_INTERNAL_CAPTURE_INFO] = InternalCaptureInfo(params, null).also {
                it.mode = mode
                it.isHdrRequired = this[HdrCamera.PROP_IS_HDR_REQUIRED]
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when preparing processing units for capture decision processing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // SuperPortrait is requested for every preview decision, whatever the HDR mode.
        selectedUnit.add("SuperPortrait")
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when preparing capture request.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // prepare
        if (super.onPrepareCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED) {
            // A base failure is passed on before any HDR key is written.
            return OperationResult.FAILED
        }

        // get HDR capture information
        val captureInfo = params.extras[EXTRA_INTERNAL_CAPTURE_INFO] ?: return OperationResult.NONE

        // check picture processing flag
        if (this.isAppPictureProcessingEnabled) {
            // build capture request
            captureRequestBuilder.set(KEY_IS_HDR_CAPTURE, if (captureInfo.isHdrRequired) 1 else 0)
        }
        else {
            // build capture request
            when (captureInfo.mode) {
                // AUTO turns off the scene mode and lets the vendor auto-HDR key decide, adding
                // face detection where the device supports it.
                HdrCamera.Mode.AUTO -> {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED)
                    captureRequestBuilder.set(KEY_IS_AUTO_HDR_ENABLED, 1)
                    this.faceDetectionOnValue?.let {
                        captureRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, it)
                    }
                }
                // OFF clears auto HDR without setting a scene mode.
                HdrCamera.Mode.OFF -> captureRequestBuilder.set(KEY_IS_AUTO_HDR_ENABLED, 0)
                HdrCamera.Mode.ON -> {
                    // ON uses the standard HDR scene mode with vendor auto HDR off.
                    captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR)
                    captureRequestBuilder.set(KEY_IS_AUTO_HDR_ENABLED, 0)
                    this.faceDetectionOnValue?.let {
                        captureRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, it)
                    }
                }
                else -> { }
            }
            // Control mode is switched to scene mode for every HDR mode on this path, including
            // OFF.
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE)
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when preparing capture summary.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        // call super
        super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

        // prepare
        val captureInfo = params.extras[EXTRA_INTERNAL_CAPTURE_INFO] ?: return
        // Summaries reflect the per-capture info, so a mode change after preparation does not
        // alter them.
        summaryBuilder[HdrCamera.SUMMARY_MODE] = captureInfo.mode
        summaryBuilder[HdrCamera.SUMMARY_IS_ACTIVE] = captureInfo.isHdrRequired
        // Same condition that adds the SuperPortrait unit in onPreparePictureProcessing, plus
        // isHdrRequired.
        summaryBuilder[OPHdrCamera.SUMMARY_SUPER_PORTRAIT] = captureInfo.isHdrRequired && captureInfo.isLowLightHdr && captureInfo.isSuperPortraitNeeded && this.isFrontCamera
    }

    /**
     * Called when preparing picture processing.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // get HDR information
        val captureInfo = captureParams.extras[EXTRA_INTERNAL_CAPTURE_INFO] ?: return OperationResult.NONE
        if (captureInfo.isHdrRequired) {
            // update processing units
            if (captureInfo.isLowLightHdr) {
                // Low-light captures use LowLightHDR instead of HDR, and add SuperPortrait only on
                // the front camera when the preview flagged it.
                processingUnit.add("LowLightHDR")
                if (captureInfo.isSuperPortraitNeeded && this.isFrontCamera)
                    processingUnit.add("SuperPortrait")
            } else {
                processingUnit.add("HDR")
            }

            // setup processing params
            processingParams.putIntArray("ExposureCompensationStepList", captureInfo.exposureCompensationList)
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when completing preview capture.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // call super
        super.onPreviewCaptureCompleted(params, request, result, state)

        // parse default exposure compensation
        if (!params.extras.contains(EXTRA_INTERNAL_PREVIEW_INFO)) {
            // Read only before a decision exists; a missing key stores 0.0, which later makes
            // onPrepareCapturing skip the fallback.
            val defaultExposureCompensation = result.get(KEY_HDR_EV_MINUS, 0.0f)
            params.extras[EXTRA_DEFAULT_HDR_EXPOSURE_COMPENSATION_STEP] = defaultExposureCompensation
        }

        // check whether super portrait is required or not
        params.extras[EXTRA_INTERNAL_PREVIEW_INFO]?.let {
            // Refreshed on every preview result, so the last result before capture decides the
            // flag copied into the capture info.
            it.isSuperPortraitNeeded = result.get(KEY_IS_SUPER_PORTRAIT_NEEDED, 0) == 1
        }
    }

    /**
     * Called to release capture resources.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // close handles
        params.extras[EXTRA_DISABLE_AUTO_SHUTTER_HANDLE]?.close()
        // Null for captures that are not low-light, since onPrepareCapturing stores the handle
        // only for them.
        super.onReleaseCaptureResources(params)
    }

    /**
     * Called to release preview capture resources.
     */
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // Ending preview clears the required flag, so the path without app processing needs
        // set(PROP_MODE) to raise it again.
        this.setReadOnly(HdrCamera.PROP_IS_HDR_REQUIRED, false)
        super.onReleasePreviewResources(params)
    }

    /**
     * Called to select picture frame count.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        // get HDR capture information
        val captureInfo = params.extras[EXTRA_INTERNAL_CAPTURE_INFO] ?: return OperationResult.NONE
        if (!captureInfo.isHdrRequired) {
            return OperationResult.NONE
        }

        // get target HDR frame count
        frameCountRef.set(captureInfo.targetFrameCount)
        return OperationResult.SUCCEEDED
    }

    /**
     * Set read-only property; also used by the helper classes of this package.
     */
    @AccessOnDependencyThread
    public override fun <TValue> setReadOnly(key: PropertyKey<TValue>, value: TValue): Boolean = super.setReadOnly(key, value)

    /**
     * Set property.
     */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        when {
            key == HdrCamera.PROP_MODE -> {
                // Unsupported modes are rejected with false and change neither requestedMode nor
                // mode.
                if (!this.supportedModes.contains(value as HdrCamera.Mode)) {
                    return false
                }
                val prevMode = this.mode
                this.requestedMode = value
                if (value != HdrCamera.Mode.OFF) {
                    // create decision camera in advance
                    this.hdrCaptureDecisionCamera
                }
                // Any pending scheduled update is dropped, and the update runs inline with
                // fromProperty true, which can override preemptible disabling and skips the flash
                // downgrades.
                this.updateModeOperation.cancel()
                this.updateMode(true)
                // Set from the requested value, not from the applied mode, so it can be true while
                // a disable keeps the mode OFF.
                this.setReadOnly(HdrCamera.PROP_IS_HDR_REQUIRED, value == HdrCamera.Mode.ON)
                // Reports only whether the applied mode changed, e.g. requesting ON while DISABLED
                // keeps OFF and returns false.
                return prevMode != this.mode
            }
            else -> return super.set(key, value)
        }
    }

    // Set mode to sub-camera.
    private fun setMode(value: HdrCamera.Mode) {
        this.mode = value
        // Reading hdrCaptureDecisionCamera here creates it lazily on first use.
        this.hdrCaptureDecisionCamera.mode = value
    }

    // Update mode.
    @AccessOnDependencyThread
    private fun updateMode(fromProperty: Boolean) {
        // get current mode
        val prevMode = this.mode

        // get flash/HDR priority
        val flashCameraId = FlashCamera.FEATURE_FLASH_HDR_PRIORITY.getString("flash")

        // update mode
        var hdrMode = if (this.enablingState.isEnabled || (this.enablingState.isPreemptible && fromProperty)) {
            // priority
            this.requestedMode.let {
                // Flash priority applies only when the feature string is "flash", its default;
                // with no flash camera the requested mode passes through.
                if (flashCameraId == "flash") {
                    this.flashCamera?.run {
                        when (this.mode) {
                            // Example: flash AUTO with ON requested gives AUTO on a scheduled
                            // update but ON when called from set().
                            FlashCamera.Mode.AUTO -> if (!fromProperty && it == HdrCamera.Mode.ON) HdrCamera.Mode.AUTO else it
                            // Flash ON or TORCH turns HDR OFF on scheduled updates; a direct
                            // request still wins.
                            FlashCamera.Mode.ON, FlashCamera.Mode.TORCH -> if (!fromProperty) HdrCamera.Mode.OFF else it
                            else -> it
                        }
                    } ?: it
                } else it
            }
        } else HdrCamera.Mode.OFF
        // With no change, flash handles, request resend and notification are all skipped.
        if (prevMode == hdrMode)
            return

        // apply preemption flag
        if (this.enablingState == EnablingState.PREEMPTIBLE_DISABLED && hdrMode != HdrCamera.Mode.OFF) {
            Log.w(TAG, "updateMode() - Enable HDR directly")
            for (handle in this.disablingHandles)
                handle.complete()
            this.disablingHandles.clear()
            // If ENABLED does not stick, the mode stays unchanged and nothing is notified.
            if (!this.setReadOnlyAndCheckFinalValue(HdrCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)) {
                Log.w(TAG, "updateMode() - Interrupted")
                return
            }
        }

        // disable flash while HDR is on
        if (hdrMode == HdrCamera.Mode.ON) {
            // Flash is disabled once per ON period, and never when the priority feature is "none".
            if (this.flashDisablingHandle.isInvalid && flashCameraId != "none")
                this.flashDisablingHandle = this.flashCamera?.disable(1)
        }
        else
            this.flashDisablingHandle = Handle.close(this.flashDisablingHandle)

        // update mode
        this.setMode(hdrMode)
        // Only the path without app processing encodes the mode in request keys, so only that path
        // needs the preview request rebuilt.
        if (!this.isAppPictureProcessingEnabled) {
            // trigger re-build capture request
            this.core.requestSendPreviewRequest(this)
        }
        // Listeners get both the old and new values, after the decision camera has already been
        // updated.
        this.notifyPropertyChanged(HdrCamera.PROP_MODE, prevMode, hdrMode)
    }
}
