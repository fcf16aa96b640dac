package com.ixlalor.camera.capturemode

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.getExposureCompensation
import com.ixlalor.camera.next.hardware.getRequestedColorTemperature
import com.ixlalor.camera.next.hardware.getRequestedExposureTime
import com.ixlalor.camera.next.hardware.getRequestedFocusDistance
import com.ixlalor.camera.next.hardware.getRequestedSensitivity
import com.ixlalor.camera.next.hardware.setExposureCompensation
import com.ixlalor.camera.next.hardware.setRequestedColorTemperature
import com.ixlalor.camera.next.hardware.setRequestedExposureTime
import com.ixlalor.camera.next.hardware.setRequestedFocusDistance
import com.ixlalor.camera.next.hardware.setRequestedSensitivity
import com.ixlalor.camera.showToast
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.util.AspectRatio

class ManualCaptureMode
	/**
	 * Initialize new ManualCaptureMode instance.
	 */
	constructor() : AbstractPhotoCaptureMode(),
	BuiltInCaptureMode {

	// Private enumerations.
	/**
	 * Custom settings section.
	 */
	enum class CustomSettingsKey {
		/**
		 * Default section without customized settings.
		 */
		DEFAULT,
		/**
		 * The first section for manual setting.
		 */
		SETTINGS_1,
		/**
		 * The second section for manual setting.
		 */
		SETTINGS_2;
	}


	// Private members.
	private var exposureControlCamera: ExposureControlCamera? = null
	private var focusControlCamera: FocusControlCamera? = null
	private var whiteBalanceControlCamera: WhiteBalanceControlCamera? = null
	private var isCameraAttached: Boolean = false
	private var primaryActionPanel: PrimaryActionPanel? = null
	private lateinit var selectedPrimaryActionItem: ActionItem<*>
	private var tutorialUIContainer: ViewGroup? = null

	// Each map holds one value per custom section, keyed by getCustomSettingsKey() at sync time.
	private var colorTemperatureMap: HashMap<CustomSettingsKey, Int> = kotlin.collections.HashMap()
	private var sensitivityMap: HashMap<CustomSettingsKey, Int> = kotlin.collections.HashMap()
	private val exposureCompensationMap: HashMap<CustomSettingsKey, Int> = kotlin.collections.HashMap()
	private val exposureTimeMap: HashMap<CustomSettingsKey, Long> = kotlin.collections.HashMap()
	private val focusMap: HashMap<CustomSettingsKey, Float> = kotlin.collections.HashMap()

	private val sortingIndex = 0

	private var isSyncFieldToCamera = false

	// Consume touch events on the given view.
	@AccessOnDependencyThread
	private fun setEmptyTouchListener (rootView : View? , viewId : Int){
		val view = rootView?.findViewById<View>(viewId)
		// Set empty touch listener
		view?.setOnTouchListener { _ , _ ->
			Log.d(TAG, "onClickTutorial() - on touched")
			true
		}
	}

	@AccessOnDependencyThread
	override fun setStateForAutoTest(key: String, value: Any): OperationResult {
		// Auto test state is only accepted while the mode is entering or entered; otherwise it is
		// ignored, not failed.
		if (!isEnteringOrEntered())
			return OperationResult.NONE
		return when (key) {
			"PictureFormat" -> {
				if (value is String) {
					// valueOf throws for a name that isn't a PictureFormat constant, not FAILED.
					setPictureFormat(AbstractPhotoCaptureMode.PictureFormat.valueOf(value))
					OperationResult.SUCCEEDED
				} else {
					OperationResult.FAILED
				}
			}
			else -> OperationResult.NONE
		}
	}

	@AccessOnDependencyThread
	private fun showEnterManualCustomPresetTutorial() {
		if (!settings.getBoolean("TutorialManualCustomSettings")) {
			// Only show first time user enter manual custom settings section.
			val item = selectedPrimaryActionItem
			// The tutorial is only for custom settings items; for any other item the flag stays
			// unset so it can still show later.
			if(item !is CustomSettingsActionItem){
				return
			}
			tutorialUIContainer?.removeAllViews()
			val tutorialManualCustomModeView = inflateManualCustomSettingTutorialUI(R.layout.layout_tutorial_enter_custom_mode, true)
			lockPortraitAndShowContainer()
			// Set tutorial text listener.
			setConfirmTextListener(tutorialManualCustomModeView)
			// Set empty touch listener.
			setEmptyTouchListener(tutorialManualCustomModeView, R.id.tutorial_custom_mode_text)

			val screenSize = this.screenSize
			// actionPanelHeight
			val actionPanelHeight = if (primaryActionPanel != null) (primaryActionPanel!!.getItemViewBounds(item, 0)?.height() ?: 0) else 0
			// actionSubItemHeight
			val actionSubItemHeight = if (primaryActionPanel != null) (primaryActionPanel!!.getItemViewBounds(item.items.get(0), 0)?.height() ?: 0) else 0
			// arrowMarginTop
			val arrowMarginTop = if (screenSize.aspectRatio.landscapeRatio >= AspectRatio.RATIO_2x1.landscapeRatio)
				onePlusCamera.context.obtainStyledDimensionPixel(R.attr.tutorialEnterCustomModeArrowMarginTop, 0)
			else
				onePlusCamera.context.obtainStyledDimensionPixel(R.attr.tutorialCircleDragFocalPointTextMarginTop, 0)
			// The arrow sits below the action item and its first sub item, so both heights are
			// added to the styled margin. For example 40 + 120 + 96 gives a top margin of 256 px.
			val topMargin = arrowMarginTop + actionPanelHeight + actionSubItemHeight
			// Set margin top
			tutorialManualCustomModeView?.findViewById<ImageView>(R.id.tutorial_custom_mode_arrow)?.let {
				(it.layoutParams as ViewGroup.MarginLayoutParams).topMargin = topMargin
			}
			// The flag is saved after the view is laid out, so the tutorial shows at most once per
			// settings store.
			settings.set("TutorialManualCustomSettings", true)
			Log.d(TAG, "showEnterManualCustomPresetTutorial() - Save to shared preference")
		}
	}

	@AccessOnDependencyThread
	private fun showSaveManualCustomPresetTutorial(){
		if (!settings.getBoolean("TutorialSaveManualCustomSettings")) {
			tutorialUIContainer?.removeAllViews()
			val tutorialManualCustomModeView = inflateManualCustomSettingTutorialUI(R.layout.layout_tutorial_save_custom_mode, true)
			lockPortraitAndShowContainer()
			// Set tutorial text listener.
			setConfirmTextListener(tutorialManualCustomModeView)
			// Set empty touch listener.
			setEmptyTouchListener(tutorialManualCustomModeView, R.id.tutorial_custom_mode_text)

			val focusIconMarginBottom = onePlusCamera.context.obtainStyledDimensionPixel(R.attr.tutorialSaveCustomModeFocusIconMarginBottom, 0)
			val focusMarginBottom = onePlusCamera.context.obtainStyledDimensionPixel(R.attr.tutorialSaveCustomModeMarginBottom, 0)
			val arrowMarginBottom = onePlusCamera.context.obtainStyledDimensionPixel(R.attr.tutorialSaveCustomModeArrowMarginBottom, 0)

			tutorialManualCustomModeView?.findViewById<LinearLayout>(R.id.tutorial_custom_mode_container)?.let {
				(it.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = focusMarginBottom
			}
			tutorialManualCustomModeView?.findViewById<ImageView>(R.id.tutorial_custom_mode_arrow)?.let {
				(it.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = arrowMarginBottom
			}
			tutorialManualCustomModeView?.findViewById<ImageView>(R.id.tutorial_save_custom_mode_image)?.let {
				(it.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = focusIconMarginBottom
			}

			// Marked as shown so later saves skip the tutorial.
			settings.set("TutorialSaveManualCustomSettings", true)
			Log.d(TAG, "showManualCustomSettingsTutorial() - Save to shared preference")
		}
	}

	@AccessOnDependencyThread
	private fun showSavedToast(){
		// Show toast.
		onePlusCamera.showToast(R.string.manual_mode_custom_setting_saved)
	}

	override fun getSortingIndex(): Int {
        return sortingIndex
	}
	
	@AccessOnDependencyThread
	private fun syncCameraToFields(){
		// With no attached camera the maps keep their previous values for every key.
		if (!isCameraAttached) {
			return
		}
		exposureControlCamera?.let {
			// Compensation equal to the property default is stored as 0, the value
			// syncFieldsToCamera reads back as "use default".
			exposureCompensationMap[getCustomSettingsKey()] = if (getExposureCompensation(it) != ExposureControlCamera.PROP_EXPOSURE_COMPENSATION.defaultValue) getExposureCompensation(it) else 0

			// -1 marks "not manually set": a null value or one equal to the default both become
			// -1, so a real default can't be told apart from unset.
			sensitivityMap[getCustomSettingsKey()] = getRequestedSensitivity(it)?.takeUnless { it == ExposureControlCamera.PROP_REQUESTED_SENSITIVITY.defaultValue } ?: -1
			exposureTimeMap[getCustomSettingsKey()] = getRequestedExposureTime(it)?.takeUnless { it == ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME.defaultValue } ?: -1L
		}
		whiteBalanceControlCamera?.let {
			// Color temperature uses -1 as the unset sentinel, matching the check in
			// syncFieldsToCamera.
			colorTemperatureMap[getCustomSettingsKey()] = if (getRequestedColorTemperature(it) != WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue) getRequestedColorTemperature(it) else -1
		}
		focusControlCamera?.let {
			// NaN focus distance is stored as -1f because NaN never compares equal, so the later
			// "== -1f" check could not detect it.
			focusMap[getCustomSettingsKey()] = if (getRequestedFocusDistance(it).isNaN()) -1f else getRequestedFocusDistance(it)
		}

		Log.d(TAG, "syncCameraToFields() - Color temperature : ${colorTemperatureMap[getCustomSettingsKey()]}, exposure compensation : ${exposureCompensationMap[getCustomSettingsKey()]}" + ", exposure time : ${exposureTimeMap[getCustomSettingsKey()]}" +", focus : ${focusMap[getCustomSettingsKey()]}, sensitivity : ${sensitivityMap[getCustomSettingsKey()]}")

	}

	@AccessOnDependencyThread
	private fun syncFieldsToCamera() {
		// Nothing is pushed to the camera until it is attached, so the maps may run ahead of it.
		if (!isCameraAttached) {
			return
		}

		Log.d(TAG, "syncFieldsToCamera() - Start")

		// Set before any property is written and never cleared in this method.
		isSyncFieldToCamera = true

		exposureControlCamera?.let {
			// Exposure compensation
			var exposureCompensation =
				(if (exposureCompensationMap[getCustomSettingsKey()].takeIf { it != 0 } != null) exposureCompensationMap[getCustomSettingsKey()]
				else ExposureControlCamera.PROP_EXPOSURE_COMPENSATION.defaultValue)
					?: (ExposureControlCamera.PROP_EXPOSURE_COMPENSATION.defaultValue as Int)

			// Exposure compensation is not applied when both sensitivity and exposure time are set
			if (sensitivityMap[getCustomSettingsKey()] != -1 && exposureTimeMap[getCustomSettingsKey()] != -1L){
				exposureCompensation = ExposureControlCamera.PROP_EXPOSURE_COMPENSATION.defaultValue as Int
			}

			setExposureCompensation(it, exposureCompensation)

			// Sensitivity
			val sensitivityValue = (if (sensitivityMap[getCustomSettingsKey()].takeIf { it != -1 } != null) sensitivityMap[getCustomSettingsKey()] else ExposureControlCamera.PROP_REQUESTED_SENSITIVITY.defaultValue)
			setRequestedSensitivity(it, sensitivityValue)

			// Exposure time
			val exposureTimeValue = if (exposureTimeMap[getCustomSettingsKey()].takeIf { it != -1L } != null) exposureTimeMap[getCustomSettingsKey()] else ExposureControlCamera.PROP_REQUESTED_EXPOSURE_TIME.defaultValue
			setRequestedExposureTime(it, exposureTimeValue )
		}

		whiteBalanceControlCamera?.let {
			// Color temperature
			var colorTemperature =
				(if (colorTemperatureMap[getCustomSettingsKey()].takeUnless { it == -1 } != null) colorTemperatureMap[getCustomSettingsKey()]
				else WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue)
					?: // Use default color temperature
					(WhiteBalanceControlCamera.PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue as Int)

			setRequestedColorTemperature(it, colorTemperature)
		}

		focusControlCamera?.let {
			// A missing entry yields null here and is replaced by the property default below.
			val focusDistance = if (focusMap[getCustomSettingsKey()] == -1f)  FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE.defaultValue else focusMap[getCustomSettingsKey()]
			setRequestedFocusDistance(it, (focusDistance ?: FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE.defaultValue as Float))
		}
		Log.d(TAG, "syncFieldsToCamera() - Finish")
	}
}
