/*
 * Checks a picture coming back from background processing and passes it to the camera. The picture
 * is dropped and released when the capture is no longer current, has no parameters, or is
 * rejected. App capture handler wrappers verify it first. A SUCCEEDED vote skips the
 * processing-info check. A FAILED vote releases the picture and reports an UNKNOWN error. With no
 * vote, the id must be among the capture's active processing ids. The picture is then shared with
 * the camera, and any non-success result is reported as a background service error.
 */
package com.ixlalor.camera.hardware.camera2

import android.os.Bundle

import com.ixlalor.base.Log
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.media.SharedMemoryImage
import com.ixlalor.camera.next.media.makeOwnershipShareable

/**
 * Action to forward processed picture to [OPCamera2CoreImpl].
 */
internal class PictureProcessedTask(private val callback: OPCamera2CoreImpl.PictureProcessingCallback,
                                    private val camera: OPCamera2CoreImpl,
                                    private val id: String,
                                    private val picture: SharedMemoryImage?,
                                    private val callbackExtras: Bundle?) : () -> Unit
{
    override fun invoke()
    {
        val captureParams = this.callback.captureParams
        // Stays NONE unless a wrapper claims the picture, and decides which checks follow.
        var verifyResult = OperationResult.NONE

        // check capture
        if (!this.camera.isCurrentCaptureParams(captureParams))
        {
            Log.w(this.camera.TAG, "onPictureProcessed() - Not current capture for [$id]")
            picture?.release()
            return
        }
        if (captureParams == null)
        {
            Log.w(this.camera.TAG, "onPictureProcessed() - No capture params for [$id]")
            picture?.release()
            return
        }

        // verify processed picture
        this.camera.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) {
            // Missing callback extras are replaced by an empty bundle so each wrapper receives a
            // non-null one.
            when (it.onVerifyProcessedPicture(captureParams, this.id, picture, this.callbackExtras ?: Bundle.EMPTY))
            {
                // The lambda returns true for NONE and SUCCEEDED and false for any other result; a
                // later SUCCEEDED can overwrite an earlier one, but not the reverse once false is
                // returned.
                OperationResult.NONE -> true
                OperationResult.SUCCEEDED ->
                {
                    Log.d(this.camera.TAG, "onPictureProcessed() - Accepted by $it")
                    verifyResult = OperationResult.SUCCEEDED
                    true
                }
                else ->
                {
                    Log.e(this.camera.TAG, "onPictureProcessed() - Failed by $it")
                    verifyResult = OperationResult.FAILED
                    false
                }
            }
        }
        // The picture is released on this path too, like the other early returns.
        if (verifyResult == OperationResult.FAILED)
        {
            Log.e(this.camera.TAG, "onPictureProcessed() - [$id] is failed")
            picture?.release()
            this.camera.notifyError(Camera.Error.UNKNOWN)
            return
        }

        // check processing information
        if (verifyResult == OperationResult.NONE)
        {
            // get processing information
            val procInfo = captureParams.extras.get(OPCamera2CoreImpl.EXTRA_PIC_PROC_INFO)
            if (procInfo == null)
            {
                Log.w(this.camera.TAG, "onPictureProcessed() - No processing info for [$id]")
                picture?.release()
                return
            }

            // check ID
            if (!procInfo.activeProcessingId.contains(this.id))
            {
                Log.w(this.camera.TAG, "onPictureProcessed() - [$id] is unknown")
                picture?.release()
                return
            }
        }

        // handle processed picture
        val result = if (this.picture == null)
            // A null picture is forwarded with an empty bundle, even if callback extras were
            // given.
            this.camera.onProcessedPictureReceived(captureParams, this.id, null, Bundle.EMPTY)
        else this.picture.makeOwnershipShareable().let { sharedPicture ->
            try
            {
                // The finally block releases the shareable reference whether or not the camera
                // call throws.
                this.camera.onProcessedPictureReceived(captureParams, this.id, sharedPicture, this.callbackExtras ?: Bundle.EMPTY)
            }
            finally
            {
                sharedPicture.release()
            }
        }
        if (result != OperationResult.SUCCEEDED)
        {
            Log.e(this.camera.TAG, "onPictureProcessed() - Failed to handle processed picture")
            // This is a different error from the UNKNOWN one raised when verification fails, so
            // the two failure paths stay apart.
            this.camera.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
        }
    }
}
