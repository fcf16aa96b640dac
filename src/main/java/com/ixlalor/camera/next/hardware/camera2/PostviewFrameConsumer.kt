/*
 * Consumes one captured postview frame for Camera2CoreImpl, like the picture path but with no
 * capture result, flags or last-frame handling. A frame whose state params are not the core's
 * current ones is released at once. Otherwise PostviewFrameCaptureHandlerInvoker offers it to each
 * CaptureHandler wrapper, and the core's onPostviewFrameCaptured runs only when no wrapper handled
 * or failed it. The finally block releases the frame on every later path, the early returns
 * included.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.media.Image

import kotlin.jvm.internal.Ref

/**
 * Runnable for consuming captured postview frame
 */
internal class PostviewFrameConsumer(val core: Camera2CoreImpl
                                    , val state: Camera2CoreImpl.InternalCaptureState
                                    , val frame: Image
                                    , val index: Int
                                    , val params: Camera.CaptureParams
                                    , val captureStart: Camera2CoreImpl.CaptureStart) : () -> Unit {
    override fun invoke() {
        // check capture state
        if (!core.isCurrentCaptureParams(state.params)) {
            frame.release()
            return
        }
        // notify
        Log.d(core.TAG, "consumeCapturedPostviewFrames() - Consume frame [" + this@PostviewFrameConsumer.index + "]")
        try {
            // notify wrappers
            val wrapperResult = Ref.ObjectRef<OperationResult>()
            // Seeded with NONE so that the core is notified when no wrapper reports a result.
            wrapperResult.element = OperationResult.NONE
            core.forEachWrapper(CaptureHandler::class.java, PostviewFrameCaptureHandlerInvoker(frame, wrapperResult, this))
            when (wrapperResult.element) {
                OperationResult.NONE -> {}
                OperationResult.SUCCEEDED -> return
                else -> {
                    // A wrapper failure closes the action handle found in the params extras, if
                    // present, with FLAG_FAILED.
                    val handle = params.extras[Camera2CoreImpl.EXTRA_CAPTURE_ACTION_HANDLE]
                    if (handle != null)
                        handle.close(CameraCore.FLAG_FAILED)
                    return
                }
            }
            // notify core
            core.onPostviewFrameCaptured(state.params, index, captureStart.request, frame)
        } finally {
            frame.release()
        }
    }
}
