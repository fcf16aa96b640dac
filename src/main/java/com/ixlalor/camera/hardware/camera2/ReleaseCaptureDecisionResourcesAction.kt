/*
 * Asks each capture decision handler it is applied to to release its resources for the stored
 * preview parameters, and returns true once that call returns.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.next.hardware.Camera

internal class ReleaseCaptureDecisionResourcesAction(private val previewParams: Camera.PreviewParams) : (CaptureDecisionHandler) -> Boolean
{
    override operator fun invoke(it: CaptureDecisionHandler) : Boolean
    {
        it.onReleaseCaptureDecisionResources(this.previewParams)
        return true
    }
}
