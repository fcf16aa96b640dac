/*
 * When invoked as a timeout action, it closes the post-view frame capture action handle held by
 * the given capture state.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.base.close

/**
 * Post-view frame timeout operation.
 */
private class PostviewFrameTimeoutOperation(private val state: Camera2CoreImpl.InternalCaptureState) : (()->Unit)
{
	// Implementation.
	override fun invoke()
	{
		this.state.postviewFrameCaptureActionHandle.close()
	}
}
