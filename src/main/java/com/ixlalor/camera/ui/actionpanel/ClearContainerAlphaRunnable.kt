/*
 * When run, sets the container's alpha to zero, making it fully transparent.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.ViewGroup

internal class ClearContainerAlphaRunnable(private val container: ViewGroup) : Runnable {

    override fun run() {
        container.alpha = 0.0f
    }
}
