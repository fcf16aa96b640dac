/*
 * Binds to the preview processing service and passes each connection event on to the core after
 * the base binder has handled it.
 */
package com.ixlalor.camera.hardware.camera2

import android.content.Context
import android.content.Intent
import com.ixlalor.base.ServiceBinder
import com.ixlalor.camera.previewprocessing.IPreviewProcessingService

internal class PreviewProcessingServiceBinder(private val core: OPCamera2CoreImpl, context: Context, intent: Intent, serviceClass: Class<IPreviewProcessingService>, timeout: Long, autoRebind: Boolean) : ServiceBinder<IPreviewProcessingService>(context, intent, serviceClass, timeout, autoRebind)
{
    override fun onServiceConnected(service: IPreviewProcessingService)
    {
        super.onServiceConnected(service)
        // A successful connection and a timeout each end a connect attempt, reported to the core
        // as true and false.
        this.core.onPreviewProcServiceConnectionCompleted(true)
    }

    override fun onServiceConnectionTimeout()
    {
        super.onServiceConnectionTimeout()
        this.core.onPreviewProcServiceConnectionCompleted(false)
    }

    override fun onServiceDied()
    {
        super.onServiceDied()
        // A dead service and an ordinary disconnect are reported to the core in the same way.
        this.core.onPreviewProcServiceDisconnected()
    }

    override fun onServiceDisconnected()
    {
        super.onServiceDisconnected()
        this.core.onPreviewProcServiceDisconnected()
    }
}
