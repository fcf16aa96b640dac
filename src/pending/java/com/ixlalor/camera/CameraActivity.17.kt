package com.ixlalor.camera

import android.app.Dialog
import android.app.DialogFragment
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.OrientationEventListener
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isRunning
import com.ixlalor.base.isValid
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.settings.LegalActivity
import com.ixlalor.camera.ui.ProcessingDialog
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

/**
 * Main activity of camera
 */
open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {
	// Internal handles
	private inner class CameraFilterHandle constructor(val filter:(Camera, Int)->Boolean): InternalHandle("CameraFilter") {
		override fun onClose(flags: Int) = this@CameraActivity.unregisterCameraFilter(this)
	}
	private inner class CamcorderBindingHandle constructor(val camcorder: Camcorder) : InternalHandle("BindCamcorder") {
		override fun onClose(flags: Int) = this@CameraActivity.unbindCamcorder(this)
	}
	private inner class CameraLockHandle : InternalHandle("LockCamera") {
		override fun onClose(flags: Int) = this@CameraActivity.unlockCamera(this)
	}
	/**
	 * The activity reference is volatile and nullable so it can be cleared, after which messages
	 * still delivered are ignored.
	 */
	private class CameraServiceCallbackHandler(
		@Volatile var cameraActivity:CameraActivity?
	) : Handler() {
		override fun handleMessage(msg: Message) {
			cameraActivity?.handleCameraServiceMessage(msg)
		}
	}
	private inner class CameraOpeningSuspendHandle : InternalHandle("SuspendCameraOpening") {
		override fun onClose(flags: Int) = this@CameraActivity.resumeCameraOpening(this)
	}
	private inner class CameraPreviewSuspendHandle(val action:()->OperationResult) : InternalHandle("SuspendCameraPreview") {
		/**
		 * Tracks whether the action of this suspension has already run.
		 */
		var isActionPerformed:Boolean = false
		override fun onClose(flags: Int) = this@CameraActivity.resumeCameraPreview(this)
	}
	/**
	 * complete closes the handle directly, releasing it without going through the owner's onClose
	 * path.
	 */
	private abstract class InternalHandle(name:String) : Handle(name) {
		fun complete() {
			this.closeDirectly()
		}
	}

	// Dialog to ask for permission of basic functions
	class BasicFunctionDialogFragment : DialogFragment() {

		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

			val view = activity.layoutInflater.inflate(R.layout.dialog_permission_description, null)
			val permissionContent = view.findViewById<TextView>(R.id.permission_content)

			val privacyPolicy = activity.getString(R.string.permission_dialog_basic_function_entering_privacy)
			val notice = activity.getString(R.string.permission_dialog_basic_function_entering_concept, privacyPolicy)

			// The span covers the privacy policy text inside the notice, so tapping only that part
			// opens LegalActivity.
			val pos = notice.indexOf(privacyPolicy)
			val clickableSpan = object : ClickableSpan() {
				override fun onClick(widget: View) {
					val intent = Intent().apply {
						setClass(activity, LegalActivity::class.java)
						addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
					}
					startActivity(intent)
				}
			}
			val builder = SpannableStringBuilder(notice).apply {
				setSpan(clickableSpan, pos, pos + privacyPolicy.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			}
			permissionContent.apply {
				text = builder
				movementMethod = LinkMovementMethod.getInstance()
			}

			val ret = AlertDialog.Builder(activity)
				.setTitle(R.string.permission_dialog_basic_function_entering_title)
				.setView(view)
				.setPositiveButton(R.string.permission_dialog_basic_function_entering_positive) { _, _ ->
					CameraApp.current().notifyBasicFunctionPermissionGranted()
					(activity as CameraActivity).onResume()
					// State loss is allowed because the dismissal can happen after the activity
					// saved its state.
					dismissAllowingStateLoss()
				}
				.setNegativeButton(R.string.permission_dialog_basic_function_entering_disagree_notice) { _, _ ->
					activity.finish()
					dismissAllowingStateLoss()
				}
				.setCancelable(false)
				.create()
				.apply {
					setCanceledOnTouchOutside(false)
				}
			return ret
		}
	}

	// Fields
	@ThreadSafe
	override val id:String
	var orientationListener:OrientationEventListener? = null
	lateinit var onDeviceOrientationChangedOperation: UniqueDispatcherOperation
	private lateinit var powerManagerDelegate: Lazy<PowerManager>
	private lateinit var keyguardManagerDelegate: Lazy<KeyguardManager>
	private lateinit var displayManagerDelegate: Lazy<DisplayManager>
	private lateinit var notificationManagerDelegate: Lazy<NotificationManager>
	private lateinit var wakeLockDelegate: Lazy<PowerManager.WakeLock>
	private lateinit var gyroscopeEnablingHandles:ArrayList<GyroscopeHandle>
	private lateinit var gyroscopeListener:SensorEventListener
	private var isGyroscopeStarted = false
	private var isOrientationListenerEnabled = false
	private lateinit var internalPhotoCaptureControllerDelegate: Lazy<PhotoCaptureController>
	private lateinit var internalVideoCaptureControllerDelegate: Lazy<VideoCaptureController>
	private lateinit var processingDialogDelegate: Lazy<ProcessingDialog>
	private lateinit var visualDebugViewDelegate: Lazy<VisualDebugView?>
	private var decorView: View? = null
	private var photoCaptureStateDebugItemHandle:Handle? = null
	private var statusBarShownTime = 0L


	final override val videoCaptureController: VideoCaptureController get() = internalVideoCaptureController



	// Get system services and controllers
	private val displayManager get() = this.displayManagerDelegate.value
	private val internalPhotoCaptureController get() = this.internalPhotoCaptureControllerDelegate.value
	private val internalVideoCaptureController get() = this.internalVideoCaptureControllerDelegate.value
	private val keyguardManager get() = this.keyguardManagerDelegate.value
	private val notificationManager get() = this.notificationManagerDelegate.value
	private val powerManager get() = this.powerManagerDelegate.value
	private val processingDialog get() = this.processingDialogDelegate.value
	private val visualDebugView get() = this.visualDebugViewDelegate.value
	private val wakeLock get() = this.wakeLockDelegate.value



	companion object {
		// Thread for receiving sensor events.
		@Volatile
		private var sensorThread:HandlerThread? = null

		private lateinit var FEATURE_DUMP_SYSTEM_UI_FLAGS:Feature

		// Select start mode from intent.
		@JvmStatic
		fun selectStartMode(intent: Intent): OnePlusCamera.StartMode {
			// An intent without action is treated as a launcher start.
			val action = intent.action ?: return OnePlusCamera.StartMode.LAUNCHER
			// Still image, secure still image, main and video capture actions all auto start; any
			// other action falls back to launcher mode.
			when (action) {
				"android.media.action.STILL_IMAGE_CAMERA", "android.media.action.STILL_IMAGE_CAMERA_SECURE", MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, "android.intent.action.MAIN"
					-> return OnePlusCamera.StartMode.AUTO_START
				MediaStore.ACTION_VIDEO_CAPTURE -> return OnePlusCamera.StartMode.AUTO_START
				else -> return OnePlusCamera.StartMode.LAUNCHER
			}
		}

		/**
		 * Verify debug mode passcode.
		 * @param passcode passcode string.
		 * @return true for passed, else for failed.
		 */
		@JvmStatic
		fun verifyDebugModePasscode(passcode: String): Boolean {
			return verifyDebugModePasscodeInternal(passcode)
		}

		// Verify passcode with native code.
		@JvmStatic
		private external fun verifyDebugModePasscodeInternal(passcode:String) : Boolean
	}


	@AccessOnDependencyThread
	private fun updateGyroscope() {
		// The gyroscope runs only while someone holds a handle, the activity is running and the
		// capture UI layout is ready; losing any one of these stops it.
		if (this.gyroscopeEnablingHandles.isNotEmpty()
			&& this.isRunning
			&& this.get(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY)) {
			// start gyroscope
			if (this.isGyroscopeStarted)
				return
			this.startSensorThread()
			// The flag is set before the registration is posted, so repeated calls start at most
			// one registration even before the sensor thread runs it.
			this.isGyroscopeStarted = true
			Log.d(TAG, "updateGyroscope() - Start gyroscope")
			// Start is posted to the sensor thread, so the system service lookup and registration
			// do not run on the caller's thread; failures are only logged.
			sensorThread?.dispatcher?.post {
				// start gyroscope
				try {
					val sensorManager = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager
					val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
					if (gyroscope != null) {
						// Registration happens on the sensor thread, but events are delivered to
						// this activity's dispatcher handler, so the listener runs on the
						// dependency thread.
						sensorManager.registerListener(this.gyroscopeListener,
							gyroscope, SensorManager.SENSOR_DELAY_GAME, 0, this.dispatcher.handler)
					} else
						Log.e(TAG, "updateGyroscope() - No gyroscope to start")
				} catch (ex: Throwable) {
					Log.e(TAG, "updateGyroscope() - Failed to start gyroscope", ex)
				}
			}
		} else {
			// stop gyroscope
			if (!this.isGyroscopeStarted)
				return
			// The flag is cleared immediately while unregistering is posted, so a later start is
			// queued after this stop on the same sensor thread.
			this.isGyroscopeStarted = false
			Log.d(TAG, "updateGyroscope() - Stop gyroscope")
			sensorThread?.dispatcher?.post {
				// stop gyroscope
				try {
					val sensorManager = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager
					sensorManager.unregisterListener(this.gyroscopeListener)
				} catch (ex: Throwable) {
				}
			}
		}
	}


	@AccessOnDependencyThread
	private fun updateOrientationListener() {
		// check state
		val isRunning = this.get(BaseActivity.PROP_IS_RUNNING)
		if (isRunning) {
			// enable orientation listener
			if (!this.isOrientationListenerEnabled) {
				Log.v(TAG, "updateOrientationListener() - Enable")

				// start thread
				this.startSensorThread()

				// update state
				this.isOrientationListenerEnabled = true

				// enable listener
				sensorThread?.dispatcher?.post {
					Log.v(TAG, "updateOrientationListener() - Enable orientation listener")
					this.orientationListener?.enable()
				}
			}
		}
		else {
			// disable orientation listener
			if (this.isOrientationListenerEnabled) {
				Log.v(TAG, "updateOrientationListener() - Disable")

				// update state
				this.isOrientationListenerEnabled = false

				// cancel previous changing
				this.onDeviceOrientationChangedOperation.cancel()

				// disable listener
				sensorThread?.dispatcher?.post {
					Log.v(TAG, "updateOrientationListener() - Disable orientation listener")
					this.orientationListener?.disable()
				}
			}
		}
	}


	@AccessOnDependencyThread
	private fun updatePhotoCaptureStateStateDebugItem() {
		// The debug item is shown only in debug mode outside factory mode; otherwise its handle is
		// closed and the field cleared.
		if (!this.isDebugMode || this.isFactoryMode) {
			// clear debug item
			this.photoCaptureStateDebugItemHandle = Handle.close(this.photoCaptureStateDebugItemHandle)
			return
		}

		// get debug view
		val debugView = this.visualDebugView ?: return

		// create debug item
		var handle = this.photoCaptureStateDebugItemHandle
		// An invalid or null handle means the item was never created or was closed, so a new one
		// is created and remembered for later updates.
		if (!handle.isValid) {
			handle = debugView.createItem(VisualDebugView.ItemPriority.HIGH)
			this.photoCaptureStateDebugItemHandle = handle
		}

		// update debug item
		handle?.let {
			debugView.updateItem(it, "Photo capture state: ${this.photoCaptureController.get(PhotoCaptureController.PROP_CAPTURE_STATE)}")
		}
	}


	/**
	 * Update system UI of window.
	 */
	private fun updateSystemUI() {
		// get views
		val decorView = this.decorView ?: return

		// calculate required system UI visibility
		var newVisibility:Int
		val statusBarHiddenTime = 3000
		// The status bar stays visible only while rotation is not changing, window rotation change
		// is enabled, and it was shown less than statusBarHiddenTime ago; a zero
		// statusBarShownTime means it was never shown, so the bar is hidden.
		val isAutoStatusBar = !this.get(OnePlusCamera.PROP_IS_CHANGING_ROTATION)
			&& this.isWindowRotationChangeEnabled
			&& this.statusBarShownTime > 0 && SystemClock.elapsedRealtime() - this.statusBarShownTime < statusBarHiddenTime
		newVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		if (!isAutoStatusBar)
		{
			newVisibility = newVisibility or View.SYSTEM_UI_FLAG_FULLSCREEN
		}
		// Navigation is hidden only during a rotation change with window rotation change enabled;
		// otherwise the hide flag is cleared explicitly so an earlier hidden state does not
		// persist.
		if (this.get(OnePlusCamera.PROP_IS_CHANGING_ROTATION) && this.isWindowRotationChangeEnabled) {
			newVisibility = newVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		}
		else {
			newVisibility = newVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
		}

		// dump flags
		if(FEATURE_DUMP_SYSTEM_UI_FLAGS.isTrue)
		{
			// dump previous flags and new flags
			Log.w(TAG, "updateSystemUI() - Prev visibility : ${decorView.systemUiVisibility}, flags : ${decorView.systemUiVisibility.toSystemUiFlagsString()}")
			Log.w(TAG, "updateSystemUI() - Visibility : $newVisibility, flags : ${newVisibility.toSystemUiFlagsString()}")
		}

		// apply visibility
		if ((newVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
		{
			// request focus for full screen flag to have effect
			decorView.requestFocus()
		}
		// The whole visibility is replaced, not merged, so any flag not computed above is dropped
		// from the decor view.
		decorView.systemUiVisibility = newVisibility
	}


	@AccessOnDependencyThread
	private fun upgradeSettings(settings:CameraSettings):Boolean {
		// check version
		var version = settings.version
		// Version 1 is the current version, so nothing needs upgrading; any higher version is
		// newer than this code understands and is rejected.
		if (version == 1)
			return true
		if (version > 1) {
			Log.e(TAG, "upgradeSettings() - Unsupported version: $version, expected version: 1")
			Log.printShortStackTrace(TAG)
			return false
		}

		// upgrade step by step
		var index = CameraSettings.VERSION_LIST.indexOf(version)
		if (index < 0) {
			Log.e(TAG, "upgradeSettings() - Unsupported version: $version, supported versions: ${CameraSettings.VERSION_LIST}")
			Log.printShortStackTrace(TAG)
			return false
		}
		// Each step raises an upgrade event for one adjacent pair in VERSION_LIST and records the
		// new version right away, so a list of 0, 1 gives one event from 0 to 1 and the settings
		// end at the last listed version.
		while (index < CameraSettings.VERSION_LIST.size - 1) {
			val currentVersion = CameraSettings.VERSION_LIST[index]
			val nextVersion = CameraSettings.VERSION_LIST[++index]
			Log.d(TAG, "upgradeSettings() - Upgrade $settings from $currentVersion to $nextVersion")
			this.raise(OnePlusCamera.EVENT_UPGRADE_SETTINGS, CameraSettingsUpgradeEventArgs(settings, currentVersion, nextVersion))
			settings.version = nextVersion
		}
		return true
	}


	// Whether window rotation change is enabled or not
	protected open val isWindowRotationChangeEnabled:Boolean
		get() = false
}
