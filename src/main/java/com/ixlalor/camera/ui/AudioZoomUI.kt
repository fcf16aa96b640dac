/*
 * Shows a circular progress bar for the camcorder's audio focus gain while audio zoom is active,
 * placed at the zoom control panel's current translation. When the capture UI layout is ready, the
 * component listens to the camcorder's focus gain, to camcorder replacement on the activity, to
 * video capture state and to the zoom control's panel translation. Each of these listeners only
 * schedules a UI update with the progress-bar flag. onUpdateUI then redraws the bar from current
 * state, finding the view lazily on first use.
 */
package com.ixlalor.camera.ui

import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.camcorder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.audioFocusGain
import com.ixlalor.camera.next.hardware.isAudioZoomActivated
import com.ixlalor.camera.widget.SimpleCircularProgressBar
import com.ixlalor.threading.DispatcherPriority

// ############################### Audio zoom UI ###############################
internal class AudioZoomUI private constructor(cameraActivity: CameraActivity)
    : CameraActivityComponent("Audio zoom UI", cameraActivity) {

    // Companion object.
    companion object {
        // Constants
        private const val UI_UPDATE_FLAG_CIRCULAR_PROGRESS_BAR = 0x100L
    }

    // Private members.
    private var camcorder : Camcorder? = null
    /**
     * Set asynchronously once findComponent locates the zoom control; until then every
     * progress-bar update returns early.
     */
    private var zoomControl : ZoomControl? = null
    /**
     * Cached after the first successful view lookup in updateCircularProgressBar, so auto-rotation
     * registration happens once.
     */
    private var circularProgressBar: SimpleCircularProgressBar? = null

    // Called when capture UI layout is ready.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {

        // call super
        super.onCaptureUILayoutReady()

        // monitor when audio focus information changes
        camcorder = cameraActivity.camcorder
        // The camcorder may still be null here; the PROP_CAMCORDER listener below attaches the
        // gain callback when one arrives.
        camcorder?.addCallback(Camcorder.PROP_AUDIO_FOCUS_GAIN, audioFocusGainChangedCallback)

        // monitor when camcorder become found or amiss
        cameraActivity.addCallback(OnePlusCamera.PROP_CAMCORDER,
                object: PropertyChangedCallback<Camcorder> {
                    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Camcorder>, args: PropertyChangeEventArgs<Camcorder>) {
                        // Detach from the outgoing camcorder first so a replaced instance stops
                        // scheduling updates for this component.
                        camcorder?.removeCallback(Camcorder.PROP_AUDIO_FOCUS_GAIN, audioFocusGainChangedCallback)
                        // A null new value leaves no gain listener and makes
                        // updateCircularProgressBar return early.
                        camcorder = args.newValue
                        camcorder?.addCallback(Camcorder.PROP_AUDIO_FOCUS_GAIN, audioFocusGainChangedCallback)
                    }
                }
        )

        // monitor when user want to capture/stop-capturing video(engage the audio zoom/focus)
        videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE) { _, _, _ ->
            scheduleUpdateUI(UI_UPDATE_FLAG_CIRCULAR_PROGRESS_BAR)
        }

        // monitor panel translation of zoomControl once it is found
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java, {
            // Stored for updateCircularProgressBar, which reads both panel translation axes from
            // it.
            zoomControl = it
            // Both axes schedule an update because the bar copies X and Y together.
            it.addCallback(ZoomControl.PROP_PANEL_TRANSLATION_Y) {
                _, _, _ -> scheduleUpdateUI(UI_UPDATE_FLAG_CIRCULAR_PROGRESS_BAR)
            }
            it.addCallback(ZoomControl.PROP_PANEL_TRANSLATION_X) {
                _, _, _ -> scheduleUpdateUI(UI_UPDATE_FLAG_CIRCULAR_PROGRESS_BAR)
            }
        })
    }

    // Update UI.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {

        // update circular progress bar
        if ((updateFlags and UI_UPDATE_FLAG_CIRCULAR_PROGRESS_BAR) != 0L)
            // Only the progress-bar flag is handled here; all flags still reach super.
            updateCircularProgressBar()

        // call super
        super.onUpdateUI(updateFlags)

    }

    // update circular progress bar
    @AccessOnDependencyThread
    private fun updateCircularProgressBar() {
        // Returns without change until both camcorder and zoom control are known; a later
        // scheduled update retries.
        val camcorder = this.camcorder ?: return
        val zoomControl = this.zoomControl ?: return
        val translationX = zoomControl.get(ZoomControl.PROP_PANEL_TRANSLATION_X)
        val translationY = zoomControl.get(ZoomControl.PROP_PANEL_TRANSLATION_Y)
        // If the view is not in the layout yet, the method returns without caching, so the next
        // update looks it up again.
        val circularProgressBar = circularProgressBar ?: let {
            val circularProgressBar = cameraActivity.findViewById(R.id.audio_circular_progress_bar) as SimpleCircularProgressBar? ?: return
            this.circularProgressBar = circularProgressBar
            // Runs only on the first cache, so the view is not registered for auto-rotation twice.
            addAutoRotateView(circularProgressBar)
            return@let this.circularProgressBar!!
        }
        // Shown only when audio zoom is on and gain is positive; a gain of 0 hides the bar even
        // while zoom is active.
        if (camcorder.isAudioZoomActivated && camcorder.audioFocusGain > 0) {
            circularProgressBar.visibility = View.VISIBLE
            // Follows the zoom panel, so a panel moved by 120 px on X moves the bar by the same
            // amount.
            circularProgressBar.translationX = translationX
            circularProgressBar.translationY = translationY
            // The gain is used as the percentage directly, e.g. a gain of 42.0 sets
            // progressPercentage to 42.0.
            circularProgressBar.progressPercentage = camcorder.audioFocusGain.toFloat()
        } else
            circularProgressBar.visibility = View.GONE
    }

    // audio gain changed callback, update UI
    private val audioFocusGainChangedCallback = PropertyChangedCallback<Double> { _, _, _ ->
        scheduleUpdateUI(UI_UPDATE_FLAG_CIRCULAR_PROGRESS_BAR)
    }

    // Builder for creating AudioZoomUI.
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, AudioZoomUI::class) {

        // Create component.
        override fun create(cameraActivity: CameraActivity): Component = AudioZoomUI(cameraActivity)
    }
}
