package com.ixlalor.camera.next.hardware

/**
 * Interface of companion camera.
 */
interface CompanionCamera : Camera {

	/** Owner [Camera] of this companion camera. */
	val owner: Camera
}
