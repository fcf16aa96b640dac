package com.ixlalor.camera.hardware

import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.util.Feature

/**
 * OnePlus Night camera extended interface.
 */
interface OPNightCamera: NightCamera {
	/**
	 * Night capture offers three estimated-time features, one per shooting mode (hand-held, SID,
	 * tripod); callers pick the key matching the activated mode reported in the capture summary.
	 */
	companion object {
		/**
		 * [CaptureSummary] key indicating activated night mode.
		 */
		val SUMMARY_ACTIVATED_MODE = CaptureSummary.Key<Int>("OPNightCamera.ActivatedMode")
		/**
		 * [Feature] key to set/get whether tele-zoom is enabled during night capturing or not.
		 */
		val FEATURE_ENABLE_TELE_ZOOM = Feature.create("OPNightCamera.EnableTeleZoom")
		/**
		 * [Feature] key to get estimated time needed for Night capture in hand-held mode.
		 */
		val FEATURE_ESTIMATED_TIME_HAND_HELD = Feature.create("OPNightCamera.EstimatedTimeHandHeld")
		/**
		 * [Feature] key to get estimated time needed for Night capture in SID mode.
		 */
		val FEATURE_ESTIMATED_TIME_SID = Feature.create("OPNightCamera.EstimatedTimeSID")
		/**
		 * [Feature] key to get estimated time needed for Night capture in tripod mode.
		 */
		val FEATURE_ESTIMATED_TIME_TRIPOD = Feature.create("OPNightCamera.EstimatedTimeTripod")
	}
}
