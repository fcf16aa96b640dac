/*
 * When run, syncs the image view's selected state with the first-level item, then notifies the
 * panel that the first-level panel expanded.
 */
package com.ixlalor.camera.ui.actionpanel

import android.widget.ImageView

internal class FilterPanelSelectRunnable(private val view: ImageView, private val panel: PrimaryActionPanelImpl, private val firstLevelItem: ActionItem<*>) : Runnable {

    override fun run() {
        view.isSelected = firstLevelItem.isSelected
        panel.onFirstLevelPanelExpanded()
    }
}
