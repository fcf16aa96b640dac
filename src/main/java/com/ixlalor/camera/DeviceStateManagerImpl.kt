/*
 * Watches battery, device, flash and skin temperatures while the camera activity runs, and turns
 * them into read-only properties and disable-reason bit flags for flash photo, flash video and
 * recording. Three polling checks share a worker thread. Each reads a sysfs file or the thermal
 * helper, reschedules itself after its feature interval and posts its results to the component
 * dispatcher, where all property writes happen. A battery broadcast receiver updates level,
 * temperature and charging state. On Supported OS1 devices, a settings observer and a one-shot
 * check react to system keys that disable flash, stop recording, exit the camera or cap
 * brightness. onActivityStateChanged and onInitialize start this work when the activity is
 * running, STOPPED tears it down and resets flags, and the registration helpers guard against
 * running twice.
 */
package com.ixlalor.camera

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.isRunning
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.display.DisplayEffectManager
import com.ixlalor.camera.display.closeAutoBrightness
import com.ixlalor.camera.display.isAutoBrightness
import com.ixlalor.camera.display.openAutoBrightness
import com.ixlalor.camera.display.setScreenBrightness
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.oplus.util.OplusHoraeThermalHelper
import java.io.FileInputStream
import kotlin.math.max
import kotlin.math.min

/**
 * Implementation of [DeviceStateManager].
 */
@SuppressLint("NewApi")
class DeviceStateManagerImpl private constructor(activity: CameraActivity) : CameraActivityComponent("Device state manager", activity), DeviceStateManager {

	// Constants
	companion object {
		/**
		 * Feature key to check whether device supports getting detail information about flash temperature or not.
		 */
		val FEATURE_IS_FLASH_TEMPERATURE_SUPPORTED = Feature.create("DeviceStateManagerImpl.IsFlashTemperatureSupported")
		/**
		 * Feature key to set threshold of flash temperature in celsius degree to close flashlight for photo.
		 */
		val FEATURE_THRESHOLD_HIGH_FLASH_TEMPERATURE_TO_CLOSE_FLASHLIGHT_PHOTO = Feature.create("DeviceStateManagerImpl.ThresholdHighFlashTemperatureToCloseFlashlight.Photo")
		/**
		 * Feature key to set threshold of flash temperature in celsius degree to close flashlight for video.
		 */
		val FEATURE_THRESHOLD_HIGH_FLASH_TEMPERATURE_TO_CLOSE_FLASHLIGHT_VIDEO = Feature.create("DeviceStateManagerImpl.ThresholdHighFlashTemperatureToCloseFlashlight.Video")
		/**
		 * Feature key to set threshold of low battery level in percentage to close flashlight.
		 */
		val FEATURE_THRESHOLD_LOW_BATTERY_LEVEL = Feature.create("DeviceStateManagerImpl.ThresholdLowBatteryLevel")
		/**
		 * Feature key to set threshold of skin thermal in celsius degree to close flashlight.
		 */
		val FEATURE_THRESHOLD_SKIN_THERMAL_TO_CLOSE_FLASHLIGHT = Feature.create("DeviceStateManagerImpl.ThresholdHighThermalToCloseFlashlight")
		/**
		 * Feature key to set threshold of skin thermal in celsius degree to stop recording.
		 */
		val FEATURE_THRESHOLD_SKIN_THERMAL_TO_STOP_RECORDING = Feature.create("DeviceStateManagerImpl.ThresholdHighThermalToStopRecording")
		// Default path of device thermal
		private var DEVICE_TEMPERATURE_PATH = "/sys/class/power_supply/battery/temp"
		// Default path of flash thermal
		private var FLASH_THERMAL_TEMPERATURE_PATH = "/sys/class/thermal/camera-flash-therm/temp"
		
		/**
		 * Identifier, action and name passed to notifyNotification when the camera exits because
		 * of heat; a later start that finds protection off cancels the notification by the same
		 * identifier.
		 */
		private const val EXIT_CAMERA_NOTIFICATION_ID = 1
		private const val EXIT_CAMERA_NOTIFICATION_ACTION = "camera_close"
		private const val EXIT_CAMERA_NOTIFICATION_NAME = "camera"
		
		/**
		 * Used as the current screen brightness when the system setting cannot be read; it is
		 * compared against the brightness cap key in checkSupportedOS1AdjustBrightness.
		 */
		private const val DEFAULT_BRIGHTNESS = 130
		// Default path of skin thermal
		private var SKIN_THERMAL_TEMPERATURE_PATH = "/sys/class/thermal/skin-therm/temp"
		/**
		 * A Supported OS1 settings key must hold this value to trigger its action; any other
		 * value, including the 0 default used when a key is absent, clears it.
		 */
		private const val OPLUS_SAFETY_ENABLE = 1
		private const val OPLUS_SAFETY_DISABLE = 0
		/**
		 * System settings keys watched on Supported OS1 devices; the observer matches incoming
		 * URIs against these by their last path segment.
		 */
		private const val SUPPORTED_OS1_HIGH_TEMPERATURE_SETTINGS_HIGHTEMP_PROTECT = "oplus_settings_hightemp_protect"
		private const val SUPPORTED_OS1_HIGH_TEMPERATURE_DISABLE_FLASHLIGHT = "oplus.camera.flash"
		private const val SUPPORTED_OS1_HIGH_TEMPERATURE_EXIT_CAMERA = "oplus.camera.exit"
		private const val SUPPORTED_OS1_HIGH_TEMPERATURE_STOP_RECORDING = "oplus.camera.video"
		private const val SUPPORTED_OS1_HIGH_TEMPERATURE_CAMERA_BRIGHTNESS = "oplus.camera.brightness"
		
		// Worker thread
		val WORKER_THREAD: HandlerThread by lazy {
			// The thread is started inside lazy, so it exists once the first instance builds its
			// check operations, and all instances share it.
			HandlerThread("Device state manager thread").apply {
				start()
			}
		}
	}
	
	// Private fields
	private var isFlashTemperatureAvailable = false
	/**
	 * Null when not registered; the register and unregister helpers check it so that repeated
	 * calls do nothing.
	 */
	private var batteryChangedReceiver: BroadcastReceiver? = null
	// Use to monitor all oplus system flag relative to camera module
	private var supportedOS1TemperatureObserver:ContentObserver? = null
	/**
	 * Each check is bound to the worker thread so file reads stay off the dispatcher. The check
	 * method reschedules its own operation, which makes a polling loop that cancel() stops.
	 */
	private val checkDeviceTemperatureOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(WORKER_THREAD.dispatcher, ::checkDeviceTemperature)
	private val checkFlashTemperatureOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(WORKER_THREAD.dispatcher, ::checkFlashTemperature)
	private val checkSkinThermalTemperatureOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(WORKER_THREAD.dispatcher, ::checkSkinThermalTemperature)
	// Supported OS1 identify high temperature protection
	private val checkSupportedOS1HighTemperatureOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(dispatcher) {
			checkSupportedOS1DisableFlashLight()
			checkSupportedOS1StopRecording()
			checkSupportedOS1ExitCamera(true)
			checkSupportedOS1AdjustBrightness()
		}
	
	/**
	 * Replaces the shared companion paths before any check reads them; because they are companion
	 * vars, the change applies to every instance.
	 */
	init {
		// Supported OS1 devices expose thermal values through thermal zones
		if (Device.isSupportedOS1()) {
			DEVICE_TEMPERATURE_PATH = "/sys/class/thermal/thermal_zone93/temp"
			SKIN_THERMAL_TEMPERATURE_PATH = "/sys/class/thermal/thermal_zone83/temp"
		}
		enablePropertyLogs(DeviceStateManager.PROP_BATTERY_LEVEL, 1)
		enablePropertyLogs(DeviceStateManager.PROP_BATTERY_TEMPERATURE, 1)
		enablePropertyLogs(DeviceStateManager.PROP_DEVICE_TEMPERATURE, 1)
		enablePropertyLogs(DeviceStateManager.PROP_FLASH_TEMPERATURE, 1)
		enablePropertyLogs(DeviceStateManager.PROP_SKIN_THERMAL_TEMPERATURE, 1)
	}
	
	// Check device temperature.
	@AccessOnWorkerThread
	private fun checkDeviceTemperature() {
		// Any exception, including a missing file, is logged and skips the reschedule, so polling
		// stops until the lifecycle calls schedule() again.
		try {
			val deviceTemperature = FileInputStream(DEVICE_TEMPERATURE_PATH).use {
				// Raw readings are scaled to degrees: on Supported OS1 devices a file value of
				// 35000 becomes 35.0, elsewhere 350 becomes 35.0. Unparseable text gives null and
				// no update.
				val temperatureScale = if (Device.isSupportedOS1()) 1000 else 10
				it.readBytes().toString(Charsets.UTF_8).toFloatOrNull()?.div(temperatureScale)
			}
			if (deviceTemperature != null) {
				// Readings of 80 or more are only logged, and the previous property value stays.
				if (deviceTemperature < 80) {
					// Posted because this runs on the worker thread, while properties are written
					// on the component dispatcher.
					dispatcher.post {
						setReadOnly(DeviceStateManager.PROP_DEVICE_TEMPERATURE, deviceTemperature)
					}
				} else {
					Log.w(TAG, "checkDeviceTemperature() - Invalid device temperature : $deviceTemperature")
				}
			}
			// Reschedules even when the reading was null or rejected, so one bad sample does not
			// stop polling.
			checkDeviceTemperatureOperation.schedule(DeviceStateManager.FEATURE_CHECK_DEVICE_TEMPERATURE_INTERVAL.getLong())
		} catch (ex: Throwable) {
			Log.e(TAG, "checkDeviceTemperature() - Fail to check device temperature", ex)
		}
	}
	
	// Check flash temperature.
	@AccessOnWorkerThread
	private fun checkFlashTemperature() {
		// On Supported OS1 devices the settings observer drives flash limits, so this loop ends at
		// once and never reschedules.
		if (Device.isSupportedOS1()) {
			return;
		}
		try {
			FileInputStream(FLASH_THERMAL_TEMPERATURE_PATH).use {
				// Values are divided by 1000, so 52000 gives 52.0. Unparseable text leaves the use
				// block early, which skips the update but still reaches the reschedule below.
				val temperature = it.readBytes().toString(Charsets.UTF_8).toFloatOrNull()?.div(1000) ?: return@use
				// Readings of 120 or more are logged and ignored.
				if (temperature < 120) {
					// Judge feature disable flash photo by flash temperature.
					var disableFlashPhotoReason = this.disableFlashPhotoReasonFlags
					val thresholdPhoto = FEATURE_THRESHOLD_HIGH_FLASH_TEMPERATURE_TO_CLOSE_FLASHLIGHT_PHOTO.getFloat(100F)
					// A negative threshold disables this check and always clears the flag. With
					// the default of 100, a reading of 45.0 clears
					// DISABLE_FLAG_HIGH_FLASH_TEMPERATURE and 105.0 sets it. Only this bit
					// changes, so other reasons are kept.
					disableFlashPhotoReason = if (thresholdPhoto < 0 || temperature < thresholdPhoto) {
						disableFlashPhotoReason and DeviceStateManager.DISABLE_FLAG_HIGH_FLASH_TEMPERATURE.inv()
					} else {
						disableFlashPhotoReason or DeviceStateManager.DISABLE_FLAG_HIGH_FLASH_TEMPERATURE
					}

					// Judge feature disable flash video by flash temperature.
					var disableFlashVideoReason = this.disableFlashVideoReasonFlags
					// Follows the same rule as photo with its own threshold, so video flash can be
					// blocked while photo flash is still allowed.
					val thresholdVideo = FEATURE_THRESHOLD_HIGH_FLASH_TEMPERATURE_TO_CLOSE_FLASHLIGHT_VIDEO.getFloat(100F)
					disableFlashVideoReason = if (thresholdVideo < 0 || temperature < thresholdVideo) {
						disableFlashVideoReason and DeviceStateManager.DISABLE_FLAG_HIGH_FLASH_TEMPERATURE.inv()
					} else {
						disableFlashVideoReason or DeviceStateManager.DISABLE_FLAG_HIGH_FLASH_TEMPERATURE
					}

					// Update info.
					isFlashTemperatureAvailable = true
					// The flag values were computed from the current properties on the worker
					// thread and are applied together in one posted block.
					dispatcher.post {
						setReadOnly(DeviceStateManager.PROP_DISABLE_FLASH_PHOTO_REASON_FLAGS, disableFlashPhotoReason)
						setReadOnly(DeviceStateManager.PROP_DISABLE_FLASH_VIDEO_REASON_FLAGS, disableFlashVideoReason)
						setReadOnly(DeviceStateManager.PROP_FLASH_TEMPERATURE, temperature)
					}
				} else {
					Log.w(TAG, "checkFlashTemperature() - Invalid flash temperature : $temperature")
				}
			}
			checkFlashTemperatureOperation.schedule(DeviceStateManager.FEATURE_CHECK_FLASH_TEMPERATURE_INTERVAL.getLong())
		} catch (ex: Throwable) {
			Log.e(TAG, "checkFlashTemperature() - Fail to check flash temperature", ex)
		}
	}

	// Check skin thermal temperature
	@AccessOnWorkerThread
	private fun checkSkinThermalTemperature() {
		try {
			// Above API 30 the thermal helper supplies the value directly. Older releases read the
			// skin-therm file in thousandths, so 41000 becomes 41.0.
			val temperature = if (Build.VERSION.SDK_INT > 30) {
				OplusHoraeThermalHelper.getInstance().currentThermal
			} else {
				FileInputStream(SKIN_THERMAL_TEMPERATURE_PATH).use {
					it.readBytes().toString(Charsets.UTF_8).toFloatOrNull()?.div(1000)
				}
			}
			// Only readings strictly between -25 and 100 are used; null or out-of-range values are
			// logged, and the properties keep their last values.
			if (temperature != null && temperature > -25 && temperature < 100) {
				// Judge feature disable recording by skin thermal temperature.
				var disableRecordingReason = this.disableRecordingReasonFlags
				val thresholdRecording = FEATURE_THRESHOLD_SKIN_THERMAL_TO_STOP_RECORDING.getFloat(100F)
				// With the default threshold of 100 this never sets the flag, because accepted
				// readings are below 100. A configured threshold of 45 sets the flag at 45.0 and
				// clears it at 44.9.
				if (temperature >= thresholdRecording) {
					disableRecordingReason = disableRecordingReason or DeviceStateManager.DISABLE_FLAG_HIGH_SKIN_THERMAL_TEMPERATURE
				} else {
					disableRecordingReason = disableRecordingReason and DeviceStateManager.DISABLE_FLAG_HIGH_SKIN_THERMAL_TEMPERATURE.inv()
				}

				// Skin temperature limits flash only when the feature says flash temperature is
				// not supported; otherwise the flash loop handles flash limits.
				if (FEATURE_IS_FLASH_TEMPERATURE_SUPPORTED.isFalse) {
					// Judge feature disable flash photo by skin thermal temperature.
					val thresholdPhoto = FEATURE_THRESHOLD_SKIN_THERMAL_TO_CLOSE_FLASHLIGHT.getFloat(100F)
					// Uses DISABLE_FLAG_HIGH_SKIN_THERMAL_TEMPERATURE, a different bit from the
					// flash-temperature one, so the flash-temperature and battery bits are
					// unchanged.
					val disableFlashPhotoReasonCheck = if (temperature >= thresholdPhoto) {
						this.disableFlashPhotoReasonFlags or DeviceStateManager.DISABLE_FLAG_HIGH_SKIN_THERMAL_TEMPERATURE
					} else {
						this.disableFlashPhotoReasonFlags and DeviceStateManager.DISABLE_FLAG_HIGH_SKIN_THERMAL_TEMPERATURE.inv()
					}
					// The photo and video flag properties both receive the value computed from the
					// photo flags.
					dispatcher.post {
						setReadOnly(DeviceStateManager.PROP_DISABLE_FLASH_PHOTO_REASON_FLAGS, disableFlashPhotoReasonCheck)
						setReadOnly(DeviceStateManager.PROP_DISABLE_FLASH_VIDEO_REASON_FLAGS, disableFlashPhotoReasonCheck)
					}
				}

				// Update info.
				dispatcher.post {
					setReadOnly(DeviceStateManager.PROP_DISABLE_RECORDING_REASON_FLAGS, disableRecordingReason)
					setReadOnly(DeviceStateManager.PROP_SKIN_THERMAL_TEMPERATURE, temperature)
				}
			} else {
				Log.w(TAG, "checkSkinThermalTemperature() - Invalid skin thermal temperature : $temperature")
			}
			// As in the other checks, the loop reschedules after invalid readings too; only an
			// exception ends it.
			checkSkinThermalTemperatureOperation.schedule(DeviceStateManager.FEATURE_CHECK_SKIN_THERMAL_TEMPERATURE_INTERVAL.getLong())
		} catch (ex: Throwable) {
			Log.e(TAG, "checkSkinThermalTemperature() - Fail to check skin thermal temperature", ex)
		}
	}
	
	// Check supportedOS1 adjust brightness according to standard
	@AccessOnDependencyThread
	private fun checkSupportedOS1AdjustBrightness() {
		if (Device.isSupportedOS1().not()) {
			return;
		}
		val contentResolver = cameraActivity.context.contentResolver
		// The cap defaults to Int.MAX_VALUE when the key is absent, so the current brightness can
		// never exceed it and nothing changes.
		val brightness = Settings.System.getInt(contentResolver,
			SUPPORTED_OS1_HIGH_TEMPERATURE_CAMERA_BRIGHTNESS, Int.MAX_VALUE)
		val currBrightness = Settings.System.getInt(contentResolver,
			Settings.System.SCREEN_BRIGHTNESS, DEFAULT_BRIGHTNESS)
		Log.d(TAG, "checkSupportedOS1AdjustBrightness() -  brightness: $brightness, currBrightness: $currBrightness")
		// Only ever lowers brightness: with a cap of 100 and a current value of 180 it sets 100,
		// while a current value of 80 is left alone.
		if (currBrightness > brightness) {
			setScreenBrightness(brightness)
		}
	}
	
	// set screen brightness
	@AccessOnDependencyThread
	private fun setScreenBrightness(brightness: Int) {
		val context = application.context
		// Off Supported OS1 devices nothing is changed, though the log below still runs.
		if (Device.isSupportedOS1()) {
			if (DisplayEffectManager.isAutoBrightness(context)) {
				// Turn auto brightness off while applying the value, then restore it later
				DisplayEffectManager.closeAutoBrightness(context)
				DisplayEffectManager.setScreenBrightness(context, brightness)
				// Posted at background priority, so auto brightness is turned back on later on the
				// dispatcher instead of right after the value is applied.
				dispatcher.post(DispatcherPriority.BACKGROUND) {
					DisplayEffectManager.openAutoBrightness(context)
				}
			} else {
				DisplayEffectManager.setScreenBrightness(context, brightness)
			}
		}
		Log.d(TAG, "setScreenBrightness() - Reduce screen brightness to $brightness")
	}
	
	// check supportedOS1 disable flashlight according to standard
	@AccessOnDependencyThread
	private fun checkSupportedOS1DisableFlashLight() {
		if (Device.isSupportedOS1().not()) {
			return
		}
		// A missing key reads as 0, which clears the flag.
		val enable = Settings.System.getInt(cameraActivity.context.contentResolver,
			SUPPORTED_OS1_HIGH_TEMPERATURE_DISABLE_FLASHLIGHT, 0)
		var disableFlashPhotoReason = this.disableFlashPhotoReasonFlags
		// The system setting drives DISABLE_FLAG_HIGH_FLASH_TEMPERATURE, the same bit the
		// flash-temperature loop uses on other devices.
		disableFlashPhotoReason = if (enable == OPLUS_SAFETY_ENABLE) {
			disableFlashPhotoReason or DeviceStateManager.DISABLE_FLAG_HIGH_FLASH_TEMPERATURE
		} else {
			disableFlashPhotoReason and DeviceStateManager.DISABLE_FLAG_HIGH_FLASH_TEMPERATURE.inv()
		}
		var disableFlashVideoReason = this.disableFlashVideoReasonFlags
		disableFlashVideoReason = if (enable == OPLUS_SAFETY_ENABLE) {
			disableFlashVideoReason or DeviceStateManager.DISABLE_FLAG_HIGH_FLASH_TEMPERATURE
		} else {
			disableFlashVideoReason and DeviceStateManager.DISABLE_FLAG_HIGH_FLASH_TEMPERATURE.inv()
		}
		// Written directly because this runs on the dispatcher, called either from the one-shot
		// check or from the observer bound to the dispatcher handler.
		setReadOnly(DeviceStateManager.PROP_DISABLE_FLASH_PHOTO_REASON_FLAGS, disableFlashPhotoReason)
		setReadOnly(DeviceStateManager.PROP_DISABLE_FLASH_VIDEO_REASON_FLAGS, disableFlashVideoReason)
		Log.d(TAG, "checkSupportedOS1DisableFlashLightVideo() - enable: $enable")
	}

	// check supportedOS1 exit camera according to standard
	@AccessOnDependencyThread
	private fun checkSupportedOS1ExitCamera(isStartCamera: Boolean,
	                                        name: String = SUPPORTED_OS1_HIGH_TEMPERATURE_SETTINGS_HIGHTEMP_PROTECT) {
		if (Device.isSupportedOS1().not()) {
			return
		}
		val enable = Settings.System.getInt(cameraActivity.context.contentResolver,
			name, 0)
		Log.d(TAG, "checkSupportedOS1ExitCamera() -  name: $name, enable: $enable, isStartCamera : $isStartCamera")
		// When protection is on, the activity always finishes, and the caller decides the message.
		// A change seen by the observer shows a toast. The start check shows a notification only
		// for the hightemp-protect key.
		if (enable == OPLUS_SAFETY_ENABLE) {
			if (isStartCamera.not()) {
				cameraActivity.showToast(getString(R.string.camera_high_temperature_exit_toast), OnePlusCamera.FLAG_SYSTEM_TOAST)
			} else if (TextUtils.equals(name, SUPPORTED_OS1_HIGH_TEMPERATURE_SETTINGS_HIGHTEMP_PROTECT)) {
				cameraActivity.notifyNotification(getString(R.string.camera_high_temperature_exit_toast),
												  getString(R.string.camera_high_temperature_exit_notification),
												  EXIT_CAMERA_NOTIFICATION_ACTION,
												  EXIT_CAMERA_NOTIFICATION_NAME,
												  EXIT_CAMERA_NOTIFICATION_ID)
			}
			cameraActivity.finish()
		} else {
			// At start with protection off, any exit notification left from an earlier heat
			// shutdown is cancelled.
			if (isStartCamera) {
				cameraActivity.cancelNotifiedNotification(EXIT_CAMERA_NOTIFICATION_ID)
			}
		}
	}
	
	// check supportedOS1 stop recording according to standard
	@AccessOnDependencyThread
	private fun checkSupportedOS1StopRecording() {
		if (Device.isSupportedOS1().not()) {
			return
		}
		val enable = Settings.System.getInt(cameraActivity.context.contentResolver,
			SUPPORTED_OS1_HIGH_TEMPERATURE_STOP_RECORDING, 0)
		var disableRecordingReason = this.disableRecordingReasonFlags
		// The stop-recording setting drives DISABLE_FLAG_HIGH_SKIN_THERMAL_TEMPERATURE, the same
		// bit the skin thermal loop sets.
		disableRecordingReason = if (enable == OPLUS_SAFETY_ENABLE) {
			disableRecordingReason or DeviceStateManager.DISABLE_FLAG_HIGH_SKIN_THERMAL_TEMPERATURE
		} else {
			disableRecordingReason and DeviceStateManager.DISABLE_FLAG_HIGH_SKIN_THERMAL_TEMPERATURE.inv()
		}
		setReadOnly(DeviceStateManager.PROP_DISABLE_RECORDING_REASON_FLAGS, disableRecordingReason)
		Log.d(TAG, "checkSupportedOS1StopRecording() - enable: $enable")
	}
	
	// Called when state of activity changes.
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		super.onActivityStateChanged(prevState, newState)

		// RUNNING starts monitoring and STOPPED stops it and resets state. RESUMING reads the
		// Supported OS1 settings again, because they may have changed while the observer was
		// unregistered.
		when (newState) {
			BaseActivity.State.RUNNING -> {
				registerBatteryReceiver()
				registerSupportedOS1ContentObserver()
				// The flash loop starts only when the feature is true; the device and skin loops
				// always start.
				checkDeviceTemperatureOperation.schedule()
				if (FEATURE_IS_FLASH_TEMPERATURE_SUPPORTED.isTrue) {
					checkFlashTemperatureOperation.schedule()
				}
				checkSkinThermalTemperatureOperation.schedule()
			}
			
			BaseActivity.State.STOPPED -> {
				unregisterBatteryReceiver()
				unregisterSupportedOS1ContentObserver()
				checkDeviceTemperatureOperation.cancel()
				checkFlashTemperatureOperation.cancel()
				checkSkinThermalTemperatureOperation.cancel()
				// Clears all flash disable reasons and zeroes device and skin temperatures;
				// recording flags, battery level and battery temperature are not reset here.
				setReadOnly(DeviceStateManager.PROP_DISABLE_FLASH_PHOTO_REASON_FLAGS, 0)
				setReadOnly(DeviceStateManager.PROP_DISABLE_FLASH_VIDEO_REASON_FLAGS, 0)
				setReadOnly(DeviceStateManager.PROP_DEVICE_TEMPERATURE, 0f)
				setReadOnly(DeviceStateManager.PROP_SKIN_THERMAL_TEMPERATURE, 0f)
			}
			
			BaseActivity.State.RESUMING -> {
				// The isScheduled check keeps the resume path and the observer registration from
				// queuing the check twice.
				if(!checkSupportedOS1HighTemperatureOperation.isScheduled) {
					checkSupportedOS1HighTemperatureOperation.schedule()
				}
			}
			else -> {}
			
		}
	}
	
	// Called to initialize.
	@AccessOnDependencyThread
	override fun onInitialize() {
		super.onInitialize()
		// Starts the same monitoring as RUNNING when the activity is already running at
		// initialization; the helpers' null checks stop a later RUNNING from registering a
		// receiver or observer twice.
		if (cameraActivity.isRunning) {
			registerBatteryReceiver()
			registerSupportedOS1ContentObserver()
			checkDeviceTemperatureOperation.schedule()
			if (FEATURE_IS_FLASH_TEMPERATURE_SUPPORTED.isTrue) {
				checkFlashTemperatureOperation.schedule()
			}
			checkSkinThermalTemperatureOperation.schedule()
		}
	}
	
	// Register battery receiver.
	@AccessOnDependencyThread
	private fun registerBatteryReceiver() {
		// Prevents double registration when both onInitialize and RUNNING call this.
		if (batteryChangedReceiver != null) {
			return
		}
		batteryChangedReceiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				// Get battery level.
				val level = min(100, max(0, (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 50).toFloat() / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100) * 100).toInt()))
				
				// Judge feature disable flash photo by battery level.
				var disableFlashPhotoReason = this@DeviceStateManagerImpl.disableFlashPhotoReasonFlags
				// At or below the threshold, the low-battery bit is set in both flash flag sets;
				// above it the bit is cleared and other reasons are kept.
				disableFlashPhotoReason = if (level <= FEATURE_THRESHOLD_LOW_BATTERY_LEVEL.getInt()) {
					disableFlashPhotoReason or DeviceStateManager.DISABLE_FLAG_LOW_BATTERY_LEVEL
				} else {
					disableFlashPhotoReason and DeviceStateManager.DISABLE_FLAG_LOW_BATTERY_LEVEL.inv()
				}

				// Judge feature disable flash video by battery level.
				var disableFlashVideoReason = this@DeviceStateManagerImpl.disableFlashVideoReasonFlags
				disableFlashVideoReason = if (level <= FEATURE_THRESHOLD_LOW_BATTERY_LEVEL.getInt()) {
					disableFlashVideoReason or DeviceStateManager.DISABLE_FLAG_LOW_BATTERY_LEVEL
				} else {
					disableFlashVideoReason and DeviceStateManager.DISABLE_FLAG_LOW_BATTERY_LEVEL.inv()
				}

				// Update info.
				setReadOnly(DeviceStateManager.PROP_DISABLE_FLASH_PHOTO_REASON_FLAGS, disableFlashPhotoReason)
				setReadOnly(DeviceStateManager.PROP_DISABLE_FLASH_VIDEO_REASON_FLAGS, disableFlashVideoReason)
				setReadOnly(DeviceStateManager.PROP_BATTERY_LEVEL, level)
				// EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31.2; a missing extra
				// gives 0.0.
				val batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0).toFloat() / 10
				setReadOnly(DeviceStateManager.PROP_BATTERY_TEMPERATURE, batteryTemperature)
				val batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
				// BATTERY_STATUS_FULL also counts as charging; any other or missing status gives
				// false.
				val isCharging = (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL)
				setReadOnly(DeviceStateManager.PROP_IS_BATTERY_CHARGING, isCharging)
			}
		}
		// ACTION_BATTERY_CHANGED is sticky, so registration returns the latest battery intent.
		// Passing it to onReceive fills the properties at once instead of waiting for the next
		// change.
		val batteryStatus = cameraActivity.registerReceiver(batteryChangedReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED)
		if (batteryStatus != null) {
			batteryChangedReceiver!!.onReceive(cameraActivity, batteryStatus)
		}
		Log.d(TAG, "registerBatteryReceiver()")
	}
	
	// register supported OS1 content observer
	@AccessOnDependencyThread
	private fun registerSupportedOS1ContentObserver() {
		if (Device.isSupportedOS1().not()) {
			return
		}
		if (supportedOS1TemperatureObserver == null) {
			// Bound to the dispatcher handler, so onChange runs on the same thread as the other
			// Supported OS1 checks and can write properties directly.
			supportedOS1TemperatureObserver = object : ContentObserver(dispatcher.handler) {
				override fun onChange(selfChange: Boolean, uri: Uri?) {
					if(null == uri) {
						Log.w(TAG, "onChange() - Content URI is null")
						return;
					}
					// A settings URI ends with the key name, so the last segment selects the check
					// to run; unmatched segments are only logged.
					when(uri.lastPathSegment) {
						SUPPORTED_OS1_HIGH_TEMPERATURE_DISABLE_FLASHLIGHT -> checkSupportedOS1DisableFlashLight()
						SUPPORTED_OS1_HIGH_TEMPERATURE_STOP_RECORDING -> checkSupportedOS1StopRecording()
						// Passes false, so an exit triggered while the camera is open shows a
						// toast. It also passes the actual key, so whichever exit key changed is
						// the one read.
						SUPPORTED_OS1_HIGH_TEMPERATURE_EXIT_CAMERA, SUPPORTED_OS1_HIGH_TEMPERATURE_SETTINGS_HIGHTEMP_PROTECT -> checkSupportedOS1ExitCamera(false, uri.lastPathSegment!!)
						SUPPORTED_OS1_HIGH_TEMPERATURE_CAMERA_BRIGHTNESS -> checkSupportedOS1AdjustBrightness()
					}
					Log.d(TAG, "onChange() - Content URI: $uri, last path segment : ${uri.lastPathSegment}")
				}
			}
			cameraActivity.context.contentResolver.let {
				// notifyForDescendants is false, so only the exact key URIs fire. These five
				// registrations must match the keys handled in onChange.
				it.registerContentObserver(Settings.System.getUriFor(SUPPORTED_OS1_HIGH_TEMPERATURE_STOP_RECORDING), false, supportedOS1TemperatureObserver!!)
				it.registerContentObserver(Settings.System.getUriFor(SUPPORTED_OS1_HIGH_TEMPERATURE_DISABLE_FLASHLIGHT), false, supportedOS1TemperatureObserver!!)
				it.registerContentObserver(Settings.System.getUriFor(SUPPORTED_OS1_HIGH_TEMPERATURE_EXIT_CAMERA), false, supportedOS1TemperatureObserver!!)
				it.registerContentObserver(Settings.System.getUriFor(SUPPORTED_OS1_HIGH_TEMPERATURE_CAMERA_BRIGHTNESS), false, supportedOS1TemperatureObserver!!)
				it.registerContentObserver(Settings.System.getUriFor(SUPPORTED_OS1_HIGH_TEMPERATURE_SETTINGS_HIGHTEMP_PROTECT), false, supportedOS1TemperatureObserver!!)
			}
		}
		// Reads all keys once after registration, because the observer only reports later changes.
		if(!checkSupportedOS1HighTemperatureOperation.isScheduled) {
			checkSupportedOS1HighTemperatureOperation.schedule()
		}
		Log.d(TAG, "registerSupportedOS1ContentObserver()")
	}
	
	// Unregister battery receiver.
	@AccessOnDependencyThread
	private fun unregisterBatteryReceiver() {
		if (batteryChangedReceiver != null) {
			cameraActivity.unregisterReceiver(batteryChangedReceiver)
			batteryChangedReceiver = null
			Log.d(TAG, "unregisterBatteryReceiver()")
		}
	}
	
	// Unregister supported OS1 content observer
	@AccessOnDependencyThread
	private fun unregisterSupportedOS1ContentObserver() {
		if (Device.isSupportedOS1().not()) {
			return
		}
		// Unregisters the observer and clears the reference, so the next RUNNING registers a new
		// observer.
		supportedOS1TemperatureObserver?.let { cameraActivity.context.contentResolver.unregisterContentObserver(it) }
		supportedOS1TemperatureObserver = null
		Log.d(TAG, "unregisterSupportedOS1ContentObserver()")
	}
	
	// Builder
	class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.NORMAL, DeviceStateManagerImpl::class) {
		
		// Create component.
		override fun create(cameraActivity: CameraActivity): DeviceStateManagerImpl =
				DeviceStateManagerImpl(cameraActivity)
	}
}
