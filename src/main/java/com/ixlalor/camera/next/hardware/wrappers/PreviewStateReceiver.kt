package com.ixlalor.camera.next.hardware.wrappers

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationState

/**
 * Wrapper told of preview state changes, with both the previous and the new state.
 */
interface PreviewStateReceiver<TCamera : Camera> : CameraWrapper<TCamera> {

	// Called when preview state changes.
	@AccessOnDependencyThread
	fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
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
		// Calls the default only; an implementer combining several receiver interfaces must choose
		// which super to call.
		super.onUnbind(wrappedCamera)
	}
}
