package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper

/**
 * Camera wrapper interface to provide APIs for application to handle preview processing for capture decision.
 */
interface CaptureDecisionHandler : CameraWrapper<Camera2> {
    /**
     * Called to prepare parameters of capture decision on each preview capture result.
     * @param previewParams Preview parameters.
     * @param previewCaptureResult Result of capture request of current preview frame.
     * @param decisionParams Receive parameters for decision making.
     * @param tag Tag information.
     * @return The result of operation.
     */
    @AccessOnDependencyThread
    fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        // Runs on each preview capture result, so work here adds per-frame cost; the default fills
        // neither bundle.
        return OperationResult.NONE
    }

    /**
     * Called to select units for processing decision parameters prepared from onPrepareCaptureDecision.
     * @param previewParams Preview parameters.
     * @param previewResult Result of capture request of current preview frame.
     * @param processingParams Receive parameters for processing.
     * @param selectedUnit Receive ID of processing units.
     * @return The result of operation.
     */
    @AccessOnDependencyThread
    fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // Receives the decisionParams prepared in onPrepareCaptureDecision; the default selects no
        // unit.
        return OperationResult.NONE
    }

    /**
     * Called to notify that capture decision is completed and returns result.
     * @param previewParams Preview parameters.
     * @param result Whether ready to capture or not.
     * @param data Result of processing.
     * @param tag Tag information.
     * @return The result of operation.
     */
    @AccessOnDependencyThread
    fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // The result says whether capture is ready; tag is the same kind of bundle passed to
        // onPrepareCaptureDecision.
        return OperationResult.NONE
    }

    /**
     * Called to notify that resources used in capture processing can be released.
     * @param previewParams Preview parameters.
     */
    @AccessOnDependencyThread
    fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {}

    /**
     * Delegates to the base binding so the wrapper stays attached to the camera.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super.onBind(wrappedCamera)
    }

    /**
     * Delegates to the base unbinding; release of decision resources is signaled separately.
     */
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super.onUnbind(wrappedCamera)
    }
}
