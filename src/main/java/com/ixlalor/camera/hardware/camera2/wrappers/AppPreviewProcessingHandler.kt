package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper

/**
 * Camera wrapper interface to provide APIs for application to handle preview processing.
 */
interface AppPreviewProcessingHandler : CameraWrapper<Camera2> {
    /**
     * Called to select units used in preview pre-processing.
     * @param params Preview parameters.
     * @param selectedUnits Receive units used in pre-processing.
     * @return The result of operation.
     */
    fun onSelectPreviewPreprocessingUnits(params: Camera.PreviewParams, selectedUnits: MutableSet<String>): OperationResult {
        // Default selects no units, leaving selectedUnits as the caller passed it.
        return OperationResult.NONE
    }

    /**
     * Called to prepare processing parameters for pre-processing algorithm.
     * @param params Preview parameters.
     * @param result Result of capture request of current preview frame.
     * @param processingParams Receive parameters for pre-processing.
     * @return The result of operation.
     */
    fun onPreparePreviewPreprocessing(params: Camera.PreviewParams, result: TotalCaptureResult, processingParams: Bundle): OperationResult {
        // Called per preview frame with that frame's capture result; the default adds no
        // parameters.
        return OperationResult.NONE
    }

    /**
     * Delegates to the base binding; present so the annotation applies to this interface.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super.onBind(wrappedCamera)
    }

    /**
     * Delegates to the base unbinding; overrides should keep the super call.
     */
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super.onUnbind(wrappedCamera)
    }
}
