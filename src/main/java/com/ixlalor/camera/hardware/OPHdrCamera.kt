package com.ixlalor.camera.hardware

import com.ixlalor.base.PropertyKey
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.util.Feature

/**
 * OnePlus HDR camera.
 */
interface OPHdrCamera: HdrCamera {
	/**
	 * Keys are scoped to OPHdrCamera, so the summary key name carries an "OPHdrCamera." prefix to
	 * stay distinct from the identically named key in OPMfnrCamera.
	 */
	companion object {
		/**
		 * Read-only property for whether low-light HDR is detected or not.
		 */
		val PROP_IS_LOW_LIGHT_HDR_DETECTED = PropertyKey.create("IsLowLightHdrDetected", OPHdrCamera::class.java, false)
		/**
		 * [CaptureSummary] key indicating whether super portrait is in effect or not.
		 */
		val SUMMARY_SUPER_PORTRAIT = CaptureSummary.Key<Boolean>("OPHdrCamera.SuperPortrait")
		/**
		 * [Feature] key to get estimated frame interval of low-light HDR capture.
		 */
		val FEATURE_ESTIMATED_LOW_LIGHT_HDR_FRAME_INTERVAL = Feature.create("OPHdrCamera.EstimatedLowLightHdrFrameInterval")
	}
}


/**
 * Check whether low-light HDR is detected or not.
 * @return Detection result.
 */
fun OPHdrCamera.isLowLightHdrDetected(): Boolean = this[OPHdrCamera.PROP_IS_LOW_LIGHT_HDR_DETECTED]
