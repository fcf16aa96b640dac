package com.ixlalor.camera.ui

import android.animation.Animator

/**
 * Duration, start translation and translation difference are stored but never read here.
 */
class CollapseAnimatorListener internal constructor(private val panel: CaptureModesPanelImpl, private val duration: Long, private val startTranslation: Float, private val translationDiff: Float) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // Identity check so a finished animator that has since been replaced does not trigger
        // onCollapsed for a newer collapse.
        if (animation === this.panel.collapsingAnimator) {
            this.panel.onCollapsed()
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
