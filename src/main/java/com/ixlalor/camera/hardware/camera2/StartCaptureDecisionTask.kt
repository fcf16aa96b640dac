/*
 * Starts a capture decision on the picture processing service for one processing id, using the
 * native metadata of a completed preview capture result.
 */
package com.ixlalor.camera.hardware.camera2

import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.os.Parcelable
import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.camera2.accessNativeCameraMetadata
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService

internal class StartCaptureDecisionTask(private val service: IPictureProcessingService, private val decisionParams: Bundle, private val processingId: String, private val tag: Bundle?, private val core: OPCamera2CoreImpl, private val params: Camera.PreviewParams, private val result: TotalCaptureResult) : () -> Unit
{

    override operator fun invoke()
    {
        try
        {
            // The metadata is stored in decisionParams under the key "CaptureResult", and the
            // service is called inside the same access block, so both steps use the metadata
            // handed to that block.
            result.accessNativeCameraMetadata { nativeMetadata ->
                this.decisionParams.putParcelable("CaptureResult", nativeMetadata as Parcelable)
                this.service.decideCaptureParams(this.processingId, this.decisionParams, this.tag)
            }
        }
        catch (ex: Throwable)
        {
            Log.e(this.core.TAG, "onPreviewCaptureCompleted() - Failed to start capture decision", ex)
        }
        finally {
            // Both bundles are returned to the core whether the decision started or failed; tag is
            // optional and is recycled only when it is present.
            this.core.recycleBundle(this.decisionParams)
            this.tag?.let(this.core::recycleBundle)
        }
    }
}
