/*
 * Passes filmstrip scroll events to the filter panel: item changes made by user scrolls or flings
 * vibrate, only user scrolls select the item, and onItemSelected selects and then confirms it.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.EventArgs
import com.ixlalor.util.Vibrator
import com.ixlalor.widget.FilmstripView

/**
 * Scroll listener for filmstrip view
 */
internal class FilmstripScrollListener(private val filmstripView: FilmstripView,
                                       private val filterPanel: FilterPanelImpl) : FilmstripView.ScrollListener {

    override fun onCurrentItemChanged(prevPosition: Int, position: Int) {
        // vibrate
        if (filmstripView.isScrollingByUser || filmstripView.isFlinging)
            Vibrator.vibrate(filmstripView.context, Vibrator.VIBRATE_SCENE_ID_ADJUST_FILTER)

        // update selected item
        if (filmstripView.isScrollingByUser)
            // A fling without a user scroll vibrates but selects nothing, because
            // isScrollingByUser must be true here.
            filterPanel.onItemSelected(position)
    }

    override fun onItemSelected(position: Int) {
        filterPanel.onItemSelected(position)
        // The selection is set before the confirmation event is raised, so handlers of that event
        // see the new item.
        filterPanel.raise(FilterPanel.EVENT_ITEM_SELECTION_CONFIRMED, EventArgs.EMPTY)
    }
}
