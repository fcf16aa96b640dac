/*
 * Asks the preview processing service to create a processing for one id with the given parameter
 * bundle, and logs whether it is ready.
 */
package com.ixlalor.camera.hardware.camera2

import android.os.Bundle
import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.previewprocessing.IPreviewProcessingService

internal class CreatePreviewProcessingAction(private val service: IPreviewProcessingService, private val core: OPCamera2CoreImpl, private val processingId: String, private val processingParams: Bundle) : () -> Unit {

    override operator fun invoke()
    {
        try
        {
            // A false return and a thrown exception are handled the same way: each is logged as an
            // error and reported to the core as BACKGROUND_SERVICE_ERROR.
            if (this.service.createProcessing(this.processingId, this.processingParams))
                Log.w(this.core.TAG, "onPreviewCaptureCompleted() - Preview processing is ready: ${this.processingId}")
            else
            {
                Log.e(this.core.TAG, "onPreviewCaptureCompleted() - Failed to create preview processing: ${this.processingId}")
                this.core.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
            }
        }
        catch (ex: Throwable)
        {
            Log.e(this.core.TAG, "onPreviewCaptureCompleted() - Error to create preview processing: ${this.processingId}", ex)
            this.core.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
        }
        finally
        {
            // Runs on success and on failure alike, so the parameter bundle is handed back to the
            // core on each invoke.
            this.core.recycleBundle(this.processingParams)
        }
    }
}
