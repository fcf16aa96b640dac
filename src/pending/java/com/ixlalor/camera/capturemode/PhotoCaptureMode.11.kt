package com.ixlalor.camera.capturemode

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.IntentEventArgs
import com.ixlalor.base.Settings
import com.ixlalor.base.SettingsValueChangedEventArgs
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.calculateFovRatio
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.FloatingButtonUI
import com.ixlalor.camera.ui.ThumbnailIcon
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.hint.BottomHintPanel
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.smarthint.SuggestionHint
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import java.util.ArrayList
import java.util.Comparator
import java.util.HashSet

/**
 * Photo capture mode.
 */
class PhotoCaptureMode : AbstractPhotoCaptureMode(), BuiltInCaptureMode {

    /**
     * Hint suggesting the ultra-wide front camera.
     */
    inner class UWFrontCameraHint : SuggestionHint(onePlusCamera, Hint.Role.NORMAL, "UW Front Camera") {

        init {
            setCloseIcon(this@PhotoCaptureMode.getDrawable(R.drawable.icon_close))
            setCloseIconClickListener(CloseIconClickListener(this@UWFrontCameraHint))
            setBackgroundResId(R.drawable.smart_hint_toast_background)
            setIconResId(R.drawable.smart_hint_wide_selfie)
            setTextResId(R.string.smart_hint_try_wide_selfie)
            setHintClickListener(HintClickListener(this@UWFrontCameraHint))
        }
    }

    companion object {
        // Features
        private val FEATURE_USE_MULTI_LENSES: Feature = Feature.create("PhotoCaptureMode.UseMultiLenses")
        private val FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE: Feature = Feature.create("PhotoCaptureMode.UseMultiLensesInServiceMode")

        // Filter ordering
        internal val FILTER_ORDERING = listOf(
                FilterCamera.Filter.FILTER_ID_POP_ART,
                "afai4.light_lens.lens_10_96_cine_anamorphic_distortion", // Anamorphic
                "afai4.light_lens.lens_57_multicolour", // Colourful3
                "afai4.light_lens.lens_25_yellow_blue_tone_retro_50s", // Retro
                "afai4.light_lens.lens_55_multicolour", // Multicolour
                FilterCamera.Filter.FILTER_ID_CHARCOAL,
                "afai4.light_lens.lens_01_field", // Lens1
                FilterCamera.Filter.FILTER_ID_BNW,
                "afai4.light_lens.lens_13_70_egchan28_breeze", // Breeze
                "afai4.light_lens.lens_08_54_dayandnight", // DayAndNight
                "afai4.light_lens.lens_06_49_oldfilm", // OldFilm
                "afai4.light_lens.lens_22_yellow_tone_retro_50s", // RetroYellow
                "afai4.light_lens.lens_58_multi_exposure_double", // Double
                "afai4.light_lens.lens_19_bright1", // Bright
                "afai4.light_lens.lens_02_by_the_lake", // ByTheLake
                "afai4.light_lens.lens_07_55_blindwoman", // BlindWoman
                "afai4.light_lens.lens_12_65_firsttimeinunicorn", // FirstTimeInUnicorn
                FilterCamera.Filter.FILTER_ID_VIGNETTE,
                "afai4.light_lens.lens_16_crack", // Crack
                "afai4.light_lens.lens_14_logo", // Logo
                "afai4.light_lens.lens_60_multicolour" // Multicolour2
        )
        /**
         * Sorts by position in FILTER_ORDERING, so filters follow that list rather than
         * alphabetical order. An id missing from the list gets index -1 and would sort first; both
         * callers filter to listed ids before sorting, so this case never arises there.
         */
        private val FILTER_ID_COMPARATOR = Comparator<String> { lhs: String, rhs: String ->
            val lhsIndex = FILTER_ORDERING.indexOf(lhs)
            val rhsIndex = FILTER_ORDERING.indexOf(rhs)
            (lhsIndex - rhsIndex)
        }
    }

    // Private fields
    private var bottomHintPanel: BottomHintPanel? = null
    private var bottomHintPanelZoomCtrlReserveHandle: Handle? = null
    private var frontCameraZoomSwitcher: ZoomSwitcher? = null
    private lateinit var fullSizePictureCameras: CameraLensFacingMap<HashSet<FullPictureSizeCamera>>
    private var fullSizePictureSwitcher: ZoomSwitcher? = null
    private lateinit var infraredCameras: CameraLensFacingMap<InfraredCamera>
    private lateinit var monoCameras: CameraLensFacingMap<MonoCamera>
    private var macroFovRatio = 0.0f
    private var numberOfFrontCameras: Int = 0
    private lateinit var quickVideoRecordingDividerViews: ArrayList<View>
    private var quickVideoRecordingLockIconStroke: ImageView? = null
    private var quickVideoRecordingRippleLeft: ImageView? = null
    private var quickVideoRecordingRippleRight: ImageView? = null
    private var quickVideoRecordingSnapZoneView: View? = null
    private var quickVideoRecordingZoomSwitcher: ZoomSwitcher? = null
    private lateinit var quickVideoRecordingZoomSwitcherItem: ZoomSwitcherItem
    private lateinit var selectedCameras: CameraLensFacingMap<HashSet<Camera>>
    private lateinit var settingsEventHandler: EventHandler<SettingsValueChangedEventArgs>
    private lateinit var supportedFilterId: CameraLensFacingMap<ArrayList<String>>
    private lateinit var switcherItemClickListener: SwitcherItemClickListener
    private var tutorialDragLeftTextView: TextView? = null
    private var tutorialDragRightTextView : TextView? = null
    private var tutorialTextTranslation = 0
    private var tutorialUIContainer: ViewGroup? = null

    /**
     * Macro camera.
     * Null means not supported.
     */
    var macroCamera: MacroCamera? = null
        private set

    /**
     * Lock icon of quick video recording when capture UI layout is ready.
     */
    var quickVideoRecordingLockIcon: ImageView? = null
        private set

    /**
     * Thumbnail icon.
     */
    var thumbnailIcon: ThumbnailIcon? = null
        private set

    /**
     * Corner radius of tutorial images.
     */
    var tutorialImageCornerRadius: Int = 0
        private set

    /**
     * Hint recommending the ultra-wide front camera.
     */
    var uwFrontCameraHint: UWFrontCameraHint? = null
        private set

    /**
     * Zoom control.
     */
    var zoomControl: ZoomControl? = null
        private set

    // On capture UI layout ready
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // get quick video recording container
        onePlusCamera.context.findViewById<RelativeLayout>(R.id.lock_button_container)?.let {
            // get lock icon
            it.findViewById<ImageView>(R.id.lock_icon)?.let {
                quickVideoRecordingLockIcon = it
                // Registered for auto rotation so the icon follows device orientation, and the
                // same applies to the tutorial texts below.
                addAutoRotateView(it)
            }

            // get SnapZone view
            quickVideoRecordingSnapZoneView = it.findViewById(R.id.fake_snap_zone_view)

            // get lock icon stroke and ripples
            quickVideoRecordingLockIconStroke = it.findViewById(R.id.lock_icon_stroke)

            quickVideoRecordingRippleLeft = it.findViewById(R.id.ripple_left)

            quickVideoRecordingRippleRight = it.findViewById(R.id.ripple_right)
            it.findViewById<View>(R.id.lock_divider_6)?.let {
                // Dividers are added from 6 down to 1, so the list holds them in reverse numeric
                // order. Missing views are skipped and leave no gap.
                quickVideoRecordingDividerViews.add(it)
            }
            it.findViewById<View>(R.id.lock_divider_5)?.let {
                quickVideoRecordingDividerViews.add(it)
            }
            it.findViewById<View>(R.id.lock_divider_4)?.let {
                quickVideoRecordingDividerViews.add(it)
            }
            it.findViewById<View>(R.id.lock_divider_3)?.let {
                quickVideoRecordingDividerViews.add(it)
            }
            it.findViewById<View>(R.id.lock_divider_2)?.let {
                quickVideoRecordingDividerViews.add(it)
            }
            it.findViewById<View>(R.id.lock_divider_1)?.let {
                quickVideoRecordingDividerViews.add(it)
            }

            it.findViewById<TextView>(R.id.tutorial_quick_video_drag_left)?.let {
                tutorialDragLeftTextView = it
                addAutoRotateView(it)
            }
            it.findViewById<TextView>(R.id.tutorial_quick_video_drag_right)?.let {
                tutorialDragRightTextView = it
                addAutoRotateView(it)
            }
        }

        // get tutorial image corner radius
        tutorialImageCornerRadius = obtainStyledDimensionPixels(R.attr.tutorialContainerBackgroundRadius, 0)
        // Both dimensions default to 0 when the theme attribute is absent.
        tutorialTextTranslation = obtainStyledDimensionPixels(R.attr.tutorialQuickVideoTextTranslation, 0)

        // setup UI
        onePlusCamera.context.findViewById<ViewStub>(R.id.photo_capture_mode)?.let { playbackUIStub ->
            playbackUIStub.inflate()?.let { playbackUIView ->
                playbackUIView.findViewById<ZoomSwitcher>(R.id.zoom_switcher)?.let {
                    fullSizePictureSwitcher = it
                    it.itemClickListener = this@PhotoCaptureMode.switcherItemClickListener
                }
                playbackUIView.findViewById<ZoomSwitcher>(R.id.front_zoom_switcher)?.let {
                    frontCameraZoomSwitcher = it
                    it.itemClickListener = this@PhotoCaptureMode.switcherItemClickListener
                }
                playbackUIView.findViewById<ZoomSwitcher>(R.id.quick_video_zoom_switcher)?.let {
                    quickVideoRecordingZoomSwitcher = it
                    // quickVideoRecordingZoomSwitcherItem is lateinit and must be initialized
                    // before the capture UI layout is ready, or this line throws.
                    it.addItem(quickVideoRecordingZoomSwitcherItem)
                    it.selectItem(quickVideoRecordingZoomSwitcherItem)
                    val zoomControl = this.zoomControl
                    // Falls back to a tele zoom of 1.0 when no zoom control or zoom range is known
                    // yet.
                    it.setTeleZoom(zoomControl?.zoomAdapter?.zoomRange?.upper ?: 1.0f)
                    // The quick video switcher holds a single fixed item, so item clicks are
                    // turned off.
                    it.itemClickListener = null
                }
                // Schedules a UI update once the stub is inflated, so the switchers reflect the
                // current state.
                scheduleUpdateUI(1792L)
            }
        }
        tutorialUIContainer = onePlusCamera.context.findViewById<ViewGroup>(R.id.tutorial_ui_container)

        // find components
        this[Component.PROP_OWNER].findComponent(
                DispatcherPriority.DEFAULT,
                BottomHintPanel::class.java,
                ComponentSearchCallback<BottomHintPanel> { panel ->
                    bottomHintPanel = panel
                    // The panel search may finish after the mode has left. The hint is added and
                    // zoom-control space is reserved only while the mode is entering or entered.
                    if (isEnteringOrEntered()) {
                        uwFrontCameraHint?.let {
                            panel.addHint(it)
                        }
                        frontCameraZoomSwitcher?.let {
                            // Space is reserved only when the front zoom switcher is showing. The
                            // handle is kept so the reservation can be released later.
                            if (it.visibility == View.VISIBLE)
                                bottomHintPanelZoomCtrlReserveHandle = panel.reserveSpaceForZoomControl()
                        }
                    }
                })
        this[Component.PROP_OWNER].findComponent(
                DispatcherPriority.DEFAULT,
                FloatingButtonUI::class.java,
                FloatingButtonSearchCallback(this@PhotoCaptureMode))
        this[Component.PROP_OWNER].findComponent(
                DispatcherPriority.DEFAULT,
                ThumbnailIcon::class.java,
                ComponentSearchCallback<ThumbnailIcon> { thumbnailIcon = it })

        // set intent info
        onePlusCamera.addHandler(OnePlusCamera.EVENT_STARTING_SETTINGS_ACTIVITY, object: EventHandler<IntentEventArgs> {
            override fun onEventReceived(source: EventSource, key: EventKey<IntentEventArgs>, args: IntentEventArgs) {
                val intent = args.intent
                // Auto macro is reported as supported only if a macro camera exists and can be
                // enabled while preview is active; otherwise false is sent.
                macroCamera?.let {
                    intent.putExtra("isAutoMacroSupported", it.canEnableWhenPreviewActive)
                } ?: intent.putExtra("isAutoMacroSupported", false)
            }
        })

        // start observing settings
        settings.addHandler(Settings.EVENT_VALUE_CHANGED, settingsEventHandler)
    }

    // Check availability
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        if (!super.onCheckAvailability(cameraList))
            return false

        // check supported camera
        var multiLensPhoneCamera: Camera? = null
        var defaultFrontCamera: Camera? = null
        // Reset so that repeated availability checks do not add to the count from an earlier call.
        numberOfFrontCameras = 0
        for (camera in this.cameraList) {

            // get macro camera
            if (macroCamera == null) {
                // Keeps the first macro camera found. Later cameras never replace it, even across
                // repeated checks, because the field is only set while it is null.
                macroCamera = camera?.asInterface(MacroCamera::class.java)
            }

            // get infrared camera
            camera?.asInterface(InfraredCamera::class.java)?.let {
                infraredCameras[camera.lensFacing] = it
            }

            // get monochrome camera
            camera?.asInterface(MonoCamera::class.java)?.let {
                monoCameras[camera.lensFacing] = it
            }

            // get full picture size camera
            camera?.asInterface(FullPictureSizeCamera::class.java)?.let {
                // Creates the set for this lens facing on first use so that several full-size
                // cameras sharing a facing are all kept.
                fullSizePictureCameras[it.lensFacing] = fullSizePictureCameras[it.lensFacing] ?: HashSet()
                fullSizePictureCameras[it.lensFacing]?.add(it)
            }

            // use primary camera as default camera of phone's camera
            if (camera.lensType == CameraInfo.LensType.MULTIPLE &&
                           ( FEATURE_USE_MULTI_LENSES.isFalse() ||
                                isServiceMode && !isAdvancedServiceMode &&
                                FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE.isFalse()) ) {
                // Multi-lens cameras are left out of both back and front selection when the
                // feature is off, or in basic service mode when the service-mode feature is off.
                // Interface lookups above still run for such cameras.
                continue
            }

            // Only reached when the multi-lens camera was not skipped above. A back, primary,
            // multi-lens camera not limited to special modes becomes the back camera right away
            // and is kept out of the front-camera count.
            if (!camera.isSpecialModeOnly && camera.lensType == CameraInfo.LensType.MULTIPLE &&
                    camera.lensFacing == CameraInfo.LensFacing.BACK &&
                    camera.role == CameraInfo.Role.PRIMARY) {
                multiLensPhoneCamera = camera
                continue
            }

            // front
            if (camera.lensFacing == CameraInfo.LensFacing.FRONT) {
                // normal lens selection
                ++numberOfFrontCameras
                // Every front camera is added to the selection, not only the default one; the
                // count feeds numberOfFrontCameras.
                selectedCameras.getOrPut(CameraInfo.LensFacing.FRONT) { HashSet() }.add(camera)

                // normal front camera
                if (camera.lensType == CameraInfo.LensType.DEFAULT)
                    // If several front cameras have the default lens type, the last one in the
                    // list becomes the default front camera.
                    defaultFrontCamera = camera
            } else if (camera.lensFacing == CameraInfo.LensFacing.FRONT &&
                    camera.lensType == CameraInfo.LensType.DEFAULT) {
                // This branch is never reached, since the condition above already takes every
                // front camera.
                defaultFrontCamera = camera
            }
        }

        // fall back to primary back camera
        if (multiLensPhoneCamera == null) {
            // Fallback scan that runs only when no multi-lens primary back camera was chosen. The
            // last matching primary back camera in the list wins, since each match overwrites the
            // earlier one.
            for (camera in this.cameraList) {
                // This skip condition differs from the first loop: it does not check
                // isAdvancedServiceMode, so in any service mode a multi-lens camera is skipped
                // whenever the service-mode feature is false.
                if (camera.lensType == CameraInfo.LensType.MULTIPLE &&
                                (FEATURE_USE_MULTI_LENSES.isFalse() || (isServiceMode && FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE.isFalse())) )
                    continue
                if (!camera.isSpecialModeOnly &&
                    camera.lensFacing == CameraInfo.LensFacing.BACK &&
                    camera.role == CameraInfo.Role.PRIMARY) {
                    multiLensPhoneCamera = camera
                }
            }
        }

        // check back camera
        if (multiLensPhoneCamera != null) {
            // back
            selectedCameras[CameraInfo.LensFacing.BACK] = selectedCameras[CameraInfo.LensFacing.BACK] ?: HashSet()
            selectedCameras[CameraInfo.LensFacing.BACK]?.add(multiLensPhoneCamera)

            // check supported filter
            multiLensPhoneCamera.asInterface(FilterCamera::class.java)?.let {
                val supportedFilters = it.supportedFilters
                // A filter list is stored only when the camera offers more than one filter. Ids
                // not in FILTER_ORDERING are dropped before sorting.
                if (supportedFilters.size > 1) {
                    supportedFilterId[CameraInfo.LensFacing.BACK] = supportedFilters
                            .mapTo(ArrayList<String>()) { it.id }
                            .filterTo(ArrayList<String>()) { FILTER_ORDERING.contains(it) }
                            .apply { sortWith(FILTER_ID_COMPARATOR) }
                }
            }

            // estimate macro FOV ratio
            macroCamera?.let {
                // Computed only once a back camera is chosen, because the ratio is taken against
                // that camera.
                this.macroFovRatio = calculateFovRatio(it, multiLensPhoneCamera)
            }
        }

        // check front camera
        if (defaultFrontCamera != null) {
            // check supported filter
            defaultFrontCamera.asInterface(FilterCamera::class.java)?.let {
                val supportedFilters = it.supportedFilters
                // Same rule as the back camera: more than one filter is needed, and only listed
                // ids are kept, in FILTER_ORDERING order.
                if (supportedFilters.size > 1) {
                    supportedFilterId[CameraInfo.LensFacing.FRONT] = supportedFilters
                            .mapTo(ArrayList<String>()) { it.id }
                            .filterTo(ArrayList<String>()) { FILTER_ORDERING.contains(it) }
                            .apply { sortWith(FILTER_ID_COMPARATOR) }
                }
            }
        }

        // complete
        return true
    }
}
