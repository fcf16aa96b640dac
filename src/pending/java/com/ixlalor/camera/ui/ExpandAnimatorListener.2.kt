package com.ixlalor.camera.ui

import android.animation.ValueAnimator

/**
 * Animator listener for expanding
 */
internal class ExpandAnimatorListener (private val valueAnimator: ValueAnimator, private val impl: FilterPanelImpl) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator?) {
        // The progress is read from the stored animator and cast to Float, so the animator must
        // produce Float values.
        impl.setReadOnly(FilterPanel.PROP_EXPANDING_PROGRESS, valueAnimator.animatedValue as Float)
        // Each frame requests a UI refresh with flag 768, the same value the collapse listener
        // uses.
        impl.scheduleUpdateUI(768L)
    }
}
