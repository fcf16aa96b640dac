/*
 * Shows a steady-hold hint while a photo is being captured and the camera reports either a long
 * exposure or an automatic night scene. The camera is queried once for its optional exposure and
 * night interfaces, and either may be null. A shutter-state callback added to the photo capture
 * controller at construction drives every visibility check. onRelease removes that callback before
 * the base release, so the hint stops reacting once released.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.shutterState
import com.ixlalor.camera.hardware.OPHdrCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.isLongExposureDetected
import com.ixlalor.camera.next.hardware.isNightDetected

/**
 * Hint for night scene photo.
 */
class LongExposurePhotoHint(onePlusCamera: OnePlusCamera,
							camera: Camera)
	: SimpleHint(onePlusCamera, Hint.Role.TEMPORARY, Hint.Priority.NORMAL, R.layout.layout_default_hint) {

	// Private fields.
	private val hdrCamera: OPHdrCamera? = camera.asInterface()
	/**
	 * Null when the camera lacks this interface; the safe call in updateVisibility then reads
	 * false and this branch never opens the hint.
	 */
	private val exposureControlCamera: ExposureControlCamera? = camera.asInterface()
	private val nightCamera: NightCamera? = camera.asInterface()

	// Called when shutter state changed
	private val shutterStateChangedCB = object : PropertyChangedCallback<Camera.ShutterState> {
		// Ignores the old and new values in args and rereads the live shutter state inside
		// updateVisibility.
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.ShutterState>, args: PropertyChangeEventArgs<Camera.ShutterState>) {
			updateVisibility()
		}
	}

	init {
		text = onePlusCamera.context.getString(R.string.night_mode_capturing_steady)
		// Registered after the text is set, so the hint already has its message by the time the
		// first shutter change can open it.
		onePlusCamera.photoCaptureController.addCallback(PhotoCaptureController.PROP_SHUTTER_STATE, this.shutterStateChangedCB)
	}

	/**
	 * Called when releasing the hint.
	 */
	@AccessOnDependencyThread
	override fun onRelease() {
		// Removes the same callback instance that init added, which must happen before
		// super.onRelease.
		this.onePlusCamera.photoCaptureController.removeCallback(PhotoCaptureController.PROP_SHUTTER_STATE, this.shutterStateChangedCB)
		super.onRelease()
	}

	// Update visibility
	@AccessOnDependencyThread
	private fun updateVisibility() {
		// Any state other than CAPTURING closes the hint at once, whatever the exposure or night
		// flags say.
		if (this.onePlusCamera.photoCaptureController.shutterState != Camera.ShutterState.CAPTURING) {
			close()
			return
		}
		// Long exposure wins first: when detected during capture, the hint opens without checking
		// the night state.
		if (this.exposureControlCamera?.isLongExposureDetected == true) {
			open()
			return
		}
		// Both checks are needed: night detection alone does not open the hint unless the night
		// mode is AUTO, and a null nightCamera fails both.
		if (this.nightCamera?.mode == NightCamera.Mode.AUTO && this.nightCamera?.isNightDetected == true) {
			open()
			return
		}
		// Reached during capture when neither long exposure nor an automatic night scene applies.
		close()
	}
}
