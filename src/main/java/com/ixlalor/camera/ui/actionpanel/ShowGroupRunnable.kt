/*
 * Sets a view group fully opaque and VISIBLE in a single step when run.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.View
import android.view.ViewGroup

private class ShowGroupRunnable(private val group: ViewGroup) : Runnable {
    override fun run() {
        group.alpha = 1f
        group.visibility = View.VISIBLE
    }
}
