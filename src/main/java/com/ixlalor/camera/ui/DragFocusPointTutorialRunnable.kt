/*
 * Runs the tutorial animation showing that the focus point can be dragged. It slides the given
 * view to the target translation over one second on a decelerating curve, then resets its scale to
 * 1 and fades it out over 400 ms, and finally has Touch3AControlImpl schedule a UI update.
 */
package com.ixlalor.camera.ui

import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Class for progress when dragging focus point is valid tutorial.
 */
internal class DragFocusPointTutorialRunnable(private val view: View, private val impl: Touch3AControlImpl, private val translationX: Float, private val translationY: Float) : Runnable {
	override fun run() {
		this.view.animate().translationX(this.translationX)
			.translationY(this.translationY)
			.setInterpolator(DecelerateInterpolator(2.0f))
			.setDuration(1000)
			.withEndAction({
				this.view.animate().scaleX(1f).scaleY(1f).alpha(0f).setDuration(400).withEndAction({ impl.scheduleUpdateUI(16384L) }).start()
			}).start()
		// If present, the white focus point view follows the same one-second path in parallel, so
		// both arrive together; it is not faded here.
		impl.tutorialFocusPointWhiteView?.animate()?.translationX(translationX)?.translationY(translationY)?.setInterpolator(DecelerateInterpolator(2f))?.setDuration(1000)?.start()
	}
}
