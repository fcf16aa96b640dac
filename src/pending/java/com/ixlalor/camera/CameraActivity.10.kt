package com.ixlalor.camera

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Environment
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraManager
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.camera.ui.BlurCameraPreviewCoverImpl
import com.ixlalor.camera.ui.ColorCameraPreviewCoverImpl
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.DispatcherPriority
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Base camera activity.
 */
@Suppress("UNCHECKED_CAST")
open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {
	/**
	 * Handle of camera settings.
	 */
	private inner class SettingsHandle(val settings: CameraSettings) : InternalHandle("Settings") {
		// Called when closing.
		override fun onClose(flags: Int) {
			// Closing the handle removes its settings from this activity.
			removeSettings(this)
		}
	}

    private var cameraPreviewStoppedCUDHandle: Handle? = null
	private var decorView: View? = null
	private var isLaunchingMethodTracingStarted = false
	private lateinit var launchCheckPoint:PerformanceCheckPoint

	private lateinit var settingsHandles: ArrayList<SettingsHandle>
	internal lateinit var requiredComponentSearchingHandles: HashMap<Class<out Component>, Handle>
	private lateinit var animationHintChangedCB: PropertyChangedCallback<AnimationHint>
	private lateinit var hydrogenPermissionChangedCB: PropertyChangedCallback<Boolean>

	/**
	 * Callback of camera state changed.
	 */
	@AccessOnDependencyThread
	protected open fun onCameraStateChanged(camera: Camera, state: Camera.State) {
		// PROP_CAMERA_STATE only tracks the current camera, but the closed, error and opened
		// handlers below run for any camera that reports a change.
		if (this.camera == camera)
			setReadOnly(OnePlusCamera.PROP_CAMERA_STATE, state)

		when (state) {
			Camera.State.CLOSED ->
				this.onCameraClosed(camera)
			Camera.State.ERROR ->
				this.onCameraErrorOccurred(camera, camera[Camera.PROP_ERROR] as Camera.Error)
			Camera.State.OPENED ->
				this.onCameraOpened(camera)
			else -> {
			}
		}
	}

	/**
	 * Called when configuration changed.
	 */
	@AccessOnDependencyThread
	override fun onConfigurationChanged(newConfig: Configuration) {
		// call super
		super.onConfigurationChanged(newConfig)

		// check orientation of configuration
		Log.d(TAG, "onConfigurationChanged()")
		// Window rotation and sizes are refreshed first, because the orientation check below reads
		// PROP_SCREEN_SIZE.
		this.checkWindowRotation()
		this.checkScreenAndWindowSize()
		// The orientation derived from the screen size is the reference. PROP_CONFIG_ORIENTATION
		// is only rewritten when it is null or differs, so listeners see no change event
		// otherwise.
		val configOrientation = this[PROP_CONFIG_ORIENTATION]
		val orientation = if (this[OnePlusCamera.PROP_SCREEN_SIZE].isLandscape) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
		if (configOrientation == null || configOrientation != orientation) {
			Log.w(TAG, "onConfigurationChanged() - Configuration orientation is expected to be " + orientation + ", but current current one is " + configOrientation)
			this.setReadOnly(PROP_CONFIG_ORIENTATION, orientation)
		}
	}

	/**
	 * Listener of display changes.
	 */
	private lateinit var displayListener: DisplayManager.DisplayListener

	/**
	 * Handler for capture mode switch state change.
	 */
	@AccessOnDependencyThread
	private fun onCaptureModeSwitchStateChanged(newState: CaptureModeManager.CaptureModeSwitchState) {
		// check state
		if (newState != CaptureModeManager.CaptureModeSwitchState.NONE) {
			return
		}
		if (this.camera != null) {
			return
		}

		// switch to next camera for initial capture mode ready
		Log.w(TAG, "onCaptureModeSwitchStateChanged() - Initial capture mode ready")
		this.switchToNextCamera()
	}

	/**
	 * Called to create activity.
	 *
	 * @param savedInstanceState Saved instance state.
	 */
	@AccessOnDependencyThread
	override fun onCreate(savedInstanceState: Bundle?) {
		launchCheckPoint.check()

		// Method tracing for launch is opt-in through an intent extra. Failure to start it is only
		// logged and never stops the launch. The buffer limit is 128 * 1024 * 1024 = 134217728
		// bytes.
		try {
			if (this.intent != null) {
				if (this.intent.getBooleanExtra("methodTracingForLaunching", false)) {
					val fileDateTime = SimpleDateFormat("Launch_yyyyMMdd_HH_mm_ss_SSS", Locale.US)
					val traceFile = File(Environment.getExternalStorageDirectory(), fileDateTime.format(Date(System.currentTimeMillis())) + ".trace")
					Log.w(TAG, "onCreate() - Start method tracing for launching, file: " + traceFile.absolutePath)
					Debug.startMethodTracing(traceFile.absolutePath, 128 * 1024 * 1024)
					this.isLaunchingMethodTracingStarted = true
				}
			}
		} catch (e: Throwable) {
			Log.e(TAG, "onCreate() - Failed to start method tracing for launching", e)
		}


		// log hardware platform
		if (HardwarePlatform.current != HardwarePlatform.UNKNOWN)
			Log.d(TAG, "onCreate() - Hardware platform: " + HardwarePlatform.current)
		else
			Log.w(TAG, "onCreate() - Unknown hardware platform: " + Build.BOARD)

		// add to reference list
		instances.add(WeakReference(this))
		// A pending instance check is cancelled and run at once, so the list of weak references is
		// checked immediately with this activity included.
		Companion.checkInstancesScheduler.cancel()
		Companion.checkInstances()

		// check start intent
		val intent = this.intent

		// Start intent checks and the auto test service attachment run before super.onCreate(), so
		// their effects are in place before the base class builds its components.
		this.checkStartIntent(intent, true)

		this.attachToAutoTestService(intent)

		// call super
		super.onCreate(savedInstanceState)

		// switch debug and factory mode
		this.intent.also {
			this.switchDebugMode(it)
			this.switchFactoryMode(it)
		}
		this.componentManager.addComponentBuilders(COMPONENT_BUILDERS)
		this.componentManager.addComponentBuilder(if (FEATURE_USE_BLUR_CAMERA_PREVIEW_COVER.isTrue) BlurCameraPreviewCoverImpl.Builder() else ColorCameraPreviewCoverImpl.Builder())

		// start searching camera manager for global settings
		val manager = this.findComponent(CameraManager::class.java)
        // CameraManager is handled through the same found-path as the searched components, posted
        // with SEND priority. If it is absent, the error is only logged and launch continues.
        if (manager != null) {
            this.dispatcher.post(DispatcherPriority.SEND, manager) { this.onRequiredComponentFound(it) }
        } else {
            Log.e(TAG, "onCreate() - No CameraManager")
        }

		// listen to display changes
		(this.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)?.registerDisplayListener(this.displayListener, this.dispatcher.handler)

		this.checkScreenAndWindowSize()

		// apply theme
		this.applyTheme()

		// load settings
		val settings = CameraSettings(this, null, false)
		// Base settings must be upgraded before they are published as PROP_SETTINGS. If the
		// upgrade fails, the activity finishes here, before any content view or component is
		// created.
		if (!this.upgradeSettings(settings)) {
			Log.e(TAG, "onCreate() - Failed to upgrade base settings")
			this.finish()
			return
		}
		this.settingsHandles.add(SettingsHandle(settings))
		this.setReadOnly(OnePlusCamera.Companion.PROP_SETTINGS, settings)

		// update layout
		this.setContentView(R.layout.activity_camera)

		// listen to decor view's visibility
		this.decorView = this.window.decorView
		if (this.decorView != null) {
			this.decorView!!.setOnSystemUiVisibilityChangeListener { visibilities -> this.onSystemUIVisibilitiesChanged(visibilities) }
		}
		if (this.decorView != null) {
			this.decorView!!.requestFocus()
		}

		// show when locked for secure camera launched from lock screen
		if (this.isSecureMode) {
			this.setShowWhenLocked(true)
		}

		// set other flags
		var wp = this.window.attributes
		// Keeps the screen on while the camera is shown, and uses a jump cut instead of an
		// animated rotation.
		wp.flags = wp.flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
		wp.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT
		this.window.attributes = wp
		this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

		this.window.setNavigationBarContrastEnforced(false)
		this.window.setNavigationBarColor(Color.TRANSPARENT)

		// lock orientation
		if (!this.isWindowRotationChangeEnabled())
			this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

		// update UI
		this.scheduleUpdateUI(UI_UPDATE_FLAG_SYSTEM_UI)

		// disable UI's during preview is stopped
		this.cameraPreviewStoppedCUDHandle = this.disableCaptureUI("CameraPreviewStopped")

		// create components
		val t = if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue) SystemClock.elapsedRealtime() else 0L
		this.componentManager.createComponents(ComponentCreationPriority.LAUNCH, this)
		if (t > 0) Log.p(TAG, "onCreate() - Take " + (SystemClock.elapsedRealtime() - t) + " ms to create LAUNCH components")

		// Runs after onCreate returns, so HIGH-priority components are created only after the
		// LAUNCH ones. If the activity has already been torn down by then, the released component
		// manager must not be used.
		this.dispatcher.post {
			if (this.componentManager.isReleased) {
				Log.w(TAG, "onCreate() - Component manager is released")
				return@post
			}
			val _t = if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue) SystemClock.elapsedRealtime() else 0L
			this.componentManager.createComponents(ComponentCreationPriority.HIGH, this)
			if (_t > 0) Log.p(this.TAG, "onCreate() - Take " + (SystemClock.elapsedRealtime() - _t) + " ms to create HIGH components")
		}

		// start searching global components
		val globalContext = this.globalContext
		for (type in REQUIRED_GLOBAL_COMPONENT_TYPES) {
			Log.d(TAG, "onCreate() - Start searching " + type.simpleName)
			// Each search handle is kept until its component is found; the callback removes the
			// entry for its own type before forwarding the component. If a search cannot be
			// started, the activity finishes, because it cannot run without every required
			// component.
			val handle = globalContext.findComponent(DispatcherPriority.SEND, type as Class<Component>, object : ComponentSearchCallback<Component> {
				override fun onComponentFound(component: Component) {
					requiredComponentSearchingHandles.remove(type)
					this@CameraActivity.onRequiredComponentFound(component)
				}
			})
			if (handle == null || !handle.isValid) {
				Log.e(TAG, "onCreate() - Failed to start searching " + type.simpleName)
				this.finish()
				return
			}
			this.requiredComponentSearchingHandles.put(type, handle)
		}

		// start searching required components
		for (type in REQUIRED_ACTIVITY_COMPONENT_TYPES) {
			Log.d(TAG, "onCreate() - Start searching " + type.simpleName)
			val handle = this.findComponent(DispatcherPriority.SEND, type as Class<Component>, object : ComponentSearchCallback<Component> {
				override fun onComponentFound(component: Component) {
					requiredComponentSearchingHandles.remove(type)
					this@CameraActivity.onRequiredComponentFound(component)
				}
			})
			if (handle == null || !handle.isValid) {
				Log.e(TAG, "onCreate() - Failed to start searching " + type.simpleName)
				this.finish()
				return
			}
			this.requiredComponentSearchingHandles.put(type, handle)
		}

		// add callbacks
		this.addCallback(OnePlusCamera.Companion.PROP_CAMERA_PREVIEW_STATE, object : PropertyChangedCallback<OperationState> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, e: PropertyChangeEventArgs<OperationState>) {
				this@CameraActivity.scheduleUpdateUI(UI_UPDATE_FLAG_DEBUG_ITEM_CAM_PREVIEW_STATE)
			}
		})
		this.addCallback(OnePlusCamera.Companion.PROP_IS_DEBUG_MODE, object : PropertyChangedCallback<Boolean> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
				this@CameraActivity.scheduleUpdateUI(UI_UPDATE_FLAG_DEBUG_ITEM_ALL)
			}
		})
		this.addCallback(OnePlusCamera.Companion.PROP_IS_FACTORY_MODE, object : PropertyChangedCallback<Boolean> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
				this@CameraActivity.scheduleUpdateUI(UI_UPDATE_FLAG_DEBUG_ITEM_ALL)
			}
		})
		// Only entering multi-window mode triggers a check. Leaving it does nothing here.
		this.addCallback(PROP_IS_MULTI_WINDOW_MODE, object : PropertyChangedCallback<Boolean> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
				if (e.newValue) {
					this@CameraActivity.checkMultiWindowMode()
				}
			}
		})
		this.photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<PhotoCaptureController.`CaptureState`> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.`CaptureState`>, e: PropertyChangeEventArgs<PhotoCaptureController.`CaptureState`>) {
				this@CameraActivity.scheduleUpdateUI(UI_UPDATE_FLAG_DEBUG_ITEM_PHOTO_CAPTURE_STATE)
			}
		})
		// These callbacks are registered on the application, which outlives this activity.
		this.application.addCallback(OnePlusCameraApp.Companion.PROP_ANIMATION_HINT, this.animationHintChangedCB)
		this.application.addCallback(OnePlusCameraApp.Companion.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED, this.hydrogenPermissionChangedCB)

		// update status
		this.scheduleUpdateUI(UI_UPDATE_FLAG_DEBUG_ITEM_ALL)
	}
}
