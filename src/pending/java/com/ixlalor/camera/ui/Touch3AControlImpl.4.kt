package com.ixlalor.camera.ui

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.VideoCaptureMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isTracking
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.hint.DefaultHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

internal class Touch3AControlImpl : CameraActivityComponent(), Touch3AControl {

	// Private constants
	companion object {

		// Feature
		private val FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION: Feature = Feature.create("Touch3AControl.FullExposureBarVisibleDuration")

	}


	// Private fields
	private var aeHandle: Handle? = null
	private var aeLockHandle: Handle? = null
	private var afHandle: Handle? = null
	private var afLockHandle: Handle? = null
	internal var captureModeManager: CaptureModeManager? = null
	private val disableHandles: MutableList<DisableControlHandle>
	private var exposureBarContainer: View? = null
	private var exposureControlCamera: ExposureControlCamera? = null
	private var focusControlCamera: FocusControlCamera? = null
	private var fullExposureBarShowTime = 0L
	private var hint: SimpleHint? = null
	private var hintHandle: Handle? = null
	private var hintPanel: HintPanel? = null
	private var lockRotationHandle: Handle? = null
	private val checkFullExposureBarVisibilityOperation: UniqueDispatcherOperation
	private val exposureCompensationChangedCB: PropertyChangedCallback<Int>
	private val exposureModeChangedCB: PropertyChangedCallback<ExposureControlCamera.ExposureMode>
	private val exposureStateChangedCB: PropertyChangedCallback<ExposureControlCamera.ExposureState>
	private var nightCamera: NightCamera? = null
	private var objectTrackingCamera: ObjectTrackingCamera? = null
	private val objectIsTrackingCallback: PropertyChangedCallback<Boolean>
	private val objectRoiChangedCallback: PropertyChangedCallback<List<NormalizedROI>>
	private val focusRegionChangedCB: PropertyChangedCallback<List<NormalizedROI>>
	private val focusStateChangedCB: PropertyChangedCallback<FocusControlCamera.FocusState>
	private var quickSnapshotCamera: QuickSnapshotCamera? = null
	private val reset3AOperation: UniqueDispatcherOperation
	private var tutorialUIContainer: ViewGroup? = null
	private var zoomCamera: ZoomCamera? = null
	private val zoomChangedCallback: PropertyChangedCallback<Float>

	@AccessOnDependencyThread
	private fun isManualCaptureMode() = (captureModeManager?.get(CaptureModeManager.PROP_CAPTURE_MODE) is ManualCaptureMode)


	@AccessOnDependencyThread
	private fun isVideoCaptureMode() = (captureModeManager?.get(CaptureModeManager.PROP_CAPTURE_MODE) is VideoCaptureMode)

	// Check whether touch 3A can be triggered or not
	private fun isTouch3AEnabled(): Boolean {
		// Any outstanding disable handle blocks touch 3A, whatever the media type or capture
		// state.
		if(disableHandles.isNotEmpty())
			return false
		return when (this.mediaType) {
			MediaType.PHOTO -> when (this.photoCaptureState) {
				PhotoCaptureController.CaptureState.READY -> true
				else -> false
			}
			// For video, touch 3A stays usable while a recording is starting, running, pausing,
			// paused or resuming, not only when ready; photo mode allows it only in READY.
			MediaType.VIDEO -> when (this.videoCaptureState) {
				VideoCaptureController.CaptureState.READY -> true
				VideoCaptureController.CaptureState.STARTING -> true
				VideoCaptureController.CaptureState.RECORDING -> true
				VideoCaptureController.CaptureState.PAUSING -> true
				VideoCaptureController.CaptureState.PAUSED -> true
				VideoCaptureController.CaptureState.RESUMING -> true
				else -> false
			}
			else -> true
		}
	}


	// Check whether touch 3A is triggered or not
	private fun isTouch3ATriggered() = (aeHandle.isValid || afHandle.isValid)

	// Lock 3A
	@AccessOnDependencyThread
	private fun longPressLock() {
		val exposureControlCamera = this.exposureControlCamera
		if (exposureControlCamera != null) {
			// lock ae
			val regions = exposureControlCamera.get(ExposureControlCamera.PROP_EXPOSURE_REGIONS)
			// An existing AE lock is kept, so calling this twice never stacks a second lock
			// handle.
			if (aeLockHandle.isInvalid)
				// In photo mode the metering lock also passes FLAG_DISABLE_FLASH_CAMERA; video
				// passes no flags.
				aeLockHandle = exposureControlCamera.lockMetering(regions
						, if (mediaType == MediaType.PHOTO) ExposureControlCamera.FLAG_DISABLE_FLASH_CAMERA else 0)
		}
		val focusControlCamera = this.focusControlCamera
		if (focusControlCamera != null) {
			// lock af regions
			val regions = focusControlCamera.get(FocusControlCamera.PROP_FOCUS_REGIONS)
			if (afLockHandle.isInvalid)
				afLockHandle = focusControlCamera.lockFocus(regions)
		}

		// show hint
		var hint = this.hint
		if(hint == null) {
			hint = DefaultHint(this.onePlusCamera, Hint.Role.NORMAL)
			hint.setIconResId(R.drawable.ae_af_lock)
			this.hint = hint
		}
		// The hint text is only set when AE is locked, so a lone AF lock keeps whatever text the
		// hint already had.
		if (aeLockHandle.isValid && afLockHandle.isValid)
			hint.setTextResId(R.string.touch_3a_focus_exposure_locked)
		else if (aeLockHandle.isValid)
			hint.setTextResId(R.string.touch_3a_exposure_locked)

		if (hintHandle.isInvalid)
			// With no hint panel the handle stays INVALID, so the hint is added again on a later
			// lock once a panel exists.
			hintHandle = hintPanel?.addHint(hint) ?: Handle.INVALID
		hint.open()

		// Records when the full exposure bar was shown and restarts its visibility check after the
		// feature-configured duration.
		fullExposureBarShowTime = SystemClock.elapsedRealtime()
		checkFullExposureBarVisibilityOperation.reschedule(FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION.getLong())

		// update view
		update3ALockIcon()
		updateExposureBarColor()
		updateExposureBarExpanded()
	}


	// Rotate UI to Portrait and show container
	@AccessOnDependencyThread
	private fun lockPortraitAndShowContainer() {
		// Any earlier rotation lock is closed first so only one portrait lock handle is ever held.
		lockRotationHandle = lockRotationHandle.close()
		lockRotationHandle = cameraActivity.lockRotation(Rotation.PORTRAIT)
		tutorialUIContainer?.let {
			show(it, 200)
		}
	}


	// Called when state of activity changed
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		if (newState != BaseActivity.State.RUNNING)
			// Leaving RUNNING triggers a UI refresh with a different flag set than the one used on
			// camera attach.
			scheduleUpdateUI(16384L)
	}

	@AccessOnDependencyThread
	internal fun onAELockToggleClicked () {
		val exposureBarContainer = this.exposureBarContainer
		// Toggling only works while the exposure bar is visible; otherwise the click is logged and
		// ignored.
		if(exposureBarContainer != null && exposureBarContainer.visibility == View.VISIBLE) {
			if(isAeAfLocked() == false) {
				// normal lock
				// lock ae
				val exposureControlCamera = this.exposureControlCamera
				if (exposureControlCamera != null) {
					val regions = exposureControlCamera.get(ExposureControlCamera.PROP_EXPOSURE_REGIONS)
					if (aeLockHandle.isInvalid) {
						// Empty exposure regions still get metered and locked while an object is
						// being tracked, since the tracked object supplies the area; without
						// tracking nothing is locked.
						if (!regions.isNullOrEmpty()) {
							aeLockHandle = exposureControlCamera.lockMetering(regions
									, if (mediaType == MediaType.PHOTO) ExposureControlCamera.FLAG_DISABLE_FLASH_CAMERA else 0)
						} else if (objectTrackingCamera != null && objectTrackingCamera!!.isTracking) {
							aeLockHandle = exposureControlCamera.lockMetering(regions
									, if (mediaType == MediaType.PHOTO) ExposureControlCamera.FLAG_DISABLE_FLASH_CAMERA else 0)
						}
					}
				}
				val focusControlCamera = this.focusControlCamera
				if (focusControlCamera != null) {
					// lock af regions
					val regions = focusControlCamera.get(FocusControlCamera.PROP_FOCUS_REGIONS)
					if (afLockHandle.isInvalid) {
						// AF is locked only with non-empty focus regions and no active object
						// tracking, so while tracking the toggle locks exposure alone.
						if (regions.isNullOrEmpty()) {

						} else if (objectTrackingCamera == null || !objectTrackingCamera!!.isTracking) {
							afLockHandle = focusControlCamera.lockFocus(regions)
						}
					}
				}

				// show hint
				var hint = this.hint
				if (hint == null) {
					hint = DefaultHint(this.onePlusCamera, Hint.Role.NORMAL)
					hint.setIconResId(R.drawable.ae_af_lock)
					this.hint = hint
				}
				if (aeLockHandle.isValid && afLockHandle.isValid)
					hint.setTextResId(R.string.touch_3a_focus_exposure_locked)
				else if (aeLockHandle.isValid)
					hint.setTextResId(R.string.touch_3a_exposure_locked)

				if (hintHandle.isInvalid)
					hintHandle = hintPanel?.addHint(hint) ?: Handle.INVALID
				hint.open()

				fullExposureBarShowTime = SystemClock.elapsedRealtime()
				checkFullExposureBarVisibilityOperation.reschedule(FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION.getLong())
			}
			else {
				// While tracking, tracking is reset first and the 3A reset is delayed by 100 ms;
				// otherwise the reset runs at once.
				if(objectTrackingCamera != null && objectTrackingCamera!!.isTracking) {
					resetObjectTracking()
					reset3AOperation.schedule(100)
				}
				else {
					reset3AOperation.invoke()
				}
			}

			// These run for both lock and unlock so the icon, bar color and bar expansion always
			// follow the toggle.
			update3ALockIcon()
			updateExposureBarColor()
			updateExposureBarExpanded()
		}
		else {
			Log.d(TAG, "onAELockToggleClicked() - Exposure bar is invisible, skip")
		}
	}

	// Called when camera attached
	@AccessOnDependencyThread
	override fun onAttachToCamera(camera: Camera) : Boolean {
		super.onAttachToCamera(camera)

		// exposure
		this.exposureControlCamera = camera.asInterface(ExposureControlCamera::class.java)
		if (this.exposureControlCamera != null) {
			this.exposureControlCamera!!.addCallback(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, exposureCompensationChangedCB)
			this.exposureControlCamera!!.addCallback(ExposureControlCamera.PROP_EXPOSURE_MODE, exposureModeChangedCB)
			this.exposureControlCamera!!.addCallback(ExposureControlCamera.PROP_EXPOSURE_STATE, exposureStateChangedCB)
		} else {
			Log.d(TAG, "onAttachToCamera - No exposure control camera on $camera")
		}

		// focus
		this.focusControlCamera = camera.asInterface(FocusControlCamera::class.java)
		if (this.focusControlCamera != null) {
			this.focusControlCamera!!.addCallback(FocusControlCamera.PROP_FOCUS_STATE, focusStateChangedCB)
			this.focusControlCamera!!.addCallback(FocusControlCamera.PROP_FOCUS_REGIONS, focusRegionChangedCB)
		} else {
			Log.d(TAG, "onAttachToCamera - No focus control camera on $camera")
		}

		// night
		this.nightCamera = camera.asInterface(NightCamera::class.java)
		// Night and zoom cameras share one zoom callback, so zoom changes from either reach the
		// same handler.
		this.nightCamera?.addCallback(NightCamera.PROP_ZOOM, zoomChangedCallback)

		// zoom
		this.zoomCamera = camera.asInterface(ZoomCamera::class.java)
		if (this.zoomCamera != null) {
			this.zoomCamera!!.addCallback(ZoomCamera.PROP_ZOOM, zoomChangedCallback)
		} else {
			Log.d(TAG, "onAttachToCamera - No zoom camera on $camera")
		}

		// object tracking
		this.objectTrackingCamera = camera.asInterface(ObjectTrackingCamera::class.java)
		this.objectTrackingCamera?.addCallback(ObjectTrackingCamera.PROP_OBJECTS, objectRoiChangedCallback)
		this.objectTrackingCamera?.addCallback(ObjectTrackingCamera.PROP_IS_TRACKING, objectIsTrackingCallback)

		// quick snapshot
		this.quickSnapshotCamera = camera.asInterface(QuickSnapshotCamera::class.java)

		// update UI
		scheduleUpdateUI(768L)

		return true
	}


	// Called when current camera changed
	@AccessOnDependencyThread
	override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
		super.onCameraChanged(prevCamera, newCamera)
		// A camera change always resets 3A, so locks and touch regions never carry over to the new
		// camera.
		reset3AOperation.invoke()
	}

}
