/*
 * Pulses an exposure indicator in two chained phases, with both using Touch3AControlImpl's shared
 * duration feature value and interpolator.
 */
package com.ixlalor.camera.ui

import android.view.View
import com.ixlalor.util.Feature

/**
 * Runnable to animate for exposure indicator.
 */
private class ExposureIndicatorRunnable(var targetIndicator: View) : Runnable {

	override fun run() {
		// First phase: fade fully in while shrinking to 90% scale.
		this.targetIndicator.animate()
			.alpha(1f)
			.scaleX(0.9f)
			.scaleY(0.9f)
			.setDuration(Touch3AControlImpl.FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong())
			.setInterpolator(Touch3AControlImpl.INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR)
			.withEndAction({
				// The scale-back starts only in the end action, so the phases run back to back and
				// the total time is twice the feature duration.
				this.targetIndicator.animate().scaleX(1f).scaleY(1f)
					.setDuration(Touch3AControlImpl.FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong())
					.setInterpolator(Touch3AControlImpl.INTERPOLATOR_ANIMATE_EXPOSURE_INDICATOR).start()
			}).start()
	}
}
