/*
 * When run, records the view's layout size times its current scale as the primary button's scaled
 * size, truncated to whole pixels. For example, a width of 101 at scale 0.5 gives 50.
 */
package com.ixlalor.camera.ui

import android.util.Size
import android.view.ViewGroup

internal class PrimaryButtonScaledSizeRunnable(view: ViewGroup, captureBar: CaptureBarImpl) : Runnable {

    // Private members.
    private val captureBar = captureBar
    private val view = view

    // Update primary button scaled size.
    override fun run() {
        this.captureBar.primaryButtonScaledSize = Size((this.view.width * this.view.scaleX).toInt(), (this.view.height * this.view.scaleY).toInt())
    }
}
