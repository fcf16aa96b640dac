/*
 * Makes a view group fully transparent and INVISIBLE, which keeps its layout space.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.View
import android.view.ViewGroup

private class HideGroupRunnable(private val group: ViewGroup) : Runnable {
    override fun run() {
        group.alpha = 0f
        group.visibility = View.INVISIBLE
    }
}
