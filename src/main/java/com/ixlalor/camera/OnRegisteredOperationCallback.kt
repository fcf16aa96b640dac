/*
 * Calls the handler's onRegistered at most once per handle, with the handle's flag as the guard.
 */
package com.ixlalor.camera

/**
 * Callback to notify [PhotoCaptureHandler.onRegistered].
 */
internal class OnRegisteredOperationCallback(private val handle: PhotoCaptureControllerImpl.PhotoCaptureHandlerHandle) : () -> Unit {
	override fun invoke() {
		if (!handle.isOnRegisteredCalled) {
			// The flag is set before the call, so a nested invoke skips it.
			handle.isOnRegisteredCalled = true
			handle.captureHandler.onRegistered(handle.controller)
		}
	}
}
