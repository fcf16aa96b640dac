package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.OPMfnrCamera
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewResultHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.pictureprocessing.PictureProcessing
import com.ixlalor.util.Feature

/**
 * Implementation of [OPMfnrCamera]: while enabled, every capture decision reports whether the
 * picture processing suggests multi-frame noise reduction (MFNR). The result is published through
 * [MfnrCamera.PROP_IS_MFNR_DETECTED], and a capture taken while it is suggested uses the decided
 * frame count and reports super portrait through [OPMfnrCamera.SUMMARY_SUPER_PORTRAIT].
 * @param camera Camera to wrap.
 */
internal class OPMfnrCameraImpl(camera: Camera2) : OPSimpleFeatureCamera(camera, "Mfnr"), OPMfnrCamera, AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler, PreviewResultHandler {

    /**
     * Builder of [OPMfnrCameraImpl].
     */
    class Builder : AbstractCameraInterfaceBuilder<OPMfnrCameraImpl>(OPMfnrCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {
        /**
         * Builds only for OP Camera2 cores (OPCamera2CoreImpl); in service mode only when [FEATURE_ENABLE_FOR_SERVICE_MODE] is true.
         */
        override fun build(camera: Camera): OPMfnrCameraImpl? =
            if (camera is Camera2 && camera is OPCameraCore
                && (!camera.onePlusCamera.isServiceMode || FEATURE_ENABLE_FOR_SERVICE_MODE.isTrue))
                /**
                 * Any other camera, or service mode with the feature off, gets no MFNR wrapper.
                 */
                OPMfnrCameraImpl(camera)
            else
                null
    }


    // Capture decision of one preview frame.
    private class CaptureDecision(params: Camera.PreviewParams) : OPInternalCaptureDecision(params) {
        // Whether picture processing suggests MFNR.
        @Volatile
        var isMfnrSuggested = false
        // Whether super portrait is needed, as the preview result reports it.
        @Volatile
        var isSuperPortraitNeeded = false
    }


    // Information of one capture taken with MFNR.
    private class CaptureInfo(params: Camera.CaptureParams, captureDecision: CaptureDecision) : OPInternalCaptureInfo(params, captureDecision) {
        // Whether super portrait is needed for this capture.
        val isSuperPortraitNeeded = captureDecision.isSuperPortraitNeeded
    }


    /**
     * Features and keys of MFNR.
     */
    companion object {
        /**
         * Whether the MFNR camera is created in service mode or not.
         */
        val FEATURE_ENABLE_FOR_SERVICE_MODE = Feature.create("OPMfnrCamera.EnableForServiceMode")

        // Extra keys
        private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create("OPMfnrCameraImpl.CaptureDecision", CaptureDecision::class.java)
        /**
         * The decision lives on the preview params, and the capture info on the capture params of
         * one capture.
         */
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create("OPMfnrCameraImpl.CaptureInfo", CaptureInfo::class.java)

        // Vendor key of the preview result telling whether super portrait is needed (the key OPHdrCameraImpl reads).
        private val KEY_IS_SUPER_PORTRAIT_NEEDED = newCaptureResultKey("com.qti.stats_control.isSPNeeded", Int::class.javaObjectType)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // The qualified super picks OPSimpleFeatureCamera's implementation among the supertypes.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super picks OPSimpleFeatureCamera's implementation among the supertypes.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    /**
     * Called when a capture decision completes: takes the MFNR suggestion and its frame count.
     */
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // get capture decision
        val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION] ?: return OperationResult.NONE

        // take suggestion
        captureDecision.isMfnrSuggested = data.getBoolean(PictureProcessing.PARAM_IS_MFNR_SUGGESTED, false)
        // The frame count is read only when MFNR is suggested; otherwise targetFrameCount is left
        // unchanged.
        if (captureDecision.isMfnrSuggested)
            // A missing "FrameCount" gives 1.
            captureDecision.targetFrameCount = data.getInt("FrameCount", 1)

        // update state
        if (this.get(MfnrCamera.PROP_IS_MFNR_DETECTED) != captureDecision.isMfnrSuggested)
            // Logged only on change, to avoid a line for every preview frame.
            Log.v(TAG, "onCaptureDecisionCompleted() - MFNR detected: ${captureDecision.isMfnrSuggested}")
        // Set on every decision, so the property follows the latest frame.
        this.setReadOnly(MfnrCamera.PROP_IS_MFNR_DETECTED, captureDecision.isMfnrSuggested)
        return OperationResult.SUCCEEDED
    }


    /**
     * Supported whenever the wrapper is built.
     */
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true


    /**
     * Called when the feature is disabled: no MFNR is detected any more.
     */
    @AccessOnDependencyThread
    override fun onDisabled() {
        // Reset before super.onDisabled(), so the property is false once disabled.
        this.setReadOnly(MfnrCamera.PROP_IS_MFNR_DETECTED, false)
        super.onDisabled()
    }


    /**
     * Called when preparing capture decision processing: creates the decision of this preview frame.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // check state
        if (!this.isEnabled)
            // No decision is stored while disabled, so the later hooks find no
            // EXTRA_CAPTURE_DECISION and return NONE.
            return OperationResult.NONE

        // create capture decision
        previewParams.extras[EXTRA_CAPTURE_DECISION] = CaptureDecision(previewParams)
        return OperationResult.SUCCEEDED
    }


    /**
     * Called when preparing capture: a single-picture capture with MFNR suggested takes the decision.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check state
        if (!this.isEnabled || params.isMultiPictureShot)
            // Multi-picture shots never use MFNR.
            return OperationResult.NONE

        // check capture decision
        val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION] ?: return OperationResult.NONE
        if (!captureDecision.isMfnrSuggested)
            return OperationResult.NONE

        // keep capture info
        Log.d(TAG, "onPrepareCapturing() - Capture with MFNR, frame count: ${captureDecision.targetFrameCount}")
        // CaptureInfo copies isSuperPortraitNeeded now, so later preview results do not change
        // this capture.
        params.extras[EXTRA_CAPTURE_INFO] = CaptureInfo(params, captureDecision)
        return OperationResult.SUCCEEDED
    }


    /**
     * Called when preparing capture summary: reports super portrait of an MFNR capture on the front camera.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        // call super
        super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

        // prepare
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return
        // Set only for MFNR captures, and true only on the front camera.
        summaryBuilder[OPMfnrCamera.SUMMARY_SUPER_PORTRAIT] = captureInfo.isSuperPortraitNeeded && this.isFrontCamera
    }


    /**
     * Called when preparing picture processing: adds super portrait as the summary reports it.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // check capture info
        val captureInfo = captureParams.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE

        // select processing unit
        if (captureInfo.isSuperPortraitNeeded && this.isFrontCamera)
            // Same condition as the summary, so the summary and the processing units agree.
            processingUnit.add(PictureProcessing.UNIT_SUPER_PORTRAIT)
        return OperationResult.SUCCEEDED
    }


    /**
     * Called when a preview capture completes: takes whether super portrait is needed.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // call super
        super<PreviewResultHandler>.onPreviewCaptureCompleted(params, request, result, state)

        // update capture decision
        params.extras[EXTRA_CAPTURE_DECISION]?.let {
            // A missing key reads as 0; only the value 1 means super portrait is needed.
            it.isSuperPortraitNeeded = result.get(KEY_IS_SUPER_PORTRAIT_NEEDED, 0) == 1
        }
    }


    /**
     * Called when selecting frame count of a picture: an MFNR capture takes the decided count.
     */
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE
        // Every picture index of an MFNR capture gets the same decided count.
        frameCountRef.set(captureInfo.targetFrameCount)
        return OperationResult.SUCCEEDED
    }
}
