/*
 * Shows a single action item for video night mode whose icon follows the night camcorder's enabled
 * flag and which is disabled while video is being captured. A property callback on the camcorder
 * invalidates the icon. A capture-state callback schedules updateEnablingState through the camera.
 * Both callbacks are registered at construction and removed in onRelease.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Unlike the HDR item, this has no sub-items and keeps no selection state; a camcorder change only
 * invalidates the icon.
 */
internal class VideoNightActionItem(private val onePlusCamera: OnePlusCamera, private val nightCamcorder: NightCamcorder) : SimpleActionItem<Any?>(onePlusCamera.context, null, R.id.video_night_action_item, R.string.content_description_video_night) {
    
    
    // Capture state changed.
    private val captureStateChangedCB = PropertyChangedCallback<VideoCaptureController.CaptureState> { _, _, _ ->
        this.updateEnablingStateOperation.schedule()
    }
    
    
    // Enabled callback.
    private val enabledCallback = PropertyChangedCallback<Boolean> { _, _, _ ->
        // refresh icon
        this.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
    }
    
    // Update enabling state operation.
    private val updateEnablingStateOperation = UniqueDispatcherOperation(onePlusCamera, this::updateEnablingState)
    
    
    // Constructor.
    init {
        // listen events
        this.nightCamcorder.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED, this.enabledCallback)
        // Capture-state changes do not update the item directly; they only schedule
        // updateEnablingStateOperation.
        onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateChangedCB)
        // Scheduled once at construction so the enabled state reflects a capture already in
        // progress, not only later changes.
        this.updateEnablingStateOperation.schedule()
        
        // setup initial state
        this.setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
    }
    
    
    // Load icon.
    @AccessOnDependencyThread
    override fun loadIcon(flags: Int): Drawable? {
        val isOn = (this.nightCamcorder.isEnabled)
        // The icon is chosen from the live enabled flag on each load, and a null lookup yields
        // EmptyDrawable.
        return (if (isOn)
            this.context.getDrawable(R.drawable.icon_video_night_on)
        else
            this.context.getDrawable(R.drawable.icon_video_night_off)) ?: EmptyDrawable()
    }
    
    
    // Called when releasing.
    @AccessOnDependencyThread
    override fun onRelease() {
        // Removes the two callbacks added in init before the base release.
        this.nightCamcorder.removeCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED, this.enabledCallback)
        this.onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateChangedCB)
        super.onRelease()
    }
    
    
    // Update enabling state.
    @AccessOnDependencyThread
    private fun updateEnablingState() {
        val isCapturing = this.onePlusCamera.videoCaptureController.isCapturing
        // For example, while isCapturing is true the item is disabled; the next capture-state
        // change after capture stops re-enables it.
        this.isEnabled = !isCapturing
    }
}
