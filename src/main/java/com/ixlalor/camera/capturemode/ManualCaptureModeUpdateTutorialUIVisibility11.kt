package com.ixlalor.camera.capturemode

import android.view.ViewGroup

/** Used to clear managed views. */
private class ManualCaptureModeUpdateTutorialUIVisibility11(private val group: ViewGroup) : () -> Unit {
    /**
     * Removes all children of the given group each time it is invoked.
     */
    override fun invoke() = group.removeAllViews()
}
