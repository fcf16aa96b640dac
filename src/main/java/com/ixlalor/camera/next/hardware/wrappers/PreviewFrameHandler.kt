package com.ixlalor.camera.next.hardware.wrappers

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.Image

/**
 * Wrapper that receives preview frames on a worker thread, not the dependency thread, so its state
 * needs its own synchronization.
 */
interface PreviewFrameHandler<TCamera : Camera> : CameraWrapper<TCamera> {

	// Called to handle preview frame on worker thread.
	@AccessOnWorkerThread
	fun onPreviewFrameReceived(frame: Image, state: Camera.Extras) {
		// dummy
	}


	// Called when binding to wrapped camera.
	@AccessOnDependencyThread
	override fun onBind(wrappedCamera: TCamera) {
		// Calls the default only; an implementer combining several receiver interfaces must choose
		// which super to call.
		super.onBind(wrappedCamera)
	}


	// Called when unbinding to wrapped camera.
	@AccessOnDependencyThread
	override fun onUnbind(wrappedCamera: TCamera) {
		super.onUnbind(wrappedCamera)
	}
}
