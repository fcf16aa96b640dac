/*
 * Snaps the primary button back to unscaled, untranslated position at once, then after a delay
 * restores full opacity and clears the capture bar's scaled sizes, snap-in-progress flag and
 * icon-relocated property.
 */
package com.ixlalor.camera.ui

import android.view.ViewGroup

/**
 * Runnable for primary button scale animation to restore
 */
internal class PrimaryButtonResetRunnable
    (private val view : ViewGroup, private val captureBar : CaptureBarImpl) : Runnable
{
    override fun run() {
        // restore scales and translations
        view.animate()
                .translationX( 0f )
                .translationY( 0f )
                .scaleX( 1.0f )
                .scaleY( 1.0f )
                .withEndAction {
                    // reset state after four fade transition durations
                    captureBar.dispatcher.post((4.toLong() * CaptureBarImpl.FEATURE_PRIMARY_BUTTON_LONG_PRESS_FADE_TRANSITION_DURATION.getLong())) {
                        view.alpha = 1.0f
                        captureBar.primaryButtonScaledSize = null
                        captureBar.primaryButtonIconScaledSize = null
                        captureBar.isSnapProcessInProgress = false
                        captureBar.setReadOnly(CaptureBar.PROP_IS_PRIMARY_BUTTON_ICON_RELOCATED, false)
                    }
                }
                .setDuration(0)
                .start()

        // Runs synchronously right after start(), so it always precedes the delayed reset block.
        captureBar.restoreScaleValues()
    }
}
