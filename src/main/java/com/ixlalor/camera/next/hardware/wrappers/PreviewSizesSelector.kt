package com.ixlalor.camera.next.hardware.wrappers

import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult

/**
 * Wrapper that may change the preview sizes for a target frame rate in place; returns NONE by
 * default.
 */
interface PreviewSizesSelector<TCamera : Camera> : CameraWrapper<TCamera> {


	// Called to select preview sizes.
	@AccessOnDependencyThread
	fun onSelectPreviewSizes(targetFrameRate: Double, selectedSizes: MutableSet<Size>) : OperationResult =
		OperationResult.NONE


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
