/*
 * Holds two collapse listeners. One tells the capture-modes panel that the collapse finished. The
 * other copies each frame's animated value into a filter panel's expanding progress and schedules
 * a redraw.
 */
package com.ixlalor.camera.ui

import android.animation.Animator
import android.animation.ValueAnimator

class CollapseAnimatorListener internal constructor(private val panel: CaptureModesPanelImpl, private val duration: Long, private val startTranslation: Float, private val translationDiff: Float) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // This identity check ignores the end of any animator other than the panel's current
        // collapsing animator.
        if (animation === this.panel.collapsingAnimator) {
            this.panel.onCollapsed()
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}

/**
 * Animator update listener for collapse
 */
internal class CollapseAnimatorListener2 (private val valueAnimator: ValueAnimator, private val impl: FilterPanelImpl) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator?) {
        // The value comes from the captured animator, not the argument, and the cast requires that
        // it animates Float values.
        impl.setReadOnly(FilterPanel.PROP_EXPANDING_PROGRESS, valueAnimator.animatedValue as Float)
        impl.scheduleUpdateUI(768L)
    }
}
