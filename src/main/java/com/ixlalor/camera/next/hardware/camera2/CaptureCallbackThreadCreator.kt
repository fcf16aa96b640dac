package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.HandlerThread

/**
 * Function to create capture call-back thread.
 */
internal object CaptureCallbackThreadCreator : (() -> HandlerThread)
{
	// Invoke.
	override fun invoke(): HandlerThread
	{
		// create thread
		return HandlerThread.createAndStart("Capture call-back thread");
	}
}
