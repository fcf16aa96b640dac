/*
 * Logs a message, then asks the given preview processing service to cancel one processing by its
 * id; any throw from the service is caught and not passed on.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.Log
import com.ixlalor.camera.previewprocessing.IPreviewProcessingService

internal class CancelPreviewProcessingAction(private val service: IPreviewProcessingService, private val processingId: String, private val core: OPCamera2CoreImpl) : () -> Unit
{
    override operator fun invoke()
    {
        Log.w(this.core.TAG, "onReleasePreviewResources() - Start stopping preview processing '${this.processingId}'")
        try
        {
            this.service.cancelProcessing(this.processingId)
        }
        catch (ec: Throwable)
        {
        }
    }
}
