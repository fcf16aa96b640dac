package com.ixlalor.camera.hardware

import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.MfnrCamera

/**
 * OnePlus MFNR camera.
 */
interface OPMfnrCamera: MfnrCamera {
	/**
	 * Summary key name is prefixed "OPMfnrCamera." so it never collides with the HDR super
	 * portrait key.
	 */
	companion object {
		/**
		 * [CaptureSummary] key indicating whether super portrait is in effect or not.
		 */
		val SUMMARY_SUPER_PORTRAIT = CaptureSummary.Key<Boolean>("OPMfnrCamera.SuperPortrait")
	}
}
