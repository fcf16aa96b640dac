/*
 * Shows or hides the HDR hint from the HDR camera's state, the photo and video capture
 * controllers, and a list of exclusive hints that take precedence over it. Every property callback
 * registered in init leads to the single updateVisibilityOperation, which runs updateVisibility.
 * Some callbacks invoke it at once, some schedule it, and the HDR-required change reschedules it
 * with DELAY_UPDATE_VISIBILITY. onRelease removes the same callbacks that init adds before
 * releasing the base hint.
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
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.captureState
import com.ixlalor.camera.targetPictureCount
import com.ixlalor.camera.mediaType
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * HDR hint
 */
class HdrHint(onePlusCamera: OnePlusCamera, role: Hint.Role, val camera: HdrCamera, private val exclusiveHints: List<Hint> = emptyList())
    : DefaultHint(onePlusCamera, role) {

    /**
     * Used only by isHdrRequiredChangedCB to defer the visibility update.
     */
    companion object {
        // Private constants.
        private const val DELAY_UPDATE_VISIBILITY = 100L
    }

    // Private fields.
    private val captureStateChangedCB = object : PropertyChangedCallback<PhotoCaptureController.CaptureState> {
        override fun onPropertyChanged(source : PropertySource, key : PropertyKey<PhotoCaptureController.CaptureState>, args: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) {
            when (args.getNewValue()) {
                // READY is included so the hint can be re-evaluated once a capture finishes.
                // CAPTURING and STOPPING matter because updateVisibility closes the hint during a
                // multi-picture capture. Other states are ignored.
                PhotoCaptureController.CaptureState.CAPTURING, PhotoCaptureController.CaptureState.READY, PhotoCaptureController.CaptureState.STOPPING -> updateVisibilityOperation.schedule()
                else -> {
                }
            }
        }
    }
    /**
     * The countdown flag is one of the open conditions in updateVisibility, so the update runs
     * directly.
     */
    private val countDownChangedCB = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source : PropertySource, key : PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
            updateVisibilityOperation.invoke()
        }
    }
    private val enablingStateChangedCB = object : PropertyChangedCallback<EnablingState> {
        override fun onPropertyChanged(source : PropertySource, key : PropertyKey<EnablingState>, args: PropertyChangeEventArgs<EnablingState>) {
            // updateVisibility reads only isEnabled from EnablingState, so other transitions of
            // the state are skipped.
            if (args.getOldValue().isEnabled != args.getNewValue().isEnabled) {
                updateVisibilityOperation.invoke()
            }
        }
    }
    /**
     * One callback instance is shared by every exclusive hint, so a state change of any of them
     * triggers a re-evaluation.
     */
    private val exclusiveHintsStateChangedCB = object : PropertyChangedCallback<Hint.State> {
        override fun onPropertyChanged(source : PropertySource, key : PropertyKey<Hint.State>, args: PropertyChangeEventArgs<Hint.State>) {
            updateVisibilityOperation.schedule()
        }
    }
    private val isHdrRequiredChangedCB = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source : PropertySource, key : PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
            // Unlike the mode and enabling-state callbacks, this one defers the update by
            // DELAY_UPDATE_VISIBILITY through reschedule.
            updateVisibilityOperation.reschedule(DELAY_UPDATE_VISIBILITY)
        }
    }
    private val modeChangedCB = object : PropertyChangedCallback<HdrCamera.Mode> {
        override fun onPropertyChanged(source : PropertySource, key : PropertyKey<HdrCamera.Mode>, args: PropertyChangeEventArgs<HdrCamera.Mode>) {
            updateVisibilityOperation.invoke()
        }
    }
    /**
     * The callbacks above reference this property only when they fire. The init block below is
     * declared after it, so the operation already exists when init calls it.
     */
    private val updateVisibilityOperation = UniqueDispatcherOperation(onePlusCamera, { updateVisibility() })
    private val videoCaptureStateChangedCB = object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
        override fun onPropertyChanged(source : PropertySource, key : PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
            updateVisibilityOperation.schedule()
        }
    }

    init {
        camera.addCallback(HdrCamera.PROP_ENABLING_STATE, enablingStateChangedCB)
        camera.addCallback(HdrCamera.PROP_IS_HDR_REQUIRED, isHdrRequiredChangedCB)
        camera.addCallback(HdrCamera.PROP_MODE, modeChangedCB)
        // An empty exclusiveHints list, the default, registers nothing here.
        for (hint in exclusiveHints) {
            hint.addCallback(Hint.PROP_STATE, exclusiveHintsStateChangedCB)
        }
        onePlusCamera.photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, captureStateChangedCB)
        onePlusCamera.photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, countDownChangedCB)
        onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, videoCaptureStateChangedCB)

        val context = onePlusCamera.context
        // The icon and text are assigned only when the resource lookup returns non-null; otherwise
        // the inherited values stay.
        context.getBuiltInDrawable("icon_hint_hdr")?.let { icon = it }
        context.getBuiltInResourceId("string", "hdr")?.let { context.getString(it) }?.let { text = it }

        // This gives an initial evaluation, so the hint matches the current state without waiting
        // for the first property change.
        updateVisibilityOperation.invoke()
    }

    // Called when releasing.
    @AccessOnDependencyThread
    override fun onRelease() {
        // These removals must mirror the registrations in init, or released hints would keep
        // receiving updates.
        camera.removeCallback(HdrCamera.PROP_ENABLING_STATE, enablingStateChangedCB)
        camera.removeCallback(HdrCamera.PROP_IS_HDR_REQUIRED, isHdrRequiredChangedCB)
        camera.removeCallback(HdrCamera.PROP_MODE, modeChangedCB)
        for (hint in exclusiveHints) {
            hint.removeCallback(Hint.PROP_STATE, exclusiveHintsStateChangedCB)
        }
        onePlusCamera.photoCaptureController.removeCallback(PhotoCaptureController.PROP_CAPTURE_STATE, captureStateChangedCB)
        onePlusCamera.photoCaptureController.removeCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, countDownChangedCB)
        onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_STATE, videoCaptureStateChangedCB)

        super.onRelease()
    }

    // Update visibility of hint.
    @AccessOnDependencyThread
    private fun updateVisibility() {
        // check other exclusive hints
        for (hint in exclusiveHints) {
            // Any exclusive hint that is not CLOSED wins, and this hint closes.
            when (hint.state) {
                Hint.State.OPENING, Hint.State.OPENED, Hint.State.CLOSING -> {
                    close()
                    return
                }
                else -> {}
            }
        }

        // check photo capture
        val pcController = onePlusCamera.photoCaptureController
        when (pcController.captureState) {
            // A single-shot capture (targetPictureCount 1) falls through to the HDR checks. A
            // capture with targetPictureCount 3, for example, closes the hint.
            PhotoCaptureController.CaptureState.CAPTURING, PhotoCaptureController.CaptureState.STOPPING -> if (pcController.targetPictureCount > 1) {
                close()
                return
            }
            else -> {
            }
        }

        // All four conditions are needed to open. For example, with HDR required and enabled, no
        // countdown and no video capture, the hint opens. If video is capturing while mediaType is
        // PHOTO, it closes. The !! throws if the countdown property is null.
        if (camera.get(HdrCamera.PROP_IS_HDR_REQUIRED)
                && camera.enablingState.isEnabled
                && !onePlusCamera.photoCaptureController.get(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED)!!
                && (!onePlusCamera.videoCaptureController.isCapturing
                    || onePlusCamera.mediaType != MediaType.PHOTO)) {
            open()
        } else {
            close()
        }
    }
}
