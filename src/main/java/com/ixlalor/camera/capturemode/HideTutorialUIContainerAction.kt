/*
 * When invoked, logs under the mode's simple class name, sets the tutorial container to GONE so it
 * takes no layout space, and removes all its child views.
 */
package com.ixlalor.camera.capturemode

import android.view.View
import android.view.ViewGroup

import com.ixlalor.base.Log

class HideTutorialUIContainerAction(
        private val tutorialUIContainer: ViewGroup,
        private val mode: PhotoCaptureMode,
        private val animation: Boolean) : Function0<Unit> {
    override fun invoke() {
        Log.d(mode.javaClass.simpleName, "hideTutorialUIContainer() - Hide tutorial UI")
        tutorialUIContainer.visibility = View.GONE
        tutorialUIContainer.removeAllViews()
    }
}
