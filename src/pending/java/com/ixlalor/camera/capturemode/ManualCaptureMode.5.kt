package com.ixlalor.camera.capturemode

import android.view.View
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.OisCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.RawPictureCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.setExposureCompensation
import com.ixlalor.camera.next.hardware.setRequestedExposureTime
import com.ixlalor.camera.next.hardware.setRequestedSensitivity
import com.ixlalor.camera.next.hardware.setRequestedColorTemperature
import com.ixlalor.camera.next.hardware.setRequestedFocusDistance
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.ui.ManualCaptureControlPanel
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.getCameraPreviewOutputBounds
import com.ixlalor.camera.widget.HistogramView
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.view.MotionEventArgs
import com.ixlalor.widget.RotatableLayout
import java.util.Locale

class ManualCaptureMode : AbstractPhotoCaptureMode, BuiltInCaptureMode {

	// Types
	enum class CustomSettingsKey {
		DEFAULT,
		SETTINGS_1,
		SETTINGS_2
	}
	
	
	// Fields
	private var captureBarSize: Int = 0
	private var exposureControlCamera: ExposureControlCamera? = null
	private var focusControlCamera: FocusControlCamera? = null
	private var histogramView: HistogramView? = null
	private var histogramViewContainer: View? = null
	private var isHistogramViewRotationReady = false
	private var manualCaptureControlPanel: ManualCaptureControlPanel? = null
	private val settingsMap: HashMap<CustomSettingsKey, CameraSettings> = HashMap()
	private var viewfinder: Viewfinder? = null
	private var whiteBalanceControlCamera: WhiteBalanceControlCamera? = null
	private lateinit var clearControlModeOperation: UniqueDispatcherOperation
	
	
	// Handle touch event
	@AccessOnDependencyThread
	private fun onTouchEvent(source: EventSource, key: EventKey<MotionEventArgs>, e: MotionEventArgs) {
		val currentViewfinder: Viewfinder? = this.viewfinder
		// Touches reschedule clearing of the control mode only inside the preview bounds and above
		// the capture bar. For example, with a 2000 px screen height and a 300 px bar, only y
		// below 1700 counts.
		if (currentViewfinder != null && getCameraPreviewOutputBounds(currentViewfinder).contains(e.x, e.y) && e.y < screenSize.height - this.captureBarSize) {
			this.clearControlModeOperation.reschedule()
		}
	}
	
	
	// Called to select camera settings
	@AccessOnDependencyThread
	override fun onSelectCameraSettings(flags: Int): CameraSettings {
		// select settings
		val cameraSettings: CameraSettings = this.settingsMap[getCustomSettingsKey(this)] ?: CameraSettings(this.onePlusCamera.context, if (getCustomSettingsKey(this) == CustomSettingsKey.DEFAULT) "manual" else String.format(Locale.US, "manual_%d", getCustomSettingsKey(this).ordinal)).also {
			this.settingsMap[getCustomSettingsKey(this)] = it
		}
		Log.d(TAG, "onSelectCameraSettings() - Settings : $cameraSettings")
		return cameraSettings
	}
	
	
	// Select photo resolution to use
	@AccessOnDependencyThread
	override fun onSelectPhotoResolution(camera: Camera, resolutions: MutableList<Resolution>, currentResolution: Resolution?): Resolution? {
		// In full-size JPEG mode the first offered resolution is used whenever the list is
		// non-empty; otherwise the base class chooses.
		if (getPictureFormat(this) == AbstractPhotoCaptureMode.PictureFormat.JPEG_FULL_SIZE && resolutions.isNotEmpty()) {
			return resolutions[0]
		}
		return super.onSelectPhotoResolution(camera, resolutions, currentResolution)
	}
	
	
	// Select simple feature camera to enable
	@AccessOnDependencyThread
	override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
		// The base selection runs first, then MFNR and OIS are always added on top of it.
		super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
		selectedInterfaces.add(MfnrCamera::class.java)
		selectedInterfaces.add(OisCamera::class.java)
	}
	
	
	// Update UI
	@AccessOnDependencyThread
	override fun onUpdateUI(updateFlags: Long) {
		// Each bit of updateFlags selects one UI refresh; several may be set together, and the
		// base class still gets the full mask afterwards.
		if (updateFlags and 0x100L != 0L) {
			this.updateVisibility()
		}
		if (updateFlags and 0x200L != 0L) {
			this.updateSaveCustomSettingsDrawable()
		}
		if (updateFlags and 0x400L != 0L) {
			this.updateSaveCustomSettingsEnablingState()
		}
		if (updateFlags and 0x800L != 0L) {
			this.updateHistogramMargins()
		}
		if (updateFlags and 0x1000L != 0L) {
			this.updateTutorialUIVisibility()
		}
		if (updateFlags and 0x2000L != 0L) {
			this.updateLevelviewMargins()
		}
		super.onUpdateUI(updateFlags)
	}
	
	
	// Migrate settings stored by older versions
	@AccessOnDependencyThread
	override fun onUpgradeSettings(settings: CameraSettings, sourceVersion: Int, targetVersion: Int) {
		super.onUpgradeSettings(settings, sourceVersion, targetVersion)
		// Migration runs only when upgrading from version 0; later upgrades leave these keys as
		// they are.
		if (sourceVersion == 0) {
			when (getCustomSettingsKey(this)) {
				CustomSettingsKey.DEFAULT -> {
					// Each legacy key is copied to its new name and then set to null, so running
					// this again finds nothing to move.
					settings.set("IsHistogramEnabled", settings.getBoolean("Histogram"))
					settings.set("Histogram", null)
					settings.set("IsHorizontalReferenceLineEnabled", settings.getBoolean("HorizontalReferenceLine"))
					settings.set("HorizontalReferenceLine", null)
					if (settings.getBoolean("ManualModeUI.IsFullSizeCapture")) {
						settings.set("PictureFormat", AbstractPhotoCaptureMode.PictureFormat.JPEG_FULL_SIZE)
					}
					settings.set("ManualModeUI.IsFullSizeCapture", null)
					// RAW is checked after full-size JPEG, so when both legacy flags are set the
					// stored format ends up as RAW.
					if (settings.getBoolean("RawCapture")) {
						settings.set("PictureFormat", AbstractPhotoCaptureMode.PictureFormat.RAW)
					}
					settings.set("RawCapture", null)
				}
				CustomSettingsKey.SETTINGS_1, CustomSettingsKey.SETTINGS_2 -> {
					// Custom presets kept their values in a separate "ManualCustom_<ordinal>"
					// store; values move from there into this preset's settings and are cleared
					// from the old store.
					val remoteCameraSettings: CameraSettings = CameraSettings(this.onePlusCamera.context, String.format(Locale.US, "ManualCustom_%d", getCustomSettingsKey(this).ordinal))
					if (remoteCameraSettings.getBoolean("RawCapture")) {
						settings.set("PictureFormat", AbstractPhotoCaptureMode.PictureFormat.RAW)
					}
					remoteCameraSettings.set("RawCapture", null)
					val str = remoteCameraSettings.getString("Resolution.Photo.Back")
					if (str != null) {
						settings.set("Resolution.Photo.Back", str)
					}
					remoteCameraSettings.set("Resolution.Photo.Back", null)
					val colorTemperature = remoteCameraSettings.getInt("Manual.COLOR.TEMPERATURE")
					// A stored color temperature of 0 is written as -1. For example 0 becomes -1
					// and 5500 stays 5500.
					settings.set("ColorTemperature", if (colorTemperature == 0) -1 else colorTemperature)
					remoteCameraSettings.set("Manual.COLOR.TEMPERATURE", null)
					val exposureCompensation = remoteCameraSettings.getInt("Manual.EV")
					remoteCameraSettings.set("Manual.EV", null)
					// The EV value is read before its old key is cleared, so clearing it cannot
					// lose the value.
					settings.set("Manual.EV", exposureCompensation)
					val exposureTime = remoteCameraSettings.getLong("Manual.EXPOSURE")
					settings.set("ExposureTime", exposureTime)
					remoteCameraSettings.set("Manual.EXPOSURE", null)
					val focusPosition = remoteCameraSettings.getInt("Manual.FOCUS")
					settings.set("Focus", focusPosition)
					remoteCameraSettings.set("Manual.FOCUS", null)
					val sensitivity = remoteCameraSettings.getInt("Manual.ISO")
					settings.set("Sensitivity", sensitivity)
					remoteCameraSettings.set("Manual.ISO", null)
				}
				else -> {}
			}
		}
	}
	
	
	// Reset camera
	@AccessOnDependencyThread
	private fun resetCamera() {
		// Each control camera is reset only when present; a missing interface is skipped without
		// error.
		this.exposureControlCamera?.let {
			it.setExposureCompensation(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION.defaultValue)
			it.setRequestedExposureTime(ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME.defaultValue)
			it.setRequestedSensitivity(ExposureControlCamera.PROP_REQUESTED_SENSITIVITY.defaultValue)
		}
		this.whiteBalanceControlCamera?.let {
			it.setRequestedColorTemperature(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue)
		}
		this.focusControlCamera?.let {
			it.setRequestedFocusDistance(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE.defaultValue)
		}
	}
	
	
	// Reset Control Panel state
	@AccessOnDependencyThread
	private fun resetManualCaptureControlPanelState() {
		// Item selection is cleared only while a capture is in progress.
		if (this.photoCaptureController.isCapturing) {
			this.manualCaptureControlPanel?.resetAllItemsSelectedState()
		}
	}
	
	
	// Rotate histogram view container
	@AccessOnDependencyThread
	private fun rotateHistogramContainer(rotation: Rotation) {
		val histogramViewContainer = this.histogramViewContainer
		val histogramView = this.histogramView
		if (histogramView != null) {
			// The histogram is flipped only for inverse portrait; every other rotation shows it
			// upright.
			histogramView.isInverseView = rotation == Rotation.INVERSE_PORTRAIT
		}
		if (histogramViewContainer is RotatableLayout) {
			// Margins for the histogram (0x800) and the level view (0x2000) are refreshed once the
			// rotation finishes, because both depend on the layout after rotation.
			this.rotateLayout(histogramViewContainer, rotation) { _, _ ->
				histogramViewContainer.layoutRotation = this.rotation
				this.scheduleUpdateUI(2048L)
				this.scheduleUpdateUI(8192L)
			}
			this.isHistogramViewRotationReady = true
		}
	}
	
	
	// Attempt to save current custom settings
	@AccessOnDependencyThread
	private fun saveCustomSettings() {
		// Only the two custom presets can be saved; DEFAULT is never written here.
		when (getCustomSettingsKey(this)) {
			CustomSettingsKey.SETTINGS_1, CustomSettingsKey.SETTINGS_2 -> {
				this.savePictureFormatToSettings()
				this.showSavedToast()
				this.syncFieldsToSettings()
				when (this.camera?.lensFacing) {
					CameraInfo.LensFacing.BACK -> {
						val cameraSettings = this.settings
						// The countdown is stored per lens facing. The default countdown property
						// must be set when saving, or the non-null assertion throws.
						val timerKey = photoCaptureController.get(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS)!!
						cameraSettings.set("ManualCountDownTimer.Back", timerKey.getSeconds())
					}
					CameraInfo.LensFacing.FRONT -> {
						val cameraSettings1 = this.settings
						val timerKey1 = photoCaptureController.get(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS)!!
						cameraSettings1.set("ManualCountDownTimer.Front", timerKey1.getSeconds())
					}
					else -> {}
				}
			}
			else -> {}
		}
	}
	
	
	// Save picture format property to settings
	@AccessOnDependencyThread
	private fun savePictureFormatToSettings() { this.settings.set("PictureFormat", getPictureFormat(this)) }
	
	
	// Set custom settings key
	@AccessOnDependencyThread
	private fun setCustomSettingsKey(customSettingsKey: CustomSettingsKey) {
		// Side effects run only when setReadOnly reports a change, so selecting the same key again
		// does nothing.
		if (this.setReadOnly(PROP_CUSTOM_SETTINGS_KEY, customSettingsKey)) {
			Log.d(TAG, "setCustomSettingsKey() - Custom settings key : $customSettingsKey")
			this.showSaveManualCustomPresetTutorial()
			this.invalidateCameraSettings()
		}
	}
	
	
	// Set picture format
	@AccessOnDependencyThread
	fun setPictureFormat(pictureFormat: AbstractPhotoCaptureMode.PictureFormat) {
		Log.d(TAG, "setPictureFormat() - Picture format : $pictureFormat")
		when (pictureFormat) {
			// Changing which of RAW or full-size capture is enabled happens with the preview
			// suspended. When neither is enabled, switching to JPEG needs only Blurless and no
			// suspend.
			AbstractPhotoCaptureMode.PictureFormat.JPEG -> if (this.isSimpleFeatureCameraEnabled(RawPictureCamera::class.java) || this.isSimpleFeatureCameraEnabled(FullPictureSizeCamera::class.java)) {
				this.onePlusCamera.suspendCameraPreview {
					disableSimpleFeatureCamera(RawPictureCamera::class.java)
					disableSimpleFeatureCamera(FullPictureSizeCamera::class.java)
					enableSimpleFeatureCamera(BlurlessCamera::class.java, 0)
					OperationResult.SUCCEEDED
				}
			} else {
				this.enableSimpleFeatureCamera(BlurlessCamera::class.java, 0)
			}
			AbstractPhotoCaptureMode.PictureFormat.RAW -> if (this.isSimpleFeatureCameraEnabled(RawPictureCamera::class.java)) {
				this.disableSimpleFeatureCamera(BlurlessCamera::class.java)
			} else {
				// Full-size is disabled before RAW is enabled, so the two are never on together.
				// The block reports FAILED when RAW cannot be enabled.
				this.onePlusCamera.suspendCameraPreview{
					this.disableSimpleFeatureCamera(FullPictureSizeCamera::class.java)
					this.disableSimpleFeatureCamera(BlurlessCamera::class.java)
					if (this.enableSimpleFeatureCamera( RawPictureCamera::class.java, 0)) OperationResult.SUCCEEDED else OperationResult.FAILED }
			}
			AbstractPhotoCaptureMode.PictureFormat.JPEG_FULL_SIZE -> if (this.isSimpleFeatureCameraEnabled(FullPictureSizeCamera::class.java)) {
				this.enableSimpleFeatureCamera(BlurlessCamera::class.java, 0)
			} else {
				// RAW is turned off before full-size is enabled so the two formats stay mutually
				// exclusive.
				this.onePlusCamera.suspendCameraPreview {
					this.disableSimpleFeatureCamera(RawPictureCamera::class.java)
					this.enableSimpleFeatureCamera(BlurlessCamera::class.java, 0)
					if (this.enableSimpleFeatureCamera(FullPictureSizeCamera::class.java, 0)) OperationResult.SUCCEEDED else OperationResult.FAILED }
			}
			else -> {}
		}
		// The format property is set even when the camera change fails or has not completed yet.
		this.setReadOnly(PROP_PICTURE_FORMAT, pictureFormat)
		// Flag 0x400 refreshes whether the save-preset control is enabled, which depends on the
		// new format.
		this.scheduleUpdateUI(1024L)
	}
	
	
	// Close tutorial when its confirm text is clicked
	@AccessOnDependencyThread
	private fun setConfirmTextListener(rootView: View?){
		// Touches inside the tutorial are consumed so they do not reach the views beneath it. A
		// click on the confirm text requests the tutorial visibility update (0x1000).
		this.setEmptyTouchListener(rootView, R.id.tutorial_inner_touch_receiver)
		val confirmText = rootView?.findViewById(R.id.tutorial_confirm_text) as TextView?
		confirmText?.setOnClickListener { this.scheduleUpdateUI(4096L) }
	}


}
