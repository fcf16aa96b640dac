/*
 * Shows the hyper image stabilization toggle in the action panel with high priority. Its icon
 * follows the camera's enabled flag, and the item is disabled while video capture is running. Init
 * registers two callbacks: an enabled-flag change raises an icon-invalidated event so that
 * loadIcon reads the flag again, and a capture-state change schedules an operation that recomputes
 * isEnabled. onRelease removes both callbacks before the base release.
 */
package com.ixlalor.camera.ui.actionpanel

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Hyper image stabilization action item.
 */
class HyperImageStabilizationActionItem(private val onePlusCamera: OnePlusCamera, private val hisCamera: HyperImageStabilizationCamera) : SimpleActionItem<Any?>(onePlusCamera.context, null, R.id.hyper_image_stabilization_action_item, R.string.content_description_hyper_image_stabilization) {


    // Private fields.
    private val captureStateChangedCB: PropertyChangedCallback<VideoCaptureController.CaptureState> = object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, e: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
            // Instead of changing isEnabled inside the callback, this schedules the update to run
            // through updateEnablingStateOperation on onePlusCamera.
            this@HyperImageStabilizationActionItem.updateEnablingStateOperation.schedule()
        }
    }
    private val enabledCallback: PropertyChangedCallback<Boolean> = object : PropertyChangedCallback<Boolean>{
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
            // Only the icon is invalidated here; loadIcon picks the enabled or disabled drawable
            // when it is called again.
            this@HyperImageStabilizationActionItem.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
        }
    };
    /**
     * Initialised before the init block runs, so the item already exists when init schedules it.
     */
    private val updateEnablingStateOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(onePlusCamera, { this.updateEnablingState() })


    init {
        // setup camera
        this.hisCamera.addCallback(HyperImageStabilizationCamera.PROP_IS_ENABLED, this.enabledCallback)

        // get video capture controller
        this.onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateChangedCB)
        // Sets the initial enabled state, since the capture callback fires only on later changes.
        this.updateEnablingStateOperation.schedule();

        // setup priority
        this.setReadOnly<ActionItem.Priority>(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
    }

    
    /**
     * Load icon for item.
     */
    @AccessOnDependencyThread
    override fun loadIcon(flags: Int): Drawable? {
        return if (this.hisCamera.isEnabled)
            // The elvis fallback means a null result from getDrawable still yields a drawable.
            this.context.getDrawable(R.drawable.icon_hyper_image_stabilization_enabled) ?: EmptyDrawable()
        else
            this.context.getDrawable(R.drawable.icon_hyper_image_stabilization_disabled) ?: EmptyDrawable()
    }


    /**
     * Called when resources required by view model should be released.
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        // Without these removals, the camera and the capture controller would keep references to
        // this item, and its callbacks would keep firing after release.
        this.hisCamera.removeCallback(HyperImageStabilizationCamera.PROP_IS_ENABLED, this.enabledCallback)
        this.onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateChangedCB)
        super.onRelease()
    }


    /**
     * Update enabling state of action item.
     */
    @AccessOnDependencyThread
    private fun updateEnablingState() {
        // The item is enabled exactly when no capture is in progress; for example, while
        // recording, isEnabled becomes false.
        this.isEnabled = !this.onePlusCamera.videoCaptureController.isCapturing
    }
}
