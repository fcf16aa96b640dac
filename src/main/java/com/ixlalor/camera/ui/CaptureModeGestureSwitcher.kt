/*
 * Changes the capture mode when the user slides left or right on the preview, and is not created
 * in service mode. Once the capture UI layout is ready, it looks up the capture mode manager, both
 * panels and the gesture detector; each lookup fills a field whenever its callback runs. The
 * gesture handler it registers passes each slide to onGestureSlide. That method ignores the slide
 * while a panel is open or a capture is running, then moves one step through the preferred capture
 * modes, with the direction mirrored for right-to-left layouts.
 */
package com.ixlalor.camera.ui

import android.view.View
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Vibrator

/**
 * Capture mode switcher which supports left/right gesture for [GestureDetector].
 */
class CaptureModeGestureSwitcher private constructor(activity: CameraActivity) : CameraActivityComponent("Capture mode gesture switcher", activity) {

	// Builder for CaptureModeGestureSwitcher.
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, CaptureModeGestureSwitcher::class) {
		/**
		 * Returning null in service mode means no switcher exists there, so slides never change
		 * the mode.
		 */
		override fun create(cameraActivity: CameraActivity): Component? = if(cameraActivity.isServiceMode) null else CaptureModeGestureSwitcher(cameraActivity)
	}


	// Private fields.
	private var captureModeManager: CaptureModeManager? = null
	/**
	 * Both panels stay null until their lookup callback runs; a null panel never blocks a slide,
	 * because the check in onGestureSlide compares with false.
	 */
	private var captureModesPanel: CaptureModesPanel? = null
	private var filterPanel : FilterPanel ? = null


	// Called on dependency thread after CaptureUI layout is ready.
	@AccessOnDependencyThread
	override fun onCaptureUILayoutReady() {
		// call super
		super.onCaptureUILayoutReady()

		// find CaptureModeManager
		get(PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java) {
			// Until this runs, onGestureSlide returns IGNORE for every slide.
			this@CaptureModeGestureSwitcher.captureModeManager = it
		}

		// find CaptureModesPanel
		get(PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java) {
			this@CaptureModeGestureSwitcher.captureModesPanel = it
		}

		// find FilterPanel
		get(PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, FilterPanel::class.java) {
			this@CaptureModeGestureSwitcher.filterPanel = it
		}

		// find gesture detector
		get(PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, GestureDetector::class.java) {
			// The handler reports this component's dependency-thread state and passes slides on
			// unchanged, so the result of onGestureSlide decides whether the detector treats the
			// gesture as handled.
			it.registerGestureHandler(object: GestureHandler {
				override fun isDependencyThread(): Boolean = this@CaptureModeGestureSwitcher.isDependencyThread

				@AccessOnDependencyThread
				override fun onSlide(direction: GestureDetector.SlideDirection): GestureDetector.GestureResult = this@CaptureModeGestureSwitcher.onGestureSlide(direction)
			})
		}
	}


	// Called on dependency thread to handle slide gesture.
	@AccessOnDependencyThread
	private fun onGestureSlide(direction: GestureDetector.SlideDirection): GestureDetector.GestureResult {
		// check direction and capturing state
		when(direction) {
			// Only horizontal slides can switch the mode; any other direction returns IGNORE
			// straight away.
			GestureDetector.SlideDirection.LEFT,
			GestureDetector.SlideDirection.RIGHT -> {}
			else -> return GestureDetector.GestureResult.IGNORE
		}
		// An expanded or moving panel must not have its slide taken as a mode switch.
		if (this.captureModesPanel?.isCollapsed == false)
			return GestureDetector.GestureResult.IGNORE
		// return if the filter Panel is not collapsed
		if (this.filterPanel?.isCollapsed == false)
			return GestureDetector.GestureResult.IGNORE
		if (this.isCapturing)
			return GestureDetector.GestureResult.IGNORE

		// get CaptureModeManager and current capture mode
		val captureModeManager = this.captureModeManager ?: return GestureDetector.GestureResult.IGNORE
		// A pending switch target is used before the current mode, so a second quick slide steps
		// on from the mode being switched to.
		val currentCaptureMode = captureModeManager[CaptureModeManager.PROP_CAPTURE_MODE_TO_SWITCH] ?: captureModeManager[CaptureModeManager.PROP_CAPTURE_MODE] ?: return GestureDetector.GestureResult.IGNORE
		val captureModes = captureModeManager[CaptureModeManager.PROP_PREFERRED_CAPTURE_MODES]
		// indexOf gives -1 when the current mode is not in the preferred list, and such slides are
		// ignored.
		val index = captureModes.indexOf(currentCaptureMode)
		if (index < 0)
			return GestureDetector.GestureResult.IGNORE
		Log.v(TAG, "onGestureSlide() - Current capture mode: $currentCaptureMode, index: $index")

		// switch to next/previous mode
		val nextMode: CaptureMode
		if (direction == GestureDetector.SlideDirection.LEFT) { // HACK: need to swap 'LEFT' and 'RIGHT' if it's RTL
			// In LTR a left slide moves to index + 1. With 4 modes at index 1 it picks index 2,
			// and at index 3 the check 3 < 3 fails, so the last mode is reported. In RTL it moves
			// to index - 1 and stops at 0.
			if (if (cameraActivity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) index > 0 else index < captureModes.size - 1) { // HACK: previous for RTL mode, next for LTR mode
				nextMode = captureModes[if (cameraActivity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) index - 1 else index + 1] // HACK: previous for RTL mode
			} else {
				Log.v(TAG, "onGestureSlide() - Reach ${if (cameraActivity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) "first" else "last"} capture mode")
				return GestureDetector.GestureResult.IGNORE
			}
		} else {
			// This mirrors the left-slide branch: in LTR it moves to index - 1 and stops at 0, and
			// in RTL it moves to index + 1 and stops at the last index.
			if (if (cameraActivity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) index < captureModes.size - 1 else index > 0) { // HACK: next for RTL mode, previous for LTR mode
				nextMode = captureModes[if (cameraActivity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) index + 1 else index - 1] // HACK: next for RTL mode
			} else {
				Log.v(TAG, "onGestureSlide() - Reach ${if (cameraActivity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) "last" else "first"} capture mode")
				return GestureDetector.GestureResult.IGNORE
			}
		}
		Log.v(TAG, "onGestureSlide() - Switch to $nextMode")
		// The vibration plays only when the manager accepts the switch.
		if (captureModeManager.switchToCaptureMode(nextMode, CaptureModeManager.SwitchSource.SLIDE_ON_PREVIEW))
			Vibrator.vibrate(cameraActivity, Vibrator.VIBRATE_SCENE_ID_SWITCH_MODE)
		else
			Log.w(TAG, "onGestureSlide() - Failed to switch to $nextMode")
		// HANDLED is returned even when the switch fails, so the detector still treats the slide
		// as consumed.
		return GestureDetector.GestureResult.HANDLED
	}


	/**
	 * No callback is supplied for activity state, camera or rotation changes.
	 */
	@AccessOnDependencyThread
	override fun onPrepareActivityStateChangedCallback(): PropertyChangedCallback<BaseActivity.State>? = null

	@AccessOnDependencyThread
	override fun onPrepareCameraChangedCallback(): PropertyChangedCallback<Camera>? = null

	@AccessOnDependencyThread
	override fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? = null
}
