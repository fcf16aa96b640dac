/*
 * Routes a click on an item view to its panel, passing the clicked holder.
 */
package com.ixlalor.camera.ui

import android.view.View

internal class ItemViewClickListener1(private val holder: CaptureModesPanelImpl.ItemViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        this.holder.panel.onItemClick(this.holder)
    }
}
