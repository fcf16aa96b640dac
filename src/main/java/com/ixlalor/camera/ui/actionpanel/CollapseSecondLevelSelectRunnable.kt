/*
 * When run, copies the first-level item's selected state onto the image view, then tells the panel
 * the first-level panel has expanded.
 */
package com.ixlalor.camera.ui.actionpanel

import android.widget.ImageView

internal class CollapseSecondLevelSelectRunnable(private val view: ImageView, private val panel: PrimaryActionPanelImpl, private val firstLevelItem: ActionItem<*>) : Runnable {

    override fun run() {
        view.isSelected = firstLevelItem.isSelected
        panel.onFirstLevelPanelExpanded()
    }
}
