/*
 * Builds the camera settings screen from a preference XML and trims it to what the fragment
 * arguments say the device supports, removing unsupported categories and switches in
 * onPreferenceLoaded. Change and click listeners are attached there, and most of them log
 * analytics events through an EventTracker once one has been found. The selected back, front and
 * slow-motion video resolutions come first from saved state, then from the arguments, and are
 * updated from an activity result and written back in onSaveInstanceState. On attach it finds the
 * FileManager asynchronously and watches the storage list and the SD card's ready state, so the
 * save-to-SD-card switch is added or removed as storage comes and goes. onDetach removes those
 * callbacks, and the debug entries finish the hosting activity with restart flags in its result.
 */
package com.ixlalor.camera.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.NameNotFoundException
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.emptyIntArray
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.EventTracker
import com.ixlalor.camera.FeatureEditorActivity
import com.ixlalor.camera.R
import com.ixlalor.camera.fingerpint.FingerprintManager
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.io.Storage
import com.ixlalor.camera.io.findStorage
import com.ixlalor.camera.io.isReady
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.isInvalid
import com.ixlalor.camera.ui.FloatingButtonUI
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature

/**
 * Settings fragment.
 */
class SettingsFragment : AbstractSettingsFragment(R.xml.settings) {

	// Companion objects.
	companion object {
		/**
		 * Argument indicating whether tripod night capturing is supported or not.
		 */
		const val ARG_IS_TRIPOD_NIGHT_CAPTURE_SUPPORTED = "isTripodNightCaptureSupported"
		/**
		 * Argument indicating whether camera is in factory mode or not.
		 */
		const val ARG_IS_FACTORY_MODE = "isFactoryMode"
		/**
		 * Argument indicating whether camera is in debug mode or not.
		 */
		const val ARG_IS_DEBUG_MODE = "isDebugMode"
		const val ARG_BACK_VIDEO_RESOLUTION_SETTINGS_KEY = "backVideoResolutionSettingsKey"
		const val ARG_BACK_VIDEO_PREFERENCE = "backVideoPreference"
		/**
		 * Contains [Resolution] which selected for back video
		 */
		const val ARG_BACK_VIDEO_RESOLUTION = "backVideoResolution"
		/**
		 * Contains [IntArray] of supported back video bit rates.
		 */
		const val ARG_BACK_VIDEO_BITRATE_LIST = "backVideoBitRateList"
		/**
		 * Contains [ArrayList] of supported back video resolutions.
		 */
		const val ARG_BACK_VIDEO_RESOLUTION_LIST = "backVideoResolutionList"
		const val ARG_IS_VIDEO_SUPER_STABLE_ENABLED = "isVideoSuperStableEnabled"
		const val ARG_FRONT_VIDEO_RESOLUTION_SETTINGS_KEY = "frontVideoResolutionSettingsKey"
		const val ARG_FRONT_VIDEO_PREFERENCE = "frontVideoPreference"
		/**
		 * Contains [Resolution] which selected for front video
		 */
		const val ARG_FRONT_VIDEO_RESOLUTION = "frontVideoResolution"
		/**
		 * Contains [ArrayList] of supported front video resolutions.
		 */
		const val ARG_FRONT_VIDEO_RESOLUTION_LIST = "frontVideoResolutionList"
		const val ARG_BACK_SLOW_MOTION_RESOLUTION_SETTINGS_KEY = "backSlowMotionResolutionSettingsKey"
		const val ARG_BACK_SLOW_MOTION_PREFERENCE = "backSlowMotionPreference"
		/**
		 * Contains [Resolution] which selected for slow motion
		 */
		const val ARG_BACK_SLOW_MOTION_RESOLUTION = "backSlowMotionResolution"
		const val ARG_BACK_SLOW_MOTION_BITRATE_LIST = "backSlowMotionBitRateList"
		const val ARG_BACK_SLOW_MOTION_RESOLUTION_LIST = "backSlowMotionResolutionList"
		const val ARG_IS_VIDEO_HDR_SUPPORTED = "isVideoHdrSupported"
		const val ARG_IS_VIDEO_HDR_ENABLED = "isVideoHdrEnabled"
		/**
		 * Contains [Boolean].
		 */
		const val ARG_IS_AUTO_MACRO_SUPPORTED = "isAutoMacroSupported"

		const val ARG_CAMERA_LENS_FACING = "cameraLensFacing"
		/**
		 * Read by handleStorageMenuItem as a String; only the exact value "Slow-motion" changes
		 * anything, removing the SD card switch.
		 */
		const val ARG_VIDEO_CAPTURE_MODE = "videoCaptureMode"

		/**
		 * Indicate whether save media to removable storage is allowed or not.
		 */
		val FEATURE_IS_SAVE_TO_REMOVABLE_STORAGE_ALLOWED = Feature.create("SettingsFragment.IsSaveToRemovableStorageAllowed")

		// Private constants.
		private const val REQUEST_FEATURE_EDITOR = 1000
		/**
		 * Request code matched in onActivityResult to read the front, back and slow-motion
		 * resolutions from the returned intent. REQUEST_FEATURE_EDITOR is the other code handled
		 * there; any other code goes to the superclass.
		 */
		private const val REQUEST_VIDEO_RESOLUTION = 3000
		/**
		 * Bundle keys used by onSaveInstanceState and onCreate. They are separate from the ARG_*
		 * keys, so a restored selection can take priority over the initial arguments.
		 */
		private const val STATE_SELECTED_BACK_VIDEO_RESOLUTION = "selectedBackVideoResolution"
		private const val STATE_SELECTED_FRONT_VIDEO_RESOLUTION = "selectedFrontVideoResolution"
		private const val STATE_SELECTED_BACK_SLOW_MOTION_RESOLUTION = "selectedBackSlowMotionResolution"
		private const val SHOW_SLOW_MOTION_IN_VIDEO_PREFERENCE = false

	}

	// Private fields.
	private var cameraStoragePreference: SwitchPreference? = null
	/**
	 * Filled asynchronously in onAttach. Every logging call uses ?., so an event raised before the
	 * lookup completes is not logged.
	 */
	internal var eventTracker: EventTracker? = null
	/**
	 * Set by the component lookup in onAttach and cleared in onDetach. While it is null,
	 * handleStorageMenuItem finds no SD card and treats the device as having a single storage.
	 */
	private var fileManager:FileManager? = null
	/**
	 * Kept so handleStorageMenuItem can add or remove the SD card switch later. It stays null
	 * until onPreferenceLoaded finds the "General" category, and until then storage updates change
	 * nothing on screen.
	 */
	private var generalCategory:PreferenceCategory? = null
	private var saveLocationPreference: Preference? = null
	/**
	 * All three start as Resolution.INVALID. onCreate fills them from saved state, then from the
	 * arguments for any still invalid, and onActivityResult replaces them only with valid results,
	 * so INVALID means nothing has been selected yet.
	 */
	private var selectedBackSlowMotionResolution = Resolution.INVALID
	private var selectedBackVideoResolution = Resolution.INVALID
	private var selectedFrontVideoResolution = Resolution.INVALID
	// Callback for storage is ready change
	private val storageIsReadyChangeCB = (PropertyChangedCallback<Boolean> { sender, _, _ ->
		handleStorageMenuItem()
	})
	// Callback for storage volume change
	private val storageVolumeListChangeCB = (PropertyChangedCallback<List<Storage>> { sender, _, e ->
		// remove callback for all pre-existing removable storages
		e.oldValue.forEach {
			// Unregisters from every storage in the old list, including ones that never had the
			// callback, so a card that has disappeared no longer drives the switch.
			it.removeCallback(Storage.PROP_IS_READY, storageIsReadyChangeCB)
		}
		// register callback for new found storage
		val removableStorage = e.newValue.find { it.type == Storage.Type.SD_CARD }
		// Only the first SD card in the new list is watched, and the menu is refreshed only when
		// its ready state changes. With no card, the elvis branch refreshes at once. Example: the
		// list goes from [internal, SD] to [internal], the callback is removed from both entries,
		// find returns null and handleStorageMenuItem runs.
		removableStorage?.addCallback(Storage.PROP_IS_READY, storageIsReadyChangeCB) ?: handleStorageMenuItem()
	})

	/**
	 * Decides whether the SD card switch belongs in the General category. It is removed when the
	 * feature flag is off, when no SD card is ready, or when the capture mode is "Slow-motion". It
	 * is added only when a ready card exists and the switch is not already present. Called from
	 * onAttach after FileManager is found and from both storage callbacks.
	 */
	@AccessOnDependencyThread
	private fun handleStorageMenuItem() {
		// update menu items when there is change
		if (FEATURE_IS_SAVE_TO_REMOVABLE_STORAGE_ALLOWED.isFalse) {
			// single storage device, just a switch
			cameraStoragePreference?.let { generalCategory?.removePreference(it) }
			// Returning here skips the checked-state sync at the end, which only matters while the
			// switch is shown.
			return
		} else {

			// fileManager may still be null; then removableStorage is null and the code falls
			// through to removing the switch.
			val removableStorage = fileManager?.findStorage(Storage.Type.SD_CARD)
			if (removableStorage?.isReady == true) {
				// dual storage available
				val needAdd = generalCategory?.findPreference<Preference>(getString(R.string.settings_key_save_media_to_sd_card)) == null
				// Looking the switch up by key first keeps addPreference from adding one that is
				// already there, so repeated storage events do not duplicate it.
				when {
					needAdd -> cameraStoragePreference?.let { generalCategory?.addPreference(it) }
					else -> Unit
				}
			} else {
				// single storage device, just a switch
				cameraStoragePreference?.let { generalCategory?.removePreference(it) }
			}

			// Don't save to sdcard during slow motion recording
			val captureMode = arguments?.getString(ARG_VIDEO_CAPTURE_MODE)
			// This check runs after the add branch, so in slow-motion mode the switch ends up
			// removed even when a ready card exists.
			if (captureMode != null) {
				when (captureMode) {
					"Slow-motion" -> {
						cameraStoragePreference?.let { generalCategory?.removePreference(it) }
					}
				}
			}
		}
		// update switch's state
		preferenceScreen?.sharedPreferences?.let {
			// Re-reads the stored value, with false as the default, so a switch that was re-added
			// shows the saved choice rather than its last on-screen state.
			cameraStoragePreference?.isChecked = it.getBoolean(getString(R.string.settings_key_save_media_to_sd_card), false)
		}
	}

	// Called when got activity result from specific activity.
	@AccessOnDependencyThread
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// Each branch acts only on RESULT_OK with a non-null intent; a cancelled result leaves the
		// selections and the activity untouched.
		when (requestCode) {
			REQUEST_FEATURE_EDITOR -> {
				if (resultCode == Activity.RESULT_OK && data != null) {
					// restart if needed
					if (data.getBooleanExtra("isRestartingProcessNeeded", false)) {
						// Passes the feature editor's restart request on through this fragment's
						// activity and finishes it, so whoever opened the settings screen receives
						// the same isRestartingProcessNeeded flag.
						activity?.let { activity->
							val resultIntent = Intent()
							resultIntent.putExtra("isRestartingProcessNeeded", true)
							activity.setResult(Activity.RESULT_OK, resultIntent)
							activity.finish()
						}
					}
				}
			}
			REQUEST_VIDEO_RESOLUTION -> {
				if (resultCode == Activity.RESULT_OK && data != null) {
					// get front video resolution
					val frontVideoResolution = data.getParcelableExtra<Resolution?>("frontVideoResolution")
					// Each resolution is taken only if it is present and valid; a missing or
					// invalid extra keeps the previous selection. Example: an intent carrying only
					// backVideoResolution changes the back selection and leaves front and slow
					// motion as they were.
					if (frontVideoResolution?.isValid == true)
						this.selectedFrontVideoResolution = frontVideoResolution
					// get back video resolution
					val backVideoResolution = data.getParcelableExtra<Resolution?>("backVideoResolution")
					if (backVideoResolution?.isValid == true)
						this.selectedBackVideoResolution = backVideoResolution
					// get slow motion resolution
					val slowMotionResolution = data.getParcelableExtra<Resolution?>("slowMotionResolution")
					if (slowMotionResolution?.isValid == true)
						this.selectedBackSlowMotionResolution = slowMotionResolution
				}
			}
			else -> super.onActivityResult(requestCode, resultCode, data)
		}
	}

	// Called when detached from activity.
	@AccessOnDependencyThread
	override fun onDetach() {
		super.onDetach()
		// remove callback from selectable storages.
		fileManager?.let {
			// Undoes what onAttach registered before the reference is dropped, so storage changes
			// after detach do not touch the preferences.
			it.removeCallback(FileManager.PROP_EXTERNAL_STORAGE_LIST, this.storageVolumeListChangeCB)
			// Only the SD card found now is unregistered. A card watched earlier had its callback
			// removed by the list callback when it left the list.
			it.findStorage(Storage.Type.SD_CARD)?.removeCallback(Storage.PROP_IS_READY, storageIsReadyChangeCB)
			fileManager = null
		}
	}

	// Called when attached to activity.
	@AccessOnDependencyThread
	override fun onAttach(activity: Activity) {
		super.onAttach(activity)
		// get EventTracker
		if (this.eventTracker == null) {
			// The tracker is looked up only if an earlier attach has not found it already. The
			// lambda may run after onAttach returns, so eventTracker can stay null for a while.
			CameraApp.current().findComponent(DispatcherPriority.DEFAULT) { event: EventTracker? ->
				this.eventTracker = event
			}
		}
		// get FileManager
		CameraApp.current().findComponent(DispatcherPriority.DEFAULT) { fileManager: FileManager ->
			this.fileManager = fileManager
			// add callback to selectable storages
			fileManager.addCallback(FileManager.PROP_EXTERNAL_STORAGE_LIST, storageVolumeListChangeCB)
			// Runs once the FileManager is known, so the switch reflects the current storage
			// before any change event. If preferences are not loaded yet, generalCategory and
			// cameraStoragePreference are null and this call changes nothing.
			handleStorageMenuItem()
		}
	}

	// Called when creating fragment.
	@AccessOnDependencyThread
	override fun onCreate(savedInstanceState: Bundle?) {
		// call super
		super.onCreate(savedInstanceState)
		// data from saved state
		if (savedInstanceState != null) {
			// Saved state comes first. A value is replaced by its argument below only if it was
			// missing here and fell back to INVALID.
			this.selectedBackSlowMotionResolution = savedInstanceState.getParcelable(STATE_SELECTED_BACK_SLOW_MOTION_RESOLUTION) ?: Resolution.INVALID
			this.selectedBackVideoResolution = savedInstanceState.getParcelable(STATE_SELECTED_BACK_VIDEO_RESOLUTION) ?: Resolution.INVALID
			this.selectedFrontVideoResolution = savedInstanceState.getParcelable(STATE_SELECTED_FRONT_VIDEO_RESOLUTION) ?: Resolution.INVALID
		}
		// keep selected resolution from initial arguments
		val arguments = this.arguments
		if (arguments != null) {
			// Example: after a rotation the saved back video resolution is valid, so
			// ARG_BACK_VIDEO_RESOLUTION is ignored. On first creation there is no saved state, so
			// all three values come from the arguments.
			if (this.selectedBackSlowMotionResolution.isInvalid)
				this.selectedBackSlowMotionResolution = arguments.getParcelable(ARG_BACK_SLOW_MOTION_RESOLUTION) ?: Resolution.INVALID
			if (this.selectedBackVideoResolution.isInvalid)
				this.selectedBackVideoResolution = arguments.getParcelable(ARG_BACK_VIDEO_RESOLUTION) ?: Resolution.INVALID
			if (this.selectedFrontVideoResolution.isInvalid)
				this.selectedFrontVideoResolution = arguments.getParcelable(ARG_FRONT_VIDEO_RESOLUTION) ?: Resolution.INVALID
		}
	}

	// Called when creating view
	@AccessOnDependencyThread
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// call super
		val view = super.onCreateView(inflater, container, savedInstanceState)
		// disable animation on list view to make switch animation smoothly and avoid flashing
		listView?.itemAnimator = null
		// complete
		return view
	}

	// Called when destroying fragment.
	@AccessOnDependencyThread
	override fun onDestroy() {
		// call super
		super.onDestroy()
	}

	// Called when preference loaded.
	@AccessOnDependencyThread
	override fun onPreferenceLoaded(preferenceScreen: PreferenceScreen) {
		// call super
		super.onPreferenceLoaded(preferenceScreen)
		// get arguments
		val arguments = arguments
		// setup scene preference category
		val photoCategory = preferenceScreen.findPreference<Preference>("Photo") as? PreferenceCategory
		// Categories are looked up by their XML key and cast with as?, so a missing or differently
		// typed category skips its whole setup.
		if (photoCategory != null) {
			// [a.]scene detection
			photoCategory.findPreference<Preference>("IsSmartSceneRecognitionEnabled")?.let { sceneDetection->
				sceneDetection.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
					(newValue as? Boolean)?.let {
						// log event
						val event = Bundle()
						// The logged value is EventTracker.Enabled.ON or OFF, depending on the new
						// switch state, and is sent under the "Camera.Settings" event name.
						event.putInt("scene_detection",
							(if (it) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
						eventTracker?.logEvent("Camera.Settings", event)
					}
					// Returning true lets the preference store the new value; the listener only
					// watches the change.
					true
				}
			}
			// [b.]ultrashot hdr
			photoCategory.findPreference<Preference>(getString(R.string.settings_key_is_hdr_enabled))?.let { ultrashotHDR->
				ultrashotHDR.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
					(newValue as? Boolean)?.let {
						// log event
						val event = Bundle()
						event.putInt("Ultrashot_hdr",
							(if (it) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
						eventTracker?.logEvent("Camera.Settings", event)
					}
					true
				}
			}
			// [c.]smart scene enhancement
			photoCategory.findPreference<Preference>(getString(R.string.settings_key_is_smart_scene_recognition_enabled))?.let { smartSceneEnhancement->
				smartSceneEnhancement.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
					(newValue as? Boolean)?.let {
						if (it)
							// The toast appears only when the option is turned on; turning it off
							// is silent.
							Toast.makeText(activity, R.string.settings_smart_scene_enhancement_toast, Toast.LENGTH_SHORT).show()
					}
					true
				}
				if (FloatingButtonUI.FEATURE_ENABLE_SMART_SCENE_ENHANCEMENT.isFalse)
					// Removed after its listener is set whenever the smart scene enhancement
					// feature flag is off.
					photoCategory.removePreference(smartSceneEnhancement)
			}
			// [d.]actions
			photoCategory.findPreference<Preference>(getString(R.string.settings_key_capture_button_long_press_behavior))?.let { action->
				action.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
					val value = newValue as? String
					if (value != null) {
						resources.getStringArray(R.array.settings_capture_button_long_press_behavior_entry_values)?.let { linkedArray->
							// log event
							val event = Bundle()
							// Logs the index of the chosen value in the entry-values array, or -1
							// if the value is not in it. Example: choosing the second entry value
							// logs 1.
							event.putInt("Longpress_shutter",
								linkedArray.indexOf(value))
							eventTracker?.logEvent("Camera.Settings", event)
						}
					}
					true
				}
			}
			// [e.]macro photo
			photoCategory.findPreference<Preference>(getString(R.string.settings_key_is_auto_macro_enabled))?.let { autoMacro ->
				// remove if feature not supported
				if (arguments != null && !arguments.getBoolean(ARG_IS_AUTO_MACRO_SUPPORTED))
					// Removed only when arguments exist and report auto macro as unsupported. With
					// no arguments at all, the option stays.
					photoCategory.removePreference(autoMacro)
			}
		}
		// [f.] setup video category
		val videoCategory = preferenceScreen.findPreference<Preference>("Video") as? PreferenceCategory
		if (videoCategory != null) {
			// data
			var supportedBackVideoBitRates:IntArray = emptyIntArray()
			val supportedBackVideoResolutions = ArrayList<Resolution>()
			// setup back video
			val supportsBackVideoResolutions:Boolean
			if (arguments != null) {
				// get data from arguments
				supportedBackVideoBitRates = arguments.getIntArray(ARG_BACK_VIDEO_BITRATE_LIST) ?: emptyIntArray()
				// Back resolutions count as supported only with a valid selection, a non-empty
				// list and one bit rate per resolution. Example: three resolutions with two bit
				// rates gives false, even though a resolution is selected.
				supportedBackVideoResolutions.addAll(arguments.getParcelableArrayList<Resolution>(ARG_BACK_VIDEO_RESOLUTION_LIST) ?: emptyList())
				// decide whether back video resolutions are available
				supportsBackVideoResolutions = (this.selectedBackVideoResolution.isValid && supportedBackVideoResolutions.isNotEmpty() && supportedBackVideoResolutions.size == supportedBackVideoBitRates.size)
			} else
				supportsBackVideoResolutions = false
			// setup front video
			val supportedFrontVideoResolutions = ArrayList<Resolution>()
			val supportsFrontVideoResolutions:Boolean
			// Front resolutions need a valid selection and more than one entry; with a single
			// front resolution there is nothing to pick.
			if (arguments != null) {
				// get data from arguments
				supportedFrontVideoResolutions.addAll(arguments.getParcelableArrayList<Resolution>(ARG_FRONT_VIDEO_RESOLUTION_LIST) ?: emptyList())
				// decide whether front video resolutions are selectable
				supportsFrontVideoResolutions = (this.selectedFrontVideoResolution.isValid && supportedFrontVideoResolutions.size > 1)
			} else
				supportsFrontVideoResolutions = false
			// [Focus tracking]
			videoCategory.findPreference<Preference>(getString(R.string.settings_key_is_video_object_tracking_enabled))?.let { focusTracking->
				focusTracking.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
					(newValue as? Boolean)?.let {
						// log event
						val event = Bundle()
						event.putInt("Focus_tracking",
							(if (it) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
						eventTracker?.logEvent("Camera.Settings", event)
					}
					true
				}
				if (ObjectTrackingCamera.FEATURE_IS_ENABLED.isFalse)
					// Focus tracking is removed when the object-tracking feature flag is off,
					// after its logging listener has been set.
					videoCategory.removePreference(focusTracking)
			}
			// [HEVC/H.265]
			videoCategory.findPreference<Preference>(getString(R.string.settings_key_is_hevc_enabled))?.let { hevc->
				if (Camcorder.FEATURE_ENABLE_HEVC.isFalse)
					// HEVC is shown only while the camcorder HEVC feature flag is on.
					videoCategory.removePreference(hevc)
			}
			// remove if not supported
			when {
				// The whole Video category is removed when neither back nor front resolutions are
				// selectable, including the focus tracking and HEVC switches that passed their own
				// feature checks.
				!supportsBackVideoResolutions && !supportsFrontVideoResolutions -> preferenceScreen.removePreference(videoCategory)
			}
		}
		// setup custom modes
		preferenceScreen.findPreference<Preference>("CustomModes")?.let { customModes->
			customModes.onPreferenceClickListener = Preference.OnPreferenceClickListener {
				// Opens custom modes only when the hosting activity's intent carries
				// builtInCaptureModeIdList, and passes that list on unchanged. Without it the
				// click is still consumed and nothing opens.
				activity?.intent?.extras?.getStringArray("builtInCaptureModeIdList")?.let { builtInIdList->
					Intent(activity, CustomModesActivity::class.java).let { customIntent ->
						customIntent.putExtra("builtInCaptureModeIdList", builtInIdList)
						startActivityForResult(customIntent, Activity.RESULT_OK)
					}
				}
				true
			}
		}
		// setup night shot shortcut for tripod
		(preferenceScreen.findPreference<Preference>("Night") as? PreferenceCategory)?.let { nightShot->
			// [a.]tripod night capturing
			nightShot.findPreference<Preference>(getString(R.string.settings_key_is_tripod_night_capturing_enabled))?.let { tripodNightMode->
				tripodNightMode.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
					(newValue as? Boolean)?.let {
						// log event
						val event = Bundle()
						event.putInt("tripod_long",
							(if (it) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
						eventTracker?.logEvent("Camera.Settings", event)
					}
					true
				}
			}
			// remove if feature not supported
			if (arguments?.let { !it.getBoolean(ARG_IS_TRIPOD_NIGHT_CAPTURE_SUPPORTED) } ?: false) {
				// The Night category and its divider are removed only when the arguments report
				// tripod night capture as unsupported. With no arguments, the let yields null, ?:
				// false applies and both stay.
				preferenceScreen.removePreference(nightShot)
				preferenceScreen.findPreference<Preference>("NightDivider")?.let { preferenceScreen.removePreference(it) }
			}
		}
		// setup general category
		val generalCategory = preferenceScreen.findPreference<Preference>("General") as? PreferenceCategory
		if (generalCategory != null) {
			// Stored for the later storage updates done by handleStorageMenuItem.
			this.generalCategory = generalCategory
			// [save location]
			generalCategory.findPreference<Preference>(getString(R.string.settings_key_save_location))?.let {
				it.onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
					// [save location equals checked] -> [show dialog to remind user to open location] -> [OK: open location settings] [CANCEL: exit the dialog does nothing]
					if(it is SwitchPreference && it.isChecked){
						// The location reminder appears only when the switch reads as checked
						// inside the click listener and the system reports location services off.
						// OK opens the system location settings, cancel only closes the dialog,
						// and setCancelable(false) requires pressing one of the two.
						when(val lm = it.context.getSystemService(Context.LOCATION_SERVICE)){
							is LocationManager -> {
								when{
									!lm.isLocationEnabled -> {
										when(val builder = AlertDialog.Builder(it.context)
											.setTitle(R.string.location_hint_title)
											.setMessage(R.string.location_hint_description)
											.setPositiveButton(android.R.string.ok) { _, _ ->
												startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_OK)
											}
											.setNegativeButton(R.string.location_hint_cancel){ _, _ ->
											}
											.setCancelable(false)
											.create()){
											else -> builder.show()
										}
									}
									else ->{}
								}
							}
							else -> {}
						}
					}
					// Returning true marks the click as handled in every case, whether or not a
					// dialog was shown.
					true
				}
				saveLocationPreference = it
			}
			// [a.]ultra wide angle distortion correction
			generalCategory.findPreference<Preference>("IsDistortionCorrectionEnabled")?.let { distortionCorrection->
				distortionCorrection.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
					(newValue as? Boolean)?.let {
						// log event
						val event = Bundle()
						event.putInt("ultrawide_correction",
							(if (it) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
						eventTracker?.logEvent("Camera.Settings", event)
					}
					true
				}
			}
			// [b.]fingerprint long press to take photo
			generalCategory.findPreference<Preference>(getString(R.string.settings_key_fingerprint_long_press_to_take_photo))?.apply {
				// The fingerprint and SD card switches log from click listeners rather than change
				// listeners. They read isChecked when clicked and use their own event names
				// instead of "Camera.Settings".
				this.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
					val result = (preference as? SwitchPreference)?.let {
						it.isChecked.let { switch ->
							// log event
							val event = Bundle()
							event.putInt("fingerprint_long_press_to_take_photo",
									(if (switch) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
							eventTracker?.logEvent("fingerprint_long_press_to_take_photo", event)
						}
					}
					true
				}
				if (FingerprintManager.FEATURE_IS_FINGERPRINT_ENABLED.isFalse)
					// Removed from General when the fingerprint feature flag is off.
					generalCategory.removePreference(this)
			}
			//  if support SD card system, add switch to store captured images into SD card
			cameraStoragePreference = generalCategory.findPreference<Preference>(getString(R.string.settings_key_save_media_to_sd_card)) as? SwitchPreference
			// The switch is kept here whether or not it stays in the category;
			// handleStorageMenuItem later removes or re-adds this same instance.
			cameraStoragePreference?.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
				val result = (preference as? SwitchPreference)?.apply {
					this.isChecked.let { switch ->
						// log event
						val event = Bundle()
						event.putInt("Camera_Storage_to_SD_Card",
								(if (switch) EventTracker.Enabled.ON else EventTracker.Enabled.OFF).value)
						eventTracker?.logEvent("Camera_Storage_to_SD_Card", event)
					}
				}
				true
			}
		}
		// setup watermark preference screen
		(preferenceScreen.findPreference<Preference>("WatermarkPreferenceScreen") as? PreferenceScreen)?.apply {
			this.summary = when {
				// The summary is chosen by comparing the current hardware platform with
				// HardwarePlatform.SM8250; at or above it, the _8250 string is used.
				HardwarePlatform.current >= HardwarePlatform.SM8250 -> getString(R.string.settings_watermark_summary_8250)
				else -> getString(R.string.settings_watermark_summary)
			}
		}
		// setup about preference screen
		(preferenceScreen.findPreference<Preference>("AboutPreferenceScreen") as? PreferenceScreen)?.let {
			try {
				val packageName = context?.packageName
				val packageInfo = packageName?.let { name ->
					context?.packageManager?.getPackageInfo(name, 0)
				}
				// The version name comes from the package manager. A null context passes a null
				// version into the format string, and NameNotFoundException leaves the summary
				// unchanged.
				it.summary = getString(R.string.settings_about_version, packageInfo?.versionName)
			} catch (e: NameNotFoundException) {
				
			}
		}
		// hide debug category if not debug mode and factory mode
		var debugModeOrFactoryMode = false
		if (arguments != null) {
			// Debug entries are shown when factory mode or debug mode is set. With no arguments
			// both count as false, and the Debug category is removed.
			debugModeOrFactoryMode = arguments.getBoolean(ARG_IS_FACTORY_MODE) || arguments.getBoolean(ARG_IS_DEBUG_MODE)
		}
		(preferenceScreen.findPreference<Preference>("Debug") as? PreferenceCategory)?.let {
			if (!debugModeOrFactoryMode) {
				preferenceScreen.removePreference(it)
			}
		}
		// setup debug category
		if (debugModeOrFactoryMode){
			(preferenceScreen.findPreference<Preference>("Debug") as? PreferenceCategory)?.let {
				// [a.]edit features
				it.findPreference<Preference>("EditFeatures")?.let { editFeatures->
					editFeatures.onPreferenceClickListener = Preference.OnPreferenceClickListener {
						// The editor's result returns through onActivityResult under
						// REQUEST_FEATURE_EDITOR, which may finish this activity with a
						// process-restart flag.
						startActivityForResult(Intent(activity, FeatureEditorActivity::class.java), REQUEST_FEATURE_EDITOR)
						true
					}
				}
				// [b.]restart
				it.findPreference<Preference>("Restart")?.let { restart->
					restart.onPreferenceClickListener = Preference.OnPreferenceClickListener {
						activity?.let { activity ->
							val resultIntent = Intent()
							// Restart and RestartProcess differ only in the extra they put in the
							// result, isRestartingNeeded or isRestartingProcessNeeded. Both finish
							// the activity with RESULT_OK, so its caller decides what to restart.
							resultIntent.putExtra("isRestartingNeeded", true)
							activity.setResult(Activity.RESULT_OK, resultIntent)
							activity.finish()
						}
						true
					}
				}
				it.findPreference<Preference>("RestartProcess")?.let {restartProcess ->
					restartProcess.onPreferenceClickListener = Preference.OnPreferenceClickListener {
						activity?.let { activity->
							val resultIntent = Intent()
							resultIntent.putExtra("isRestartingProcessNeeded", true)
							activity.setResult(Activity.RESULT_OK, resultIntent)
							activity.finish()
						}
						true
					}
				}
			}
		}
	}

	// Called when saving instance state.
	@AccessOnDependencyThread
	override fun onSaveInstanceState(outState: Bundle) {
		// call super
		super.onSaveInstanceState(outState)
		// save states
		outState.putParcelable(STATE_SELECTED_BACK_SLOW_MOTION_RESOLUTION, this.selectedBackSlowMotionResolution)
		// Stored under the STATE_* keys so onCreate restores them ahead of the arguments; INVALID
		// is saved as well when nothing has been selected.
		outState.putParcelable(STATE_SELECTED_BACK_VIDEO_RESOLUTION, this.selectedBackVideoResolution)
		outState.putParcelable(STATE_SELECTED_FRONT_VIDEO_RESOLUTION, this.selectedFrontVideoResolution)
	}
}
