/*
 * Grows a focus indicator container back to full scale in a single step, using
 * Touch3AControlImpl's focus duration feature value and focus interpolator; alpha is untouched.
 */
package com.ixlalor.camera.ui

import android.view.View
import com.ixlalor.util.Feature

/**
 * Runnable to animate for focus indicator.
 */
private class FocusIndicatorRunnable(private val indicatorContainer: View) : Runnable {

	override fun run() {
		this.indicatorContainer.animate()
			.scaleX(1f)
			.scaleY(1f)
			.setDuration(Touch3AControlImpl.FEATURE_FOCUS_INDICATOR_ANIMATION_DURATION.getLong())
			.setInterpolator(Touch3AControlImpl.INTERPOLATOR_ANIMATE_FOCUS_INDICATOR).start()
	}
}
