package com.ixlalor.camera.ui

import android.animation.ValueAnimator

/**
 * Animator update listener for collapse
 */
internal class CollapseAnimatorListener (private val valueAnimator: ValueAnimator, private val impl: FilterPanelImpl) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator?) {
        // The value is read from the captured animator, not the callback argument, and is assumed
        // to be a Float.
        impl.setReadOnly(FilterPanel.PROP_EXPANDING_PROGRESS, valueAnimator.animatedValue as Float)
        // Each animation frame stores the progress and then asks for a UI refresh with the same
        // flag value, 768.
        impl.scheduleUpdateUI(768L)
    }
}
