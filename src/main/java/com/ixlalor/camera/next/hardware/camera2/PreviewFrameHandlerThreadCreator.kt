package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.HandlerThread

/**
 * Function to create preview frame handler thread.
 */
internal object PreviewFrameHandlerThreadCreator : (() -> HandlerThread)
{
	// Invoke.
	override fun invoke(): HandlerThread
	{
		// create thread
		return HandlerThread.createAndStart("PreviewFrameHandlerThread");
	}
}
