/*
 * Flags that all picture processing needs to be cancelled, then closes the handle used to add
 * input frames to processing.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.close

internal class StopCapturingAction(private val processingInfo: OPCamera2CoreImpl.PictureProcessingInfo) : () -> Unit
{

    override operator fun invoke()
    {
        this.processingInfo.isCancellingAllProcessingNeeded = true
        this.processingInfo.addProcessingInputFrameHandle.close()
    }
}
