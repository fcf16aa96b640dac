/*
 * Ends a simulated slow preview preparation: it logs a warning and completes the given handle with
 * SUCCEEDED through the core.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult

/**
 * Completes a simulated slow preparation for starting preview.
 */
private class SimulatedPreparationEnd(
    private val handle: Camera2CoreImpl.PreviewPreparationHandle,
    private val delay: Long,
    private val core: Camera2CoreImpl,
    private val params: Camera.PreviewParams
) : () -> Unit
{
    // Operator implementations.
    override fun invoke()
    {
        Log.w(core.TAG, "onPrepareStartingPreview() - Simulate slow preparation [end]")
        // This is the same call that the success path in PrepareStartingPreviewAction posts.
        core.completePreparingStartingPreview(handle, OperationResult.SUCCEEDED)
    }
}
