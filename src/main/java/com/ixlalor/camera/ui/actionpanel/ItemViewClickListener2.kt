/*
 * Click listener that reports clicks through the holder's action panel with the stored target
 * view, ignoring the view argument onClick receives.
 */
package com.ixlalor.camera.ui.actionpanel

import android.view.View
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.captureState

private class ItemViewClickListener2(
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
