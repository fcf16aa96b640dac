/*
 * Consumes one captured picture frame and its capture result for Camera2CoreImpl. It first drops
 * the frame if the core's capture params no longer equal the ones in the capture state. Otherwise
 * it offers the frame to the CaptureHandler wrappers, and only when none of them handles or fails
 * it does the core's own onPictureFrameCaptured receive it. After the state check, the frame is
 * released on every path. Once the frame with the last index of state.totalPictureFrameCount is
 * consumed, the state's capture action handle is closed; before that, a repeating multi-shot
 * request is stopped when burst capture is not used.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.media.Image

import kotlin.jvm.internal.Ref

/**
 * Runnable for consuming output frame, representing one picture
 */
internal class PictureFrameConsumer(val core: Camera2CoreImpl
                                   , val state: Camera2CoreImpl.InternalCaptureState
                                   , val frame: Image
                                   , val index: Int
                                   , val localIndex: Int
                                   , val flags: Ref.IntRef
                                   , val params: Camera.CaptureParams
                                   , val captureStart: Camera2CoreImpl.CaptureStart
                                   , val result: TotalCaptureResult) : () -> Unit {
    override fun invoke() {
        // check capture state
        if (core.captureParams != state.params) {
            // Params that differ from the state's mean the frame belongs to a capture that is no
            // longer current, so it is released without notifying anyone, and the last-frame
            // completion below is skipped too.
            frame.release()
            return
        }
        // notify
        Log.d(core.TAG, "consumeCapturedPictureFrames() - Consume frame [" + this@PictureFrameConsumer.index
                + "], local index: " + this@PictureFrameConsumer.localIndex
                + ", flags: 0x" + Integer.toHexString(this@PictureFrameConsumer.flags.element))
        try {
            try {
                // notify wrappers
                var wrapperResult = OperationResult.NONE
                // wrapperResult ends as SUCCEEDED or FAILED from the first wrapper that answers
                // anything but NONE, because the callback then ends the iteration; it stays NONE
                // if every wrapper passes.
                core.forEachWrapper(CaptureHandler::class.java, { wrapper ->
                    val result = wrapper.onPictureFrameCaptured(params, index, localIndex, captureStart.request, this@PictureFrameConsumer.result, frame, flags.element)
                    when (result) {
                        OperationResult.NONE -> {}
                        OperationResult.SUCCEEDED -> {
                            Log.d(core.TAG, "consumeCapturedPictureFrames() - Handled by $wrapper")
                            wrapperResult = OperationResult.SUCCEEDED
                        }
                        else -> {
                            Log.e(core.TAG, "consumeCapturedPictureFrames() - Failed by $wrapper")
                            wrapperResult = OperationResult.FAILED
                        }
                    }
                    // keep iterating only while no wrapper has handled the frame
                    return@forEachWrapper result == OperationResult.NONE
                })
                when (wrapperResult) {
                    OperationResult.NONE -> {}
                    // Returning here or in the failure branch still runs both finally blocks, so
                    // the frame is released and the last-frame check still happens.
                    OperationResult.SUCCEEDED -> return
                    else -> {
                        // On wrapper failure, the action handle carried in the params extras, if
                        // any, is closed with FLAG_FAILED and the core is not notified.
                        val handle = params.extras[Camera2CoreImpl.EXTRA_CAPTURE_ACTION_HANDLE]
                        if (handle != null)
                            handle.close(CameraCore.FLAG_FAILED)
                        return
                    }
                }
                // notify core
                core.onPictureFrameCaptured(state.params, index, localIndex, captureStart.request, result, frame, flags.element)
            } finally {
                frame.release()
            }
        } finally {
            // complete capture action if needed
            if (index == state.totalPictureFrameCount - 1) {
                // if multi-shot is turned on, we have to send stopRepeating command to Camera2
                if (params.isMultiPictureShot && Camera2CoreImpl.FEATURE_USE_CAPTURE_BURST_FOR_MULTI_SHOT.isFalse) {
                    // The stop-repeating call is bracketed by two profiling checkpoints only when
                    // that feature flag is on; the end checkpoint receives a
                    // PictureFrameStopRepeatingEnd built from this consumer.
                    if(Camera2CoreImpl.FEATURE_PROFILE_STOP_REPEATING.isTrue) 
                        core.stopRepeatingStartPerfCheckPoint.check()
                    core.internalCaptureSession?.stopRepeatingSafely()
                    if(Camera2CoreImpl.FEATURE_PROFILE_STOP_REPEATING.isTrue) 
                        core.stopRepeatingEndPerfCheckPoint.check(PictureFrameStopRepeatingEnd(this))

                    // enqueue a signal notifying sequence complete
                    core.enqueuePictureFrameCaptureSequenceComplete(params)
                }
                Log.w(core.TAG, "consumeCapturedPictureFrames() - Last picture frame consumed")
                // This runs whether a wrapper handled the frame or not; for example, with
                // totalPictureFrameCount 3 the handle is closed only while consuming index 2.
                state.pictureFrameCaptureActionHandle.close()
            }
        }
    }
}
