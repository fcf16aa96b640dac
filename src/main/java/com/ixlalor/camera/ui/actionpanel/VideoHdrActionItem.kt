/*
 * Presents video HDR as an action item group with two sub-items, one for on and one for off, and
 * keeps their selection in line with the HDR camcorder's enabled flag. Changes to that flag and to
 * the video capture state arrive as property callbacks. Those callbacks schedule dispatcher
 * operations, which disable the group while capturing and recompute which sub-item is selected.
 * The callbacks registered at construction are removed again in onRelease.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Action item for switching video HDR modes.
 */
internal class VideoHdrActionItem(private val onePlusCamera: OnePlusCamera, private val hdrCamcorder: HdrCamcorder) : SimpleActionItemGroup<Any?>(onePlusCamera.context, null, R.id.video_hdr_action_item, R.string.content_description_video_hdr) {
    
    // Private fields.
    @ThreadSafe
    override var defaultItem: ActionItem<Any?>? = null
    /**
     * Wraps updateSelection so that it runs later through onePlusCamera instead of inline. It is
     * scheduled from the constructor, from the enabled callback and from updateEnablingState.
     */
    private val updateSelectionOperation = UniqueDispatcherOperation(onePlusCamera, this::updateSelection)
    
    
    // Capture state changed.
    private val captureStateChangedCB = PropertyChangedCallback<VideoCaptureController.CaptureState> { _, _, _ ->
        this.updateEnablingStateOperation.schedule()
    }
    
    
    // Enabled callback.
    private val enabledCallback = PropertyChangedCallback<Boolean> { _, _, _ ->
        // refresh icon
        this.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
        // The group icon is invalidated at once, while sub-item selection follows when the
        // scheduled operation runs.
        this.updateSelectionOperation.schedule()
    }
    
    // Update enabling state operation.
    private val updateEnablingStateOperation = UniqueDispatcherOperation(onePlusCamera, this::updateEnablingState)
    
    
    // Constructor.
    init {
        // listen events
        hdrCamcorder.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED, this.enabledCallback)
        // Both callbacks registered here must be removed in onRelease. Their lambdas refer to
        // updateEnablingStateOperation, which is already initialised because its declaration comes
        // before this block.
        onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateChangedCB)
        
        // setup items
        this.updateEnablingStateOperation.schedule()
        // Each sub-item's data is its Boolean, so updateSelection can match it directly against
        // hdrCamcorder.isEnabled.
        this.addItem(SubItem(true))
        this.addItem(SubItem(false))
        
        // setup properties
        this.setReadOnly(ActionItem.PROP_DISPLAY_NAME, onePlusCamera.context.getString(R.string.content_description_video_hdr))
        // Display name and priority are set read-only once, at construction.
        this.setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
        
        // setup initial state
        this.updateSelectionOperation.schedule()
    }
    
    
    // Load icon.
    @AccessOnDependencyThread
    override fun loadIcon(flags: Int): Drawable? {
        val isOn = (hdrCamcorder.isEnabled)
        // Chooses the on or off group icon from the camcorder's current flag. A null resource
        // lookup falls back to EmptyDrawable, so a non-null Drawable is returned.
        return (if (isOn)
            this.context.getDrawable(R.drawable.icon_hdr_on)
        else
            this.context.getDrawable(R.drawable.icon_hdr_off)) ?: EmptyDrawable()
    }
    
    
    // Called when releasing.
    @AccessOnDependencyThread
    override fun onRelease() {
        hdrCamcorder.removeCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED, this.enabledCallback)
        onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateChangedCB)
        // Both callbacks are detached before the base release runs.
        super.onRelease()
    }
    
    
    // Update enabling state.
    @AccessOnDependencyThread
    private fun updateEnablingState() {
        // Disabled while a capture is in progress and enabled otherwise. The selection pass is
        // then queued to refresh the sub-items.
        this.isEnabled = !this.onePlusCamera.videoCaptureController.isCapturing
        
        // update selection
        this.updateSelectionOperation.schedule()
    }
    
    
    // Update selection state.
    @AccessOnDependencyThread
    private fun updateSelection() {
        for (item in this.items) {
            // For example, with HDR enabled, SubItem(true) has data true and becomes selected,
            // while SubItem(false) has data false and is deselected.
            item.isSelected = (item.data == this.hdrCamcorder.isEnabled)
            // A selected sub-item keeps its icon enabled even when the group's icon is disabled.
            item.isIconEnabled = this.isIconEnabled || item.isSelected
        }
        this.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
    }
    
    // Sub item.
    inner class SubItem(private val isOnIcon: Boolean) : SimpleActionItem<Boolean?>(onePlusCamera.context, isOnIcon, R.id.video_hdr_action_item, R.string.content_description_video_hdr) {
        
        // Load icon.
        override fun loadIcon(flags: Int): Drawable? {
            // Sub-item icons use the sub-panel drawables. They are chosen by the fixed Boolean
            // given at construction, not by the live camcorder state.
            return (if (this.isOnIcon)
                this.context.getDrawable(R.drawable.icon_sub_panel_video_hdr_on)
            else
                this.context.getDrawable(R.drawable.icon_sub_panel_video_hdr_off)) ?: EmptyDrawable()
        }
    }
}
