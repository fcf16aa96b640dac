/*
 * Cancels every picture processing whose id is in the given set, through the core's picture
 * processing service.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.Log

internal class CancelPictureProcessingAction(private val cancellingProcessingId: HashSet<String>, private val core: OPCamera2CoreImpl) : () -> Unit
{
    override operator fun invoke()
    {
        for (id in this.cancellingProcessingId)
        {
            try
            {
                Log.w(this.core.TAG, "onReleaseCaptureResources() - Cancel picture processing [$id]")
                // Nothing is cancelled while the service is null, and a throw for one id is caught
                // so the remaining ids are still tried.
                this.core.pictureProcessingService?.cancelProcessing(id)
            }
            catch (ec: Throwable)
            {
            }
        }
    }
}
