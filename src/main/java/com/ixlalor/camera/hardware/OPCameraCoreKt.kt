package com.ixlalor.camera.hardware

import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService
import com.ixlalor.camera.previewprocessing.IPreviewProcessingService
import java.lang.reflect.InvocationTargetException

/**
 * Access to picture processing service implements [IPictureProcessingService] interface.
 * @param syncTimeoutMillis Synchronous timeout, 0 to post asynchronously.
 * @param action Operation block.
 */
@ThreadSafe
@Throws(InterruptedException::class, InvocationTargetException::class)
fun OPCameraCore.accessPictureProcessingService(syncTimeoutMillis: Long = 0L, action: (IPictureProcessingService) -> Unit) : Boolean {
	// The service is read only once, so the task always runs against the same instance that was
	// checked for null.
	val service = this.pictureProcessingService
	if (service != null) {
		val task = {
			action(service)
		}
		// A zero timeout means post and return at once, so true only says the task was queued, not
		// that it ran.
		if (syncTimeoutMillis == 0L) {
			// A post result of 0 means the task was not queued, and the action will not run.
			if (pictureProcessingServiceThread.dispatcher.post(task) == 0L) {
				Log.e("OPCameraCore", "accessPictureProcessingService() - Failed to post")
				return false
			}
		}
		else {
			// Here the caller blocks for up to syncTimeoutMillis. On false the task may still run
			// later on the service thread.
			if (!pictureProcessingServiceThread.dispatcher.invoke(syncTimeoutMillis, task)) {
				Log.e("OPCameraCore", "accessPictureProcessingService() - Failed to complete invocation in $syncTimeoutMillis ms")
				return false
			}
		}
	}
	else {
		Log.e("OPCameraCore", "accessPictureProcessingService() - No service")
		return false
	}
	return true
}


/**
 * Access to preview processing service implements [IPreviewProcessingService] interface.
 * @param syncTimeoutMillis Synchronous timeout, 0 to post asynchronously.
 * @param action Operation block.
 */
@ThreadSafe
@Throws(InterruptedException::class, InvocationTargetException::class)
fun OPCameraCore.accessPreviewProcessingService(syncTimeoutMillis: Long = 0L, action: (IPreviewProcessingService) -> Unit) : Boolean {
	// The service is read only once, so the task always runs against the same instance that was
	// checked for null.
	val service = this.previewProcessingService
	if (service != null) {
		val task = {
			action(service)
		}
		// A zero timeout means post and return at once, so true only says the task was queued, not
		// that it ran.
		if (syncTimeoutMillis == 0L) {
			if (previewProcessingServiceThread.dispatcher.post(task) == 0L) {
				Log.e("OPCameraCore", "accessPreviewProcessingService() - Failed to post")
				return false
			}
		}
		else {
			// Here the caller blocks for up to syncTimeoutMillis. On false the task may still run
			// later on the service thread.
			if (!previewProcessingServiceThread.dispatcher.invoke(syncTimeoutMillis, task)) {
				Log.e("OPCameraCore", "accessPreviewProcessingService() - Failed to complete invocation in $syncTimeoutMillis ms")
				return false
			}
		}
	}
	else {
		Log.e("OPCameraCore", "accessPreviewProcessingService() - No service")
		return false
	}
	return true
}

/**
 * Estimate memory usage for processing pictures.
 * @param pictureCount Number of pictures.
 * @return Estimated memory usage in bytes.
 */
@ThreadSafe
fun OPCameraCore.estimatePictureProcessingMemoryUsage(pictureCount : Int = 1): Long {
	// memUsage starts at zero, so a camera that is not Camera2, or that has no picture streams,
	// yields 0.
	var memUsage = 0L
	if(this is Camera2) {
		this.outputStreams.forEach { stream ->
			if (stream.isPicture) {
				// This keeps the largest single-stream estimate, not the sum: with streams needing
				// 40 MB and 60 MB, the result is 60 MB.
				memUsage = Math.max(memUsage, estimatePictureProcessingMemoryUsage(stream, pictureCount))
			}
		}
	}
	return memUsage
}
