package com.ixlalor.camera.ui

import android.animation.Animator

/**
 * Duration, start translation and translation difference are stored but never read here.
 */
class ExpandAnimatorListener internal constructor(private val panel: CaptureModesPanelImpl, private val duration: Long, private val startTranslation: Float, private val translationDiff: Float) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // Only the panel's current expanding animator may report completion; a stale one ends
        // silently.
        if (animation === this.panel.expandingAnimator) {
            this.panel.onExpanded()
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
