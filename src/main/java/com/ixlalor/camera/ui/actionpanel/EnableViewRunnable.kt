/*
 * When run, enables the given view so it can receive clicks and touches.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.View

internal class EnableViewRunnable(private val view: View) : Runnable {

    override fun run() {
        view.isEnabled = true
    }
}
