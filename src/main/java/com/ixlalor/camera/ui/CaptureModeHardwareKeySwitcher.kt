package com.ixlalor.camera.ui

import android.view.KeyEvent

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.PhotoCaptureMode
import com.ixlalor.camera.capturemode.VideoCaptureMode
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.view.isSupportedStabilizer

/**
 * Capture mode switcher which supports hardware key for [CameraActivity].
 */
class CaptureModeHardwareKeySwitcher private constructor(activity: CameraActivity) : CameraActivityComponent("Capture mode hardware key switcher", activity) {

	// Builder for CaptureModeHardwareKeySwitcher.
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, CaptureModeHardwareKeySwitcher::class) {
		/**
		 * No hardware key switcher is created in service mode.
		 */
		override fun create(cameraActivity: CameraActivity): Component? = if(cameraActivity.isServiceMode) null else CaptureModeHardwareKeySwitcher(cameraActivity)
	}


	// Private fields.
	private var captureModeManager: CaptureModeManager? = null


	// Called on dependency thread after CaptureUI layout is ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// call super
		super.onCaptureUILayoutReady()

		// find CaptureModeManager
		get(PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java) {
			this@CaptureModeHardwareKeySwitcher.captureModeManager = it
		}

		// register key event handler
		cameraActivity.registerKeyEventHandler(object: KeyEventHandler {
			override fun isDependencyThread(): Boolean = this@CaptureModeHardwareKeySwitcher.isDependencyThread

			// key up is not handled
			@AccessOnDependencyThread
			override fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult = KeyEventResult.IGNORE

			// switch capture mode by key
			@AccessOnDependencyThread
			override fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult = this@CaptureModeHardwareKeySwitcher.onKeyDown(keyCode, event)
		})
	}


	// Called on dependency thread to switch between photo and video mode by stabilizer key.
	@AccessOnDependencyThread
	private fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult {
		// check capturing state
		if (this.isCapturing)
			// Key presses are ignored during capture so a capture in progress is never interrupted
			// by a mode change.
			return KeyEventResult.IGNORE

		// check key code
		if (keyCode != KeyEvent.KEYCODE_MENU)
			// Only the menu key code is considered; every other key passes through to other
			// handlers.
			return KeyEventResult.IGNORE

		// get CaptureModeManager
		val captureModeManager = this.captureModeManager ?: return KeyEventResult.IGNORE
		// The menu key event only counts when it comes from a supported stabilizer.
		if (!event.isSupportedStabilizer)
			return KeyEventResult.IGNORE

		// find proper capture mode
		val captureModes = captureModeManager[CaptureModeManager.PROP_CAPTURE_MODES] ?: return KeyEventResult.IGNORE
		// Toggles media type: while in photo mode it picks the first video mode in the list,
		// otherwise the first photo mode.
		val newCaptureMode = captureModes.find {
			when(mediaType) {
				// Any non-photo media type is treated as video, so it switches to photo.
				MediaType.PHOTO -> it is VideoCaptureMode
				else -> it is PhotoCaptureMode
			}
		} ?: return KeyEventResult.IGNORE

		// switch mode
		if (captureModeManager.switchToCaptureMode(newCaptureMode, CaptureModeManager.SwitchSource.HARDWARE_BUTTON))
			return KeyEventResult.HANDLED
		// A rejected switch returns IGNORE so the key can still reach other handlers.
		return KeyEventResult.IGNORE
	}
}
