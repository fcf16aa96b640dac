/*
 * When run, dims the image view to 20% opacity and mirrors the first-level item's enabled and
 * selected states onto it.
 */
package com.ixlalor.camera.ui.actionpanel

import android.widget.ImageView

internal class ExpandSecondLevelItemRunnable(private val view: ImageView, private val firstLevelItem: ActionItem<*>) : Runnable {

    override fun run() {
        view.alpha = 0.2f
        view.isEnabled = firstLevelItem.isEnabled
        view.isSelected = firstLevelItem.isSelected
    }
}
