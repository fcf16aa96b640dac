/*
 * When run, hides the view while keeping its layout space, then reports the second-level collapse
 * to the panel.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.View

internal class CollapseSecondLevelHideRunnable(private val view: View, private val panel: PrimaryActionPanelImpl) : Runnable {

    override fun run() {
        view.visibility = View.INVISIBLE
        panel.onSecondLevelPanelCollapsed()
    }
}
