package com.ixlalor.camera.capturemode

import android.util.Size
import android.view.View
import com.ixlalor.base.Device
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Settings
import com.ixlalor.base.resources
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.R
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.ZoomAdapter
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.camera.widget.Switcher
import com.ixlalor.camera.widget.SwitcherItem
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.custom.utils.OpCustomizeSettings
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.ArrayList
import java.util.Comparator

class VideoCaptureMode private constructor(activity: CameraActivity) : AbstractVideoCaptureMode<NormalCamcorder>(ID, NormalCamcorder::class.java, activity, R.string.capture_mode_video), BuiltInCaptureMode {

    // Constants
    companion object {
        const val ID = "Video"
        private const val SETTINGS_KEY_FILTER_BACK = "Filter.Back"
        private const val SETTINGS_KEY_FILTER_FRONT = "Filter.Front"
        private const val SETTINGS_KEY_VIDEO_RESOLUTION_HIS_BACK = "Resolution.Video.HIS.Back"
        /**
         * Bit flag passed to scheduleUpdateUI; it must not clash with the flag bits the base mode
         * uses.
         */
        private const val UI_UPDATE_FLAG_ZOOM_SWITCHER = 256L

        // Target resolutions keyed by frame rate, NaN stands for any frame rate
        private val TARGET_RESOLUTIONS: Map<Double, Set<Size>> = mapOf(
                Double.NaN to setOf(Size(1920, 822), Size(1920, 1080), Size(3840, 1644), Size(3840, 2160)),
                60.0 to setOf(Size(1920, 822), Size(1920, 1080), Size(3840, 1644), Size(3840, 2160)))
        /**
         * Night video offers only 1920x1080 at any frame rate.
         */
        private val TARGET_RESOLUTIONS_VIDEO_NIGHT: Map<Double, Set<Size>> = mapOf(
                Double.NaN to setOf(Size(1920, 1080)))
        /**
         * Bokeh shares the same map instance as night video, so both always offer the same sizes.
         */
        private val TARGET_RESOLUTIONS_VIDEO_BOKEH: Map<Double, Set<Size>> = TARGET_RESOLUTIONS_VIDEO_NIGHT
        /**
         * This map is mutable, unlike the others, so its contents may differ from the initial
         * 1080p and 2160p entries when read.
         */
        private val TARGET_RESOLUTIONS_HIS: MutableMap<Double, MutableSet<Size>> = mutableMapOf(
                Double.NaN to mutableSetOf(Size(1920, 1080), Size(3840, 2160)))
        private val TARGET_RESOLUTIONS_VIDEO_HDR: Map<Double, Set<Size>> = mapOf(
                Double.NaN to setOf(Size(1920, 822), Size(1920, 1080), Size(3840, 1644), Size(3840, 2160)))

        // Features
        private val FEATURE_ATHENA_NEED_MEM_RECORDER = Feature.create("VideoCaptureMode.AthenaNeedMemRecorder")
        internal val FEATURE_PACKAGES_NOT_USING_MULTI_LENSES_IN_SERVICE_MODE = Feature.create("VideoCaptureMode.PackagesNotUsingMultiLensesInServiceMode")
        private val FEATURE_DISABLE_4K_FILTER = Feature.create("VideoCaptureMode.Disable4KFilter")
        private val FEATURE_DISABLE_4K_HIS = Feature.create("VideoCaptureMode.Disable4KHis")
        private val FEATURE_DISABLE_4K60FPS_FILTER = Feature.create("VideoCaptureMode.Disable4K60FPSFilter")
        private val FEATURE_DISABLE_BOKEH_FILTER = Feature.create("VideoCaptureMode.DisableBokehFilter")
        private val FEATURE_DISABLE_1080P60FPS_FILTER = Feature.create("VideoCaptureMode.Disable1080P60FPSFilter")
        private val FEATURE_DISABLE_HYPER_STABILIZATION_FILTER = Feature.create("VideoCaptureMode.DisableHyperStabilizationFilter")
        private val FEATURE_DISABLE_NIGHT_FILTER = Feature.create("VideoCaptureMode.DisableNightFilter")
        private val FEATURE_ENABLE_BACK_CAM_FACE_DETECTION = Feature.create("VideoCaptureMode.EnableBackCameraFaceDetection")
        private val FEATURE_ENABLE_MULTI_LENSES = Feature.create("VideoCaptureMode.EnableMultiLenses")
        private val FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE = Feature.create("VideoCaptureMode.FixedResolutionForServiceMode")
        private val FEATURE_FORCE_OPENING_SPECIFIC_LENS = Feature.create("VideoCaptureMode.ForceOpeningSpecificLens")
        private val FEATURE_IS_COLOR_EDGE_CORRECTION_ENABLED = Feature.create("VideoCaptureMode.IsColorEdgeCorrectionEnabled")
        private val FEATURE_IS_FILTER_ENABLED = Feature.create("VideoCaptureMode.IsFilterEnabled")
        private val FEATURE_IS_NIGHTCITY_AND_NORTHCALIFORNIA_ENABLED = Feature.create("Filter.IsNightCityAndNorthCaliforniaEnabled")
        private val FEATURE_IS_OIS_ENABLED = Feature.create("VideoCaptureMode.IsOisEnabled")
        private val FEATURE_IS_VIDEO_HDR_ENABLED = Feature.create("VideoCaptureMode.IsVideoHdrEnabled")
        private val FEATURE_LIMIT_MAX_ZOOM = Feature.create("VideoCaptureMode.LimitMaxZoom")
        private val FEATURE_LIMIT_MAX_ZOOM_4K_60FPS = Feature.create("VideoCaptureMode.LimitMaxZoom4K60Fps")
        private val FEATURE_SHOW_VIDEO_BOKEN_SUGGESTION_DURATION = Feature.create("VideoCaptureMode.ShowVideoBokenSuggestionDuration")
        private val FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE = Feature.create("VideoCaptureMode.UseMultiLensesInServiceMode")

        // Display order of the filters
        internal val FILTER_ORDERING: List<String>
        private val FILTER_ID_COMPARATOR: Comparator<String>

        init {
            val list = mutableListOf("Empty", "Pop", "Vintage", "Yummy", "Night", "BlackWhite")
            // The two extra filters are added when any one of the three conditions holds;
            // otherwise the list keeps its six default entries.
            if (Device.getCustomType() == OpCustomizeSettings.CUSTOM_TYPE.RED
                    || FEATURE_IS_NIGHTCITY_AND_NORTHCALIFORNIA_ENABLED.isTrue() || Device.isCyberPunk()) {
                // Inserting at 2 and then 3 places the two extra filters right after "Pop", giving
                // Empty, Pop, NightCity, NorthCalifornia, Vintage, Yummy, Night, BlackWhite.
                list.add(2, "NightCity")
                list.add(3, "NorthCalifornia")
            }
            // FILTER_ORDERING must be assigned before the comparator reads it; the lambda reads it
            // at compare time, so it sees this final list.
            FILTER_ORDERING = list
            // Both IDs are looked up in FILTER_ORDERING, so an ID missing from the list gets index
            // -1 and sorts before every listed filter, including "Empty".
            FILTER_ID_COMPARATOR = Comparator { lhs, rhs ->
                FILTER_ORDERING.indexOf(lhs).compareTo(FILTER_ORDERING.indexOf(rhs))
            }
            // These keys are registered as private in the companion init, so registration happens
            // once per process, before any instance reads or writes them.
            Settings.addPrivateKey(SETTINGS_KEY_FILTER_BACK)
            Settings.addPrivateKey(SETTINGS_KEY_FILTER_FRONT)
            Settings.addPrivateKey(SETTINGS_KEY_VIDEO_RESOLUTION_HIS_BACK)
        }
    }

    // Fields
    private var baseView: View? = null
    private var bokehActionItem: ActionItem<*>? = null
    private var bokehCamcorder: BokehCamcorder? = null
    private var disableZoomGestureHandle: Handle? = null
    private var filterActionItem: SimpleActionItem<*>? = null
    private var filterCamera: FilterCamera? = null
    private var filterDisabledActionItem: SimpleActionItem<*>? = null
    private var filterPanel: FilterPanel? = null
    private var hdrCamcorder: HdrCamcorder? = null
    private var hideZoomControlHandle: Handle? = null
    private var hisCamera: HyperImageStabilizationCamera? = null
    private var internalSettings: CameraSettings? = null
    private var nightCamcorder: NightCamcorder? = null
    private var numberOfFrontCameras: Int = 0
    private var saveNormalResolutionInHIS: Boolean = false
    private var topHintPanel: TopHintPanel? = null
    private var videoBokenNotSupportHint: SimpleHint? = null
    private var videoBokenSuggestionHint: SimpleHint? = null
    private var zoomAdapter: ZoomAdapter? = null
    private var zoomCamera: ZoomCamera? = null
    private var zoomControl: ZoomControl? = null
    private var zoomGestureControl: ZoomGestureControl? = null
    private var zoomSwitcher: ZoomSwitcher? = null
    private var zoomSwitcherTargetCamcorder: Camera? = null
    /**
     * Handle.INVALID marks that no binding is held yet; other handles below follow the same
     * convention.
     */
    private var bokehCamcorderBindingHandle: Handle = Handle.INVALID

    // Camcorder sort comparator
    private val cameraComparator: Comparator<Camera> = Comparator { lhs, rhs ->
        val lhsIsCamcorder = (lhs is Camcorder)
        val rhsIsCamcorder = (rhs is Camcorder)

        // Two camcorders compare by quality alone; two non-camcorders compare equal, so a stable
        // sort keeps their relative order.
        when {
            (lhsIsCamcorder && rhsIsCamcorder) -> (lhs as Camcorder).quality.compareTo((rhs as Camcorder).quality)
            (lhsIsCamcorder xor rhsIsCamcorder) -> {
                // A camcorder always sorts after a non-camcorder, so in an ascending sort plain
                // cameras come first and camcorders follow in ascending quality order.
                if (lhsIsCamcorder) 1 else -1
            }
            else -> 0
        }
    }
    private val defaultCamcorders: CameraLensFacingMap<ArrayList<Camcorder>> = CameraLensFacingMap()
    private var disableFilterHandle: Handle = Handle.INVALID
    private var filterDisabledToastHandle: Handle = Handle.INVALID
    private var filterItemsSetupHandle: Handle = Handle.INVALID
    private var filterPanelLensFacing: CameraInfo.LensFacing = CameraInfo.LensFacing.BACK
    private var hdrCamcorderBindingHandle: Handle = Handle.INVALID
    /**
     * Starts true, so the first time the filter state is checked it is reset.
     */
    private var needToResetFilter: Boolean = true
    private var nightCamcorderBindingHandle: Handle = Handle.INVALID
    /**
     * Computed on first use; if the feature value is not an array, the set is empty, and
     * non-string entries are dropped.
     */
    private val packagesNotUsingMultiLensesForServiceMode: Set<String> by lazy {
        (FEATURE_PACKAGES_NOT_USING_MULTI_LENSES_IN_SERVICE_MODE.value as? Array<*>)?.filterIsInstance<String>()?.toHashSet() ?: HashSet<String>()
    }
    /**
     * Resolved at construction, so the activity resources must already be available when this mode
     * is created.
     */
    private val settingsKeyIsHevcEnabled: String = this.onePlusCamera.resources.getString(R.string.settings_key_is_hevc_enabled)
    private val supportedFilterId: CameraLensFacingMap<ArrayList<String>> = CameraLensFacingMap()
    private var targetFilter: FilterCamera.Filter = FilterCamera.Filter.EMPTY
    private var videoBokenHintHandle: Handle = Handle.INVALID
    private var videoHdrNotSupportHintHandle: Handle = Handle.INVALID
    private var videoHisNotSupportHintHandle: Handle = Handle.INVALID
    private var videoNightNotSupportHintHandle: Handle = Handle.INVALID
    private var zoomAdapterHandleSet: Handle = Handle.INVALID
    private val closeVideoBokenHintOperation = UniqueDispatcherOperation(this, ::closeVideoBokenHint)
    private val zoomSwitcherItemClickListener = object : Switcher.OnItemClickListener {
        override fun onClick(switcher: Switcher<*>, position: Int, item: SwitcherItem<*>) {
            // Clicks are dropped while the capture UI is disabled, so no zoom change starts in
            // that state.
            if (isCaptureUIDisabled()) {
                return
            }
            // With two items a click switches to the item which is not selected
            if (switcher.items.size == 2) {
                // Identity comparison is used, so the selected item must be the very instance held
                // in the items list for the toggle to choose the other entry.
                val childItem = if (switcher.selectedItem === switcher.items[0]) {
                    switcher.items[1]
                } else {
                    switcher.items[0]
                }
                // With exactly two items the clicked position is ignored; a click on either item
                // zooms to the unselected one, for example 1x selected goes to the other entry's
                // target zoom.
                setDiscreteZoomFactor((childItem as ZoomSwitcherItem).targetZoom)
            } else {
                // With one item or three or more, the clicked item's own target zoom is applied
                // directly.
                setDiscreteZoomFactor((item as ZoomSwitcherItem).targetZoom)
            }
        }
    }
    private val zoomChangedCallback: PropertyChangedCallback<Float> = object : PropertyChangedCallback<Float> {
        override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Float>?, args: PropertyChangeEventArgs<Float>?) {
            // Zoom changes that arrive while the mode is not entering or entered are ignored; the
            // switcher is refreshed only through the scheduled UI update.
            if (this@VideoCaptureMode.isEnteringOrEntered()) {
                scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
            }
        }
    }
    private val zoomControlUICallback: PropertyChangedCallback<ZoomControl.UIState> = object : PropertyChangedCallback<ZoomControl.UIState> {
        override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<ZoomControl.UIState>?, args: PropertyChangeEventArgs<ZoomControl.UIState>?) {
            // Same guard as the zoom callback; both share one flag, so back-to-back changes can be
            // combined into a single switcher update.
            if (this@VideoCaptureMode.isEnteringOrEntered()) {
                scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
            }
        }
    }
    /**
     * The camera settings name matches ID.
     */
    private val defaultCameraSettingsName: String = "Video"
    private val supportedDiscreteZoomFactors: MutableList<Float> = ArrayList()

    // Object tracking needs both the feature and the user setting
    private fun isObjectTrackingEnabled(): Boolean {
        // The user setting defaults to true when unset, so the feature flag alone decides until
        // the user turns the setting off.
        return ObjectTrackingCamera.FEATURE_IS_ENABLED.isTrue() && settings
                .getBoolean(this.onePlusCamera.resources.getString(R.string.settings_key_is_video_object_tracking_enabled), true)
    }
}
