/*
 * Only resets a sub-panel's vertical translation to zero; its visibility is left unchanged.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.View

private class ShowSubPanelRunnable(private val subPanel: View) : Runnable {
    override fun run() {
        subPanel.translationY = 0f
    }
}
