package com.ixlalor.camera

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.state
import com.ixlalor.base.component.Component
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraManager
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.ui.CameraPreviewCover
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.view.MotionEventArgs

open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {

// Static fields.
	companion object {
		// Broadcast action
		const val ACTION_STARTED = "com.ixlalor.camera.action.STARTED"
		const val ACTION_STOPPED = "com.ixlalor.camera.action.STOPPED"

		/**
		 * Prefix for Allies1 system properties
		 */
		private val PREFIX_ALLIES1 = "oplus"

		// Features
		private val FEATURE_DUMP_SYSTEM_UI_FLAGS = Feature(Feature.FLAG_DEBUGGABLE or Feature.FLAG_LOGGABLE)
		private val FEATURE_TRACK_TOUCH_EVENTS = Feature(Feature.FLAG_DEBUGGABLE or Feature.FLAG_LOGGABLE)

		private val UI_UPDATE_FLAG_DEBUG_ITEM_CAM_PREVIEW_STATE = 0x10000L
		private val UI_UPDATE_FLAG_DEBUG_ITEM_PHOTO_CAPTURE_STATE = 0x40000L
		// Update flags of UI.
		private val UI_UPDATE_FLAG_GYROSCOPE = 0x80000L
		private val UI_UPDATE_FLAG_ORIENTATION_LISTENER = 0x20000L
		private val UI_UPDATE_FLAG_SYSTEM_UI = 0x8000L
	}

// Fields.
	private var cameraManager: CameraManager? = null
	private var cameraPreviewCover: CameraPreviewCover? = null
	private var captureModeManager: CaptureModeManager? = null
	private var fileManager: FileManager? = null
	private var isBackFromGalleryAllies1 = false
	private var isNeedScreenOn = false
	private var isTouchDownEventHandled = false
	private var locationManager: LocationManager? = null
	private var permissionRequirementDialog: AlertDialog? = null
	private var resolutionManager: ResolutionManager? = null
	private var statusBarShownTime: Long = 0
	private var viewfinder: Viewfinder? = null
	private var acquireWakeLockHandle: Handle? = null
	private var cameraAccessTokenHandles = HashMap<Camera, Handle>()
	private val requiredComponentSearchingHandles = HashMap<Class<out Component?>, Handle>()

	// Callback for list changes of camera list.
	private val cameraListChangedCallback = object : PropertyChangedCallback<List<Camera>> {
		// Any change to the camera list re-runs the list check, so cameras appearing after startup
		// are picked up without a restart.
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<Camera>>, args: PropertyChangeEventArgs<List<Camera>>) { checkCameraList() }
	}

	// Operation to update for checking can-capture state.
	private val checkReadyToCaptureOperation = object : UniqueDispatcherOperation(mainHandler) {
		override fun onRun(arg: Any): Boolean {
			// Capture readiness is never evaluated while files are being read; the operation
			// reschedules itself at SEND priority and reports not-done until reading finishes.
			if (get(OnePlusCamera.PROP_IS_READING_FILES)) {
				schedule(DispatcherPriority.SEND)
				return false
			}
			setReadOnly(OnePlusCamera.PROP_IS_READY_TO_CAPTURE, checkCanOpenCamera(false))
			return true
		}
	}

	// Operation to check window rotation.
	private val checkWindowRotationOperation = Operation { checkWindowRotation() }

	// Operation to close all cameras.
	private val closeAllCamerasOperation = object : UniqueDispatcherOperation(mainHandler) {
		override fun onRun(arg: Any) { cameraManager?.cameras?.forEach { it.close() } }
	}

	// Operation for enabling display effect after resuming activity.
	private val enableDisplayEffectOperation = object : UniqueDispatcherOperation(mainHandler) {
		override fun onRun(arg: Any) { set(OnePlusCamera.PROP_IS_DISPLAY_EFFECT_ENABLED, true) }
	}

	// Operation to hide status bar.
	private val hideStatusBarOperation = Operation(DispatcherPriority.DEFAULT, mainHandler, ::hideStatusBar)

	// Operation for releasing wakelock.
	private val releaseWakeLockOperation = Operation(DispatcherPriority.DEFAULT, mainHandler) { close(acquireWakeLockHandle) }

	// Operation for requesting permission of Hydrogen.
	private val requestHydrogenPermissionOperation = Operation(mainHandler) {
		// The camera is checked only when no permission is missing; otherwise the permission
		// request flow takes over.
		if (!requestMissingPermissions())
			checkCanOpenCamera(true, true)
	}

	// Operation to automatically stop camera preview after pause.
	private val stopCameraPreviewWhenPausingOperation = Operation(mainHandler) { stopCameraPreview(2000) }

	// Operation to wait for the camera list.
	private val timeoutWaitingForCameraListOperation = Operation(mainHandler) { onTimeoutWaitingForCameraList() }
	
	// Called when a required component is found.
	@AccessOnDependencyThread
	internal fun onRequiredComponentFound(component: Component) {
		Log.d(TAG, "onRequiredComponentFound() - Found ${component.javaClass.simpleName}")
		when (component) {
			// CameraManager
			is CameraManager -> {
				cameraManager = component
				component.addCallback(CameraManager.PROP_CAMERAS, cameraListChangedCallback)
				checkCameraList()
			}
			// CameraPreviewCover
			is CameraPreviewCover -> {
				component.addCallback(CameraPreviewCover.PROP_STATE, object : PropertyChangedCallback<CameraPreviewCover.State> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CameraPreviewCover.State>, args: PropertyChangeEventArgs<CameraPreviewCover.State>) {
						onCameraPreviewCoverStateChanged(args.newValue)
					}
				})
				cameraPreviewCover = component
			}
			// CaptureModeManager
		   is CaptureModeManager -> {
				captureModeManager = component
				component.addCallback(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, object : PropertyChangedCallback<CaptureModeManager.CaptureModeSwitchState> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureModeManager.CaptureModeSwitchState>, args: PropertyChangeEventArgs<CaptureModeManager.CaptureModeSwitchState>) {
						onCaptureModeSwitchStateChanged(args.newValue)
					}
				})
			}
			// LocationManager
			is LocationManager -> {
				locationManager = component
				requestLocationPermissions()
			}
			// PhotoCaptureController
			is PhotoCaptureController -> {
				component.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<PhotoCaptureController.CaptureState> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureState>, args: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) {
						checkReadyToCaptureOperation.schedule(DispatcherPriority.SEND)
					}
				})
				checkReadyToCaptureOperation.schedule(DispatcherPriority.SEND)
			}
			// ResolutionManager
			is ResolutionManager -> {
				val callback = object : PropertyChangedCallback<Resolution?> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Resolution?>, args: PropertyChangeEventArgs<Resolution?>) {
						requestSelectingCameraPreviewResolution()
					}
				}
				component.addCallback(ResolutionManager.PROP_PHOTO_PREVIEW_RESOLUTION, callback)
				component.addCallback(ResolutionManager.PROP_VIDEO_PREVIEW_RESOLUTION, callback)
				resolutionManager = component
			}
			// VideoCaptureController
			is VideoCaptureController -> {
				component.addCallback(VideoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<VideoCaptureController.CaptureState> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureState>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureState>) {
						checkReadyToCaptureOperation.schedule(DispatcherPriority.SEND)
					}
				})
				checkReadyToCaptureOperation.schedule(DispatcherPriority.SEND)
			}
			// Viewfinder
			is Viewfinder -> {
				component.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, object : PropertyChangedCallback<Any?> {
					override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Any?>, args: PropertyChangeEventArgs<Any?>) {
						onCameraPreviewOutputTargetChanged(args.newValue)
					}
				})
				viewfinder = component
				// notify target changed because viewfinder might have target already
				component.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET)?.let { onCameraPreviewOutputTargetChanged(it) }
			}
		}

		// check state
		if (requiredComponentSearchingHandles.isEmpty()) {
			// Opening waits until every searched component has been found; each handled type above
			// only records itself and hooks callbacks, so a late component still triggers the open
			// here.
			Log.w(TAG, "onRequiredComponentFound() - Found all components")
			requestOpeningCamera()
		}
	}

	// Called when activity resumed.
	override fun onResume() {
		// dump information
		val packageInfo = this.packageManager.getPackageInfo(this.packageName, 0)
		if (packageInfo != null) {
			Log.d(TAG, "onResume() - Camera version: ${packageInfo.versionName} (${packageInfo.longVersionCode})")
		}

		// clear pausing state
		when(state){
			// A resume that arrives while pausing is still in progress finishes the pending
			// preview stop first, so the new start does not race the old stop.
			BaseActivity.State.PAUSING, BaseActivity.State.PAUSED -> {
				Log.w(TAG, "onResume() - Try completing stopping camera preview")
				stopCameraPreview(-1)
			}
			else -> {}
		}
		super.onResume()
		if (isNeedScreenOn) {
			Log.v(TAG, "onResume() - open camera by black gesture")
			setTurnScreenOn(true)
		}
		// In multi-window mode nothing below runs: no permission request, no camera open and no
		// preview start.
		if (checkMultiWindowMode())
			return

		// Rescheduling, not scheduling, so quick repeated resumes leave a single permission
		// request 100 ms later.
		requestHydrogenPermissionOperation.reschedule(100)

		// request location permissions
		requestLocationPermissions()

		// reset idle timer
		resetIdleTimer()

		// wait for camera list
		if(get(OnePlusCamera.PROP_CAMERA_LIST).isEmpty()) {
			Log.w(TAG, "onResume() - Waiting for camera list")
			// If no camera list arrives within 3000 ms the activity finishes, unless a permission
			// dialog or the permission fragment is showing.
			timeoutWaitingForCameraListOperation.reschedule(3000)
		}

		// open camera
		closeAllCamerasOperation.cancel()
		requestOpeningCamera()

		// start camera preview
		stopCameraPreviewWhenPausingOperation.cancel()
		requestStartingCameraPreview()

		// enable display effect after resuming
		enableDisplayEffectOperation.schedule(if (isBackFromGalleryAllies1) 2000 else 0)
		isBackFromGalleryAllies1 = false

		// update UI
		scheduleUpdateUI(UI_UPDATE_FLAG_SYSTEM_UI)
		scheduleUpdateUI(UI_UPDATE_FLAG_GYROSCOPE or UI_UPDATE_FLAG_ORIENTATION_LISTENER)

		// invalidate free space of storage
		fileManager?.let {
			it.internalStorage.invalidateFreeSpace()
			it.get(FileManager.PROP_EXTERNAL_STORAGE_LIST).forEach { storage ->
				storage.invalidateFreeSpace()
			}
		}

		// check ready to capture
		checkReadyToCaptureOperation.schedule(DispatcherPriority.SEND)
		// A wakelock release still pending is cancelled and the handle closed when the activity
		// comes back.
		releaseWakeLockOperation.cancel()
		acquireWakeLockHandle.close()
	}

	// Called when rotation changes.
	@AccessOnDependencyThread
	protected open fun onRotationChanged(prevRotation: Rotation, newRotation: Rotation) {
		Log.d(TAG, "onRotationChanged() - $prevRotation -> $newRotation")

		// update UI
		scheduleUpdateUI(UI_UPDATE_FLAG_SYSTEM_UI)

		// update capture rotation
		camera?.set(Camera.PROP_CAPTURE_ROTATION, newRotation)
	}

	// Called when rotation is changing.
	@AccessOnDependencyThread
	protected open fun onRotationChanging(prevRotation: Rotation, newRotation: Rotation) {
		Log.d(TAG, "onRotationChanging() - $prevRotation -> $newRotation")

		// update UI
		forceUpdateUI(UI_UPDATE_FLAG_SYSTEM_UI)
	}

	// Called when activity started.
	override fun onStart() {
		setReadOnly(OnePlusCamera.PROP_IS_RESETTING_CAPTURE_SETTINGS, false)
		super.onStart()
		// The broadcast is posted to the broadcast dispatcher, not sent inline, so the lifecycle
		// callback does not wait on it.
		getBroadcastDispatcher().post { globalContext.sendBroadcast(Intent(ACTION_STARTED)) }

		// check window rotation
		checkWindowRotation()

		// check whether it need to show dialog to disabling athena
		notifyAthena(this)
	}

	// Called when activity stopped.
	override fun onStop() {
		// cancel operations
		checkWindowRotationOperation.cancel()
		// This invokes the operation instead of cancelling it, so leaving the foreground stops the
		// preview with a 2000 argument.
		stopCameraPreviewWhenPausingOperation()
		super.onStop()
		getBroadcastDispatcher().post { globalContext.sendBroadcast(Intent(ACTION_STOPPED)) }
		// reset to normal start if it is not in service mode and secure mode
		if (!isServiceMode && !isSecureMode && requiredPermissions.isEmpty()) {
			// Clearing the action makes a later restart behave as a normal start; service and
			// secure modes, or pending permissions, keep the launch intent as it was.
			intent?.action = null
			setReadOnly(OnePlusCamera.PROP_START_MODE, OnePlusCamera.StartMode.NORMAL)
		}
	}

	// Called when system UI visibilities change.
	@AccessOnDependencyThread
	protected open fun onSystemUIVisibilitiesChanged(visibilities: Int) {
		// Each time the status bar becomes visible, the 3000 ms hide timer restarts and the shown
		// time is recorded; any other visibility value cancels a pending hide.
		if (visibilities == View.SYSTEM_UI_FLAG_VISIBLE) {
			statusBarShownTime = SystemClock.elapsedRealtime()
			hideStatusBarOperation.reschedule(DispatcherPriority.DEFAULT, 3000)
		}
		else
			hideStatusBarOperation.cancel()
		if (FEATURE_DUMP_SYSTEM_UI_FLAGS.isTrue)
			Log.w(TAG, "onSystemUIVisibilitiesChanged() - Visibilities : $visibilities")
	}
	
	// Called when timeout waiting for camera list.
	@AccessOnDependencyThread
	private fun onTimeoutWaitingForCameraList() {
		// Both checks keep a permission prompt alive, because a missing camera list is expected
		// while permission is not yet granted.
		if (permissionRequirementDialog == null && fragmentManager?.findFragmentByTag("RequestHydrogenPermission") == null) {
			Log.e(TAG, "onTimeoutWaitingForCameraList()")
			finish()
		}
	}

	////////////////////////////////////////////////////////////////
	// Touch hooks
	////////////////////////////////////////////////////////////////
	// Called to process touch screen events.
	@AccessOnDependencyThread
	override fun onTouchEvent(event: MotionEvent?): Boolean {
		// check event
		if (event == null)
			return false
		
		// Filter events
		when (event.action) {
			MotionEvent.ACTION_DOWN -> {
				// A second DOWN without an UP or CANCEL in between is dropped, so listeners always
				// see a balanced gesture.
				if (isTouchDownEventHandled) {
					Log.w(TAG, "onTouchEvent() - Duplicate down event")
					return false
				}
				isTouchDownEventHandled = true
			}
			MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
				if (!isTouchDownEventHandled) {
					Log.w(TAG, "onTouchEvent() - Ignore because of no down event")
					return false
				}
				isTouchDownEventHandled = false
			}
			else -> {
				// Moves and pointer events that arrive without a tracked DOWN are dropped as well.
				if (!isTouchDownEventHandled) {
					Log.w(TAG, "onTouchEvent() - Ignore because of no down event")
					return false
				}
			}
		}
		
		// raise event
		MotionEventArgs.obtain(event).let {
			if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
				Log.t(TAG, "onTouchEvent()")
			raise(OnePlusCamera.EVENT_TOUCH, it)
			it.recycle()
		}
		// Always false, so touches are still passed on to the rest of the system after the event
		// is raised.
		return false
	}

	// Update UI.
	override fun onUpdateUI(updateFlags: Long) {
		// Each flag is a separate bit, e.g. SYSTEM_UI or GYROSCOPE gives 0x88000 and runs both
		// updates; the base class still gets all flags afterwards.
		if ((updateFlags and UI_UPDATE_FLAG_DEBUG_ITEM_CAM_PREVIEW_STATE) != 0L)
			updateCameraPreviewStateDebugItem()
		if ((updateFlags and UI_UPDATE_FLAG_DEBUG_ITEM_PHOTO_CAPTURE_STATE) != 0L)
			updatePhotoCaptureStateStateDebugItem()

		if ((updateFlags and UI_UPDATE_FLAG_GYROSCOPE) != 0L)
			updateGyroscope()
		if ((updateFlags and UI_UPDATE_FLAG_ORIENTATION_LISTENER) != 0L)
			updateOrientationListener()
		if ((updateFlags and UI_UPDATE_FLAG_SYSTEM_UI) != 0L)
			updateSystemUI()
		super.onUpdateUI(updateFlags)
	}


	////////////////////////////////////////////////////////////////
	// Private methods
	////////////////////////////////////////////////////////////////
	
	
	// Open camera.
	private fun openCamera(): Boolean {
		// check state
		if (!checkCanOpenCamera(true, true))
			return false
		
		// get camera
		val camera = camera ?: return false
		// Opening needs an access token for this exact camera; without one it fails quietly rather
		// than opening without a token.
		val cameraToken = cameraAccessTokenHandles[camera] ?: return false
		
		// check camera state
		when (camera.get(Camera.PROP_STATE)) {
			// An open or opening camera counts as success, so repeated requests stay idempotent;
			// any state other than CLOSED, such as closing, is refused.
			Camera.State.OPENED, Camera.State.OPENING -> return true
			Camera.State.CLOSED -> {}
			else -> {
				Log.w(TAG, "openCamera() - Cannot open camera because of camera state : ${camera.get(Camera.PROP_STATE)}")
				return false
			}
		}

		// open camera
		if (!camera.open(cameraToken)) {
			Log.e(TAG, "openCamera() - Failed to open camera $camera")
			return false
		}
		
		// send broadcast for starting pin hole
		if (camera.isFrontCamera && Device.isSupportedOS1) {
			// The pinhole broadcast is sent only for a front camera on a supported OS where the
			// screen-hole property is set; the key is spelled as the property reads.
			if (!Device.getSystemProperty("ro.$PREFIX_ALLIES1.screenhole.positon").isNullOrEmpty())
				getBroadcastDispatcher().post { sendBroadcast(Intent(ACTION_START_PINHOLE)) }
		}
		return true

	}

}
