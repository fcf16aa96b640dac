/*
 * Adds super-resolution to a Camera2 camera by hooking into its capture-decision, capture and
 * picture-processing callbacks. When the feature is enabled, decision preparation attaches a fresh
 * CaptureDecision to the preview params and selects the "SuperResolution" unit. The decision
 * result then records whether super resolution is suggested and how many frames to use. For a
 * single-picture shot with that suggestion, capture preparation requests the postview as the
 * picture and attaches an OPInternalCaptureInfo to the capture params. The memory estimate, frame
 * count and processing-unit callbacks act only when that info is present. The postview handle is
 * held in a field until capture resources are released.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.close
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.estimatePictureProcessingMemoryUsage
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SuperResolutionCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.media.Image

/**
 * Feature implementation for super-resolution
 */
internal class OPSuperResolutionCameraImpl(camera: Camera2)
    : OPSimpleFeatureCamera(camera, "SuperResolution")
    , AppPictureProcessingCaptureHandler
    , CaptureDecisionHandler
    , CaptureHandler
    , SuperResolutionCamera {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only delegates to OPSimpleFeatureCamera's implementation; this feature does no extra
        // work on unbind.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Only delegates to OPSimpleFeatureCamera's implementation; this feature does no extra
        // work on bind.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }

    // Capture decision
    private class CaptureDecision(params: Camera.PreviewParams) : OPInternalCaptureDecision(params) {
        /**
         * Starts false, so super resolution stays off unless onCaptureDecisionCompleted reads a
         * true flag from the decision data.
         */
        var isSuperResolutionSuggested = false
    }

    /**
     * Builder of [OPSuperResolutionCameraImpl].
     */
    class Builder : AbstractCameraInterfaceBuilder<OPSuperResolutionCameraImpl>(OPSuperResolutionCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {
        /**
         * Returns null for any camera that is not Camera2, so the feature is only built for
         * Camera2.
         */
        override fun build(camera: Camera): OPSuperResolutionCameraImpl? = if (camera is Camera2) OPSuperResolutionCameraImpl(camera) else null
    }

    // The keys store per-request state on the params objects rather than on this instance: the
    // decision goes on preview params and the capture info on capture params.
    companion object {
        // Extra keys
        private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create("OPSuperResolutionCameraImpl.CaptureDecision", CaptureDecision::class.java)
        /**
         * The presence of this extra is what every later capture callback checks before acting.
         */
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create("OPSuperResolutionCameraImpl.CaptureInfo", OPInternalCaptureInfo::class.java)
    }


    // Private fields
    private var postviewAsPictureHandle = Handle.INVALID


    // onCaptureCompleted
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        // Only forwards to the CaptureHandler default.
        super<CaptureHandler>.onCaptureCompleted(params, result)
    }


    // onCaptureDecisionCompleted
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // get internal decision
        val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION] ?: return OperationResult.NONE

        // set super-resolution suggestion
        captureDecision.isSuperResolutionSuggested = data.getBoolean("IsSuperResolutionSuggested", false)
        // The frame count is read only when super resolution is suggested. For example, if the
        // flag is true and "FrameCount" is absent, targetFrameCount becomes 1.
        if (captureDecision.isSuperResolutionSuggested) {
            captureDecision.targetFrameCount = data.getInt("FrameCount", 1)
        }
        // Returns SUCCEEDED whenever a decision was found, even if super resolution was not
        // suggested.
        return OperationResult.SUCCEEDED
    }


    // onEstimatePictureProcessingMemoryUsage
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        // check state
        if (this.isDisabled)
            // A disabled feature gives no estimate, so the caller's ref is left unchanged.
            return OperationResult.NONE

        // check capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE

        // estimate memory usage
        estimatedBytesRef.set((this.core as OPCameraCore).estimatePictureProcessingMemoryUsage(captureInfo.targetFrameCount))
        // The estimate scales with the decided frame count carried in the capture info.
        return OperationResult.SUCCEEDED
    }


    // onPrepareCaptureDecisionProcessing
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // check state
        if (!this.isEnabled)
            // No decision is attached while the feature is not enabled, so
            // onCaptureDecisionCompleted later finds nothing and returns NONE.
            return OperationResult.NONE

        // create new capture decision
        previewParams.extras[EXTRA_CAPTURE_DECISION] = CaptureDecision(previewParams)
        // Adding this unit asks the decision processing to produce the super-resolution result.
        selectedUnit.add("SuperResolution")
        return OperationResult.SUCCEEDED
    }


    // onPrepareCapturing
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check state
        if (params.isMultiPictureShot)
            // Multi-picture shots get no capture info, so the memory, frame-count and processing
            // callbacks all return NONE for them.
            return OperationResult.NONE

        // check capture decision
        val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION] ?: return OperationResult.NONE
        if (captureDecision.isSuperResolutionSuggested) {
            // Runs only when the decision suggested super resolution.
            Log.d(TAG, "onPrepareCapturing() - Request postview as picture")
            // The handle is kept until onReleaseCaptureResources closes it.
            this.postviewAsPictureHandle = (this.core as OPCameraCore).requestPostviewAsPicture()
            // Built from the decision, so targetFrameCount carries over to the capture callbacks.
            params.extras.set(EXTRA_CAPTURE_INFO, OPInternalCaptureInfo(params, captureDecision))
            return OperationResult.SUCCEEDED
        }

        // complete
        return OperationResult.NONE
    }


    // onPreparePictureProcessing
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // select processing unit
        captureParams.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE
        // The info itself is not used here; it only gates whether the unit is added.
        processingUnit.add("SuperResolution")
        return OperationResult.SUCCEEDED
    }


    // onReleaseCaptureResources
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // reset fields
        this.postviewAsPictureHandle = this.postviewAsPictureHandle.close()

        // call super
        super<CaptureHandler>.onReleaseCaptureResources(params)
    }


    // onSelectPictureFrameCount
    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        // Every picture index of a shot gets the same count, taken from the capture info.
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE
        frameCountRef.set(captureInfo.targetFrameCount)
        return OperationResult.SUCCEEDED
    }


    // check supporting state
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true
}
