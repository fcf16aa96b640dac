/*
 * Asks each PreviewCaptureHandler it is invoked with to prepare for starting preview, tracking the
 * request with a PreviewPreparationHandle registered on the core. A handler may succeed at once,
 * report in-progress, or fail. Success is completed later through the core's dispatcher, while
 * failure completes every registered handle, clears the list and stores FAILED in the shared
 * result holder. The Boolean result is false only on failure.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraDevice
import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.threading.DispatcherPriority
import kotlin.jvm.internal.Ref

/**
 * Perform "preparation for starting preview" action.
 */
internal class PrepareStartingPreviewAction(
    private val core: Camera2CoreImpl, // Camera core.
    private val params: Camera.PreviewParams, // Preview parameters.
    private val device: CameraDevice, // Camera device.
    private val resultRef: Ref.ObjectRef<OperationResult> // Target holder of preparation result.
) : (PreviewCaptureHandler) -> Boolean
{
    // Operator implementations.
    override fun invoke(handler: PreviewCaptureHandler): Boolean
    {
        // setup preparation handle
        val core = this.core
        // The handle is registered before the handler is called, so a failure in this pass can
        // complete it along with the others.
        val handle = core.PreviewPreparationHandle(handler, params)
        core.previewPreparationHandles.add(handle)

        // trigger preparation
        when (handler.onPrepareStartingPreview(handle, this.device, this.params))
        {
            // in-progress
            OperationResult.IN_PROGRESS -> {
                // In-progress leaves the handle registered and not completed here.
                Log.d(core.TAG, "onPrepareStartingPreview() - Preparation by $handler is in-progress")
                return true
            }

            // succeeded
            OperationResult.NONE, OperationResult.SUCCEEDED -> {
                // NONE counts as success; completion is posted at SEND priority instead of being
                // run inline.
                core.dispatcher.post(DispatcherPriority.SEND, { core.completePreparingStartingPreview(handle, OperationResult.SUCCEEDED) })
                return true
            }

            // failed
            else -> {
                Log.e(core.TAG, "onPrepareStartingPreview() - Failed to prepare starting preview by $handler")
                // Failure completes every handle registered so far, including those of handlers
                // that succeeded or are still in progress, then empties the list.
                for (h in core.previewPreparationHandles)
                    h.complete()
                core.previewPreparationHandles.clear()
                this.resultRef.element = OperationResult.FAILED
                return false
            }
        }
    }
}
