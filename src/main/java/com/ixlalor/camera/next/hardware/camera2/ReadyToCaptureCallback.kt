package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.TotalCaptureResult
import com.ixlalor.diagnostics.PerformanceCheckPoint

/**
 * Capture callback of a still capture which is ready to capture (see [OnReadyToCaptureCaptureCallback]).
 */
internal typealias ReadyToCaptureCallback = OnReadyToCaptureCaptureCallback

/**
 * Delayed capture start of a picture frame (see [CaptureStartedAction]).
 */
internal typealias PictureStartDelay = CaptureStartedAction

/**
 * Delayed capture sequence completion (see [CaptureSequenceCompletedAction]).
 */
internal typealias SequenceCompletedDelay = CaptureSequenceCompletedAction

/**
 * Delayed capture start of a postview frame (see [PostviewCaptureStartReference]).
 */
internal typealias PostviewStartDelay = PostviewCaptureStartReference

/**
 * Action to enqueue delayed capture result of a picture frame.
 */
internal class PictureCompletedDelay(private val callback: ReadyToCaptureCallback, private val result: TotalCaptureResult) : () -> Unit
{
	// Invoked as a delayed action, so the result stored at construction is enqueued later together
	// with the callback's own capture params.
	override fun invoke()
	{
		// Both core and params are read from the callback at invoke time, not at construction.
		this.callback.core.enqueuePictureFrameCaptureComplete(this.callback.params, this.result)
	}
}

/**
 * Logs duration of stopping repeating request after consuming last picture frame.
 */
internal class PictureFrameStopRepeatingEnd(private val consumer: PictureFrameConsumer) : (PerformanceCheckPoint) -> Unit
{
	override fun invoke(checkPoint: PerformanceCheckPoint)
	{
		// Logs the time between the core's stop-repeating start check point and the check point
		// passed in, under the core's tag.
		checkPoint.logDuration(this.consumer.core.TAG, this.consumer.core.stopRepeatingStartPerfCheckPoint)
	}
}
