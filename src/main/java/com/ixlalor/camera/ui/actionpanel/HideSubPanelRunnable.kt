/*
 * Resets a sub-panel's vertical translation to zero and hides it as INVISIBLE.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.View

private class HideSubPanelRunnable(private val subPanel: View) : Runnable {
    override fun run() {
        subPanel.translationY = 0f
        subPanel.visibility = View.INVISIBLE
    }
}
