package com.ixlalor.camera.capturemode

import android.view.View
import android.view.ViewStub
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.getCaptureState
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.getZoom
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.setZoom
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.SimpleFilterPanelItem
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.getUiState
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.camera.ui.setSelectedItem
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

class VideoCaptureMode(
): AbstractVideoCaptureMode<NormalCamcorder>(), BuiltInCaptureMode {

    // Private static constants.
    companion object {
        /** Suggestion hint show duration */
        private val FEATURE_SHOW_VIDEO_BOKEN_SUGGESTION_DURATION = Feature.create("VideoCaptureMode.ShowVideoBokenSuggestionDuration")
    }

    // Private properties.
	private var baseView: View? = null
	private var bokehCamcorder: BokehCamcorder? = null
	private var hdrCamcorder: HdrCamcorder? = null
	private var hisCamera: HyperImageStabilizationCamera? = null
	private var nightCamcorder: NightCamcorder? = null
	private var topHintPanel: TopHintPanel? = null
	private var videoBokenNotSupportHint: SimpleHint? = null
	private var videoBokenSuggestionHint: SimpleHint? = null
	private var zoomControl: ZoomControl? = null
	private var zoomSwitcher: ZoomSwitcher? = null
	/**
	 * Camera chosen by the last discrete zoom switch.
	 */
	private var zoomSwitcherTargetCamcorder: Camera? = null

	/** Handle to filter panel items setup */
	private var filterItemsSetupHandle: Handle? = null

	/** Supported filter ID mapping */
	private val supportedFilterId: CameraLensFacingMap<ArrayList<String>> = CameraLensFacingMap()

	/** Handle to the video bokeh hint in top hint panel */
	private var videoBokenHintHandle: Handle? = null

	/** Closes the video bokeh hints */
	private val closeVideoBokenHintOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(handler){
		// Each hint is closed and its field cleared, so the next show creates a fresh hint.
		videoBokenSuggestionHint?.apply {
			close()
			videoBokenSuggestionHint = null
		}
		videoBokenNotSupportHint?.apply {
			close()
			videoBokenNotSupportHint = null
		}
	}
	private val zoomSwitcherItemClickListener: ZoomSwitcherItemClickListener = ZoomSwitcherItemClickListener { item, forwardZoomFromDefault ->
		val factor = item.targetZoom
		// Items in the stabilization zoom range turn on hyper image stabilization instead of
		// applying their zoom factor.
		if (item.isHisEnableZoomRange)
		{
			setHisEnable(true)
		}
		else
		{
			setDiscreteZoomFactor(factor)
		}
	}

	/** Lens facing the filter panel items were set up for */
	private var filterPanelLensFacing: CameraInfo.LensFacing? = null

	/** Filter panel for video mode */
	var filterPanel: FilterPanel? = null

	/**
	 * Supported discrete zoom factors.
	 * */
	override val supportedDiscreteZoomFactors: List<Float> = VideoCaptureZoomSettings.VIDEO_DISCRETE_ZOOMS

	/**
	 * Set state of an internal property with given key for auto test only.
	 *
	 * @param key The key to identify property.
	 * @param value The value to set.
	 *
	 * @return Operation result for given state. [OperationResult.NONE] means there is no available property for given key.
	 * */
	@AccessOnDependencyThread
	override fun setStateForAutoTest(key: String, value: Any): OperationResult {
		// While the mode is not entering or entered, every key reports NONE.
		if (!isEnteringOrEntered) {
			return OperationResult.NONE
		}
		when (key) {
			"DigitalZoom" -> {
				if (value is Float) {
					// While the zoom control is opening or opened, this branch does nothing and
					// the call ends with NONE at the bottom.
					if (zoomControl?.getUiState() != ZoomControl.UIState.OPENING && zoomControl?.getUiState() != ZoomControl.UIState.OPENED) {
						if(zoomSwitcher != null) {
							zoomSwitcher?.items?.firstOrNull {
								// With a 0.01 tolerance, a value of 1.995 selects the item whose
								// target zoom is 2.0. If no item is that close, the result is
								// FAILED.
								isCloseTo(it.targetZoom, value, 0.01f)
							}?.let {
								setDiscreteZoomFactor(it.targetZoom)
								return OperationResult.SUCCEEDED
							} ?: return OperationResult.FAILED
						}
						return OperationResult.NONE
					}
				}
				else {
					Log.e(TAG, "setStateForAutoTest() - Type of value: $value is not ${Float.Companion}")
					return OperationResult.FAILED
				}
			}
			"IsHyperImageStabilizationEnabled" -> {
				if (value is Boolean) {
					// Each feature toggle needs an active preview. If the feature's camera is
					// missing, the result is FAILED rather than NONE.
					if (!isCameraPreviewActive) {
						Log.d(TAG, "setStateForAutoTest() - Preview is not active")
						return OperationResult.NONE
					}
					hisCamera?.apply {
						toggleHis(this, value)
					} ?: return OperationResult.FAILED
					return OperationResult.SUCCEEDED
				}
				else {
					Log.e(TAG, "setStateForAutoTest() - Type of value: $value is not ${Boolean.Companion}")
					return OperationResult.FAILED
				}
			}
			"IsVideoBokehEnabled" -> {
				if (value is Boolean) {
					if (!isCameraPreviewActive) {
						Log.d(TAG, "setStateForAutoTest() - Preview is not active")
						return OperationResult.NONE
					}
					bokehCamcorder?.apply {
						toggleVideoBokeh(this, value)
					} ?: return OperationResult.FAILED
					return OperationResult.SUCCEEDED
				}
				else {
					Log.e(TAG, "setStateForAutoTest() - Type of value: $value is not ${Boolean.Companion}")
					return OperationResult.FAILED
				}
			}
			"IsVideoHdrEnabled" -> {
				if (value is Boolean) {
					if (!isCameraPreviewActive) {
						Log.d(TAG, "setStateForAutoTest() - Preview is not active")
						return OperationResult.NONE
					}
					hdrCamcorder?.apply {
						toggleVideoHdr(this, value)
					} ?: return OperationResult.FAILED
					return OperationResult.SUCCEEDED
				}
				else {
					Log.e(TAG, "setStateForAutoTest() - Type of value: $value is not ${Boolean.Companion}")
					return OperationResult.FAILED
				}
			}
			"IsVideoNightEnabled" -> {
				if (value is Boolean) {
					if (!isCameraPreviewActive) {
						Log.d(TAG, "setStateForAutoTest() - Preview is not active")
						return OperationResult.NONE
					}
					nightCamcorder?.apply {
						toggleVideoNight(this, value)
					} ?: return OperationResult.FAILED
					return OperationResult.SUCCEEDED
				}
				else {
					Log.e(TAG, "setStateForAutoTest() - Type of value: $value is not ${Boolean.Companion}")
					return OperationResult.FAILED
				}
			}
		}
		return OperationResult.NONE
	}

	/**
	 * Setup filter panel according to current camera configuration.
	 *
	 * @param setupAgain Setup panel again.
	 * */
	@AccessOnDependencyThread private fun setupFilterPanel(setupAgain: Boolean = false) {
		camera?.apply {
			// Each facing keeps its own saved filter, and "Empty" is used when nothing is saved.
			val filterTag = if (camera?.isBackCamera == true) {
					settings.getString("Filter.Back", "Empty")
				}
				else {
					settings.getString("Filter.Front", "Empty")
				}
			setupFilterPanel(filterTag, setupAgain)
		}
	}

	/**
	 * Setup filter panel according to current camera configuration.
	 *
	 * @param initItem The ID of initial filter item to display.
	 * @param setupAgain Setup panel again.
	 * */
	@AccessOnDependencyThread private fun setupFilterPanel(initItem: String = "Empty", setupAgain: Boolean = false) {
		if (!isEnteringOrEntered) {
			return
		}

		// check camera and lens facing
		val camera = this.camera ?: return
		val facing = camera.lensFacing ?: return

		// check handle
		if (filterItemsSetupHandle.isValid()) {
			if (setupAgain) {
				Log.w(TAG, "setupFilterPanel() - Setup again")
				filterItemsSetupHandle = filterItemsSetupHandle.close()
			} else if (filterPanelLensFacing != facing) {
				Log.w(TAG, "setupFilterPanel() - Different camera lens facing, release items");
				filterItemsSetupHandle = filterItemsSetupHandle.close()
			} else {
				return
			}
		}

		// get supported filter ID
		val supportedFilterId = this.supportedFilterId.get(facing) ?: return;

		// setup filter panel
		val filterPanel = this.filterPanel ?: return
		val filterItems = arrayListOf<SimpleFilterPanelItem>()
		// The "Empty" item is always first and is the default choice.
		SimpleFilterPanelItem(onePlusCamera, "Empty", R.string.filter_none, R.drawable.filter_none).apply {
			isDefault = true
			filterItems.add(this)
		}
		for(id in supportedFilterId) {
			// IDs that are not listed below are dropped without notice.
			val item: SimpleFilterPanelItem? = when(id) {
				"Pop" -> SimpleFilterPanelItem(onePlusCamera, id, R.string.filter_pop, R.drawable.filter_video_pop)
				"Night" -> SimpleFilterPanelItem(onePlusCamera, id, R.string.filter_night, R.drawable.filter_video_night)
				"NightCity" -> SimpleFilterPanelItem(onePlusCamera, id, R.string.filter_night_city, R.drawable.filter_video_night_city)
				"NorthCalifornia" -> SimpleFilterPanelItem(onePlusCamera, id, R.string.filter_north_california, R.drawable.filter_video_north_california)
				"Yummy" -> SimpleFilterPanelItem(onePlusCamera, id, R.string.filter_tasty, R.drawable.filter_video_tasty)
				"Vintage" -> SimpleFilterPanelItem(onePlusCamera, id, R.string.filter_vintage, R.drawable.filter_video_vintage)
				"BlackWhite" -> SimpleFilterPanelItem(onePlusCamera, id, R.string.filter_black_white, R.drawable.filter_black_white)
				else -> null
			}
			item?.let {
				filterItems.add(it)
			}
		}
		// The panel is set up only when at least one real filter exists besides "Empty".
		if (filterItems.size > 1) {
			filterItemsSetupHandle = filterPanel.setup(filterItems).apply {
				// "Empty" is the panel's default, so only other tags need an explicit selection.
				if (initItem != "Empty") {
					Log.d(TAG, "setupFilterPanel() - Select initial item: $initItem")
					filterPanel.findItemByTag(initItem)?.let {
						filterPanel.setSelectedItem(it)
					}
					?: run {
						Log.e(TAG, "setupFilterPanel() - Cannot not find $initItem")
					}
				}
			}
		}
		// The facing is recorded even when no items were installed, which stops later calls from
		// trying again for the same facing.
		filterPanelLensFacing = facing
	}

	/**
	 * Setup UI
	 * */
	@AccessOnDependencyThread
	private fun setupUI() {
	    // check state
	    if (!isEnteringOrEntered) {
	        return
	    }
	    if (!isCaptureUILayoutReady) {
	        return
	    }

	    // The stub is inflated only once. Later calls reuse the stored base view and only refresh
	    // state.
	    if (baseView == null) {

	        // get base view
	        onePlusCamera.context.findViewById<ViewStub>(R.id.video_capture_mode)?.inflate()?.let {

	            // zoom control
				it.findViewById<ZoomSwitcher>(R.id.zoom_switcher)?.let { switcher ->
					zoomSwitcher = switcher
					switcher.setItemClickListener(zoomSwitcherItemClickListener)
				}

	            // store base view
	            baseView = it
	        }
	    }

		updateFilterActionItemEnablingState()
		updateZoomAdapter()
		// notify UI update
		scheduleUpdateUI(256L)
		show(baseView)
	}

	/**
	 * Apply given discrete zoom factor, either on the enabled bokeh camcorder or by switching to the target video camera.
	 *
	 * @param zoom Discrete zoom factor.
	 * @return Operation result.
	 * */
	@AccessOnDependencyThread
	private fun applyDiscreteZoomFactor(zoom: Float): OperationResult {
		if (!isEnteringOrEntered) {
			return OperationResult.FAILED
		}
		// Discrete zoom is refused unless the capture state is READY, for example while recording.
		if (videoCaptureController.getCaptureState() != VideoCaptureController.CaptureState.READY) {
			Log.w(TAG, "setDiscreteZoomFactor() - Video capture state is ${videoCaptureController.getCaptureState()}")
			return OperationResult.FAILED
		}

		// Zoom goes straight to the bokeh camcorder only when one exists and is enabled. Otherwise
		// the mode picks another video camera for the zoom, which needs the camera to be rebuilt.
		bokehCamcorder?.takeIf { it.isEnabled }?.apply {
			bokehCamcorder?.apply {
				// With a 0.001 tolerance, 2.0 and 2.0005 count as the same zoom, so the call
				// succeeds without touching the camera.
				if (isCloseTo(getZoom(), zoom, 0.001f)) {
					Log.v(TAG, "setDiscreteZoomFactor() - Same zoom: $zoom")
					return OperationResult.SUCCEEDED
				}
				Log.v(TAG, "setDiscreteZoomFactor() - Zoom: $zoom")
				// If the zoom cannot change while preview runs, preview is suspended and the zoom
				// is set inside that block. The mode may have exited during the suspension, so
				// entry state is checked again before setZoom.
				if(canSetDiscreteZoomWhenPreviewActive) {
					setZoom(zoom)
				} else {
					if (onePlusCamera.suspendCameraPreview {
						if (isEnteringOrEntered) {
							setZoom(zoom)
						}
						OperationResult.SUCCEEDED
					}.isInvalid()) {
						Log.e(TAG, "setDiscreteZoomFactor() - Failed to suspend camera preview")
						return OperationResult.FAILED
					}
				}
			} ?: run {
				Log.w(TAG, "setDiscreteZoomFactor() - No camera")
				return OperationResult.FAILED
			}
		} ?:
			run {
				// check camera state
				if (camera?.isMultiLenses == true) {
					return OperationResult.NONE
				}
				Log.v(TAG, "setDiscreteZoomFactor() - Zoom: $zoom")
				decideTargetVideoCamera(zoom)?.apply {
					// The target is stored before invalidateCamera runs under a suspended preview,
					// so the rebuilt camera can be chosen from it.
					zoomSwitcherTargetCamcorder = this
					onePlusCamera.suspendCameraPreview {
						this@VideoCaptureMode.invalidateCamera()
						OperationResult.SUCCEEDED
					} ?: run {
						Log.e(TAG, "setDiscreteZoomFactor() - No target camera find")
						return OperationResult.FAILED
					}
				} ?: run {
					Log.e(TAG, "setDiscreteZoomFactor() - No target camera find")
					return OperationResult.FAILED
				}
			}
		return OperationResult.SUCCEEDED
	}

	/**
	 * Show boken hint for not support
	 * */
	@AccessOnDependencyThread private fun showVideoBokenNotSupportHint() {
		videoBokenNotSupportHint = SimpleHint(onePlusCamera, Hint.Role.TEMPORARY, Hint.Priority.HIGH).apply {
			textResId = R.string.video_message_night_only_support_30fps
			topHintPanel?.run {
				// A hint is added to the top panel only while no video bokeh hint handle is held
				// there.
				if(videoBokenHintHandle.isInvalid()) {
					videoBokenHintHandle = addHint(this@apply)
				}
			}
			open(true)
			// The hint closes after the feature-configured duration, 3000 ms by default.
			closeVideoBokenHintOperation?.schedule(FEATURE_SHOW_VIDEO_BOKEN_SUGGESTION_DURATION.getLong(3000L))
		}
	}

	/**
	 * Show boken suggestion hint
	 * */
	@AccessOnDependencyThread private fun showVideoBokenSuggestionHint() {
		videoBokenSuggestionHint = SimpleHint(onePlusCamera, Hint.Role.TEMPORARY, Hint.Priority.HIGH).apply {
			textResId = R.string.video_message_bokeh_hint
			topHintPanel?.run {
				if(videoBokenHintHandle.isInvalid()) {
					videoBokenHintHandle = addHint(this@apply)
				}
			}
			open(true)
			closeVideoBokenHintOperation?.schedule(FEATURE_SHOW_VIDEO_BOKEN_SUGGESTION_DURATION.getLong(3000L))
		}
	}
}
