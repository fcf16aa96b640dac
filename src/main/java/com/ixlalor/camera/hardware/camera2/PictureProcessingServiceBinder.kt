/*
 * Binds to the picture processing service and passes each connection event on to the core after
 * the base binder has handled it.
 */
package com.ixlalor.camera.hardware.camera2

import android.content.Context
import android.content.Intent
import com.ixlalor.base.ServiceBinder
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService

internal class PictureProcessingServiceBinder(private val core: OPCamera2CoreImpl, context: Context, intent: Intent, serviceClass: Class<IPictureProcessingService>, timeout: Long, autoRebind: Boolean) : ServiceBinder<IPictureProcessingService>(context, intent, serviceClass, timeout, autoRebind)
{
    override fun onServiceConnected(service: IPictureProcessingService)
    {
        super.onServiceConnected(service)
        // A successful connection and a timeout each end a connect attempt, reported to the core
        // as true and false.
        this.core.onPicProcServiceConnectionCompleted(true)
    }

    override fun onServiceConnectionTimeout()
    {
        super.onServiceConnectionTimeout()
        this.core.onPicProcServiceConnectionCompleted(false)
    }

    override fun onServiceDied()
    {
        super.onServiceDied()
        // A dead service and an ordinary disconnect are reported to the core in the same way.
        this.core.onPicProcServiceDisconnected()
    }

    override fun onServiceDisconnected()
    {
        super.onServiceDisconnected()
        this.core.onPicProcServiceDisconnected()
    }
}
