/*
 * Lets a PreviewCaptureHandler contribute to a preview capture request, turning its
 * OperationResult into a boolean and recording any failure in a shared ref.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraDevice

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler

import kotlin.jvm.internal.Ref.BooleanRef

/**
 * Action to prepare preview request.
 */
class PreparePreviewCaptureRequestAction(
    private val device: CameraDevice,
    private val params: Camera.PreviewParams,
    private val builder: CaptureRequestBuilder,
    private val wrapperResult: BooleanRef
) : (PreviewCaptureHandler) -> Boolean {
    override fun invoke(handler: PreviewCaptureHandler): Boolean {
            // NONE and SUCCEEDED both count as success. Any other result clears wrapperResult and
            // returns false, and nothing here sets it back to true.
            return when (handler.onPreparePreviewCaptureRequest(device, params, builder)) {
                OperationResult.NONE,
                OperationResult.SUCCEEDED ->
                    true
                else -> {
                    wrapperResult.element = false
                    false
                }
            }
    }
}
