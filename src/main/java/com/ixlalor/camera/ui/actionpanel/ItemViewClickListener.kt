/*
 * Forwards clicks on an action item's view to the owning panel, unless the photo capture state is
 * REVIEWING.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.View
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.captureState

internal class ItemViewClickListener(private val holder: PrimaryActionPanelImpl.ItemViewHolder<*>, private val item: ActionItem<*>, private val itemView: View) : View.OnClickListener {

    override fun onClick(v: View) {
        // Clicks made while reviewing are dropped without any feedback.
        if (holder.panel.photoCaptureController.captureState != PhotoCaptureController.CaptureState.REVIEWING) {
            holder.panel.notifyItemViewClick(itemView)
        }
    }
}
