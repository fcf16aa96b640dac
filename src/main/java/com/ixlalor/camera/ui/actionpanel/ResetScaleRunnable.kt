/*
 * Restores a view's horizontal and vertical scale to 1, its unscaled size.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.View

private class ResetScaleRunnable(private val view: View) : Runnable {
    override fun run() {
        view.setScaleX(1f)
        view.setScaleY(1f)
    }
}
