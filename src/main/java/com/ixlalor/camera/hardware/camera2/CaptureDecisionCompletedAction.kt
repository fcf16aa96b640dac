/*
 * Hands a capture decision result to the camera, but only while the preview parameters it was
 * computed for are still the camera's current ones.
 */
package com.ixlalor.camera.hardware.camera2

import android.os.Bundle

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult

/**
 * Action to forward capture decision completed data to [OPCamera2CoreImpl].
 */
internal class CaptureDecisionCompletedAction(private val camera: OPCamera2CoreImpl,
                                              private val captureParams: Camera.PreviewParams,
                                              private val decision: OperationResult,
                                              private val decisionData: Bundle,
                                              private val captureParamsExtras: Bundle) : () -> Unit
{
    override fun invoke()
    {
        // check preview parameters
        if (camera.previewParams !== this.captureParams)
            // The check is by reference, so a new parameters object with equal contents still
            // counts as changed and the decision is dropped without notice.
            return

        // call implementation
        camera.onCaptureDecisionCompleted(this.captureParams, this.decision, this.decisionData, this.captureParamsExtras)
    }
}
