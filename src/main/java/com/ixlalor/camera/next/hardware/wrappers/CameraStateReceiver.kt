package com.ixlalor.camera.next.hardware.wrappers

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.Camera

/**
 * Wrapper that is told about open and close transitions of the wrapped camera; every hook defaults
 * to doing nothing.
 */
interface CameraStateReceiver<TCamera : Camera> : CameraWrapper<TCamera> {


	// Called when camera is closed.
	@AccessOnDependencyThread
	fun onClosed() {
		// dummy
	}


	// Called when camera is closing.
	@AccessOnDependencyThread
	fun onClosing() {
		// dummy
	}


	// Called when camera open failed.
	@AccessOnDependencyThread
	fun onOpenFailed() {
		// dummy
	}


	// Called when camera is opened.
	@AccessOnDependencyThread
	fun onOpened() {
		// dummy
	}


	// Called when camera is opening.
	@AccessOnDependencyThread
	fun onOpening() {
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
