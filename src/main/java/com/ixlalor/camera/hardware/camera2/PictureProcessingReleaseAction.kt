/*
 * Ends the link to the picture processing service by first unregistering the core's callback, then
 * posting the binder's disconnect to the core's dispatcher.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.Log
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService

internal class PictureProcessingReleaseAction(private val service: IPictureProcessingService, private val core: OPCamera2CoreImpl) : () -> Unit {

    override operator fun invoke()
    {
        // unregister call-back
        try
        {
            Log.v(this.core.TAG, "onRelease() - Unregister call-back")
            // A failed unregister is caught, so the disconnect below is still posted.
            this.service.unregisterCallback(this.core.picProcCallback)
        }
        catch (e: Throwable)
        {
        }

        // disconnect service
        this.core.dispatcher.post(this.core.picProcServiceBinder::disconnect)
    }
}
