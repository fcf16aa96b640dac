/*
 * Sends item view clicks to the holder's panel, behaving exactly like ItemViewClickListener1.
 */
package com.ixlalor.camera.ui

import android.view.View

internal class ItemViewClickListener2(private val holder: CaptureModesPanelImpl.ItemViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        this.holder.panel.onItemClick(this.holder)
    }
}
