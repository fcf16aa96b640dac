package com.ixlalor.camera.next.hardware.wrappers

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.Camera

/**
 * A Camera that decorates another Camera; bind and unbind hooks run on the dependency thread.
 */
interface CameraWrapper<TCamera : Camera> : Camera {

	/**
	 * Wrapped camera.
	 */
	@ThreadSafe
	val wrappedCamera: TCamera


	// Called when binding to wrapped camera.
	@AccessOnDependencyThread
	fun onBind(wrappedCamera: TCamera) {
		// dummy
	}


	// Called when unbinding to wrapped camera.
	@AccessOnDependencyThread
	fun onUnbind(wrappedCamera: TCamera) {
		// dummy
	}
}
