/*
 * When invoked with a performance check point, it logs that check point's duration against the
 * camera's stopRepeatingStartPerfCheckPoint, using the camera's TAG.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.diagnostics.PerformanceCheckPoint

/**
 * Action to print start duration of stopRepeating.
 */
private class StopRepeatingStartDurationLogger(private val consumer: Camera2CoreImpl.CapturedPictureFrameConsumer) : (PerformanceCheckPoint) -> Unit
{
	// Implementation.
	override fun invoke(checkPoint: PerformanceCheckPoint)
	{
		checkPoint.logDuration(this.consumer.camera.TAG, this.consumer.camera.stopRepeatingStartPerfCheckPoint)
	}
}
