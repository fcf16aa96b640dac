/*
 * Handles taps on a filter item by flagging the click on the panel and, unless it is capturing,
 * selecting the holder's item.
 */
package com.ixlalor.camera.ui

import android.view.View

internal class ItemClickListener(private val holder: FilterPanelImpl.ItemViewHolder): View.OnClickListener {

    override fun onClick(v: View?) {
        // mark item clicked
        holder.panel.isItemClicked = true

        // select item
        if (holder.panel.isCapturing)
            // The click flag stays set even when capturing stops the selection.
            return
        holder.panel.selectItem(holder.position, true)
    }
}
