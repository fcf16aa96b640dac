package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.camera2.Camera2

/**
 * Interface which should be implemented by wrapped [Camera2] to receive and handle preview capture
 * result related callbacks from wrapper.
 */
interface PreviewResultHandler : Camera2Wrapper {
    /**
     * Called when camera device thread receives completion of preview capture.
     * @param params Associated preview capture parameters.
     * @param request Capture request.
     * @param result Capture result.
     * @param state Current state.
     */
    @AccessOnDependencyThread
    fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) { }

    /**
     * Called to release related preview resources after getting preview capture result.
     * @param params Related preview capture parameters.
     */
    @AccessOnDependencyThread
    fun onReleasePreviewResources(params: Camera.PreviewParams) { }

    /**
     * Called on dependency thread when we're attached to target camera.
     * @param wrappedCamera Camera2 which we're attached to.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // This default only forwards to Camera2Wrapper. Implementers that override onBind should
        // still call super so the base wrapper's binding runs. The same applies to onUnbind.
        super.onBind(wrappedCamera)
    }

    /**
     * Called on dependency thread specific handler when camera is unbound from this wrapper.
     * @param wrappedCamera Camera which current wrapper is binding to.
     */
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // This forwards unbind to Camera2Wrapper so the base wrapper's unbind runs. Overrides
        // should keep this call so they end up in the same state as the default.
        super.onUnbind(wrappedCamera)
    }
}
