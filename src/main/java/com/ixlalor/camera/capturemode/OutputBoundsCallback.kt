/*
 * Reacts to changes of the viewfinder's preview output bounds by asking the mode to refresh its
 * UI; the new bounds themselves are never read.
 */
package com.ixlalor.camera.capturemode

import android.graphics.RectF
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource

/**
 * Callback for Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS.
 */
internal class OutputBoundsCallback(private val callback: ViewfinderFoundCallback): PropertyChangedCallback<RectF> {

    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<RectF>, e: PropertyChangeEventArgs<RectF>) {
        // UI update flags
        this.callback.mode.scheduleUpdateUI(2048L)
        // Two separate calls with distinct flag values, the same pair ViewfinderFoundCallback
        // schedules when the viewfinder is first found.
        this.callback.mode.scheduleUpdateUI(8192L)
    }
}
