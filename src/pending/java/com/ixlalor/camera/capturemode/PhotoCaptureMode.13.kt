package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.hardware.RtbCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FaceBeautyCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.CountDownTimerActionItem
import com.ixlalor.camera.ui.actionpanel.DisabledFlashActionItem
import com.ixlalor.camera.ui.actionpanel.FaceBeautyLevelActionItem
import com.ixlalor.camera.ui.actionpanel.FlashModeActionItem
import com.ixlalor.camera.ui.actionpanel.MacroActionItem
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.ui.actionpanel.ResolutionActionItem
import com.ixlalor.camera.ui.actionpanel.ScreenFlashModeActionItem
import com.ixlalor.camera.ui.actionpanel.isEnabled
import com.ixlalor.camera.ui.actionpanel.isIconEnabled
import com.ixlalor.camera.ui.hint.FlashHint
import com.ixlalor.camera.ui.hint.HdrHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.LongExposurePhotoHint
import com.ixlalor.camera.ui.hint.MacroHint
import com.ixlalor.camera.ui.hint.MacroSuggestionHint
import com.ixlalor.camera.ui.hint.RecordingTimerHint
import com.ixlalor.camera.ui.hint.ScreenFlashHint
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.util.Feature
import com.ixlalor.util.SizeComparator
import com.ixlalor.util.Vibrator
import java.math.RoundingMode
import kotlin.math.roundToInt

class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode
{
	companion object
	{
		/**
		 * Notify auto feature is switched to wide camera in this capture mode.
		 */
		@AccessOnDependencyThread
		private val EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA = EventKey<AutoFeatureEventArgs>("AutoSwitchedToWideCamera", AutoFeatureEventArgs::class.java, PhotoCaptureMode::class.java)
		private val FEATURE_USE_FULL_SIZE_FRONT_CAMERA_ONLY = Feature.create("PhotoCaptureMode.UseFullSizeFrontCameraOnly")
		private val FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION = Feature.create("PhotoCaptureMode.UWFrontCameraAutoSwitchByRotation")
	}


	// List of action item
	private var fullSizePictureActionItem: FullSizePictureActionItem? = null
	/**
	 * Get camera to use for full-size picture mode.
	 */
	@AccessOnDependencyThread
	var fullSizePictureCamera: FullPictureSizeCamera? = null
			private set
	/**
	 * Get infrared camera.
	 */
	@AccessOnDependencyThread
	var infraredCamera: InfraredCamera? = null
		private set
	private var initialZoom = Float.NaN
	/**
	 * Get macro camera.
	 */
	@AccessOnDependencyThread
	var macroCamera: MacroCamera? = null
		private set
	private var macroActionItem: ActionItem<*>? = null
	/**
	 * Whether auto macro is enabled or not.
	 */
	@AccessOnDependencyThread
	var isAutoMacroEnabled: Boolean = false


	/**
	 * Get mono camera.
	 */
	@AccessOnDependencyThread
	private var monoCamera:MonoCamera? = null

	/**
	 * Primary action panel.
	 */
	@AccessOnDependencyThread
	var primaryActionPanel: PrimaryActionPanel? = null
		private set
	/**
	 * Current drag position of primary button.
	 */
	@AccessOnDependencyThread
	var primaryButtonCurrentDragX = 0f
		private set
	var primaryButtonCurrentDragY = 0f
		private set
	/**
	 * Get whether front ultra wide camera is used or not.
	 */
	@AccessOnDependencyThread
	var useFrontUltraWide: Boolean = false



	// The hint handle that canceled by UW front camera auto switch
	private var bottomHintPanelZoomCtrlReserveHandle: Handle? = null
	// The burst disabled toast handle.
	private var burstDisabledToastHandle: Handle? = null
	// Hint for picture count during burst.
	private var burstPictureCountHint: SimpleHint? = null
	private var burstPictureCountHintHandle: Handle? = null
	private var disableFlashModeActionItemHandle: Handle? = null
	// Handle for setup opened filter items when enter mega mode
	private var filterItemsSetupHandle: Handle? = null
	// The flash disabled toast handle.
	private var flashDisabledToastHandle: Handle? = null
	// The list of full size picture camera.
	private val fullSizePictureCameras = CameraLensFacingMap<HashSet<FullPictureSizeCamera>>(HashSet(),HashSet())
	// The full size picture disabled toast handle.
	private var fullSizePictureDisabledToastHandle: Handle? = null
	// The full size picture toast handle.
	private var fullSizePictureToastHandle: Handle? = null

	/**
	 * Get or set whether front camera will auto-switch by detected faces or not.
	 */
	@AccessOnDependencyThread
	var isFrontCameraAutoSwitchEnabledByFaces = false
	/**
	 * Get or set whether front camera will auto-switch by rotation or not.
	 */
	@AccessOnDependencyThread
	var isFrontCameraAutoSwitchEnabledByRotation = false
	// Whether UW front camera hint has shown or not.
	private var isUWFrontCameraHintEnabled = false
	private var macroSuggestionHandle: Handle? = null
	private var macroSuggestionPausedHandle: Handle? = null
	private var macroToastHandle: Handle? = null
	private var uwFrontCameraHintHandle: Handle? = null


	// Called when drag position of primary button changed.
	@AccessOnDependencyThread
	private fun onPrimaryButtonDragChanged(dragValues: FloatArray) {
		// Rounds each drag coordinate to two decimals with banker's rounding, e.g. 0.125 becomes
		// 0.12 and 0.135 becomes 0.14, so tiny jitter below 0.005 does not register as a new
		// position.
		this.primaryButtonCurrentDragX = dragValues[0].toBigDecimal().setScale(2, RoundingMode.HALF_EVEN).toFloat()
		this.primaryButtonCurrentDragY = dragValues[1].toBigDecimal().setScale(2, RoundingMode.HALF_EVEN).toFloat()

		this.updateQuickVideoElementsBehaviour()
	}

	// Called when picture captured.
	@AccessOnDependencyThread
	private fun onPictureCaptured(e: PhotoCaptureController.ImageCaptureEventArgs) {
		// Captures that arrive after the mode has started leaving are ignored, so the burst hint
		// is never touched once the mode is exiting.
		if (!this.isEnteringOrEntered ) return
		// check target picture count
		getPhotoCaptureController().get(PhotoCaptureController.PROP_TARGET_PICTURE_COUNT)?.also {targetPictureCountObj ->
			val targetPictureCount = targetPictureCountObj.toInt()
			// A target count of 0 or 1 is a single shot, so no counter hint is shown and no burst
			// vibration fires.
			if (targetPictureCount <= 1) return
			val pictureIndex = e.imageIndex
			// A negative index does not map to a position in the burst, so it is skipped rather
			// than shown as "00/N".
			if (pictureIndex < 0) return

			// The hint is assumed to exist whenever a burst is running; this throws if it is still
			// null.
			this.burstPictureCountHint!!.run {
				// The index is zero-based, so the third picture of ten reads "03/10"; only the
				// current number is zero-padded to two digits.
				setText(String.format("%02d/%d", pictureIndex + 1, targetPictureCount))
				// The hint opens once, on the first picture of the burst, and later captures only
				// update its text.
				if (pictureIndex == 0) open()
			}
			Vibrator.vibrate(this@PhotoCaptureMode.onePlusCamera.context, Vibrator.VIBRATE_SCENE_ID_BURST)
		}
	}


	@AccessOnDependencyThread
	override fun onPreparePrimaryActionItems(): MutableList<ActionItem<*>> {
		val camera = this.camera
		val actionItems = ArrayList<ActionItem<*>>()

		// Add capture timer action item
		actionItems.add(CountDownTimerActionItem(this.onePlusCamera))
		// Add flash action item
		this.camera?.asInterface(FlashCamera::class.java)?.run {
			val flashModeActionItem = FlashModeActionItem(this@PhotoCaptureMode.onePlusCamera,this)
			val macroCamera = this@PhotoCaptureMode.macroCamera
			// While the macro camera is the active camera and macro is on, the flash item stays in
			// the list but is disabled through a held handle; in every other case that handle is
			// released.
			if (camera == this && macroCamera != null
				&& (macroCamera as SimpleFeatureCamera).isEnabled) {
				// The handle is taken only while invalid, so rebuilding the panel repeatedly never
				// stacks several disable requests.
				if (this@PhotoCaptureMode.disableFlashModeActionItemHandle.isInvalid) this@PhotoCaptureMode.disableFlashModeActionItemHandle = this@PhotoCaptureMode.disableFlashModeActionItem()
			}
			else
				this@PhotoCaptureMode.disableFlashModeActionItemHandle.close()
			actionItems.add(flashModeActionItem)
		}?:run {
			// A back camera without flash support still gets a disabled flash item, which keeps
			// the panel layout the same across back cameras.
			if (camera != null && camera.isBackCamera) actionItems.add(DisabledFlashActionItem(onePlusCamera.context))
		}

		// Add macro action item
		if (camera?.lensFacing == CameraInfo.LensFacing.BACK) {
			this.macroCamera?.also {
				macroCamera->
				MacroActionItem(this.onePlusCamera, macroCamera, R.string.content_description_macro).also { macroActionItem ->
					macroActionItem.isEnabled = !this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera as SimpleFeatureCamera?)
							&& !this.isSimpleFeatureCameraEnabled(this.infraredCamera as SimpleFeatureCamera?)
							&& !this.isSimpleFeatureCameraEnabled(this.monoCamera as SimpleFeatureCamera?)
					actionItems.add(macroActionItem)
					// The reference is kept so macro state changes can update this item after the
					// list is built.
					this.macroActionItem = macroActionItem
				}
			}
		}

		// Add screen flash action item if needed
		this.camera?.asInterface(ScreenFlashCamera::class.java)?.apply{ actionItems.add(ScreenFlashModeActionItem(onePlusCamera, this)) }

		// Add beauty level action item if needed
		this.camera?.asInterface(FaceBeautyCamera::class.java)?.apply { actionItems.add(FaceBeautyLevelActionItem(onePlusCamera, this)) }

		// Add resolution action item
		actionItems.add(ResolutionActionItem(this.onePlusCamera, MediaType.PHOTO))

		// Add full-resolution action item
		this.fullSizePictureCameras.get(camera?.lensFacing)?.takeIf{ it.isNotEmpty() && (FEATURE_USE_FULL_SIZE_FRONT_CAMERA_ONLY.isFalse || (camera != null && camera.isBackCamera)) } ?. also{
			// Megapixels come from the largest supported size, e.g. 8000x6000 gives 48000000 /
			// 1E06 = 48, and 9248x6936 gives about 64.14, rounded to 64.
			val fullSizePicturePixelCount = this.decideTargetFullSizePictureCamera()?.supportedPictureSizes?.maxWithOrNull(SizeComparator.DEFAULT)?.let{ top ->
				(top.width * top.height / 1E06f).roundToInt() }
			// Any count other than 64, including null when no camera or sizes exist, uses the 48MP
			// description.
			val descriptionStrRes = when (fullSizePicturePixelCount) {
					64 -> R.string.content_description_64mp
					48 -> R.string.content_description_48mp
					else -> R.string.content_description_48mp
				}

			FullSizePictureActionItem(this.onePlusCamera, descriptionStrRes).also { fullSizePictureActionItem ->
				fullSizePictureActionItem.isFullSizePictureEnabled = this.isSimpleFeatureCameraEnabled(this.fullSizePictureCamera as SimpleFeatureCamera?)
				// Disable action item on specialized camera types.
				fullSizePictureActionItem.isIconEnabled = !this.isSimpleFeatureCameraEnabled(this.infraredCamera as SimpleFeatureCamera?)
						&& !this.isSimpleFeatureCameraEnabled(this.macroCamera as SimpleFeatureCamera?)
						&& !this.isSimpleFeatureCameraEnabled(this.monoCamera as SimpleFeatureCamera?)
				actionItems.add(fullSizePictureActionItem)
				this.fullSizePictureActionItem = fullSizePictureActionItem
			}
		}
		return actionItems
	}


	// Create list of top hints.
	@AccessOnDependencyThread
	override fun onPrepareTopHints(): MutableList<Hint> {
		val hints = ArrayList<Hint>()
		val onePlusCamera = this.onePlusCamera
		// Add flash Hint instance if needed
		this.camera?.also{
			currentCamera ->
			val priorItems = ArrayList<Hint>()
			// When the flag value is "flash", or when it is unset and so defaults to "flash", the
			// flash or screen-flash hint is passed to the HDR hint as a prior item.
			val isFlashPriority = FlashCamera.FEATURE_FLASH_HDR_PRIORITY.getString("flash") == "flash"

			// Back cameras use the hardware flash hint; every other facing uses the screen-flash
			// hint when the camera supports it.
			if (currentCamera.lensFacing == CameraInfo.LensFacing.BACK) {
				currentCamera.asInterface(FlashCamera::class.java)?.also { flashCamera ->
					FlashHint(onePlusCamera, Hint.Role.NORMAL, flashCamera).also{
						if (isFlashPriority)
							priorItems.add(it)
						hints.add(it)
					}
				}
			}
			else {
				currentCamera.asInterface(ScreenFlashCamera::class.java)?.also { screenFlashCamera ->
					ScreenFlashHint(onePlusCamera, Hint.Role.NORMAL, screenFlashCamera).also{
						if (isFlashPriority)
							priorItems.add(it)
						hints.add(it)
					}
				}
			}

			// Add HdrHint instance if needed
			currentCamera.asInterface(HdrCamera::class.java)?.also {
				hints.add(HdrHint(onePlusCamera, Hint.Role.NORMAL, it, priorItems))
			}
			// Add macro hint if needed
			this.macroCamera?.also { macroCamera ->
				// Add suggestion hint
				if (currentCamera.lensFacing == macroCamera.lensFacing) { hints.add(MacroSuggestionHint(onePlusCamera, macroCamera, R.string.macro_hint)) }
				// Add hint for macro feature
				hints.add(MacroHint(onePlusCamera, macroCamera).also{ if ((macroCamera as SimpleFeatureCamera).isEnabled) it.open() })
			}
			// Add slow shutter photo hint if needed
			hints.add(LongExposurePhotoHint(onePlusCamera, currentCamera))

			// Add RTB suggestion hints if needed.
			this.infraredCamera?.let { (it as Camera?)?.asInterface(RtbCamera::class.java)}?.also { infraredRtbCamera-> hints.add(OPRtbSuggestionHint(onePlusCamera, infraredRtbCamera)) }
			// The RTB suggestion hints are added only when the infrared or mono camera also works
			// as an RTB camera.
			this.monoCamera?.let { (it as Camera?)?.asInterface(RtbCamera::class.java) }?.also { monoRtbCamera-> hints.add(OPRtbSuggestionHint(onePlusCamera, monoRtbCamera))  }

			// Add recording time hint
			hints.add(RecordingTimerHint(this.onePlusCamera))
		}

		return hints
	}


	// Called when primary action panel found.
	@AccessOnDependencyThread
	override fun onPrimaryActionPanelFound(actionPanel: PrimaryActionPanel) {
		super.onPrimaryActionPanelFound(actionPanel)
		// A panel reported after the mode has stopped running is not stored, so no stale panel
		// reference remains.
		if (!this.isRunningOrInitializing)
			return
		this.primaryActionPanel = actionPanel
	}


	// Called when releasing resources of entering capture mode.
	@AccessOnDependencyThread
	override fun onReleaseEnteringResources(flags: Int) {
		// All feature modes are turned off before their handles are reset, so the next entry
		// starts with only the plain camera active.
		this.disableMacro()
		this.macroSuggestionHandle = this.macroSuggestionHandle.close()
		this.macroSuggestionPausedHandle = this.macroSuggestionPausedHandle.close()
		this.disableFullSizePicture()
		this.disableInfrared()
		this.disableMono()
		this.filterItemsSetupHandle = filterItemsSetupHandle.close()

		// Close the remain burst picture count hint.
		this.burstPictureCountHintHandle = this.burstPictureCountHintHandle.close()
		// The hint is assumed to exist here; closing it with false also clears any burst counter
		// that is still showing.
		this.burstPictureCountHint!!.close(false)

		// reset
		this.initialZoom = Float.NaN
		this.useFrontUltraWide = false
		// Auto-switch flags return to their defaults here, not to their last values; the rotation
		// switch follows the feature flag.
		this.isFrontCameraAutoSwitchEnabledByFaces = true
		this.isFrontCameraAutoSwitchEnabledByRotation = FEATURE_UW_FRONT_CAMERA_AUTO_SWITCH_BY_ROTATION.isTrue
		this.isUWFrontCameraHintEnabled = true
		// A pending rotation switch is cancelled, and listeners are then told that the auto switch
		// to the wide camera is off.
		this.getSwitchBetweenFrontCamerasByRotationOperation().cancel()
		this.raise(EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA, AutoFeatureEventArgs(false))
		this.uwFrontCameraHintHandle = this.uwFrontCameraHintHandle.close()
		this.bottomHintPanelZoomCtrlReserveHandle = this.bottomHintPanelZoomCtrlReserveHandle.close()

		this.burstDisabledToastHandle = this.burstDisabledToastHandle.close()
		this.flashDisabledToastHandle = this.flashDisabledToastHandle.close()
		this.fullSizePictureDisabledToastHandle = this.fullSizePictureDisabledToastHandle.close()
		this.fullSizePictureToastHandle = this.fullSizePictureToastHandle.close()
		this.macroToastHandle = this.macroToastHandle.close()
		this.scheduleUpdateUI(5120L)

		// The base class is called last, so its own cleanup runs after this mode has released
		// every handle it holds.
		super.onReleaseEnteringResources(flags)
	}


	// Reset temporary capture settings.
	@AccessOnDependencyThread
	override fun onResetTemporaryCaptureSettings() {
		super.onResetTemporaryCaptureSettings()
		// When the setting has never been saved, auto macro defaults to enabled.
		this.isAutoMacroEnabled = getSettings().getBoolean(this.getSettingsKeyIsAutoMacroEnabled(), true)
	}
}
