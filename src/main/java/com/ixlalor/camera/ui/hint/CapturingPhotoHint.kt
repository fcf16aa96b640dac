/*
 * Shows a night-mode "hold steady" hint while a photo is being captured on a NightCamera. A
 * capture state change to STARTING schedules an open after a delay, but only when night is
 * detected. A shutter state change away from CAPTURING cancels any pending open and closes the
 * hint. The two callbacks are registered on the camera in the constructor and removed in
 * onRelease.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.isNightDetected
import com.ixlalor.threading.UniqueDispatcherOperation

class CapturingPhotoHint(onePlusCamera:OnePlusCamera, nightCamera:NightCamera) : SimpleHint(onePlusCamera,
        Hint.Role.NORMAL, Hint.Priority.NORMAL, R.layout.layout_default_hint) {

    /**
     * DELAY_SHOW_HINT (400) is how long the hint waits after capture starts before it opens, so a
     * capture that ends sooner never shows it.
     */
    companion object {
        // Private constants.
        private  const val DELAY_SHOW_HINT = 400L
    }

    // Private members.
    private val nightCamera : NightCamera
    /**
     * Wraps open() so it can be scheduled with a delay and cancelled before it runs.
     */
    private val openHintOperation:UniqueDispatcherOperation
    private val shutterStateCallback: PropertyChangedCallback<Camera.ShutterState>
    private val captureStateCallback: PropertyChangedCallback<Camera.CaptureState>

    init{
        this.nightCamera = nightCamera
        openHintOperation = UniqueDispatcherOperation(this){this.open()}
        captureStateCallback = object : PropertyChangedCallback<Camera.CaptureState> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.CaptureState>, args: PropertyChangeEventArgs<Camera.CaptureState>) {
                // Both conditions must hold: a non-night capture that starts never schedules the
                // hint.
                if (args.newValue == Camera.CaptureState.STARTING && this@CapturingPhotoHint.nightCamera.isNightDetected)
                    this@CapturingPhotoHint.openHintOperation.schedule(DELAY_SHOW_HINT)

            }
        }

        shutterStateCallback = object : PropertyChangedCallback<Camera.ShutterState> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.ShutterState>, args: PropertyChangeEventArgs<Camera.ShutterState>) {
                // Reacting to the old value means any transition out of CAPTURING counts as the
                // end of the capture. Cancelling first stops a still-pending open from showing the
                // hint after it has been closed.
                if(args.oldValue == Camera.ShutterState.CAPTURING) {
                    this@CapturingPhotoHint.openHintOperation.cancel()
                    this@CapturingPhotoHint.close()
                }
            }
        }
        // The text is fixed once here and is not updated later.
        this.text = onePlusCamera.context.getString(R.string.night_mode_capturing_steady)

        // onRelease must remove these same callback instances, or the camera keeps a reference to
        // this hint.
        this.nightCamera.addCallback(Camera.PROP_SHUTTER_STATE, this.shutterStateCallback)
        this.nightCamera.addCallback(Camera.PROP_CAPTURE_STATE, this.captureStateCallback)

    }



    // Called when releasing.
    @AccessOnDependencyThread
    override fun onRelease() {
        this.nightCamera.removeCallback(Camera.PROP_SHUTTER_STATE, this.shutterStateCallback)
        this.nightCamera.removeCallback(Camera.PROP_CAPTURE_STATE, this.captureStateCallback)

        super.onRelease()
    }
}
