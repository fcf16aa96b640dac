/*
 * Shows a flash hint while the screen flash camera reports that screen flash is required and
 * enabled, no photo countdown is running, and no capture is in progress in photo media type. Five
 * property callbacks, on the screen flash camera and on the photo and video capture controllers,
 * all go through the shared updateVisibilityOperation, which runs updateVisibility.
 * updateVisibility re-reads every input on each run, so it does not matter which callback fired.
 * The callbacks are registered in init and removed in onRelease before the base class is released.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.getBuiltInDrawable
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.mediaType
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Hint shown when screen flash is required.
 */
class ScreenFlashHint(onePlusCamera: OnePlusCamera, role: Hint.Role, val camera: ScreenFlashCamera) : DefaultHint(onePlusCamera, role) {

    /**
     * Callback for PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED
     */
    private val countDownChangedCB = object: PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
            this@ScreenFlashHint.updateVisibilityOperation.invoke()
        }
    }

    /**
     * Callback for changed event of property 'PROP_ENABLING_STATE' of ScreenFlashCamera class.
     */
    private val enablingStateChangedCB = object: PropertyChangedCallback<EnablingState> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<EnablingState>, args: PropertyChangeEventArgs<EnablingState>) {
            // Only a flip of isEnabled can change the result of updateVisibility, so other
            // EnablingState changes that keep isEnabled the same trigger no update.
            if (args.oldValue.isEnabled != args.newValue.isEnabled) {
                this@ScreenFlashHint.updateVisibilityOperation.invoke()
            }
        }
    }

    /**
     * Callback for changed event of property 'PROP_IS_SCREEN_FLASH_REQUIRED' of ScreenFlashCamera class.
     */
    private val isFlashRequiredChangedCB = object: PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
            // Unlike the other callbacks, this one asks for the update DELAY_UPDATE_VISIBILITY
            // (100 ms) later through reschedule instead of invoking it.
            this@ScreenFlashHint.updateVisibilityOperation.reschedule(DELAY_UPDATE_VISIBILITY)
        }
    }

    /**
     * Holds the delay in milliseconds used only by the required-flag callback.
     */
    companion object {
        /**
         * Delay time for update visibility
         */
        private const val DELAY_UPDATE_VISIBILITY = 100L
    }

    /**
     * Callback for changed event of ScreenFlashCamera.PROP_MODE
     */
    private val modeChangedCB = object: PropertyChangedCallback<ScreenFlashCamera.Mode> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<ScreenFlashCamera.Mode>, args: PropertyChangeEventArgs<ScreenFlashCamera.Mode>) {
            this@ScreenFlashHint.updateVisibilityOperation.invoke()
        }
    }

    /**
     * Operation to update visibility.
     */
    private val updateVisibilityOperation = UniqueDispatcherOperation(onePlusCamera, ::updateVisibility)

    /**
     * Callback for PROP_CAPTURE_STATE.
     */
    private val videoCaptureStateChangedCB = object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
            // Uses schedule rather than invoke, so the capture-state update goes through the
            // dispatcher.
            this@ScreenFlashHint.updateVisibilityOperation.schedule()
        }
    }

    /**
     * Initialize instance.
     * @param onePlusCamera Camera instance.
     */
    init {

        // setup camera
        this.camera.addCallback(ScreenFlashCamera.PROP_ENABLING_STATE, this.enablingStateChangedCB)
        // Registration happens after all property initializers have run, because Kotlin runs them
        // in textual order, so updateVisibilityOperation already exists when a callback fires.
        this.camera.addCallback(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED, this.isFlashRequiredChangedCB)
        this.camera.addCallback(ScreenFlashCamera.PROP_MODE, this.modeChangedCB)
        this.onePlusCamera.photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, this.countDownChangedCB)
        this.onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureStateChangedCB)
        val context = onePlusCamera.context

        // setup UI
        context.getBuiltInDrawable("icon_hint_flash")?.let {
            // If the built-in drawable is not found, the icon is left unchanged.
            this.icon = it
        }
        context.getBuiltInResourceId("string", "flash")?.let {
            // The built-in string is found by name, and its resolved ID is then loaded as text.
            this.text = context.getString(it)
        }

        // initial update
        this.updateVisibilityOperation.invoke()
    }

    /**
     * Called when releasing
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        // Each removal mirrors one registration in init, with the same key and callback instance,
        // so the camera and controllers stop calling into a released hint.
        this.camera.removeCallback(ScreenFlashCamera.PROP_ENABLING_STATE, this.enablingStateChangedCB)
        this.camera.removeCallback(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED, this.isFlashRequiredChangedCB)
        this.camera.removeCallback(ScreenFlashCamera.PROP_MODE, this.modeChangedCB)
        this.onePlusCamera.photoCaptureController.removeCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, this.countDownChangedCB)
        this.onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, this.videoCaptureStateChangedCB)
        // The base release runs only after all callbacks are detached.
        super.onRelease()
    }

    /**
     * Update visibility.
     */
    @AccessOnDependencyThread
    private fun updateVisibility() {
        // Example: with the flag required and enabled and no countdown, a capture in PHOTO media
        // type makes the last clause false, so the hint closes. The same capture in another media
        // type, or no capture at all, opens it.
        if (this.camera.get(ScreenFlashCamera.PROP_IS_SCREEN_FLASH_REQUIRED) &&
                this.camera.enablingState.isEnabled &&
                !this.onePlusCamera.photoCaptureController.get(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED) &&
                (!this.onePlusCamera.videoCaptureController.isCapturing || this.onePlusCamera.mediaType != MediaType.PHOTO)) {
            this.open()
        } else {
            this.close()
        }
    }
}
