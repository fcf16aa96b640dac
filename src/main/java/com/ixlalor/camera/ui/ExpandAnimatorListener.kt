/*
 * Holds two expand listeners. One tells the capture-modes panel that the expansion finished. The
 * other copies each frame's animated value into a filter panel's expanding progress and schedules
 * a redraw with the value 768.
 */
package com.ixlalor.camera.ui

import android.animation.Animator
import android.animation.ValueAnimator

class ExpandAnimatorListener internal constructor(private val panel: CaptureModesPanelImpl, private val duration: Long, private val startTranslation: Float, private val translationDiff: Float) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // Only the panel's current expanding animator triggers onExpanded, and the end of any
        // other animator is ignored.
        if (animation === this.panel.expandingAnimator) {
            this.panel.onExpanded()
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}

/**
 * Animator listener for expanding
 */
internal class ExpandAnimatorListener2 (private val valueAnimator: ValueAnimator, private val impl: FilterPanelImpl) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator?) {
        // The cast requires the captured animator to produce Float values.
        impl.setReadOnly(FilterPanel.PROP_EXPANDING_PROGRESS, valueAnimator.animatedValue as Float)
        impl.scheduleUpdateUI(768L)
    }
}
