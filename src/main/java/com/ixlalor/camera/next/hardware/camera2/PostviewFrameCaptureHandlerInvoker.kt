/*
 * Per-wrapper callback for PostviewFrameConsumer: it hands one CaptureHandler the consumer's
 * params, index and request together with the frame. It records the outcome in a shared ObjectRef
 * that the consumer reads after the iteration.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.media.Image

import kotlin.jvm.internal.Ref

internal class PostviewFrameCaptureHandlerInvoker(val frame: Image
                                         , val wrapperResult: Ref.ObjectRef<OperationResult>
                                         , val consumer: PostviewFrameConsumer) : (CaptureHandler) -> Boolean {
    override fun invoke(wrapper: CaptureHandler): Boolean {
        val result = wrapper.onPostviewFrameCaptured(consumer.params
                , consumer.index
                , consumer.captureStart.request
                , frame)
        // SUCCEEDED and any other non-NONE result overwrite the shared element, so the consumer
        // sees the answer of the wrapper that ended the loop; NONE leaves the previous value
        // untouched.
        when (result) {
            OperationResult.NONE -> {}
            OperationResult.SUCCEEDED -> {
                Log.d(consumer.core.TAG, "consumeCapturedPostviewFrames() - Handled by $wrapper")
                wrapperResult.element = OperationResult.SUCCEEDED
            }
            else -> {
                Log.e(consumer.core.TAG, "consumeCapturedPostviewFrames() - Failed by $wrapper")
                wrapperResult.element = OperationResult.FAILED
            }
        }
        // keep iterating only while no wrapper has handled the frame
        return result == OperationResult.NONE
    }
}
