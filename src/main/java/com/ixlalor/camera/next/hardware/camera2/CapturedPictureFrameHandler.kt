/*
 * Offers one captured picture frame to a single CaptureHandler, together with the consumer's
 * params, indices, capture request, result and current flags. The return value is true when the
 * handler reports NONE, and then wrapperResult is left untouched. Any other outcome returns false
 * and writes SUCCEEDED or FAILED into the shared wrapperResult box, which the caller reads
 * afterwards.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.media.Image

import kotlin.jvm.internal.Ref

/**
 * Handler to handle captured picture frame.
 */
private class CapturedPictureFrameHandler(private val frame: Image,
										  private val wrapperResult: Ref.ObjectRef<OperationResult>,
										  private val consumer: Camera2CoreImpl.CapturedPictureFrameConsumer) : (CaptureHandler) -> Boolean
{
	// Implementation.
	override fun invoke(handler: CaptureHandler): Boolean
	{
		// handle captured picture frame
		when(handler.onPictureFrameCaptured(this.consumer.params, this.consumer.index, this.consumer.localIndex, this.consumer.captureStart.request, this.consumer.result, this.frame, this.consumer.flags.element))
		{
			// not handled
			OperationResult.NONE -> return true

			// succeeded
			OperationResult.SUCCEEDED ->
			{
				Log.d(this.consumer.camera.TAG, "consumeCapturedPictureFrames() - Handled by $handler");
				// The ObjectRef box lets the caller see this outcome after invoke returns.
				this.wrapperResult.element = OperationResult.SUCCEEDED
			}

			// failed
			else ->
			{
				// Every result other than NONE and SUCCEEDED lands here and is recorded as FAILED.
				Log.e(this.consumer.camera.TAG, "consumeCapturedPictureFrames() - Failed by $handler");
				this.wrapperResult.element = OperationResult.FAILED;
			}
		}

		// output
		return false;
	}
}
