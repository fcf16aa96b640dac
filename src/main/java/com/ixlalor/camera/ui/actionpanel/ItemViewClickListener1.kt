/*
 * Click listener for an item view that passes clicks to the owning action panel through
 * notifyItemViewClick, using the stored target view rather than the clicked view.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.View
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.captureState

private class ItemViewClickListener1(
    private val holder: OOS11PrimaryActionPanelImpl.ItemViewHolder<*>,
    private val item: ActionItem<*>,
    private val targetView: View
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Clicks are dropped while the capture state is REVIEWING.
        if (holder.actionPanel.photoCaptureController.captureState === PhotoCaptureController.CaptureState.REVIEWING) {
            return
        }
        holder.actionPanel.notifyItemViewClick(targetView)
    }
}
