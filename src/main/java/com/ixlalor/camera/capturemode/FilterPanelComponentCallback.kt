/*
 * Wires the filter panel into a PhotoCaptureMode once the framework finds the panel component: it
 * stores the panel on the mode, then registers two property callbacks and one confirmation
 * handler, and finally asks the mode to set up the panel. The state callback keeps the filter
 * action item's selection in step with the panel's expansion and decides which tutorial to hide or
 * show. The confirmation handler saves the chosen filter tag into the mode's settings. Both react
 * only while the mode is entering or entered.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.Log
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.isExpandingOrExpanded
import com.ixlalor.camera.ui.selectedItem
import com.ixlalor.camera.ui.actionpanel.isSelected

internal class FilterPanelComponentCallback(private val mode: PhotoCaptureMode) : ComponentSearchCallback<Any> {

    // Called by framework.
    override fun onComponentFound(compObj: Any) {
        // get filter panel
        val panel = compObj as FilterPanel
        // Stored before registering callbacks, because the state callback reads mode.filterPanel
        // back to check expansion.
        this.mode.filterPanel = panel
        // add callbacks and handlers
        panel.apply {
            // property
            addCallback(FilterPanel.PROP_SELECTED_ITEM) { _, _, args ->
                mode.onFilterPanelItemChanged(args.newValue)
            }
            addCallback(FilterPanel.PROP_STATE) { _, _, args ->
                if (!mode.isEnteringOrEntered) {
                    return@addCallback
                }
                mode.filterActionItem?.run {
                    // Only EXPANDING and EXPANDED select the action item; any other state, such as
                    // collapsed, deselects it.
                    isSelected = when (args.newValue) {
                        FilterPanel.State.EXPANDING, FilterPanel.State.EXPANDED -> true
                        else -> false
                    }
                }
                // Leaving EXPANDED hides the tutorial; otherwise the infrared tutorial needs all
                // three: infrared enabled, camera ready to capture, and the panel expanding or
                // expanded.
                if (args.oldValue == FilterPanel.State.EXPANDED) {
                    mode.hideTutorialUIContainer(true)
                } else if (mode.infraredCamera?.isEnabled == true
                        && mode.onePlusCamera.get(OnePlusCamera.PROP_IS_READY_TO_CAPTURE) && mode.filterPanel?.isExpandingOrExpanded == true) {
                    mode.showInfraredTutorial()
                }
            }
            // event
            addHandler(FilterPanel.EVENT_ITEM_SELECTION_CONFIRMED) { _, _, _ ->
                if (!mode.isEnteringOrEntered) {
                    return@addHandler
                }
                // Without a camera nothing is saved, since lens facing cannot be determined.
                mode.camera?.apply {
                    val filter = panel.selectedItem?.tag
                    // A null or non-String tag is ignored.
                    if (filter is String) {
                        Log.d(mode.javaClass.simpleName, "Filter panel item selection confirmed, save filter : $filter")
                        // With syncing on, both lens keys get the same filter; otherwise only the
                        // key for the current lens facing changes.
                        if (PhotoCaptureMode.FEATURE_SYNC_FILTERS_BETWEEN_LENS_FACING.isTrue) {
                            mode.settings["Filter.Back"] = filter
                            mode.settings["Filter.Front"] = filter
                        } else {
                            if (this.isBackCamera) {
                                mode.settings["Filter.Back"] = filter
                            } else {
                                mode.settings["Filter.Front"] = filter
                            }
                        }
                    }
                }
            }
        }
        // setup UI
        this.mode.setupFilterPanel()
    }
}
