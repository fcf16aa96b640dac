package com.ixlalor.camera.next.hardware

/**
 * Camera action tracing item.
 * @property camera Controlled camera.
 * @property action Action.
 */
open class CameraActionTracingItem<TCamera : Camera>(val camera : TCamera, val action : String) {
	/**
	 * Shows the camera and action together, for example in log lines.
	 */
	override fun toString() = "[$camera, $action]"
}
