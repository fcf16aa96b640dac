/*
 * Runs after a picture frame is captured and hands the first stored RAW frame, together with the
 * capture result and params, to the core for reprocessing under the capture's processing id. If
 * reprocessing reports failure, the capture action handle is closed with the failed flag. If no
 * RAW frame has arrived yet, it only logs and leaves the capture open.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.TotalCaptureResult
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore

/**
 * Lambda for reprocessing RAW frame after picture frame captured.
 */
internal class OnPictureFrameCapturedLambda(private val totalResult: TotalCaptureResult, private val impl: OPHdrV4CameraImpl, private val captureInfo: OPHdrV4CameraImpl.InternalCaptureInfo, private val params: Camera.CaptureParams) : () -> Unit {
    override fun invoke() {
        // check whether RAW frame is received or not
        val rawFrame = captureInfo.rawFrames.firstOrNull()
        if (null != rawFrame) {
            Log.w(impl.TAG, "onPictureFrameCaptured() - Last frame, has RAW info, start to reprocess, " + captureInfo.rawFrameProcessingId)
            if (!impl.core.reprocessPicture(params, captureInfo.rawFrameProcessingId, rawFrame, totalResult)) {
                Log.e(impl.TAG, "onPictureFrameCaptured() - Failed to reprocess")
                // The value close returns replaces the stored handle, so later code sees the
                // closed handle.
                captureInfo.captureActionHandle = captureInfo.captureActionHandle.close(CameraCore.FLAG_FAILED)
            }
        } else {
            Log.w(impl.TAG, "onPictureFrameCaptured() - Waiting for RAW frame")
        }
    }
}
