package com.ixlalor.camera

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.next.hardware.OperationResult

/**
 * Callback interface to intervene photo saving.
 */
interface PhotoSavingHandler {

	/**
	 * Called to save picture.
	 * @param e Saving event argument.
	 * @return Operation result.
	 */
	@AccessOnDependencyThread
	fun onSavePicture(e: PhotoCaptureController.ImageCaptureEventArgs): OperationResult = OperationResult.NONE
}
