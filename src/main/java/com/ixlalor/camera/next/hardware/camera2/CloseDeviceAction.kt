package com.ixlalor.camera.next.hardware.camera2

import android.hardware.camera2.CameraDevice

/**
 * Action to close camera device.
 */
internal class CloseDeviceAction(private val device: CameraDevice, private val camera: Camera2CoreImpl) : (() -> Unit)
{
	// Invoke.
	override fun invoke()
	{
		// close camera device
		try
		{
			// Errors from close() are swallowed so that completeClosingDevice() below is always
			// reached.
			this.device.close()
		}
		catch (_: Throwable)
		{}

		// complete closing camera state
		this.camera.completeClosingDevice(this.device);
	}
}
