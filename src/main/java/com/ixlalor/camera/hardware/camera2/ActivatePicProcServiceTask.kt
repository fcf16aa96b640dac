/*
 * Asks the picture processing service to activate, passing the death-notifier Binder under the
 * "DeathNotifier" key of a Bundle, then posts the outcome to the camera's dispatcher with SEND
 * priority. There the token is handed to the camera only if this task's activationId still equals
 * the camera's current activation id. Otherwise a token that did arrive is unwanted, so
 * DropTokenAction is posted to the processing service thread to deactivate it.
 */
package com.ixlalor.camera.hardware.camera2

import android.os.Binder
import android.os.Bundle

import com.ixlalor.base.Log
import com.ixlalor.threading.DispatcherPriority

/**
 * Task to activate background picture processing service.
 */
internal class ActivatePicProcServiceTask(private val camera: OPCamera2CoreImpl,
                                          private val deathNotifier: Binder,
                                          private val activationId: Int): () -> Unit
{
    /**
     * Action to drop token from background processing service.
     */
    inner class DropTokenAction(private val token: String) : () -> Unit
    {
        override fun invoke()
        {
            try
            {
                // If the service is gone the deactivate call is skipped, and any throwable is
                // swallowed because dropping a token has no caller to report to.
                camera.run {
                    Log.w(TAG, "activatePicProcService() - Drop token: ${this@DropTokenAction.token}")
                    pictureProcessingService?.deactivate(this@DropTokenAction.token)
                }
            }
            catch (ignored: Throwable)
            {}
        }
    }

    override fun invoke()
    {
        // activate service
        var token: String? = null
        // The token stays null when the service is absent or activate throws, and that null is
        // still delivered below when the ids match.
        try
        {
            // prepare parameters
            val params = Bundle()
            params.putBinder("DeathNotifier", this.deathNotifier)

            // activate service
            Log.w(this.camera.TAG, "activatePicProcService() - Activate service")
            token = this.camera.pictureProcessingService?.activate(params)
        }
        catch (ex: Throwable)
        {
            Log.e(this.camera.TAG, "activatePicProcService() - Failed to activate service", ex)
        }

        // set result
        this.camera.dispatcher.post(DispatcherPriority.SEND) {
            // For example, if this task carries id 3 but the camera has since moved on to id 4,
            // the result is stale and never reaches the camera.
            if (this.activationId == this.camera.picProcServiceActivationId)
                this.camera.onPicProcServiceActivationCompleted(token)
            else token?.let { this.camera.pictureProcessingServiceThread.dispatcher.post(DropTokenAction(it)) }
        }
    }
}
