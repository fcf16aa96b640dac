/*
 * Wraps a Camera so it can serve as a map or set key compared by reference, matching either
 * another key holding the same instance or that bare Camera.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.camera.next.hardware.wrappers.AbstractCameraWrapper

/**
 * Key which identifies [Camera] instance by reference.
 */
class CameraInstanceKey<TCamera: Camera>(val camera: TCamera) {
	// Override functions.
	override fun equals(other: Any?): Boolean {
		// Identity (===) is used, so two distinct cameras that compare equal still give different
		// keys.
		return when (other) {
			is CameraInstanceKey<*> -> (this.camera === other.camera)
			is Camera -> (this.camera === other)
			else -> false
		}
	}
	override fun hashCode(): Int {
		when(camera) {
			is AbstractCameraWrapper<*, *> -> {
				return camera.referenceHashCode
			}
			else -> {
				return camera.hashCode()
			}
		}
	}
}
