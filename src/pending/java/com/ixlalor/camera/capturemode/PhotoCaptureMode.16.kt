package com.ixlalor.camera.capturemode

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.ImageView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Settings
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.hasOpticalZoom
import com.ixlalor.camera.next.hardware.isNotFrontCamera
import com.ixlalor.camera.next.hardware.opticalZoomRange
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.HashSet

/**
 * Built-in implementation of normal photo capture mode.
 */
class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {

	// LongPress management
	enum class LongPressBehavior {
		NONE,
		BURST_PHOTO,
		QUICK_VIDEO
	}

	companion object {
		// Internal features
		@JvmField
		internal val FEATURE_PRIMARY_BUTTON_LONG_PRESS_SCALE_TRANSITION_DURATION = Feature.create("CaptureBar.PrimaryButtonLongPressScaleTransitionDuration")
		private val FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_UPDATE_INTERVAL = Feature.create("PhotoCaptureMode.QuickVideoRecordingDraggingZoomUpdateInterval")
		private val FEATURE_QUICK_VIDEO_RECORDING_LOCK_STROKE_SCALE_ANIM_DURATION = Feature.create("PhotoCaptureMode.QuickVideoRecordingLockStrokeScaleAnimDuration")
		private val FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION = Feature.create("PhotoCaptureMode.UWFrontCameraAutoSwitchByRotation")

		// Private fields
		private lateinit var INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION: PathInterpolator
	}


	// Private fields
	internal var captureBarPrimaryButtonIconHandle: Handle = Handle.INVALID
	internal var captureBar: CaptureBar? = null
	private lateinit var updateDraggingZoomValueOperation: UniqueDispatcherOperation
	private var sortingIndex: Int = 0
	internal var disableFlashHandle: Handle = Handle.INVALID
	internal var disableVibratorHandle: Handle = Handle.INVALID
	private var disableZoomGestureWhenDraggingHandle: Handle = Handle.INVALID
	internal var filterPanel: FilterPanel? = null
	private var isDraggingZoomValueStarted: Boolean = false
	internal var isQuickVideoRecordingStopping: Boolean = false
	internal var isQuickVideoRecordingTriggered: Boolean = false
	internal var isQuickVideoRecordingTriggeredByHwButton: Boolean = false
	internal var pauseResumeVideoButtonDisableHandle: Handle = Handle.INVALID

	private var primaryButtonCurrentDragX: Float = 0f
	internal var primaryButtonCurrentDragY: Float = 0f
	internal var primaryButtonDraggingHandle: Handle = Handle.INVALID
	internal var primaryButtonIconSnapHandle: Handle = Handle.INVALID
	internal var primaryButtonIconSnapAndLockHandle: Handle = Handle.INVALID
	internal var quickVideoRecordingCaptureHandle: VideoCaptureController.CaptureHandle? = null
	private var quickVideoRecordingZoomSwitcher : ZoomSwitcher? = null
	internal var quickVideoRecordingLockModeHandle: Handle = Handle.INVALID
	internal var quickVideoRecordingLockIcon: ImageView? = null
	private var quickVideoRecordingLockIconStroke : ImageView? = null
	internal var secondaryButtonDisableHandle: Handle = Handle.INVALID

	private var tutorialUIContainer: ViewGroup? = null
	private var tutorialDisableCUIHandle : Handle = Handle.INVALID
	private var zoomGestureControl: ZoomGestureControl? = null

	// Private properties
	internal lateinit var closeQuickVideoRecordingBackgroundOperation: UniqueDispatcherOperation
	private lateinit var supportedDiscreteZoomFactors: List<Float>

	// Private fields for front UW camera
	private var isFrontCameraAutoSwitchEnabledByRotation = false
	private lateinit var selectedCameras : CameraLensFacingMap<HashSet<Camera>>
	private var useFrontUltraWide: Boolean = false
	private var frontCameraZoomSwitcher: ZoomSwitcher? = null



	// Show tutorial UI, like infrared tutorial ui.
	@AccessOnDependencyThread
	internal fun showInfraredTutorial() {
		// The infrared tutorial is shown only while the filter panel is expanded.
		if (filterPanel?.get(FilterPanel.PROP_STATE) != FilterPanel.State.EXPANDED)
			return
		if (!settings.getBoolean("TutorialInfrared")) {
			tutorialUIContainer?.let { container ->
				container.removeAllViews()

				// inflate infrared tutorial UI
				val infraredTutorialUi = (onePlusCamera.context.layoutInflater.inflate(R.layout.layout_tutorial_infrared, container))
				(infraredTutorialUi as? ViewGroup)?.let {
					// inflate() with a root attaches the layout and returns the root itself, so
					// the newly added tutorial view is the container's last child.
					val infraredTutorialView = it.getChildAt(container.childCount - 1)

					infraredTutorialView?.let {
						// set OK button click listener
						it.findViewById<View>(R.id.tutorial_confirm_text)?.let {
							// The setting is stored only on confirm, so dismissing the container
							// in any other way shows the tutorial again next time.
							it.setOnClickListener(object : View.OnClickListener {
								override fun onClick(view: View) {
									Log.d(TAG, "showInfraredTutorial() - click ok button")
									hideTutorialUIContainer(true)
									// save to SP
									settings.set("TutorialInfrared", true)
								}
							})
						}
						// block touch event
						it.setOnTouchListener { _, _ -> true }
						// set clipToOutline and OutlineProvider for tutorial UI image
						it.findViewById<ImageView>(R.id.tutorial_ui_image)?.let {
							it.clipToOutline = true
							it.outlineProvider = tutorialImageOutlineProvider
						}
					}
				}

				// show tutorial container
				Log.d(TAG, "showInfraredTutorial() - Show tutorial UI")
				show(container)
				// Capture UI is disabled at most once; an existing handle is reused so one close
				// re-enables it.
				if (tutorialDisableCUIHandle.isInvalid) {
					tutorialDisableCUIHandle = onePlusCamera.disableCaptureUI("showTutorialUI")
				}
			}
		}
		Log.d(TAG, "showInfraredTutorial() - save to shared preference.")
	}

	// Show tutorial UI, like quick video recording tutorial ui.
	private fun showQuickVideoRecordingTutorial() {
		// Quick video tutorial applies only when long press is set to QUICK_VIDEO, using the
		// default behavior when the setting is absent.
		val currentLongPressBehavior = (settings as Settings).getEnum("LongPressBehavior", LongPressBehavior::class.java, getDefaultLongPressBehavior())
		if (currentLongPressBehavior != LongPressBehavior.QUICK_VIDEO) {
			return
		}
		if (!settings.getBoolean("TutorialQuickVideoRecording")) {
			tutorialUIContainer?.let {
				it.removeAllViews()

				// inflate quick video recording tutorial UI
				val tutorialUi = (onePlusCamera.context.layoutInflater.inflate(R.layout.layout_tutorial_quick_video, it))
				(tutorialUi as? ViewGroup)?.let { ui ->

					// set OK button click listener
					ui.findViewById<View>(R.id.tutorial_confirm_text)?.let { okButton ->
						okButton.setOnClickListener {
							hideTutorialUIContainer(true)
							settings.set("TutorialQuickVideoRecording", true)
						}
					}
					// block touch event
					ui.setOnTouchListener { _, _ -> true }

					// show tutorial container
					Log.d(TAG, "showQuickVideoRecordingTutorial() - Show tutorial UI")
					show(it)
					// Shares the same disable handle as the infrared tutorial, so only one
					// tutorial keeps capture UI disabled at a time.
					if (tutorialDisableCUIHandle.isInvalid) {
						tutorialDisableCUIHandle = onePlusCamera.disableCaptureUI("showTutorialUI")
					}
				}
			}
		}
	}

	/**
	 * Get sorting index of this capture mode.
	 * @return Sorting index.
	 */
	override fun getSortingIndex(): Int = sortingIndex

	@AccessOnDependencyThread
	private fun startDraggingZoomValue() {
		// The flag keeps the zoom gesture from being disabled twice and the operation from being
		// rescheduled.
		if (isDraggingZoomValueStarted) return
		Log.d(TAG, "startDraggingZoomValue()")
		isDraggingZoomValueStarted = true
		// With no zoom gesture control the handle stays invalid, and stopDraggingZoomValue()
		// closes it harmlessly.
		disableZoomGestureWhenDraggingHandle = zoomGestureControl?.disable() ?: Handle.INVALID
		// The interval falls back to 30 when the feature gives no value.
		updateDraggingZoomValueOperation.schedule(FEATURE_QUICK_VIDEO_RECORDING_DRAGGING_ZOOM_UPDATE_INTERVAL.getLong(30L))
	}

	@AccessOnDependencyThread
	internal fun startQuickVideoRecording(): Boolean {
		// Idempotent: a second call while a capture handle is valid reports success without
		// starting another capture.
		if (quickVideoRecordingCaptureHandle.isValid) {
			Log.d(TAG, "startQuickVideoRecording() - Already started")
			return true
		}
		Log.d(TAG, "startQuickVideoRecording()")

		val currentCamera = camera?.asInterface<ZoomCamera>()
		// Tele zoom takes the upper bound of the optical zoom range when the camera has one,
		// otherwise 2.0; for example a range of 1.0 to 3.0 gives 3.0.
		quickVideoRecordingZoomSwitcher?.setTeleZoom( if (currentCamera?.hasOpticalZoom == true) {
			currentCamera.opticalZoomRange?.upper ?: 2.0f
		} else {
			2.0f
		})

		quickVideoRecordingCaptureHandle = videoCaptureController.start(VideoCaptureController.CaptureParams())
		// The result is false when the controller returns no valid handle, which leaves the field
		// in a state the next call can retry.
		return quickVideoRecordingCaptureHandle.isValid
	}

	@AccessOnDependencyThread
	internal fun stopDraggingZoomValue() {
		// Balanced with startDraggingZoomValue(): the gesture is re-enabled and the periodic
		// update cancelled only once.
		if (!isDraggingZoomValueStarted) return
		Log.d(TAG, "stopDraggingZoomValue()")
		isDraggingZoomValueStarted = false
		disableZoomGestureWhenDraggingHandle = disableZoomGestureWhenDraggingHandle.close()
		updateDraggingZoomValueOperation.cancel()
	}

	@AccessOnDependencyThread
	internal fun stopQuickVideoRecording() {
		// Re-entry guard: a stop is ignored when no quick recording was triggered or a stop is
		// already in progress, including one waiting on the lock-stroke animation below.
		if (!isQuickVideoRecordingTriggered || isQuickVideoRecordingStopping)
			return
		isQuickVideoRecordingStopping = true

		Log.d(TAG, "stopQuickVideoRecording()")

		// The ripple hint is shown at most once, since the setting is set to true here, and never
		// for hardware-button or zoom-unsupported recordings.
		if (!settings.getBoolean("TutorialQuickVideoRecordingRipple") && !isQuickVideoRecordingTriggeredByHwButton && !isQuickVideoZoomNotSupported()) {
			settings.set("TutorialQuickVideoRecordingRipple", true)
			scheduleUpdateUI(786432L)
			Log.d(TAG, "stopQuickVideoRecording() - already set quick video recording ripple")
		}
		if (isCapturingVideo && !isQuickVideoRecordingTriggeredByHwButton) {
			captureBar?.let { captureBar ->

				val lockIconRect: Rect? = quickVideoRecordingLockIcon?.run {
					quickVideoRecordingLockIconOffset?.let { lockIconOffset -> Rect(lockIconOffset.x, lockIconOffset.y, lockIconOffset.x + width, lockIconOffset.y + height) }
				}
				// When the lock icon rectangle overlaps the primary button icon container, the
				// recording is kept running and none of the reset below happens; a null lock rect
				// is passed as is.
				if (intersectCheck(lockIconRect, captureBar.get(CaptureBar.PROP_PRIMARY_BUTTON_ICON_CONTAINER_RECT))) {
					// Update stroke UI with animation and finish in end action
					quickVideoRecordingLockIconStroke?.let {
						it.animate().scaleX(1.0f).scaleY(1.0f)
								.setDuration(FEATURE_QUICK_VIDEO_RECORDING_LOCK_STROKE_SCALE_ANIM_DURATION.getLong())
								.setInterpolator(INTERPOLATOR_QUICK_VIDEO_RECORDING_UI_TRANSITION)
								.withEndAction {
									// The stopping flag is cleared only when the stroke animation
									// ends, so stop requests made during the animation are dropped
									// by the guard above.
									isQuickVideoRecordingStopping = false
								}
								.start()
					}

					// Early return skips the reset, so triggered state, handles and the capture
					// handle stay open for the continuing recording.
					return
				}

				primaryButtonIconSnapHandle.close()
				scheduleUpdateUI(106496L)
			}
		} else {
			scheduleUpdateUI(106496L)
		}

		if (quickVideoRecordingLockModeHandle.isValid) {
			quickVideoRecordingLockModeHandle = quickVideoRecordingLockModeHandle.close()
			quickVideoRecordingVideoRecordDrawable?.stop(false)
		}
		// reset state
		Log.d(TAG, "stopQuickVideoRecording() - resetting")
		isQuickVideoRecordingTriggered = false
		quickVideoRecordingBackgroundDrawable.startQuickVideoScaleDown()
		closeQuickVideoRecordingBackgroundOperation.schedule(FEATURE_PRIMARY_BUTTON_LONG_PRESS_SCALE_TRANSITION_DURATION.getLong())
		captureBarPrimaryButtonIconHandle.close()
		disableVibratorHandle.close()
		isQuickVideoRecordingTriggeredByHwButton = false
		pauseResumeVideoButtonDisableHandle.close()
		primaryButtonCurrentDragX = 0f
		primaryButtonCurrentDragY = 0f
		primaryButtonDraggingHandle.close()
		// close() returns the handle value to keep, so the field is reassigned rather than left
		// pointing at a closed handle.
		primaryButtonIconSnapHandle = primaryButtonIconSnapHandle.close(3)
		primaryButtonIconSnapAndLockHandle = primaryButtonIconSnapAndLockHandle.close(4)
		quickVideoRecordingCaptureHandle?.close()
		// Cleared to null so a later startQuickVideoRecording() sees no valid handle and starts a
		// new capture.
		quickVideoRecordingCaptureHandle = null
		quickVideoRecordingIconDrawable?.switchToNormalState()
		secondaryButtonDisableHandle.close()
		disableFlashHandle.close()
		scheduleUpdateUI(1536L)

		// Cleared last so a nested stop request during the reset is still rejected.
		isQuickVideoRecordingStopping = false
	}

	/**
	 * Get list of available discrete zoom factors of zoom switcher item.
	 */
	override fun getSupportedDiscreteZoomFactors(): List<Float> = supportedDiscreteZoomFactors

	/**
	 * Switch between front wide angle and front ultra wide camera based on rotation
	 */
	@AccessOnDependencyThread
	internal fun switchBetweenFrontCamerasByRotation() {
		// Calling this while the rotation auto-switch feature is off is a usage error and throws
		// instead of returning.
		if (FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isFalse) throw IllegalAccessException("Should only access the function with switching UW by rotation purpose")
		val currentCamera = camera?: return
		if (isEnteringOrEntered && !currentCamera.isNotFrontCamera() && isFrontCameraAutoSwitchEnabledByRotation) {
			val cameraList = selectedCameras[CameraInfo.LensFacing.FRONT]?: return
			// Landscape selects the WIDE front camera, portrait the DEFAULT one; nothing happens
			// when the current camera already matches or the list has no such camera.
			val targetCamera: Camera = if (getRotation().isLandscape) {
				if (currentCamera.lensType == CameraInfo.LensType.WIDE) return
				cameraList.find { it.lensType == CameraInfo.LensType.WIDE }
			} else {
				if (currentCamera.lensType == CameraInfo.LensType.DEFAULT) return
				cameraList.find { it.lensType == CameraInfo.LensType.DEFAULT }
			}?: return

			Log.d(TAG, "switchBetweenFrontCameras() - Switch to camera $targetCamera")

			// True when the selected zoom item targets 1.0 within 0.001, or when no item is
			// selected, since the fallback is 1.0; for example 1.0004 gives true and 0.8 gives
			// false.
			useFrontUltraWide = (frontCameraZoomSwitcher?.selectedItem?.targetZoom
					?: 1.0f).isCloseTo(1.0f, 0.001f)

			// Invalidated only after useFrontUltraWide is updated so the camera reselection reads
			// the new value.
			invalidateCamera()
		}
	}
}
