/*
 * Keeps a macro-enabled indicator in sync with the macro camera and the video capture state. Two
 * property callbacks, one for the macro enabled flag and one for the video capture state, do not
 * update the hint themselves; they schedule a shared dispatcher operation. That operation calls
 * updateVisibility, which opens or closes the hint from the current values. onRelease removes both
 * callbacks from their sources before the base release.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.mediaType
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Hint for indicating that macro mode is enabled.
 */
class MacroHint(onePlusCamera: OnePlusCamera, private val macroCamera: MacroCamera) : DefaultHint(onePlusCamera, Hint.Role.NORMAL) {

    // Called when video capture state changed
    private val videoCaptureStateChangedCB = object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
        // Schedules the shared operation rather than updating at once, so a capture-state change
        // arriving with an enabled change in the same dispatch leads to one visibility pass.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) { updateVisibilityOperation.schedule() }
    }

    // Called when macro enabled state changed.
    private val enabledCallback = object : PropertyChangedCallback<Boolean> {
        // Same scheduling as the capture-state callback; the new value in args is not used, since
        // updateVisibility rereads isEnabled.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) { updateVisibilityOperation.schedule() }
    }

    // Operation for updating visibility only once in one dispatching call
    private val updateVisibilityOperation = UniqueDispatcherOperation(onePlusCamera, this::updateVisibility)

    /**
     * Runs after the property initializers above, so updateVisibilityOperation exists before
     * either callback can fire.
     */
    init {
        val context = onePlusCamera.context
        icon = context.getDrawable(R.drawable.icon_macro_on_enabled)
        text = context.getString(R.string.macro_enabled)
        this.macroCamera.addCallback(SimpleFeatureCamera.PROP_IS_ENABLED, this.enabledCallback)
        // The capture state matters only for the exception in updateVisibility: recording while
        // the media type is PHOTO.
        onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureStateChangedCB)
    }

    // Called when releasing the hint.
    override fun onRelease() {
        // Callbacks
        this.macroCamera.removeCallback(SimpleFeatureCamera.PROP_IS_ENABLED, this.enabledCallback)
        // Both removals mirror the two additions in init and must precede super.onRelease.
        this.onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureStateChangedCB)
        super.onRelease()
    }

    // Update visibility
    @AccessOnDependencyThread
    private fun updateVisibility() {
        // Opens when macro is enabled, unless the video controller is capturing while the media
        // type is PHOTO; for example, macro enabled with capture off opens the hint, and macro
        // disabled always closes it.
        if (this.macroCamera.isEnabled && !(this.onePlusCamera.videoCaptureController.isCapturing && this.onePlusCamera.mediaType == MediaType.PHOTO))
            open()
        else
            close()
    }
}
