package com.ixlalor.camera.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.camera.next.hardware.Camera

/**
 * OnePlus RTB [Camera].
 */
interface RtbCamera: Camera {
	/**
	 * Until the camera reports a state, the property reads DISABLED rather than UNKNOWN, so
	 * isCameraCovered() returns false by default.
	 */
	companion object {
		/**
		 * Read-only property for current state.
		 */
		val PROP_STATE = PropertyKey.create("State", RtbCamera::class.java, State.DISABLED)
	}
	/**
	 * Status definition.
	 */
	enum class State {
		/**
		 * Unknown.
		 */
		UNKNOWN,
		/**
		 * Camera is covered.
		 */
		CAMERA_COVERED,
		/**
		 * Camera is disabled.
		 */
		DISABLED,
		/**
		 * Low-light is detected.
		 */
		LOW_LIGHT,
		/**
		 * Camera in normal state.
		 */
		NORMAL
    }
}


/**
 * Check whether camera is covered or not.
 * @return Whether camera is covered or not.
 */
fun RtbCamera.isCameraCovered() = (state == RtbCamera.State.CAMERA_COVERED)


/**
 * Current state.
 */
val RtbCamera.state: RtbCamera.State
	get() = this[RtbCamera.PROP_STATE]
