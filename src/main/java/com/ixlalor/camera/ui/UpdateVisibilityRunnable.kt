/*
 * When run, this hides the given layout as INVISIBLE, which keeps its space in the layout.
 */
package com.ixlalor.camera.ui

import android.view.View

import com.ixlalor.camera.widget.GestureRelativeLayout

internal class UpdateVisibilityRunnable(private val baseView: GestureRelativeLayout) : Runnable {
    override fun run() {
        this.baseView.visibility = View.INVISIBLE
    }
}
