package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isValid
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.estimatePictureProcessingMemoryUsage
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SuperClearCamera
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isLongExposureDetected
import com.ixlalor.camera.next.hardware.shutterState
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.util.Feature

import kotlin.math.roundToLong

/**
 * Implementation of [SuperClearCamera].
 */
class OPSuperClearCameraImpl(camera:Camera2) : OPSimpleFeatureCamera(camera, "Super-Clear"), AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler, SuperClearCamera {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    // Builder.
    class Builder : AbstractCameraInterfaceBuilder<OPSuperClearCameraImpl>(OPSuperClearCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {
        // Build camera interface.
        override fun build(camera: Camera): OPSuperClearCameraImpl? = (camera as? Camera2)?.let { OPSuperClearCameraImpl(it) }
    }


    // Extra information needed for capture-decision.
    private class CaptureDecision(params: Camera.PreviewParams) : OPInternalCaptureDecision(params) {
        // Whether super-clear is suggested or not.
        var isSuperClearSuggested = false
    }


    // Extra information needed for capturing.
    private class CaptureInfo(params:Camera.CaptureParams, captureDecision: OPInternalCaptureDecision) : OPInternalCaptureInfo(params, captureDecision) {
        // Whether super-clear is suggested or not.
        var isSuperClearSuggested = false
        // Handle of capture start estimation.
        var disableCaptureStartEstimationHandle: Handle = Handle.INVALID
    }


    // Companion object.
    companion object {
        // Camera features.
        private val FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_BACK = Feature.create("OPSuperClearCamera.UseCustomShutterStateControl.Back")
        /**
         * The shutter-control feature is chosen per lens, back or front, by
         * useCustomShutterStateControl.
         */
        private val FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_FRONT = Feature.create("OPSuperClearCamera.UseCustomShutterStateControl.Front")
        // Internal extra data keys.
        private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create("OPSuperClearCameraImpl.CaptureDecision", CaptureDecision::class.java)
        /**
         * The same key is used in both the capture params and the preview params extras.
         */
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create("OPSuperClearCameraImpl.CaptureInfo", CaptureInfo::class.java)
        /**
         * This key holds a Handle returned by disableAutoShutterStateChangeWhenCapturing, and it
         * is present only when the timed shutter should be used.
         */
        private val EXTRA_DISABLE_AUTO_SHUTTER_HANDLE = Camera.ExtraKey.create("OPSuperClearCameraImpl.DisableAutoShutterHandle", Handle::class.java)
        /**
         * This key lets release reach the preview params that also reference the CaptureInfo.
         */
        private val EXTRA_PREVIEW_PARAMS = Camera.ExtraKey.create("OPSuperClearCameraImpl.PreviewParams", Camera.PreviewParams::class.java)
    }


    // Private fields.
    private val exposureControlCamera: ExposureControlCamera? by lazy { asInterface(ExposureControlCamera::class.java) }
    /**
     * Written on the dependency thread and read on the worker thread in onCapture, so it is marked
     * volatile. The value is in milliseconds, and 0 means no estimate.
     */
    @Volatile
    private var estimatedExposureTime = 0L
    /**
     * Held from onPrepareCapturing until onReleaseCaptureResources. Release resets it to whatever
     * close returns.
     */
    private var postviewAsPictureHandle: Handle = Handle.INVALID


    /**
     * Called to build capture requests based on given capture parameters.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, index: Int, subIndex: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult =
            super<CaptureHandler>.onBuildCaptureRequests(device, params, index, subIndex, captureRequestBuilder, captureRequests)


    /**
     * Called to build reprocess capture request based on given capture parameters.
     *
     * @param device Capturing camera device.
     * @param params Capture parameters.
     * @param captureRequestBuilder Base capture request builder which can be modified here.
     * @param captureRequestRef Reference for reprocess CaptureRequest.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult =
            super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)


    /**
     * Called when capturing is completed.
     *
     * @param params Capture parameters.
     * @param result Result of capturing operation.
     */
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) = super<CaptureHandler>.onCaptureCompleted(params, result)


    /**
     * Estimate duration of picture frame capturing starting.
     *
     * @param params Capture parameters.
     * @param captureRequests Capture requests.
     * @param durationRef Reference to duration in milliseconds.
     * @return Result of operation.
     */
    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult =
            super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)


    /**
     * Called when a picture is captured and passed to app.
     *
     * @param params Capture parameters.
     * @param index Index of capture request.
     * @param request Capturing request.
     * @param result Capturing result.
     * @param pictureId Picture ID.
     * @param picture Captured picture.
     * @param summary Capture summary.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult =
            super<CaptureHandler>.onPictureCaptured(params, index, request, result, pictureId, picture, summary)


    /**
     * Called when completion of capturing of specific capture request of specific picture.
     *
     * @param params Capture parameters.
     * @param index Index of capture request.
     * @param subIndex Sub index of capture request.
     * @param result Capturing result.
     * @param pictureIndex Picture index.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, index: Int, subIndex: Int, result: TotalCaptureResult, pictureIndex: Int): OperationResult =
            super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, index, subIndex, result, pictureIndex)


    /**
     * Called when starting capturing of specific capture request of specific picture.
     *
     * @param params Capture parameters.
     * @param index Index of capture request.
     * @param subIndex Sub index of capture request.
     * @param request Capture request.
     * @param duration Estimated exposure duration in milliseconds.
     * @param pictureIndex Picture index.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, subIndex: Int, request: CaptureRequest, duration: Long, pictureIndex: Int): OperationResult =
            super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, index, subIndex, request, duration, pictureIndex)


    /**
     * Called when specific capture request of specific picture is completed.
     *
     * @param params Capture parameters.
     * @param index Index of capture request.
     * @param subIndex Sub index of capture request.
     * @param result Capturing result.
     * @param frame Captured frame for specific capture request.
     * @param pictureIndex Picture index.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, index: Int, subIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, pictureIndex: Int): OperationResult =
            super<CaptureHandler>.onPictureFrameCaptured(params, index, subIndex, request, result, frame, pictureIndex)


    /**
     * Called after picture processing is completed.
     *
     * @param captureParams Capture parameters.
     * @param processingId Picture processing ID provided by [onPrepareProcessingInputFrames].
     * @param index Index of processing.
     * @param extras Extra information of processing.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, index: Int, extras: Bundle): OperationResult =
            super<AppPictureProcessingCaptureHandler>.onPictureProcessingCompleted(captureParams, processingId, index, extras)


    /**
     * Called when a picture has been reprocessed.
     *
     * @param params Capture parameters.
     * @param request Reprocessing capture request.
     * @param result Capturing result.
     * @param pictureId Picture ID.
     * @param picture Reprocessed picture.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult =
            super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)


    /**
     * Called when a post-view is captured and passed to app.
     *
     * @param params Capture parameters.
     * @param index Index of capture request.
     * @param request Capturing request.
     * @param postviewId Post-view ID.
     * @param postview Captured post-view.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult =
            super<CaptureHandler>.onPostviewCaptured(params, index, request, postviewId, postview)


    /**
     * Called when starting capturing of post-view frame.
     *
     * @param params Capture parameters.
     * @param index Index of capture request.
     * @param request Capture request.
     * @param duration Estimated exposure duration in milliseconds.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, request: CaptureRequest, duration: Long): OperationResult =
            super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, index, request, duration)


    /**
     * Called when capturing of post-frame is completed.
     *
     * @param params Capture parameters.
     * @param index Index of capture request.
     * @param request Capture request.
     * @param frame Captured post-view frame.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image): OperationResult =
            super<CaptureHandler>.onPostviewFrameCaptured(params, index, request, frame)


    /**
     * Called to prepare result information from given capture result.
     *
     * @param previewParams Preview parameters.
     * @param previewCaptureResult Result of capturing.
     * @param decisionParams [Bundle] to store capture decision information.
     * @param tag Tag of capture decision.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult,
                                          decisionParams: Bundle, tag: Bundle): OperationResult =
            super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)


    /**
     * Called to prepare capture session information for given capture type.
     *
     * @param previewParams Preview parameters.
     * @param previewResult Result of preview.
     * @param processingParams [Bundle] to store information for picture processor.
     * @param selectedUnit Set to store picture processing unit.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // The decision object is attached only when enabled. onCaptureDecisionCompleted and
        // onPrepareCapturing rely on it being present and otherwise return NONE.
        if(isEnabled) {
            previewParams.extras.set(EXTRA_CAPTURE_DECISION, CaptureDecision(previewParams))
            // The "SuperClear" unit name must match the one added in onPreparePictureProcessing.
            selectedUnit.add("SuperClear")
            // Reports that super-clear joined the decision.
            return OperationResult.SUCCEEDED
        }
        // NONE means super-clear does not take part in this decision.
        return OperationResult.NONE
    }


    /**
     * Prepare capturing.
     *
     * @param handle Capture handle.
     * @param device Opened camera device.
     * @param previewParams Preview parameters.
     * @param params Capture parameters.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams,
                                    params: Camera.CaptureParams): OperationResult {
        // check state
        if (this.isDisabled || params.isMultiPictureShot) {
            // Multi-picture shots never take the super-clear path. No CaptureInfo is created, so
            // every later hook returns NONE for them.
            return OperationResult.NONE
        }

        // check capture decision
        val captureDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION) ?: return OperationResult.NONE

        // check preview parameters
        if (!captureDecision.isSuperClearSuggested) {
            // If the decision was prepared but not suggested, no CaptureInfo is stored. Frame
            // count selection, processing and memory estimation then all skip this capture.
            return OperationResult.NONE
        }

        // This point is reached only for a single-picture shot whose decision suggested
        // super-clear.
        Log.d(TAG, "onPrepareCapturing() - Request postview as picture")

        // request postview as picture
        postviewAsPictureHandle = (core as OPCameraCore).requestPostviewAsPicture()

        // create capture information
        val captureInfo = CaptureInfo(params, captureDecision)
        // The constructor does not copy this flag, so it is set explicitly. The shutter-control
        // check below reads it from captureInfo.
        captureInfo.isSuperClearSuggested = captureDecision.isSuperClearSuggested

        // setup extras
        params.extras.set(EXTRA_CAPTURE_INFO, captureInfo)
        // The preview params are stored here so that release can later remove the CaptureInfo that
        // was also put into them.
        params.extras.set(EXTRA_PREVIEW_PARAMS, previewParams)
        // The same CaptureInfo is put in both extras, so a single removal at release is enough to
        // unlink it from the preview side.
        previewParams.extras.set(EXTRA_CAPTURE_INFO, captureInfo)

        // use estimated exposure time
        if (captureInfo.isSuperClearSuggested && this.useCustomShutterStateControl) {
            // A non-positive estimate means no usable exposure duration is known, so capture-start
            // callback estimation is disabled instead. In that case no auto-shutter handle is
            // stored, and onCapture then returns without driving the shutter itself.
            if (this.estimatedExposureTime <= 0) {
                captureInfo.disableCaptureStartEstimationHandle = core.disableCaptureStartCallbackEstimation()
            } else if (exposureControlCamera?.isLongExposureDetected == true || isFrontCamera) {
                // The handle is kept in the capture params so onReleaseCaptureResources can close
                // it and onCapture can test it with isValid.
                params.extras.set(EXTRA_DISABLE_AUTO_SHUTTER_HANDLE, core.disableAutoShutterStateChangeWhenCapturing())
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }


    /**
     * Called when preparing picture processing for given frame.
     *
     * @param captureParams Capture parameters.
     * @param index Index of processing.
     * @param processingId Allocated processing ID unique in current capture session.
     * @param frame Frame for processing.
     * @param processingParams [Bundle] allocated by caller capable to get and receive result.
     * @param processingUnit Set of required processing types.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int,
                                            processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // The presence of CaptureInfo is the single marker that super-clear was chosen for this
        // capture.
        if (captureParams.extras.get(EXTRA_CAPTURE_INFO) != null) {
            processingUnit.add("SuperClear")
            // Reports that the processing unit was added.
            return OperationResult.SUCCEEDED
        }
        // NONE means no super-clear processing unit is requested for this frame.
        return OperationResult.NONE
    }


    /**
     * Release capture resources.
     *
     * @param params Capture parameters.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // reset
        this.estimatedExposureTime = 0

        // close handles
        params.extras.get(EXTRA_DISABLE_AUTO_SHUTTER_HANDLE).close()

        // remove capture information
        params.extras.get(EXTRA_PREVIEW_PARAMS)?.extras?.remove(EXTRA_CAPTURE_INFO)
        // Closing a handle that is still INVALID or absent is passed straight to close. This
        // covers captures where estimation was never disabled.
        params.extras.get(EXTRA_CAPTURE_INFO)?.disableCaptureStartEstimationHandle.close()

        // release postview as picture
        this.postviewAsPictureHandle = this.postviewAsPictureHandle.close()

        // call super
        super<CaptureHandler>.onReleaseCaptureResources(params)
    }


    /**
     * Called to select intermediate frame count for capturing.
     *
     * @param device Capturing camera device.
     * @param params Capture parameters.
     * @param index Index of capturing.
     * @param frameCountRef Reference to receive count of intermediate frame.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        // This returns NONE for captures without super-clear, leaving the frame count to other
        // handlers.
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO)
        if (captureInfo != null) {
            // The count comes from the capture decision, which defaults to 1 when the decision
            // omits "FrameCount".
            frameCountRef.set(captureInfo.targetFrameCount)
            // Reports that the frame count was set.
            return OperationResult.SUCCEEDED
        }
        // Reports that no frame count was chosen here.
        return OperationResult.NONE
    }


    // Whether using custom shutter state control or not.
    @ThreadSafe
    private val useCustomShutterStateControl: Boolean
        get() = if(isBackCamera) FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_BACK.isTrue else FEATURE_USE_CUSTOM_SHUTTER_STATE_CONTROL_FRONT.isTrue


    /**
     * Called when checking support state of camera.
     *
     * @return Whether this camera support the feature or not.
     */
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true


    /**
     * Called when checking processed picture.
     *
     * @param captureParams Capture parameters.
     * @param processingId Picture processing ID.
     * @param image Processed image.
     * @param extras [Bundle] of processing.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult {
        // Verification is delegated unchanged.
        return super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, image, extras)
    }


    /**
     * Called when got processed picture from application's picture processor.
     *
     * @param captureParams Capture parameters.
     * @param processingId Picture processing ID.
     * @param image Processed image.
     * @param extras [Bundle] created during checking.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult {
        // Receipt of the processed picture is delegated unchanged.
        return super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, image, extras)
    }

    /**
     * This runs on the worker thread, unlike the other hooks, which is why estimatedExposureTime
     * is volatile.
     */
    @AccessOnWorkerThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams,
                           captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>,
                           captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {

        // The delegate runs first. Only its FAILED result is propagated, and every other outcome
        // falls through to the super-clear shutter handling.
        val result = super<CaptureHandler>
                .onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)


        // A FAILED result from the delegate aborts before any shutter state is touched.
        if (result==OperationResult.FAILED) {
            // Returns FAILED unchanged.
            return OperationResult.FAILED
        }

        // check state
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO) ?: return OperationResult.NONE

        // check disable auto shutter handle
        if(!Handle.isValid(params.extras.get(EXTRA_DISABLE_AUTO_SHUTTER_HANDLE))) {
            // Without the auto-shutter handle, shutter state changes are left to the core's
            // automatic handling.
            return OperationResult.NONE
        }

        // change shutter state
        core.notifyShutterStateChanged(params, Camera.ShutterState.CAPTURING)
        // Falls back to 500 ms when no exposure estimate is available, for example when
        // onCaptureDecisionCompleted ran outside the READY state or the decision reported no
        // positive total exposure time. The shutter is then held in CAPTURING for at least that
        // long.
        val duration = if (this.estimatedExposureTime > 0) this.estimatedExposureTime else 500L
        Log.w(TAG, "onCapture() - Estimated exposure duration of super clear camera: $duration ms")
        // The delayed close can fire after this capture has ended or after another capture has
        // started. The checks below make it a no-op unless these same params are still current and
        // the shutter is still CAPTURING. Without them, a stale callback could close the shutter
        // of a later capture.
        dispatcher.post(duration) {
            // check state
            if (!core.isCurrentCaptureParams(params))
                // These params are no longer the current capture.
                return@post
            // The shutter state has already moved on, possibly closed by the core.
            if (this.shutterState != Camera.ShutterState.CAPTURING)
                // Nothing to close, so the callback returns.
                return@post

            // close shutter after estimated exposure time
            Log.w(TAG, "onCapture() - Estimated exposure duration reached")
            // This closes the shutter only for the still-current capture.
            core.notifyShutterStateChanged(params, Camera.ShutterState.CLOSED)
        }

        // Returns NONE even after scheduling shutter control, so the delegate's result is not
        // reported as success.
        return OperationResult.NONE
    }

    // Called when capture decision is completed.
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // The decision object exists only if onPrepareCaptureDecisionProcessing ran while enabled.
        val captureDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
        // Without the object, the decision data is ignored.
        if (captureDecision != null) {
            // get information
            captureDecision.isSuperClearSuggested = data.getBoolean("IsSuperClearSuggested", false)
            // The frame count is updated only when super-clear is suggested.
            if (captureDecision.isSuperClearSuggested) {
                // The frame count is taken only when super-clear is suggested. Otherwise
                // targetFrameCount keeps whatever value it already had.
                captureDecision.targetFrameCount = data.getInt("FrameCount", 1)
            }
            // A missing key yields 0, which later means no estimate.
            captureDecision.estimatedTotalExposureTime = data.getLong("EstimatedTotalExposureTime", 0)
            // Exposure time is updated only while the capture state is READY.
            if (this.captureState == Camera.CaptureState.READY) {
                // The decision reports total exposure in nanoseconds, and dividing by 1e6 converts
                // it to milliseconds. For example, 1,234,567,890 ns becomes 1234.56789 ms, which
                // rounds to 1235 ms. The value is only refreshed while the capture state is READY,
                // so a decision arriving mid-capture cannot change the duration in use.
                this.estimatedExposureTime = if (captureDecision.estimatedTotalExposureTime > 0) (captureDecision.estimatedTotalExposureTime / 1e6).roundToLong() else 0
            }
            // Reports that super-clear consumed this decision.
            return OperationResult.SUCCEEDED
        }
        // Reports that this handler had no decision to fill.
        return OperationResult.NONE
    }


    /**
     * Called to estimate memory usage of picture processing.
     *
     * @param params Capture parameters.
     * @param availableStreams List of available streams.
     * @param estimatedBytesRef Reference to receive estimated memory usage in bytes.
     * @return Result of operation.
     */
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        // check state
        if (this.isDisabled || params.isMultiPictureShot)
            // Memory is estimated only for single-picture shots that have super-clear CaptureInfo.
            return OperationResult.NONE

        // get capture information
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO)
                ?: return OperationResult.NONE

        // estimate memory usage
        estimatedBytesRef.set((core as OPCameraCore).estimatePictureProcessingMemoryUsage(captureInfo.targetFrameCount))
        // The estimate scales with the decided frame count.
        return OperationResult.SUCCEEDED
    }
}
