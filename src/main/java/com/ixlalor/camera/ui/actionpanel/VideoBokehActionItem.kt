/*
 * Shows a video-portrait toggle whose icon follows the bokeh camcorder's enabled flag and which is
 * disabled while video capture runs. The init block registers two callbacks. A change of the
 * camcorder's PROP_IS_CAMCORDER_ENABLED raises EVENT_ICON_INVALIDATED, so loadIcon is called again
 * and picks the on or off drawable. A change of the capture state schedules
 * updateEnablingStateOperation, which runs updateEnablingState to recompute isEnabled. onRelease
 * removes both callbacks before handing over to the base class.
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
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Action item for video portrait.
 */
class VideoBokehActionItem(onePlusCamera: OnePlusCamera, private val bokehCamcorder: BokehCamcorder) : SimpleActionItem<Any?>(onePlusCamera.context, null, R.id.video_bokeh_action_item, R.string.content_description_video_portrait) {

    /**
     * Kept as a field so that onRelease can reach videoCaptureController and remove the
     * capture-state callback.
     */
    private val onePlusCamera: OnePlusCamera = onePlusCamera
    private val enabledCallback: PropertyChangedCallback<Boolean>
    private val captureStateChangedCB: PropertyChangedCallback<VideoCaptureController.CaptureState>
    private lateinit var updateEnablingStateOperation: UniqueDispatcherOperation

    // Initialize.
    init {
        this.captureStateChangedCB = object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
                this@VideoBokehActionItem.updateEnablingStateOperation.schedule()
            }
        }
        this.enabledCallback = object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                this@VideoBokehActionItem.raise(ActionItem.EVENT_ICON_INVALIDATED, EventArgs.EMPTY)
            }
        }
        // Assigned before any callback is registered, so captureStateChangedCB never reads this
        // lateinit field before it holds a value.
        this.updateEnablingStateOperation = UniqueDispatcherOperation(onePlusCamera, this::updateEnablingState)
        this.bokehCamcorder.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED, this.enabledCallback)
        onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateChangedCB)
        // Scheduled once here so the enabled state matches the current capture state without
        // waiting for the first change.
        this.updateEnablingStateOperation.schedule()
        setReadOnly(ActionItem.PROP_PRIORITY, ActionItem.Priority.HIGH)
    }
    /**
     * Called to load icon.
     */
    @AccessOnDependencyThread
    override fun loadIcon(flags: Int): Drawable {
        // If getDrawable returns null, EmptyDrawable is returned instead, so the result is never
        // null.
        return (if (this.bokehCamcorder.isEnabled) this.context.getDrawable(R.drawable.icon_video_bokeh_on) else this.context.getDrawable(R.drawable.icon_video_bokeh_off)) ?: EmptyDrawable()
    }

    /**
     * Called when current instance released.
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        // Removes both registrations made in init, using the same keys and callback objects.
        this.bokehCamcorder.removeCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED, this.enabledCallback)
        this.onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.captureStateChangedCB)
        super.onRelease()
    }

    @AccessOnDependencyThread
    private fun updateEnablingState() {
        // The item is enabled exactly when videoCaptureController is not capturing, so it cannot
        // be used in the middle of a recording.
        this.isEnabled = !this.onePlusCamera.videoCaptureController.isCapturing
    }
}
