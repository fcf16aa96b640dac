/*
 * Runs the built-in video mode. It decides which camcorder records: the normal one, or one of the
 * HDR, night, bokeh and hyper image stabilization cameras. It also decides which resolutions and
 * action items are offered, and it drives the filter panel, zoom switcher, zoom adapter and hints.
 * onCheckAvailability scans the camera list and stores the feature interfaces, default camcorders
 * and filter ids in fields that the rest of the class reads. Each toggle method turns the other
 * feature cameras off inside a suspended preview, then rebinds or invalidates the camera so that
 * onFilterCamera, bindCamcorder and the resolution callbacks follow whichever one is enabled. Zoom
 * switcher refreshes are requested with update flag 256, which onUpdateUI routes to
 * updateZoomSwitcher, and effects such as a disabled filter panel or a hidden zoom control are
 * held in Handle fields and undone by closing them.
 */
package com.ixlalor.camera.capturemode

import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Range
import android.util.Size
import android.view.View
import android.view.ViewStub
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Ref
import com.ixlalor.base.Rotation
import com.ixlalor.base.Settings
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.base.resources
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.captureState
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CameraInfo.LensFacing
import com.ixlalor.camera.next.hardware.CameraInfo.LensType
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.OisCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.calculateFovRatio
import com.ixlalor.camera.next.hardware.camera2.ColorEdgeCorrectionCamera
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.findFilter
import com.ixlalor.camera.next.hardware.filter
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEmpty
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.isNonEmptyFilter
import com.ixlalor.camera.next.hardware.videoFrameRate
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.zoomRange
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.resolution.ResolutionSelectionParams
import com.ixlalor.camera.resolution.isInvalid
import com.ixlalor.camera.resolution.videoResolution
import com.ixlalor.camera.showToast
import com.ixlalor.camera.startMode
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.SimpleFilterPanelItem
import com.ixlalor.camera.ui.SimpleZoomAdapter
import com.ixlalor.camera.ui.ZoomAdapter
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.FlashModeActionItem
import com.ixlalor.camera.ui.actionpanel.HyperImageStabilizationActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.actionpanel.VideoAspectRatioActionItem
import com.ixlalor.camera.ui.actionpanel.VideoBokehActionItem
import com.ixlalor.camera.ui.actionpanel.VideoCaptureRateActionItem
import com.ixlalor.camera.ui.actionpanel.VideoHdrActionItem
import com.ixlalor.camera.ui.actionpanel.VideoNightActionItem
import com.ixlalor.camera.ui.actionpanel.VideoSizeActionItem
import com.ixlalor.camera.ui.actionpanel.isEnabled
import com.ixlalor.camera.ui.actionpanel.isIconEnabled
import com.ixlalor.camera.ui.actionpanel.isSelected
import com.ixlalor.camera.ui.uiState
import com.ixlalor.camera.ui.hint.FlashHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.HyperImageStabilizationHint
import com.ixlalor.camera.ui.hint.RecordingTimerHint
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.camera.ui.hint.VideoBokehHint
import com.ixlalor.camera.ui.hint.VideoNightHint
import com.ixlalor.camera.ui.hint.state
import com.ixlalor.camera.ui.isCollapsingOrCollapsed
import com.ixlalor.camera.ui.selectedItem
import com.ixlalor.camera.ui.zoom
import com.ixlalor.camera.widget.Switcher
import com.ixlalor.camera.widget.SwitcherItem
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.custom.utils.OpCustomizeSettings
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.Feature
import java.io.Serializable
import java.util.ArrayList
import java.util.Comparator

/**
 * The constructor is private, so instances come only from Builder, which returns null for the
 * service photo start modes. The mode is typed on NormalCamcorder, and the HDR, night and bokeh
 * camcorders are bound through their own handles in bindCamcorder.
 */
class VideoCaptureMode private constructor(activity: CameraActivity) : AbstractVideoCaptureMode<NormalCamcorder>(ID, NormalCamcorder::class.java, activity, R.string.capture_mode_video), BuiltInCaptureMode {

    // Constants
    companion object {
        /**
         * Passed to the base constructor as this mode's identifier.
         */
        const val ID = "Video"
        /**
         * Key under which the selected back-camera filter tag is kept. Other code writes the
         * literal "Filter.Back" rather than this constant, so changing only the constant does not
         * move those reads and writes.
         */
        private const val SETTINGS_KEY_FILTER_BACK = "Filter.Back"
        /**
         * Key for the front-camera filter tag. As with the back key, the same string also appears
         * as a literal in onActivityStateChanged, onAttachToCamera and setupFilterPanel.
         */
        private const val SETTINGS_KEY_FILTER_FRONT = "Filter.Front"
        /**
         * Key under which the resolution used with hyper image stabilization is stored.
         * onLoadVideoResolutionFromSettings and onSaveVideoResolutionToSettings use the literal
         * "Resolution.Video.HIS.Back" with the same text.
         */
        private const val SETTINGS_KEY_VIDEO_RESOLUTION_HIS_BACK = "Resolution.Video.HIS.Back"
        /**
         * Bit 0x100 of the UI update flags. onUpdateUI tests 0x100L, and other calls pass the
         * literal 256L, which is the same value, to ask for a zoom switcher refresh.
         */
        private const val UI_UPDATE_FLAG_ZOOM_SWITCHER = 256L

        // Target resolutions keyed by frame rate, NaN stands for any frame rate
        private val TARGET_RESOLUTIONS: Map<Double, Set<Size>> = mapOf(
                Double.NaN to setOf(Size(1920, 822), Size(1920, 1080), Size(3840, 1644), Size(3840, 2160)),
                60.0 to setOf(Size(1920, 822), Size(1920, 1080), Size(3840, 1644), Size(3840, 2160)))
        /**
         * Night video offers only 1920x1080, at any frame rate. onSelectVideoResolutions keeps a
         * size only if the night camcorder also reports it, and onSelectVideoResolution forces
         * 1920x1080 whenever night is enabled.
         */
        private val TARGET_RESOLUTIONS_VIDEO_NIGHT: Map<Double, Set<Size>> = mapOf(
                Double.NaN to setOf(Size(1920, 1080)))
        /**
         * Bokeh reuses the same map instance as night, so editing one list changes both modes.
         */
        private val TARGET_RESOLUTIONS_VIDEO_BOKEH: Map<Double, Set<Size>> = TARGET_RESOLUTIONS_VIDEO_NIGHT
        /**
         * Unlike the other tables, these sizes are added in onSelectVideoResolutions without
         * asking any camcorder whether it supports them. The 3840x2160 entry is skipped when
         * FEATURE_DISABLE_4K_HIS is true.
         */
        private val TARGET_RESOLUTIONS_HIS: MutableMap<Double, MutableSet<Size>> = mutableMapOf(
                Double.NaN to mutableSetOf(Size(1920, 1080), Size(3840, 2160)))
        /**
         * Same sizes as the default table but only under the NaN key, so HDR never lists a
         * resolution keyed by 60 fps.
         */
        private val TARGET_RESOLUTIONS_VIDEO_HDR: Map<Double, Set<Size>> = mapOf(
                Double.NaN to setOf(Size(1920, 822), Size(1920, 1080), Size(3840, 1644), Size(3840, 2160)))

        // Features
        private val FEATURE_ATHENA_NEED_MEM_RECORDER = Feature.create("VideoCaptureMode.AthenaNeedMemRecorder")
        /**
         * Read as an array by packagesNotUsingMultiLensesForServiceMode. Entries that are not
         * strings are dropped, and a missing or non-array value gives an empty set.
         */
        internal val FEATURE_PACKAGES_NOT_USING_MULTI_LENSES_IN_SERVICE_MODE = Feature.create("VideoCaptureMode.PackagesNotUsingMultiLensesInServiceMode")
        /**
         * When true, canEnableFilter refuses filters at 4K and 4K cine resolutions at any capture
         * rate.
         */
        private val FEATURE_DISABLE_4K_FILTER = Feature.create("VideoCaptureMode.Disable4KFilter")
        /**
         * When true, hyper image stabilization is limited to sizes up to 1080 rows. The resolution
         * list, onSelectVideoResolution and the stabilization toast all check it.
         */
        private val FEATURE_DISABLE_4K_HIS = Feature.create("VideoCaptureMode.Disable4KHis")
        /**
         * When true, filters are refused at 4K and 4K cine resolutions whose capture rate is 60 or
         * higher.
         */
        private val FEATURE_DISABLE_4K60FPS_FILTER = Feature.create("VideoCaptureMode.Disable4K60FPSFilter")
        /**
         * When true, filters are refused while the bokeh camcorder is enabled.
         */
        private val FEATURE_DISABLE_BOKEH_FILTER = Feature.create("VideoCaptureMode.DisableBokehFilter")
        /**
         * When true, filters are refused for 1080p video whose capture rate is 60 or higher.
         */
        private val FEATURE_DISABLE_1080P60FPS_FILTER = Feature.create("VideoCaptureMode.Disable1080P60FPSFilter")
        /**
         * When true, filters are refused while hyper image stabilization is enabled.
         */
        private val FEATURE_DISABLE_HYPER_STABILIZATION_FILTER = Feature.create("VideoCaptureMode.DisableHyperStabilizationFilter")
        /**
         * When true, filters are refused while the night camcorder is enabled.
         */
        private val FEATURE_DISABLE_NIGHT_FILTER = Feature.create("VideoCaptureMode.DisableNightFilter")
        /**
         * When true, onAttachToCamera enables face detection on whichever camera is attached, if
         * that camera offers the interface. The lens facing is not checked.
         */
        private val FEATURE_ENABLE_BACK_CAM_FACE_DETECTION = Feature.create("VideoCaptureMode.EnableBackCameraFaceDetection")
        /**
         * Outside service mode, this decides whether onSelectCamera defers to the base class or
         * picks a single-lens camcorder itself.
         */
        private val FEATURE_ENABLE_MULTI_LENSES = Feature.create("VideoCaptureMode.EnableMultiLenses")
        /**
         * A resolution string parsed with Resolution.unflattenFromString. When non-null in service
         * mode, saved resolutions are neither loaded nor saved, and the resolution list shrinks to
         * this one entry, or to nothing if it cannot be parsed.
         */
        private val FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE = Feature.create("VideoCaptureMode.FixedResolutionForServiceMode")
        /**
         * When set to a non-empty string, it is read as a LensType, and onFilterCamera accepts
         * only cameras of that lens type.
         */
        private val FEATURE_FORCE_OPENING_SPECIFIC_LENS = Feature.create("VideoCaptureMode.ForceOpeningSpecificLens")
        /**
         * When true, the color edge correction simple feature camera is added to the set to
         * enable.
         */
        private val FEATURE_IS_COLOR_EDGE_CORRECTION_ENABLED = Feature.create("VideoCaptureMode.IsColorEdgeCorrectionEnabled")
        /**
         * Gates the night video action item in onPreparePrimaryActionItems, despite its
         * filter-related name.
         */
        private val FEATURE_IS_FILTER_ENABLED = Feature.create("VideoCaptureMode.IsFilterEnabled")
        private val FEATURE_IS_NIGHTCITY_AND_NORTHCALIFORNIA_ENABLED = Feature.create("Filter.IsNightCityAndNorthCaliforniaEnabled")
        /**
         * When true, the OIS simple feature camera is added to the set to enable.
         */
        private val FEATURE_IS_OIS_ENABLED = Feature.create("VideoCaptureMode.IsOisEnabled")
        /**
         * Gates the video HDR action item in onPreparePrimaryActionItems.
         */
        private val FEATURE_IS_VIDEO_HDR_ENABLED = Feature.create("VideoCaptureMode.IsVideoHdrEnabled")
        /**
         * Read as a float cap on zoom, defaulting to the camera's upper zoom bound. A non-positive
         * value makes updateZoomAdapter stop without creating an adapter.
         */
        private val FEATURE_LIMIT_MAX_ZOOM = Feature.create("VideoCaptureMode.LimitMaxZoom")
        /**
         * A zoom cap used only for 4K or 4K cine video at about 60 fps. It replaces the general
         * cap instead of being clamped by it.
         */
        private val FEATURE_LIMIT_MAX_ZOOM_4K_60FPS = Feature.create("VideoCaptureMode.LimitMaxZoom4K60Fps")
        /**
         * How long, in milliseconds, the bokeh hints stay before closeVideoBokenHint runs; it
         * defaults to 3000.
         */
        private val FEATURE_SHOW_VIDEO_BOKEN_SUGGESTION_DURATION = Feature.create("VideoCaptureMode.ShowVideoBokenSuggestionDuration")
        /**
         * When false, service mode never uses multi-lens cameras. When true, the calling package
         * is checked against packagesNotUsingMultiLensesForServiceMode.
         */
        private val FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE = Feature.create("VideoCaptureMode.UseMultiLensesInServiceMode")

        // Display order of the filters
        internal val FILTER_ORDERING: List<String>
        /**
         * Orders filter ids by their position in FILTER_ORDERING. An id missing from that list
         * would get index -1 and sort first, but onCheckAvailability keeps only listed ids before
         * sorting.
         */
        private val FILTER_ID_COMPARATOR: Comparator<String>

        /**
         * Builds the filter ordering, the comparator and the private settings keys once, when the
         * companion object is first used.
         */
        init {
            // Base order, with "Empty" always first so the no-filter item leads the panel.
            val list = mutableListOf("Empty", "Pop", "Vintage", "Yummy", "Night", "BlackWhite")
            // Any one of the three device or feature checks adds the two extra filters.
            if (Device.getCustomType() == OpCustomizeSettings.CUSTOM_TYPE.RED
                    || FEATURE_IS_NIGHTCITY_AND_NORTHCALIFORNIA_ENABLED.isTrue || Device.isCyberPunk()) {
                // Inserting at 2 and then 3 places them right after "Pop", giving Empty, Pop,
                // NightCity, NorthCalifornia, Vintage, Yummy, Night, BlackWhite.
                list.add(2, "NightCity")
                list.add(3, "NorthCalifornia")
            }
            // The comparator below reads this list, so the list must be assigned first.
            FILTER_ORDERING = list
            FILTER_ID_COMPARATOR = Comparator { lhs, rhs ->
                FILTER_ORDERING.indexOf(lhs).compareTo(FILTER_ORDERING.indexOf(rhs))
            }
            // Registers the filter and stabilization resolution keys with Settings.addPrivateKey,
            // once per process.
            Settings.addPrivateKey(SETTINGS_KEY_FILTER_BACK)
            Settings.addPrivateKey(SETTINGS_KEY_FILTER_FRONT)
            Settings.addPrivateKey(SETTINGS_KEY_VIDEO_RESOLUTION_HIS_BACK)
        }
        // Private fields.
        private val CLASS_NAME = VideoCaptureMode::class.java.simpleName
    }

    // Fields
    private var baseView: View? = null
    /**
     * Set in onPreparePrimaryActionItems to the bokeh item on the back camera, and to null
     * otherwise.
     */
    private var bokehActionItem: ActionItem<*>? = null
    /**
     * The bokeh camcorder found in onCheckAvailability. Its isEnabled flag steers camera
     * filtering, binding, resolutions, zoom reset and the zoom switcher.
     */
    private var bokehCamcorder: BokehCamcorder? = null
    /**
     * Holds the handle from zoomGestureControl.disable() while the zoom switcher targets a wide
     * lens; closing it gives pinch zoom back.
     */
    private var disableZoomGestureHandle: Handle? = null
    /**
     * Clicking this item expands or collapses the filter panel. updateFilterActionItemIconResource
     * sets its icon, and the bokeh toggle enables or disables it.
     */
    internal var filterActionItem: SimpleActionItem<*>? = null
    /**
     * The filter interface of the attached camera, or null when that camera has none. applyFilter
     * sets its filter, and action items check it for a non-empty filter.
     */
    private var filterCamera: FilterCamera? = null
    /**
     * Clicking this item shows a toast that explains, from the current resolution, why filters are
     * off.
     */
    private var filterDisabledActionItem: SimpleActionItem<*>? = null
    /**
     * The panel whose items setupFilterPanel builds; its selected item's tag names the filter
     * applied.
     */
    internal var filterPanel: FilterPanel? = null
    private var hdrCamcorder: HdrCamcorder? = null
    /**
     * Handle from zoomControl.hide(1), taken while the multi-camera zoom switcher replaces the
     * zoom control. Closing it lets the zoom control appear again.
     */
    private var hideZoomControlHandle: Handle? = null
    /**
     * The hyper image stabilization camera found in onCheckAvailability. Unlike the three feature
     * camcorders, it has no binding handle here, and toggling it always invalidates the camera.
     */
    private var hisCamera: HyperImageStabilizationCamera? = null
    /**
     * Created on first use in onSelectCameraSettings and released in onDeinitialize, so one
     * CameraSettings instance serves the mode between those calls.
     */
    private var internalSettings: CameraSettings? = null
    private var nightCamcorder: NightCamcorder? = null
    /**
     * Counted in onCheckAvailability, skipping multi-lens cameras excluded in service mode. More
     * than one enables front camera zoom.
     */
    private var numberOfFrontCameras: Int = 0
    /**
     * Captures whether stabilization was on when the user picked a size, aspect ratio or rate
     * item. While true, saving under stabilization also writes the normal back resolution key.
     */
    private var saveNormalResolutionInHIS: Boolean = false
    /**
     * Set by the component search in onInitialize; bokeh hints are added to it.
     */
    private var topHintPanel: TopHintPanel? = null
    private var videoBokenNotSupportHint: SimpleHint? = null
    private var videoBokenSuggestionHint: SimpleHint? = null
    /**
     * The adapter created by updateZoomAdapter for the current zoom camera; zoomChangedCallback is
     * registered on it.
     */
    private var zoomAdapter: ZoomAdapter? = null
    /**
     * The attached camera's zoom interface, set in onAttachToCamera and cleared in
     * onDetachFromCamera. updateZoomAdapter does nothing while it is null.
     */
    private var zoomCamera: ZoomCamera? = null
    private var zoomControl: ZoomControl? = null
    private var zoomGestureControl: ZoomGestureControl? = null
    /**
     * Found inside the inflated base view in setupUI, so it stays null until the capture UI layout
     * is ready.
     */
    private var zoomSwitcher: ZoomSwitcher? = null
    /**
     * Camera chosen through the zoom switcher. When no feature camera is enabled, onFilterCamera
     * accepts only this camera. Attaching a camera and releasing entering resources clear it.
     */
    private var zoomSwitcherTargetCamcorder: Camera? = null
    /**
     * Valid while the bokeh camcorder is bound. bindCamcorder binds only while it is invalid, and
     * unbindCamcorder closes it first.
     */
    private var bokehCamcorderBindingHandle: Handle = Handle.INVALID

    /**
     * Quality of a camcorder for [cameraComparator]: the pixel count of the largest video size it
     * offers, or 0 when it offers none.
     */
    private val Camcorder.quality: Int
        get() = this.peekVideoSizes().maxOfOrNull { it.width * it.height } ?: 0

    // Camcorder sort comparator
    private val cameraComparator: Comparator<Camera> = Comparator { lhs, rhs ->
        val lhsIsCamcorder = (lhs is Camcorder)
        // Ascending sort with this comparator puts non-camcorders first. Among camcorders, the
        // smaller largest video size comes first: a 1920x1080 camcorder (2,073,600 pixels) sorts
        // before a 3840x2160 one (8,294,400).
        val rhsIsCamcorder = (rhs is Camcorder)

        // Two camcorders compare by quality. A camcorder against a non-camcorder returns 1,
        // placing the camcorder later. Two non-camcorders are equal.
        when {
            (lhsIsCamcorder && rhsIsCamcorder) -> (lhs as Camcorder).quality.compareTo((rhs as Camcorder).quality)
            (lhsIsCamcorder xor rhsIsCamcorder) -> {
                if (lhsIsCamcorder) 1 else -1
            }
            else -> 0
        }
    }
    /**
     * First NormalCamcorder per lens facing in camera-list order. The first entry is the reference
     * for field-of-view ratios in zoom switching and the source of settings-activity extras.
     */
    private val defaultCamcorders: CameraLensFacingMap<ArrayList<Camcorder>> = CameraLensFacingMap()
    /**
     * Handle from filterPanel.disable(); updateFilterActionItemEnablingState keeps at most one and
     * closes it once filters are allowed again.
     */
    private var disableFilterHandle: Handle = Handle.INVALID
    /**
     * Handle of the toast shown for the filter-disabled item, closed when detaching from the
     * camera or releasing entering resources.
     */
    private var filterDisabledToastHandle: Handle = Handle.INVALID
    /**
     * Valid while the filter panel holds items built by setupFilterPanel. onFilterPanelItemChanged
     * ignores changes while it is invalid.
     */
    private var filterItemsSetupHandle: Handle = Handle.INVALID
    /**
     * Lens facing the current filter items were built for. A different facing makes
     * setupFilterPanel rebuild them.
     */
    private var filterPanelLensFacing: CameraInfo.LensFacing = CameraInfo.LensFacing.BACK
    private var hdrCamcorderBindingHandle: Handle = Handle.INVALID
    /**
     * Starts true so the first onAttachToCamera clears both saved filter tags; it is then cleared
     * and never set again here.
     */
    private var needToResetFilter: Boolean = true
    /**
     * Valid while the night camcorder is bound through bindCamcorder.
     */
    private var nightCamcorderBindingHandle: Handle = Handle.INVALID
    /**
     * Computed on first access from the feature value. It lists calling packages that must not get
     * multi-lens cameras in service mode.
     */
    private val packagesNotUsingMultiLensesForServiceMode: Set<String> by lazy {
        (FEATURE_PACKAGES_NOT_USING_MULTI_LENSES_IN_SERVICE_MODE.value as? Array<*>)?.filterIsInstance<String>()?.toHashSet() ?: HashSet<String>()
    }
    /**
     * The settings key for the HEVC preference, resolved once at construction and used by
     * updateVideoEncoder.
     */
    private val settingsKeyIsHevcEnabled: String = this.onePlusCamera.resources.getString(R.string.settings_key_is_hevc_enabled)
    /**
     * Sorted filter ids per lens facing. A facing has an entry only if its first filter camera
     * reported more than one filter.
     */
    private val supportedFilterId: CameraLensFacingMap<ArrayList<String>> = CameraLensFacingMap()
    /**
     * The filter most recently chosen by applyFilter, kept even when the camera's filter is set
     * later inside a suspended preview.
     */
    internal var targetFilter: FilterCamera.Filter = FilterCamera.Filter.EMPTY
    /**
     * Handle of the bokeh hint currently in the top hint panel. Both show methods add a hint only
     * while it is invalid.
     */
    private var videoBokenHintHandle: Handle = Handle.INVALID
    /**
     * Handles of the "only supports" toasts for night, stabilization and HDR. Each is closed
     * before a replacement toast is shown and when the mode exits.
     */
    private var videoHdrNotSupportHintHandle: Handle = Handle.INVALID
    private var videoHisNotSupportHintHandle: Handle = Handle.INVALID
    private var videoNightNotSupportHintHandle: Handle = Handle.INVALID
    private var zoomAdapterHandleSet: Handle = Handle.INVALID
    /**
     * Runs closeVideoBokenHint after the delay scheduled by the two bokeh hint methods.
     */
    private val closeVideoBokenHintOperation = UniqueDispatcherOperation(this, ::closeVideoBokenHint)
    /**
     * Click listener installed on the zoom switcher in setupUI; it turns a click into a discrete
     * zoom factor.
     */
    private val zoomSwitcherItemClickListener = object : Switcher.OnItemClickListener() {
        override fun onClick(switcher: Switcher<*>, position: Int, item: SwitcherItem<*>) {
            // Clicks are ignored while the capture UI is disabled.
            if (isCaptureUIDisabled) {
                return
            }
            // With two items a click switches to the item which is not selected
            if (switcher.items.size == 2) {
                // Example: items [1.0, 2.0] with 1.0 selected; a click anywhere targets 2.0.
                val childItem = if (switcher.selectedItem === switcher.items[0]) {
                    switcher.items[1]
                } else {
                    switcher.items[0]
                }
                // Assigning discreteZoomFactor runs applyDiscreteZoomFactor, which either zooms
                // the bokeh camcorder or switches camera.
                discreteZoomFactor = (childItem as ZoomSwitcherItem).targetZoom
            } else {
                discreteZoomFactor = (item as ZoomSwitcherItem).targetZoom
            }
        }
    }
    /**
     * Registered on every adapter that updateZoomAdapter creates, so each zoom change refreshes
     * the zoom switcher selection.
     */
    private val zoomChangedCallback: PropertyChangedCallback<Float> = object : PropertyChangedCallback<Float> {
        override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Float>?, args: PropertyChangeEventArgs<Float>?) {
            // Changes that arrive while the mode is not entering or entered are dropped.
            if (this@VideoCaptureMode.isEnteringOrEntered) {
                scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
            }
        }
    }
    /**
     * Registered on the ZoomControl in onInitialize. updateMultiSingleCamerasZoomSwitcher waits
     * for the control to reach CLOSED, so each UI state change must trigger another pass.
     */
    private val zoomControlUICallback: PropertyChangedCallback<ZoomControl.UIState> = object : PropertyChangedCallback<ZoomControl.UIState> {
        override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<ZoomControl.UIState>?, args: PropertyChangeEventArgs<ZoomControl.UIState>?) {
            if (this@VideoCaptureMode.isEnteringOrEntered) {
                scheduleUpdateUI(UI_UPDATE_FLAG_ZOOM_SWITCHER)
            }
        }
    }
    /**
     * Used as the CameraSettings name in onSelectCameraSettings and sent as the preference name in
     * the settings-activity intent.
     */
    override val defaultCameraSettingsName: String = "Video"
    /*
     * Zoom control
     */

    override val supportedDiscreteZoomFactors: MutableList<Float> = ArrayList()
    // Object tracking needs both the feature and the user setting
    private fun isObjectTrackingEnabled(): Boolean {
        // The user setting defaults to true when it has never been stored.
        return ObjectTrackingCamera.FEATURE_IS_ENABLED.isTrue && settings
                .getBoolean(this.onePlusCamera.resources.getString(R.string.settings_key_is_video_object_tracking_enabled), true)
    }
    /**
     * Collects the TARGET_RESOLUTIONS sizes from every NormalCamcorder with the same lens facing
     * as camera, so the result is the union over that facing's lenses. camera itself supplies only
     * the facing.
     */
    @AccessOnDependencyThread
    private fun addDefaultVideoResolutions(camera: Camera): Set<Resolution> {
        // A set, so sizes that several camcorders share are counted once per rate key.
        val videoResolutions = HashSet<Resolution>()
        for (cam in cameraList) {
            if (cam.lensFacing != camera.lensFacing)
                continue
            // Cameras without a NormalCamcorder interface add nothing.
            val camcorder = cam.asInterface(NormalCamcorder::class.java) ?: continue
            // The key is a capture rate used as both capture and frame rate. A size found under
            // NaN and again under 60.0 yields two entries, such as 1920x1080 at NaN and 1920x1080
            // at 60.
            for ((ratio, resolutions) in TARGET_RESOLUTIONS) {
                for (videoSize in camcorder.peekVideoSizes(ratio)) {
                    if (resolutions.contains(videoSize))
                        videoResolutions.add(Resolution(videoSize, ratio, ratio))
                }
            }
        }
        return videoResolutions
    }

    // Apply video filter
    @AccessOnDependencyThread
    internal fun applyFilter() {
        // Filters apply only while the mode is entering or entered.
        if (!isEnteringOrEntered)
            return
        // Also false while recording, so starting a recording applies no new filter.
        val enabled = canEnableFilter()
        // The tag of the selected panel item, or "" when filters are not allowed or nothing is
        // selected. A name that findFilter does not resolve becomes FilterCamera.Filter.EMPTY.
        val filterName = if (enabled) filterPanel?.selectedItem?.tag as? String ?: "" else ""
        Log.d(TAG, "applyFilter() - " + if (filterName.isEmpty()) "null" else filterName)
        this.filterCamera?.let { filterCamera ->
            // find target filter instance
            val targetFilter = filterCamera.findFilter(filterName) ?: FilterCamera.Filter.EMPTY
            // suspend preview content until applying filter completed
            val existingFilter = filterCamera.filter
            // Nothing is changed when the camera already has the target filter.
            if (existingFilter != targetFilter) {
                this.targetFilter = targetFilter
                // Moving between two non-empty filters is set directly. Turning a filter on from
                // none, or off to none, goes through suspendCameraPreview.
                if (!existingFilter.isEmpty && !targetFilter.isEmpty) {
                    filterCamera.filter = this.targetFilter
                } else {
                    onePlusCamera.suspendCameraPreview {
                        filterCamera.filter = this.targetFilter
                        OperationResult.SUCCEEDED
                    }
                }
            }
            targetFilter.isEmpty
        }
        // update icon resource of filter action item
        updateFilterActionItemIconResource()
    }

    // Bind camcorder to capture mode
    @AccessOnDependencyThread
    override fun bindCamcorder(): Boolean {
        // The camera switcher is disabled while any feature camera is enabled, so the user cannot
        // change lens facing mid-feature.
        var isCameraAvailable = true
        if((hisCamera?.isEnabled == true) ||
                (bokehCamcorder?.isEnabled == true) ||
                (hdrCamcorder?.isEnabled == true) ||
                (nightCamcorder?.isEnabled == true)){
            isCameraAvailable = false
        } else{
            isCameraAvailable = true
        }
        isCameraSwitcherEnabled = isCameraAvailable
        // check state
        var camcorderBound = true
        // Binding precedence is bokeh, then HDR, then night. Hyper image stabilization falls
        // through to the base binding.
        if(bokehCamcorder?.isEnabled == true) {
            // An already valid handle skips binding, resolution invalidation and filter
            // reapplication, and the method reports true.
            if (!bokehCamcorderBindingHandle.isValid()) {
                // onBindCamcorder may return null; that is stored as INVALID, and the method then
                // returns false.
                bokehCamcorderBindingHandle = onBindCamcorder(this.bokehCamcorder ?: return false) ?: Handle.INVALID
                // Invalidating the resolution makes the resolution manager rebuild its list
                // through onSelectVideoResolutions, which now follows the enabled camcorder.
                // applyFilter then rechecks whether filters are allowed at the new resolution.
                notifyVideoResolutionInvalidated()
                applyFilter()
                camcorderBound = bokehCamcorderBindingHandle.isValid()
            }
        } else if(hdrCamcorder?.isEnabled == true) {
            if (!hdrCamcorderBindingHandle.isValid()) {
                hdrCamcorderBindingHandle = onBindCamcorder(this.hdrCamcorder ?: return false) ?: Handle.INVALID
                notifyVideoResolutionInvalidated()
                applyFilter()
                camcorderBound = hdrCamcorderBindingHandle.isValid()
            }
        } else if(nightCamcorder?.isEnabled == true) {
            if (!nightCamcorderBindingHandle.isValid()) {
                nightCamcorderBindingHandle = onBindCamcorder(this.nightCamcorder ?: return false) ?: Handle.INVALID
                notifyVideoResolutionInvalidated()
                applyFilter()
                camcorderBound = nightCamcorderBindingHandle.isValid()
            }
        } else { // Other video module
            // The base path invalidates the resolution and reapplies the filter on every call, not
            // only the first.
            camcorderBound = super.bindCamcorder()
            notifyVideoResolutionInvalidated()
            applyFilter()
        }
        return camcorderBound
    }

    // Check whether filter can be enabled or not
    @AccessOnDependencyThread
    private fun canEnableFilter() : Boolean {
        // Checks run in order: recording, then the three feature switches, then the selected
        // resolution. A missing camera or resolution also refuses filters.
        if (isCapturingVideo)
            return false
        if (FEATURE_DISABLE_BOKEH_FILTER.isTrue && this.bokehCamcorder?.isEnabled == true) {
            return false
        }
        if (FEATURE_DISABLE_HYPER_STABILIZATION_FILTER.isTrue && this.hisCamera?.isEnabled == true) {
            return  false
        }
        if (FEATURE_DISABLE_NIGHT_FILTER.isTrue && this.nightCamcorder?.isEnabled == true) {
            return false
        }
        val camera = this.camera ?: return false
        val resolution = selectVideoResolution(camera) ?: return false
        // Examples: 1920x1080 at 60 with the 1080P60 switch gives false. 3840x2160 at 30 with only
        // the 4K60 switch gives true, and with the 4K switch gives false.
        return !(((FEATURE_DISABLE_1080P60FPS_FILTER.isTrue && (resolution.is1080Video && resolution.captureRate >= 60))
                || ((resolution.is4KVideo || resolution.is4KCineVideo) && (FEATURE_DISABLE_4K_FILTER.isTrue || (FEATURE_DISABLE_4K60FPS_FILTER.isTrue && resolution.captureRate >= 60)))))
    }

    // Zoom factor
    override var discreteZoomFactor: Float
        get() {
        // NaN means no discrete zoom. That is the result when no factors are known yet, when the
        // switcher is hidden, or when the selected item gives no value.
        val factors = supportedDiscreteZoomFactors
        if (factors.isEmpty())
            return Float.NaN
        return SimpleRef<Float>().let {
            when(getDiscreteZoomFactor(it)){
                OperationResult.SUCCEEDED -> it.get()
                else -> null
            }
        }?: return Float.NaN

    }
        set(value) {
        // Setting a value runs applyDiscreteZoomFactor and drops its result, so a failed zoom
        // change is only logged.
        applyDiscreteZoomFactor(value)
    }

    /**
     * Decide the video camera we want by [zoom] and [lensFacing]
     * @param zoom The video camera we want to decide by is the zoom factor, default as 1.0F
     * @param lensFacing The video camera we want to decide by is the lens facing, default as current
     * @return The decided video camera.
     */
    @AccessOnDependencyThread
    private fun decideTargetVideoCamera(zoom: Float = 1.0F, lensFacing: CameraInfo.LensFacing? = camera?.lensFacing): Camera? {
        // The candidates are onSelectCameras for the current camera's facing. The reference is the
        // first default camcorder for lensFacing. Null comes back when there is no camera, no
        // resolution manager, an invalid resolution, no reference, or no candidate.
        var videoCamera:Camera? = null
        // Select the optimal camera by resolution and zoom setting
        camera?.let { camera ->
            resolutionManager?.let { resolutionManager ->
                    val availableCameras = if (resolutionManager.videoResolution.isValid)
                        // Only the currently selected video resolution limits the candidates.
                        onSelectCameras(resolutionManager.videoResolution, camera.lensFacing)
                    else null
                    if (availableCameras != null) {
                        val defaultCamera = defaultCamcorders[lensFacing]?.first()
                        if (defaultCamera != null && availableCameras.isNotEmpty()) {
                            // A single candidate is returned without comparing fields of view.
                            videoCamera = if (availableCameras.size == 1) {
                                availableCameras.first()
                            } else {
                                var fovDiff:Float
                                var newVideoCamera: Camera? = null
                                // Init
                                newVideoCamera = availableCameras.first()
                                // A camera's zoom is 1 divided by its calculateFovRatio against
                                // the reference. Example: at zoom 0.6, candidates with zoom 1.0
                                // and 0.6 give differences 0.4 and 0, so the second wins.
                                fovDiff = Math.abs(zoom - 1/newVideoCamera.calculateFovRatio(defaultCamera))
                                // Find the optimal camera
                                for (i in 1 until availableCameras.size) {
                                    val tempCamera = availableCameras[i]
                                    val tempFovDiff = Math.abs(zoom - 1/tempCamera.calculateFovRatio(defaultCamera))
                                    // A strict comparison, so on equal differences the earlier
                                    // candidate is kept.
                                    if (fovDiff > tempFovDiff) {
                                        fovDiff = tempFovDiff
                                        newVideoCamera = tempCamera
                                    }
                                }
                                newVideoCamera
                            }
                        }
                    }
            }
        }
        return videoCamera
    }

    /**
     * Get discrete zoom factor
     * @param result The zoom factor from zoom factor switcher
     * @return The check result of this operation
     */
    @AccessOnDependencyThread
    private fun getDiscreteZoomFactor(result: Ref<Float>): OperationResult {
        // Only a visible zoom switcher reports a factor; otherwise NONE leaves result untouched.
        return if(zoomSwitcher?.visibility == View.VISIBLE){
            // The selected item's targetZoom, or null when nothing is selected. The
            // discreteZoomFactor getter turns null into NaN.
            result.set(zoomSwitcher?.selectedItem?.targetZoom)
            OperationResult.SUCCEEDED
        } else{
            OperationResult.NONE
        }
    }

    // Get state for auto test
    @AccessOnDependencyThread
    override fun getStateForAutoTest(key: String, result: Ref<Any?>): OperationResult {
        // Reports the enabled state of the named feature camera. FAILED means that camera does not
        // exist on this device, and NONE means the key is unknown.
        return when (key) {
            "IsVideoBokehEnabled" -> {
                this.bokehCamcorder?.let {
                    result.set(it.isEnabled)
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            "IsVideoHdrEnabled" -> {
                this.hdrCamcorder?.let {
                    result.set(it.isEnabled)
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            "IsHyperImageStabilizationEnabled" -> {
                this.hisCamera?.let {
                    result.set(it.isEnabled)
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            "IsVideoNightEnabled" -> {
                this.nightCamcorder?.let {
                    result.set(it.isEnabled)
                    OperationResult.SUCCEEDED
                } ?: OperationResult.FAILED
            }
            else -> OperationResult.NONE
        }
    }

    /**
     * Hide zoom switcher
     */
    @AccessOnDependencyThread
    private fun hideZoomSwitcher(){
        // Clearing the items makes the next update rebuild them. Closing hideZoomControlHandle
        // lets the regular zoom control return, and updateZoomAdapter resynchronizes the zoom
        // range.
        zoomSwitcher?.let {
            it.clearItems()
            hide(it)
            hideZoomControlHandle.close()
            updateZoomAdapter()
        }
    }

    /**
     * Is hyper image stabilization support one resolution only
     * @return True if resolution only & otherwise return false
     */
    fun isHISSupportOneResolutionOnly() =
            FEATURE_DISABLE_4K_HIS.isTrue

    /**
     * The count comes from onCheckAvailability, so it is 0 until availability has been checked.
     */
    override val isFrontCameraZoomSupported: Boolean get() {
        // Supported only when there is more than one front camera
        return numberOfFrontCameras > 1
    }

    /**
     * Only the capture-modes panel usage has an icon; every other usage gets null.
     */
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? {
        return when (usage) {
            CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> getDrawable(R.drawable.capture_modes_panel_icon_video)
            else -> null
        }
    }
	// Handle action item click.
	@AccessOnDependencyThread
	override fun <TData> onActionItemClick(item: ActionItem<out TData>) {

		// handle item
		var needCollapse = false
		// The item's data is the wanted stabilization state. The toggle runs only when that
		// differs from the camera's current state, and nothing happens without an active preview.
		if (item is HyperImageStabilizationActionItem) {
			if (!this.isCameraPreviewActive)
				return
			this.hisCamera?.also {
				if (item.data != it.isEnabled)
					toggleHis(it)
			}
			needCollapse = true
		} else if (item is VideoBokehActionItem) {
			// Bokeh needs an active preview in the STARTED state, since the toggle may rebind the
			// camcorder.
			if (!this.isCameraPreviewActive)
				return
			if (this.cameraPreviewState != OperationState.STARTED) {
				return
			}
			this.bokehCamcorder?.also {
				toggleVideoBokeh(it)
			}
			needCollapse = true
		} else if (item is VideoHdrActionItem || (item is VideoHdrActionItem.SubItem && !item.isSelected)) {
			// HDR also reacts to a sub item that is not yet selected; clicking an already selected
			// sub item falls to the base class instead.
			if (!this.isCameraPreviewActive)
				return
			this.hdrCamcorder?.also {
				toggleVideoHdr(it)
			}
			needCollapse = true
		} else if (item is VideoNightActionItem) {
			if (!this.isCameraPreviewActive)
				return
			this.nightCamcorder?.also {
				toggleVideoNight(it)
			}
			needCollapse = true
		} else if (item === this.filterActionItem) {
			// The filter panel cannot be opened or closed during a capture.
			if (this.isCapturing)
				return
			this.filterPanel?.also {
				if (it.isCollapsingOrCollapsed)
					it.expand()
				else
					it.collapse()
			}
		} else if (item == this.filterDisabledActionItem) {
			// The message follows the current resolution. At 60 or more, 1080p gets the 1080p 60
			// fps text and anything else gets the 4K 60 fps text. Below 60 the 4K text is used, so
			// 3840x2160 at 30 gets the 4K message.
			val resolution = this.resolutionManager?.videoResolution
			// The toast handle is stored so detaching or leaving the mode can close it. Without a
			// resolution manager or resolution it becomes INVALID.
			this.filterDisabledToastHandle = resolution?.let {
				val messageResId: Int
				if (it.captureRate >= 60) {
					messageResId = if (it.is1080Video) {
						R.string.filter_hint_disabled_video_filter_1080p_60fps
					} else {
						R.string.filter_hint_disabled_video_filter_4k_60fps
					}
				} else {
					messageResId = R.string.filter_hint_disabled_video_filter_4k
				}
				this.onePlusCamera.showToast(messageResId)
			} ?: Handle.INVALID
			needCollapse = true
		} else {
			// A size, aspect ratio or rate item that is enabled and not yet selected is about to
			// change the resolution. Whether stabilization is on is recorded first, because the
			// save that follows reads saveNormalResolutionInHIS.
			if ((item.data is VideoSizeActionItem.Category
					|| item.data is AspectRatio
					|| item.data is Double)
				&& item.isIconEnabled
				&& !item.isSelected) {
				this.saveNormalResolutionInHIS = this.hisCamera?.isEnabled ?: false
			}
			super.onActionItemClick(item)
			needCollapse = true
		}

		// collapse filter panel
		if (needCollapse)
			// Every item click except the filter action item closes the filter panel.
			this.filterPanel?.collapse()
	}


	// Called when state of activity changes.
	@AccessOnDependencyThread
	override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
		super.onActivityStateChanged(prevState, newState)

		// Activity state changes are handled only while this mode is active and the camera list is
		// known.
		if (this.isEnteringOrEntered && this.isCameraListReady) {
			when (newState) {
				// A new intent clears the saved filter tags for both facings, so the next setup
				// starts with no filter.
				BaseActivity.State.NEW_INTENT -> {
					this.settings.set("Filter.Back", null)
					this.settings.set("Filter.Front", null)
				}
				// Refreshing while stopped makes updateZoomSwitcher hide the switcher, because the
				// activity is no longer running.
				BaseActivity.State.STOPPED -> {
					this.scheduleUpdateUI(256L)
				}
				BaseActivity.State.RESUMING -> {
					this.camera?.also {
						// The HEVC setting may have changed while the activity was away, so the
						// encoder is set again.
						this.updateVideoEncoder(it)
					}
					// The panel is rebuilt unconditionally and then applied, so the saved filter
					// for the current facing is selected again.
					this.setupFilterPanel(true)
					this.applyFilter()
					this.scheduleUpdateUI(256L)
				}
				else -> return
			}
		}
	}


	// Called when attaching to camera
	@AccessOnDependencyThread
	override fun onAttachToCamera(camera: Camera): Boolean {
		// Base class work runs first, then state tied to the old camera is reset.
		super.onAttachToCamera(camera)

		// update flags
		this.zoomSwitcherTargetCamcorder = null

		// update zoom adapter
		this.supportedDiscreteZoomFactors.clear()
		// Clearing the discrete zoom factors makes the next switcher update fill them from the
		// newly built items.
		this.zoomCamera = camera.asInterface(ZoomCamera::class.java)
		this.updateZoomAdapter()

		// get filter camera
		this.filterCamera = camera.asInterface(FilterCamera::class.java)?.also {
			// Enabling the filter interface returns a resource collected into
			// cameraAttachingResources.
			this.cameraAttachingResources += it.enable()
		}

		// enable face detection
		if (FEATURE_ENABLE_BACK_CAM_FACE_DETECTION.isTrue)
			// Null when the camera has no face detection interface.
			this.cameraAttachingResources += camera.asInterface(FaceDetectionCamera::class.java)?.enable()

		// reset filter
		if (this.needToResetFilter) {
			// Runs once per instance, on the first attach, because needToResetFilter is then
			// cleared.
			this.settings.set("Filter.Back", null)
			this.settings.set("Filter.Front", null)
			this.needToResetFilter = false
		}

		// enable tracking
		if (this.isObjectTrackingEnabled()
				&& this.hisCamera?.isEnabled != true
				&& this.hdrCamcorder?.isEnabled != true
				&& this.nightCamcorder?.isEnabled != true
				&& this.bokehCamcorder?.isEnabled != true)
			// Object tracking starts only when no feature camera is enabled, matching the rule
			// applied when the preview is preparing.
			this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)

		// setup filter panel
		this.setupFilterPanel()
		// The panel is set up before applying because applyFilter reads the selected panel item.
		this.applyFilter()

		// update UI
		this.scheduleUpdateUI(256L)

		// set encoder
		this.updateVideoEncoder(camera)

		// complete
		return true
	}


	// Called when new camera is selected.
	@AccessOnDependencyThread
	override fun onCameraSelected(camera: Camera, flags: Int) {
		// Selecting a camera disables every feature camera other than the selected one, so at most
		// the selected feature stays enabled.
		super.onCameraSelected(camera, flags)

		// disable unselected camcorders
		if (camera != this.bokehCamcorder)
			this.bokehCamcorder?.isEnabled = false
		if (camera != this.hdrCamcorder)
			this.hdrCamcorder?.isEnabled = false
		if (camera != this.hisCamera)
			this.hisCamera?.isEnabled = false
		if (camera != this.nightCamcorder)
			this.nightCamcorder?.isEnabled = false

		// clear zoom adapter handle
		if (camera != this.zoomCamera)
			// Closing the adapter handles detaches the zoom adapter from the zoom control and
			// gesture control while they still drive the old zoom camera.
			this.zoomAdapterHandleSet = this.zoomAdapterHandleSet.close()

		// enable camera switcher
		this.isCameraSwitcherEnabled = this.hisCamera?.isEnabled != true
				&& this.bokehCamcorder?.isEnabled != true
				&& this.hdrCamcorder?.isEnabled != true
				&& this.nightCamcorder?.isEnabled != true
	}
    /**
     * Registers the handlers that fill the settings-activity intent and follow the preview state
     * and capture readiness, then sets up the mode UI.
     */
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // Base class work runs first; setupUI below relies on isCaptureUILayoutReady being true.
        super.onCaptureUILayoutReady()

        // put video settings into intent of settings activity
        this.onePlusCamera.addHandler(OnePlusCamera.EVENT_STARTING_SETTINGS_ACTIVITY) { _, _, e ->
            val intent = e.intent ?: return@addHandler

            // back camera
            this.defaultCamcorders[CameraInfo.LensFacing.BACK]?.first()?.let { camcorder ->
                this.onSelectCameraSettings()?.let { settings ->
                    val resolutions = ArrayList(this.onSelectVideoResolutions(camcorder, null))
                    // The saved resolution wins; the default is used only when nothing valid is
                    // saved.
                    var resolution = this.onLoadVideoResolutionFromSettings(camcorder, settings)
                    if (resolution.isInvalid)
                        resolution = this.onSelectDefaultVideoResolution(camcorder, resolutions)
                    // With no usable back resolution, none of the back extras are added, and the
                    // front camera is still handled.
                    if (resolution.isInvalid) {
                        Log.e(TAG, "onCaptureUILayoutReady() - Resolution is invalid : $resolution")
                    } else {
                        // move 4K cine resolutions to the end of list
                        val cineResolutions = ArrayList<Resolution>()
                        val otherResolutions = ArrayList<Resolution>()
                        // Stable split that moves 4K cine entries to the end: [1080p, 4K cine, 4K]
                        // becomes [1080p, 4K, 4K cine].
                        for (i in 0 until resolutions.size) {
                            if (resolutions[i].is4KCineVideo)
                                cineResolutions.add(resolutions[i])
                            else
                                otherResolutions.add(resolutions[i])
                        }
                        if (cineResolutions.isNotEmpty()) {
                            resolutions.clear()
                            resolutions.addAll(otherResolutions)
                            resolutions.addAll(cineResolutions)
                        }

                        // estimate bit rates
                        val bitRates = IntArray(resolutions.size)
                        for (i in 0 until resolutions.size) {
                            val res = resolutions[i]
                            bitRates[i] = camcorder.estimateBitRate(res.size, res.captureRate, res.videoFrameRate) ?: 0
                        }

                        // These extra names are what the settings activity receives for the back
                        // camera.
                        intent.putExtra("backVideoBitRateList", bitRates)
                        intent.putExtra("backVideoPreference", this.defaultCameraSettingsName)
                        intent.putExtra("backVideoResolution", resolution)
                        intent.putParcelableArrayListExtra("backVideoResolutionList", resolutions)
                        intent.putExtra("backVideoResolutionSettingsKey", "Resolution.Video.Back")
                        intent.putExtra("cameraLensFacing", camcorder.lensFacing as Serializable)
                        intent.putExtra("isVideoSuperStableEnabled", this.hisCamera?.isEnabled as Serializable?)
                        intent.putExtra("isVideoHdrEnabled", this.hdrCamcorder?.isEnabled as Serializable?)
                        // True if any camera in the list offers an HDR camcorder, regardless of
                        // lens facing.
                        intent.putExtra("isVideoHdrSupported", this.cameraList.any { it?.asInterface<HdrCamcorder>() != null })
                    }
                }
            }

            // front camera
            this.defaultCamcorders[CameraInfo.LensFacing.FRONT]?.first()?.let { camcorder ->
                this.onSelectCameraSettings()?.let { settings ->
                    val resolutions = ArrayList(this.onSelectVideoResolutions(camcorder, null))
                    // Same load-or-default rule as for the back camera.
                    var resolution = this.onLoadVideoResolutionFromSettings(camcorder, settings)
                    if (resolution.isInvalid) {
                        resolution = this.onSelectDefaultVideoResolution(camcorder, resolutions)
                        if (resolution.isInvalid) {
                            Log.e(TAG, "onCaptureUILayoutReady() - Front resolution is invalid : $resolution")
                            // Returns from the whole handler, but the back-camera extras are
                            // already in the intent.
                            return@addHandler
                        }
                    }
                    Log.d(TAG, "onCaptureUILayoutReady() - Front resolution : $resolution, resolutions : $resolutions")
                    intent.putExtra("frontVideoPreference", this.defaultCameraSettingsName)
                    intent.putExtra("frontVideoResolution", resolution)
                    intent.putParcelableArrayListExtra("frontVideoResolutionList", resolutions)
                    intent.putExtra("frontVideoResolutionSettingsKey", "Resolution.Video.Front")
                }
            }
        }

        // preview state
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE) { _, _, e ->
            if (this.isEnteringOrEntered) {
                // Preview state changes are handled only while this mode is active.
                when (e.newValue) {
                    // Once preview starts, the zoom adapter and the zoom switcher are refreshed
                    // for the running camera.
                    OperationState.STARTED -> {
                        this.updateZoomAdapter()
                        this.scheduleUpdateUI(256L)
                    }
                    // Object tracking is switched on or off before each preview start, following
                    // the same feature rule as onAttachToCamera.
                    OperationState.PREPARING -> {
                        // object tracking only when no other video feature is enabled
                        if (this.isObjectTrackingEnabled()
                                && this.hisCamera?.isEnabled != true
                                && this.hdrCamcorder?.isEnabled != true
                                && this.nightCamcorder?.isEnabled != true
                                && this.bokehCamcorder?.isEnabled != true) {
                            this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)
                        } else {
                            this.disableSimpleFeatureCamera(ObjectTrackingCamera::class.java)
                        }
                    }
                    else -> {}
                }
            }
        }

        // ready to capture
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_IS_READY_TO_CAPTURE) { _, _, e ->
            if (e.newValue) {
                // Readiness is handled only when it turns true.
                this.onReadyToCapture()
            }
        }
        // Covers readiness that is already true when this handler is added.
        if (this.isReadyToCapture) {
            this.onReadyToCapture()
        }

        // The capture UI layout is ready now, which setupUI requires before inflating the mode's
        // views.
        this.setupUI()
    }

    /**
     * Check availability of this capture mode on given cameras.
     * @param cameraList List of cameras to check.
     * @return True if this capture mode is available, false otherwise.
     */
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        // Any cameras the base class rejects leave the fields untouched.
        if (!super.onCheckAvailability(cameraList)) {
            return false
        }

        // find appropriate camera lens for recording
        this.numberOfFrontCameras = 0
        for (camera in cameraList) {
            // skip multi-lens cameras in service mode unless they are allowed
            if(camera.isMultiLenses && isServiceMode && !useMultiLensesForServiceMode) {
                continue
            }

            // check lens facing
            if (camera.lensFacing == CameraInfo.LensFacing.FRONT)
                // Counted even for special-mode-only front cameras.
                ++this.numberOfFrontCameras

            // collect default camcorders
            if (!camera.isSpecialModeOnly) {
                // Only cameras not limited to special modes become default camcorders.
                val normalCamcorder = camera.asInterface<NormalCamcorder>()
                if (normalCamcorder != null) {
                    // get camcorder list
                    val defaultCamcorders: ArrayList<Camcorder> = this.defaultCamcorders.getOrPut(normalCamcorder
                            .lensFacing) { arrayListOf() }
                    // Appended in camera-list order, so the first camera for a facing becomes the
                    // zoom reference.
                    defaultCamcorders.add(normalCamcorder)
                }
            }

            // get filter camera
            camera.asInterface<FilterCamera>()?.let { filterCamera ->
                if (!this@VideoCaptureMode.supportedFilterId.containsKey(filterCamera.lensFacing)) {
                    // Only the first filter camera seen per facing is used. A camera offering a
                    // single filter (presumably none) does not register the facing, so a later
                    // camera may still fill it.
                    val supportedFilterId = filterCamera.supportedFilters
                    // With one filter or fewer, the facing gets no entry, and setupFilterPanel
                    // returns early for it.
                    if (supportedFilterId.size > 1) {
                        val filterIds = ArrayList<String>()
                        for (filter in supportedFilterId) {
                            // Filters missing from FILTER_ORDERING are dropped, so the panel shows
                            // only known ids.
                            if (FILTER_ORDERING.contains(filter.id))
                                filterIds.add(filter.id)
                        }
                        filterIds.sortWith(FILTER_ID_COMPARATOR)
                        this@VideoCaptureMode.supportedFilterId.set(filterCamera.lensFacing, filterIds)
                    }
                }
            }

            // get HDR camcorder
            camera.asInterface<HdrCamcorder>()?.let {
                // Each feature field ends up holding the last camera in the list that offers the
                // interface.
                this@VideoCaptureMode.hdrCamcorder = it
            }

            // get Night camcorder
            camera.asInterface<NightCamcorder>()?.let {
                this@VideoCaptureMode.nightCamcorder = it
            }

            // get HIS camera
            camera.asInterface<HyperImageStabilizationCamera>()?.let {
                this@VideoCaptureMode.hisCamera = it
            }

            // get BokehCamcorder
            camera.asInterface<BokehCamcorder>() ?.let {
                this@VideoCaptureMode.bokehCamcorder = it
                // Bokeh zoom changes request a zoom switcher refresh so the selected item follows
                // the zoom.
                it.addCallback(BokehCamcorder.PROP_ZOOM)
                {src, key,args ->
                    this@VideoCaptureMode.scheduleUpdateUI(256L)
                }
            }
        }

        // Reached whenever the base check passed, even if no camcorder was found.
        return true
    }

    @AccessOnDependencyThread
    private fun closeVideoBokenHint() {
        // Closes the suggestion hint if it is opening or open, and releases the hint's panel
        // handle.
        when (this.videoBokenSuggestionHint?.state) {
            Hint.State.OPENING, Hint.State.OPENED -> {
                this.videoBokenSuggestionHint?.close(true)
                this.videoBokenHintHandle = this.videoBokenHintHandle.close()
            }
            else -> {}
        }
        // Closing the not-supported hint also opens the suggestion hint, which schedules its own
        // close, so the two appear in sequence.
        when (this.videoBokenNotSupportHint?.state) {
            Hint.State.OPENING, Hint.State.OPENED -> {
                this.videoBokenNotSupportHint?.close(true)
                this.videoBokenHintHandle = this.videoBokenHintHandle.close()
                this.showVideoBokenSuggestionHint()
            }
            else -> {}
        }
    }

    @AccessOnDependencyThread
    private fun onClearAction() {
        // Builds a scene-change intent for the cleaner package, naming this app and the video
        // recorder scene.
        val action = "oplus.intent.action.SCENE_CHANGE_NOTIFY"
        val packageName = this.onePlusCamera.context.packageName

        val intent = Intent(action)
                .setPackage(CameraActivity.EXTRA_CLEANER_PACKAGE)
                .putExtra("caller_package", packageName)
                .putExtra("scene", "camera_video_recorder")
                .putExtra("reason", "camera_video_mode")
        // The memory value is sent only when the feature gives a positive number; the default 0
        // omits it.
        FEATURE_ATHENA_NEED_MEM_RECORDER.getInt(0).let {
            if (it > 0) intent.putExtra("need_mem", it)
        }
        // Package names sent under "filterapplist".
        val extraAppList = ArrayList<String>()
        extraAppList.add(CameraActivity.EXTRA_GALLERY_OPLUSOS_PACKAGE)
        extraAppList.add("com.ixlalor.gallery")
        extraAppList.add(CameraActivity.EXTRA_GALLERY_OPLUS_PACKAGE)
        extraAppList.add(CameraActivity.EXTRA_GALLERY_OPEN_PROVIDER)
        extraAppList.add("com.ixlalor.camera.service")
        extraAppList.add("com.ixlalor.camera.pictureprocessing")
        extraAppList.add("com.ixlalor.camera")
        Log.d(TAG, "onClearAction() - started athena service action: $action, filterapplist: " + extraAppList)
        val extra = Bundle()
        extra.putStringArrayList("filterapplist", extraAppList)
        intent.putExtras(extra)
        // A failure to start the service is logged and does not stop entering the mode.
        try {
            this.onePlusCamera.context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "onClearAction() - Failed to start athena service", e)
        }
    }

    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // Releases the mode's settings before the base class deinitializes; a later
        // onSelectCameraSettings would create a new instance.
        this.internalSettings?.release()
        this.internalSettings = null

        super.onDeinitialize()
    }

    /**
     * Called when detaching from camera.
     * @param camera Camera to detach from.
     */
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // close handles
        this@VideoCaptureMode.hideZoomControlHandle.close()
        // Closing it restores pinch zoom if the switcher had turned it off for a wide lens.
        this@VideoCaptureMode.disableZoomGestureHandle.close()

        // detach zoom camera
        this@VideoCaptureMode.zoomCamera = null
        // The callback is removed before the reference is dropped so the old adapter stops
        // scheduling updates.
        this@VideoCaptureMode.zoomAdapter?.removeCallback(ZoomAdapter.PROP_ZOOM, this@VideoCaptureMode.zoomChangedCallback)
        this@VideoCaptureMode.zoomAdapter = null

        // restore video encoder
        camera.asInterface<NormalCamcorder>()?.set(Camcorder.PROP_VIDEO_ENCODER, Camcorder.PROP_VIDEO_ENCODER.defaultValue)
        // Each camcorder interface the camera offers gets the default encoder back, undoing
        // updateVideoEncoder.
        camera.asInterface<HdrCamcorder>()?.set(Camcorder.PROP_VIDEO_ENCODER, Camcorder.PROP_VIDEO_ENCODER.defaultValue)
        camera.asInterface<BokehCamcorder>()?.set(Camcorder.PROP_VIDEO_ENCODER, Camcorder.PROP_VIDEO_ENCODER.defaultValue)
        camera.asInterface<NightCamcorder>()?.set(Camcorder.PROP_VIDEO_ENCODER, Camcorder.PROP_VIDEO_ENCODER.defaultValue)

        // hide filter disabled toast
        this@VideoCaptureMode.filterDisabledToastHandle = this@VideoCaptureMode.filterDisabledToastHandle.close()

        // Base detach runs last, after this mode's handles and encoders are reset.
        super.onDetachFromCamera(camera)
    }

    // Override functions
    @AccessOnDependencyThread
    override fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // The service request is sent before base entry, whatever the result of entry.
        this.onClearAction()
        // Only an explicit FAILED from the base class fails entry; any other result sets up the UI
        // and reports SUCCEEDED.
        return if (super.onEnter(prevCaptureMode, flags) === OperationResult.FAILED)
            OperationResult.FAILED
        else {
            this.setupUI()
            return OperationResult.SUCCEEDED
        }
    }

    @AccessOnDependencyThread
    override fun onExit(nextCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // All feature cameras are disabled on exit, so the next entry starts with normal
        // recording.
        bokehCamcorder?.isEnabled = false
        hdrCamcorder?.isEnabled = false
        hisCamera?.isEnabled = false
        nightCamcorder?.isEnabled = false
        // The inflated base view stays cached and is shown again by setupUI.
        hide(this.baseView)
        videoBokenHintHandle = videoBokenHintHandle.close()
        videoNightNotSupportHintHandle = videoNightNotSupportHintHandle.close()
        videoHisNotSupportHintHandle = videoHisNotSupportHintHandle.close()
        videoHdrNotSupportHintHandle = videoHdrNotSupportHintHandle.close()
        return super.onExit(nextCaptureMode, flags)
    }

    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        // During ordinary reselection, an enabled feature camera claims the choice in the order
        // HDR, stabilization, bokeh, night, followed by the zoom switcher target. Entering the
        // mode or selecting the next camera skips these rules.
        if ((flags and FLAG_SELECT_ENTERING_CAMERA) == 0 && (flags and FLAG_SELECT_NEXT_CAMERA) == 0) {
            // Example: with HDR enabled, only the HDR camcorder passes, and every other camera is
            // rejected.
            hdrCamcorder?.let {
                if (it.isEnabled)
                    return@onFilterCamera camera == hdrCamcorder
            }
            hisCamera?.let {
                if (it.isEnabled)
                    return@onFilterCamera camera == hisCamera
            }
            bokehCamcorder?.let {
                if (it.isEnabled)
                    return@onFilterCamera camera == bokehCamcorder
            }
            nightCamcorder?.let {
                if (it.isEnabled)
                    return@onFilterCamera camera == nightCamcorder
            }
            // A target set by the zoom switcher accepts only that camera.
            zoomSwitcherTargetCamcorder?.let {
                return@onFilterCamera it == camera
            }
        }
        // A lens type defined by feature accepts only cameras of that lens type
        if (!FEATURE_FORCE_OPENING_SPECIFIC_LENS.getString().isNullOrEmpty()) {
            // The feature string is compared as a LensType, with DEFAULT as the fallback, so only
            // matching cameras pass and the base filter is not asked.
            if (FEATURE_FORCE_OPENING_SPECIFIC_LENS.getEnum(LensType::class.java, LensType.DEFAULT) === camera.lensType)
                return true
            return false
        }
        else if (camera.isMultiLenses && isServiceMode) {
            // In service mode, multi-lens cameras pass only if the calling package may use them,
            // and then the base filter decides.
            if (!this.useMultiLensesForServiceMode)
                return false
        }
        return super.onFilterCamera(camera, flags)
    }

    @AccessOnDependencyThread
    fun onFilterPanelItemChanged(item: FilterPanel.Item?) {
        // Panel changes are ignored unless the mode is active.
        if (!isEnteringOrEntered)
            return
        // An invalid handle means the panel is not holding this mode's items yet, or holds none.
        if (filterItemsSetupHandle.isInvalid())
            return
        // Changes are dropped while filters are refused, so the selection is not applied.
        if (!canEnableFilter())
            return
        applyFilter()
    }

    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()
        // Each search reports its component through a callback that stores it in a field. The zoom
        // control callback also hooks the UI-state callback and refreshes the adapter.
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, FilterPanel::class.java, FilterPanelSearchCallback(this))
        // The resolution manager is stored before the search callback class handles it.
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ResolutionManager::class.java, ComponentSearchCallback<ResolutionManager> {
            this.resolutionManager = it
            ResolutionManagerSearchCallback(this).onComponentFound(it)
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, TopHintPanel::class.java, ComponentSearchCallback<TopHintPanel> {
            this.topHintPanel = it
        })
        // updateZoomAdapter is run again here because the adapter can only be installed once the
        // zoom control exists.
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java, ComponentSearchCallback<ZoomControl> {
            it.addCallback(ZoomControl.PROP_UI_STATE, this.zoomControlUICallback)
            this.zoomControl = it
            this.updateZoomAdapter()
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ZoomGestureControl::class.java, ComponentSearchCallback<ZoomGestureControl> {
            this.zoomGestureControl = it
        })
    }

    /**
     * Called to load video resolution/aspect-ratio from settings.
     *
     * @param camera Camera for video recording.
     * @param settings Settings.
     * @return Last used video resolution. Null if video resolution cannot be loaded.
     */
    @AccessOnDependencyThread
    override fun onLoadVideoResolutionFromSettings(camera: Camera, settings: CameraSettings): Resolution? {
        // Returning null in fixed-resolution service mode ignores any saved value, so the fixed
        // value comes from onSelectVideoResolutions.
        if (isServiceMode && FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE.isNotNull)
            return null
        // While stabilization is on, the resolution comes from the stabilization key instead of
        // the normal one.
        return if (hisCamera?.isEnabled == true) {
            try {
                // A 4K cine entry is widened to 2160 rows, so 3840x1644 becomes 3840x2160. An
                // empty or unreadable value goes to the catch and returns null.
                Resolution.unflattenFromString(settings.getString("Resolution.Video.HIS.Back", "")).let { resolution ->
                    if (resolution.is4KCineVideo) Resolution(resolution.width, 2160) else resolution
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "onLoadVideoResolutionFromSettings() - Failed to parse resolution from 'Resolution.Video.Back' in settings")
                null
            }
        }
        else
            super.onLoadVideoResolutionFromSettings(camera, settings)
    }

    /**
     * Called to prepare primary action items.
     *
     * @return List of primary action items.
     */
    @AccessOnDependencyThread
    override fun onPreparePrimaryActionItems(): List<ActionItem<*>> {
        // Items are built for the current camera; a null camera still yields an empty list, not an
        // error.
        val currentCamera = this.camera
        val list = ArrayList<ActionItem<*>>()
        // Flash mode comes first whenever the camera supports flash.
        this.camera?.asInterface(FlashCamera::class.java)?.let {
            list.add(FlashModeActionItem(onePlusCamera, it))
        }
        // Stabilization is offered only on the back camera.
        if (currentCamera?.lensFacing == LensFacing.BACK) {
            hisCamera?.let {
                list.add(HyperImageStabilizationActionItem(onePlusCamera, it))
            }
        }
        // Night video needs the filter feature switch and the same facing as the night camcorder.
        if (FEATURE_IS_FILTER_ENABLED.isTrue && currentCamera?.lensFacing == nightCamcorder?.lensFacing) {
            nightCamcorder?.let { cam ->
                list.add(VideoNightActionItem(onePlusCamera, cam).apply {
                    // The item is disabled while a non-empty filter is active.
                    isEnabled = filterCamera?.isNonEmptyFilter != true
                })
            }
        }
        // bokehActionItem becomes null on a front camera or when there is no bokeh camcorder.
        bokehActionItem = if (currentCamera?.lensFacing == LensFacing.BACK) {
            bokehCamcorder?.let { cam ->
                VideoBokehActionItem(onePlusCamera, cam).apply {
                    isEnabled = filterCamera?.isNonEmptyFilter != true
                }.also {
                    list.add(it)
                }
            }
        }
        else
            null
        // HDR needs its feature switch and the same facing as the HDR camcorder, and is disabled
        // while a filter is active.
        if (FEATURE_IS_VIDEO_HDR_ENABLED.isTrue && currentCamera?.lensFacing == hdrCamcorder?.lensFacing) {
            hdrCamcorder?.let { cam ->
                list.add(VideoHdrActionItem(onePlusCamera, cam).apply {
                    isEnabled = filterCamera?.isNonEmptyFilter != true
                })
            }
        }
        // Rate, size and aspect ratio items come from the default resolution set, even when a
        // feature camera is enabled.
        currentCamera?.let { cam ->
            val resolutions = this.addDefaultVideoResolutions(cam).toList().sorted()
            // Sets count each distinct frame rate, size category and aspect ratio once.
            val frameRateSet = resolutions.mapTo(HashSet()) { it.videoFrameRate }
            val sizeCategorySet = HashSet<VideoSizeActionItem.Category>()
            val aspectRatioSet = resolutions.mapTo(HashSet()) { it.aspectRatio }
            for (i in resolutions.indices) {
                // The size category is looked up by width; widths that map to UNKNOWN are left
                // out.
                VideoSizeActionItem.Category[resolutions[i].size.width].let {
                    if (it != VideoSizeActionItem.Category.UNKNOWN)
                        sizeCategorySet.add(it)
                }
            }
            // Each item is added only when it offers more than one choice.
            if (frameRateSet.size > 1)
                list.add(VideoCaptureRateActionItem(onePlusCamera, frameRateSet))
            if (sizeCategorySet.size > 1) {
                // The item's top category depends on the screen: a shorter side above 1080 gives
                // 4K, otherwise 2K.
                list.add(VideoSizeActionItem(onePlusCamera, if (screenSize.maxSupportedSizeMinSide > 1080) VideoSizeActionItem.Category.CATEGORY_4K else VideoSizeActionItem.Category.CATEGORY_2K, sizeCategorySet))
            }
            if (aspectRatioSet.size > 1) {
                list.add(VideoAspectRatioActionItem(onePlusCamera, aspectRatioSet))
            }
        }
        return list
    }

    /**
     * Called to prepare hint panel items.
     *
     * @return List of hints item.
     */
    @AccessOnDependencyThread
    override fun onPrepareTopHints(): List<Hint> {
        // Stabilization, bokeh and night hints are added when those cameras exist and opened right
        // away if enabled. Flash and recording timer hints follow, and no hints come back without
        // a camera.
        val list = ArrayList<Hint>()
        val camera = this.camera
        camera?.let { thisCamera ->
            hisCamera?.let {
                HyperImageStabilizationHint(onePlusCamera, it).also { hint ->
                    if (it.isEnabled)
                        hint.open()
                    list += hint
                }
            }
            bokehCamcorder?.let {
                VideoBokehHint(onePlusCamera, it).also { hint ->
                    if (it.isEnabled)
                        hint.open()
                    list += hint
                }
            }
            nightCamcorder?.let {
                VideoNightHint(onePlusCamera, it).also { hint ->
                    if (it.isEnabled)
                        hint.open()
                    list += hint
                }
            }
            thisCamera.asInterface(FlashCamera::class.java)?.let {
                list += FlashHint(onePlusCamera, Hint.Role.NORMAL, it)
            }
            list += RecordingTimerHint(onePlusCamera)
        }
        return list
    }


    // Private methods
    @AccessOnDependencyThread
    private fun onReadyToCapture() {
        // Does nothing unless the mode is active.
        if (!isEnteringOrEntered)
            return
        // Calls prepare() on the bokeh and night camcorders only while they are disabled.
        bokehCamcorder?.let { if (it.isDisabled) it.prepare() }
        nightCamcorder?.let { if (it.isDisabled) it.prepare() }
    }


    /**
     * Called when releasing resources which initialized when entering this mode.
     */
    @AccessOnDependencyThread
    override fun onReleaseEnteringResources(flags: Int) {
        // Closing the setup handle makes later panel item changes be ignored until
        // setupFilterPanel runs again.
        this.filterItemsSetupHandle = this.filterItemsSetupHandle.close()

        // Restores pinch zoom and the zoom control that the switcher may have disabled or hidden.
        this.disableZoomGestureHandle.close()
        this.hideZoomControlHandle.close()

        // Detaches the zoom adapter from the zoom controls.
        this.zoomAdapterHandleSet = this.zoomAdapterHandleSet.close()

        // reset state
        this.zoomSwitcherTargetCamcorder = null

        // close handler
        this.disableFilterHandle.close()
        // Releases the panel-disable handle and closes any filter-disabled toast before base
        // cleanup.
        this.filterDisabledToastHandle = this.filterDisabledToastHandle.close()

        // call super
        super.onReleaseEnteringResources(flags)
    }

    /**
     * Reset zoom value to default value for current size.
     * @param camera The Camera instance to set zoom.
     */
    @AccessOnDependencyThread
    override fun onResetToDefaultZoom(camera: Camera) {
        // apply discrete zoom for bokeh video.
        val bokehCamcorder = this.bokehCamcorder
        // The discrete factors apply only while the bokeh camcorder is enabled; otherwise the base
        // reset runs.
        if (bokehCamcorder != null) {
            if (bokehCamcorder.isEnabled) {
                val zoomFactors = bokehCamcorder.supportedDiscreteZoomFactors
                // One factor is applied as it is. With several, the second is used: [1.0, 2.0]
                // resets to 2.0. With none, the base reset runs.
                if (zoomFactors.size == 1) {
                    bokehCamcorder.zoom = zoomFactors[0]
                }
                else if (zoomFactors.size > 1) {
                    bokehCamcorder.zoom = zoomFactors[1]
                }
                else {
                    super.onResetToDefaultZoom(camera)
                }
            }
            else {
                super.onResetToDefaultZoom(camera)
            }
        }
        else {
            super.onResetToDefaultZoom(camera)
        }
    }

    /**
     * The zoom switcher receives the window rotation and the new rotation.
     */
    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        // call super
        super.onRotationChanged(prevRotation, rotation)

        // update (switcher) related features
        this.zoomSwitcher?.onRotationChanged(onePlusCamera[OnePlusCamera.PROP_WINDOW_ROTATION], rotation)
    }


    /**
     * Called when saving video resolution to settings.
     * @param camera Camera.
     * @param settings CameraSettings.
     * @param resolution Resolution to save, or null to reset saved resolution.
     * @return Result of the default saving, false if the default saving is skipped.
     */
    @AccessOnDependencyThread
    override fun onSaveVideoResolutionToSettings(camera: Camera, settings: CameraSettings, resolution: Resolution?): Boolean {
        // false skips the base save. That happens in fixed-resolution service mode and while HDR,
        // stabilization, night or bokeh is enabled.
        return if (this.isServiceMode && FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE.isNotNull) {
            false
        }
        else if (this.hdrCamcorder?.isEnabled ?: false) {
            false
        }
        else if (this.hisCamera?.isEnabled ?: false) {
            if (resolution != null) {
                // Stabilization saves under its own key. The normal back key is also written when
                // saveNormalResolutionInHIS was set by the last size choice.
                settings.set("Resolution.Video.HIS.Back", resolution.flattenToString())
                if (this.saveNormalResolutionInHIS)
                    settings.set("Resolution.Video.Back", resolution.flattenToString())
            }
            else {
                // A null resolution clears the stabilization key only.
                settings.reset("Resolution.Video.HIS.Back")
            }
            false
        }
        else if (this.nightCamcorder?.isEnabled ?: false) {
            false
        }
        else if (this.bokehCamcorder?.isEnabled ?: false) {
            false
        }
        else {
            if (resolution != null) {
                // Normal recording also stores width and height without rate under the
                // stabilization key, for example "1920x1080", then lets the base class save.
                settings.set("Resolution.Video.HIS.Back", "${resolution.width}x${resolution.height}")
            }
            else {
                settings.reset("Resolution.Video.HIS.Back")
            }
            super.onSaveVideoResolutionToSettings(camera, settings, resolution)
        }
    }

    /**
     * Called to select camera instance.
     * @param resolution Required video resolution.
     * @param lensFacing Required lens facing.
     * @return Camera instance to use, null if no camera instance available.
     */
    @AccessOnDependencyThread
    override fun onSelectCamera(resolution: Resolution, lensFacing: CameraInfo.LensFacing): Camera? {
        // Service mode follows the package rule, and other modes follow the multi-lens feature
        // switch.
        val enableMultipleLenses = if (this.isServiceMode) {
            this.useMultiLensesForServiceMode
        }
        else {
            FEATURE_ENABLE_MULTI_LENSES.isTrue
        }
        // With multiple lenses allowed, the base class chooses the camera.
        return if (enableMultipleLenses) {
            super.onSelectCamera(resolution, lensFacing)
        }
        else {
            // Otherwise a single-lens camera is picked here from cameras facing the right way that
            // are not limited to special modes.
            val candidateCameraList = ArrayList<Camera>()
            for (candidateCamera in this.cameraList) {
                if (candidateCamera.lensFacing == lensFacing
                        // Special camera cannot be contained in candidate camera.
                        && !candidateCamera.isSpecialModeOnly
                        // MULTIPLE lens type camera cannot be contained in candidate camera.
                        && candidateCamera.lensType != CameraInfo.LensType.MULTIPLE) {
                    val camcorder = candidateCamera.asInterface(NormalCamcorder::class.java)
                    // If camcorder that has given lens facing can provide given resolution, candidate camera found.
                    if (camcorder != null && camcorder.peekVideoSizes(resolution.captureRate).contains(Size(resolution.width, resolution.height))) {
                        // The camcorder must list this exact size for the resolution's capture
                        // rate; 3840x2160 at 60 needs a 3840x2160 size reported for rate 60.
                        candidateCameraList.add(candidateCamera)
                    }
                }
            }
            when {
                // No match gives null, and a single match is used as it is.
                candidateCameraList.isEmpty() -> null
                candidateCameraList.size == 1 -> candidateCameraList[0]
                else -> {
                    // With several matches, sorting puts the camcorder whose largest video size is
                    // smallest first, and that one is chosen.
                    candidateCameraList.sortWith(this.cameraComparator)
                    candidateCameraList[0]
                }
            }
        }
    }

    /**
     * Select CameraSettings instance as settings of this capture mode.
     * @param flags CameraSettingsFlags combination.
     * @return Selected CameraSettings instance.
     */
    @AccessOnDependencyThread
    override fun onSelectCameraSettings(flags: Int): CameraSettings {
        // flags are ignored; the same instance is returned until onDeinitialize releases it.
        var settings = this.internalSettings
        if (settings == null) {
            settings = CameraSettings(this.onePlusCamera.context, this.defaultCameraSettingsName)
            this.internalSettings = settings
        }
        return settings
    }

    /**
     * Called to select simple feature cameras to be enabled.
     * @param selectedInterfaces Set of selected simple feature camera interfaces.
     */
    @AccessOnDependencyThread
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
        // call super
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)

        // simple feature cameras
        if (FEATURE_IS_COLOR_EDGE_CORRECTION_ENABLED.isTrue) {
            // Both simple feature cameras are added only when their feature switches are true.
            selectedInterfaces.add(ColorEdgeCorrectionCamera::class.java)
        }
        if (FEATURE_IS_OIS_ENABLED.isTrue) {
            selectedInterfaces.add(OisCamera::class.java)
        }
    }

    /**
     * Called to select video resolution.
     * @param camera Camera.
     * @param resolutions List of supported Resolution.
     * @param currentResolution Current resolution, or null.
     * @return Video resolution to set.
     */
    @AccessOnDependencyThread
    override fun onSelectVideoResolution(camera: Camera, resolutions: List<Resolution>, currentResolution: Resolution?): Resolution? {
        // The base choice is adjusted by the enabled feature camera; a null base choice returns
        // null.
        var resolution = super.onSelectVideoResolution(camera, resolutions, currentResolution) ?: return null
        // Stabilization rules, in order: 4K disabled and more than 1080 rows gives 1920x1080. 4K
        // cine widens to 2160 rows. A 4K current resolution with a rate keeps its width at 2160
        // rows. Otherwise width and height are kept.
        this.hisCamera?.let {
            if (it.isEnabled) {
                resolution = if (FEATURE_DISABLE_4K_HIS.isTrue && resolution.height > 1080) {
                    Resolution(1920, 1080)
                } else if (resolution.is4KCineVideo) {
                    Resolution(resolution.width, 2160)
                } else if (FEATURE_DISABLE_4K_HIS.isFalse && currentResolution != null
                    && (currentResolution.is4KVideo || currentResolution.is4KCineVideo)
                    && currentResolution.hasCaptureRate) {
                    // Example: current 3840x2160 at 60 with the 4K stabilization switch off gives
                    // 3840x2160.
                    Resolution(currentResolution.width, 2160)    // Use width of current 4K resolution
                } else {
                    Resolution(resolution.width, resolution.height)
                }
                // Returns early, so the HDR, night and bokeh rules below never apply while
                // stabilization is on.
                return resolution
            }
        }
        // HDR keeps width and height. Night and bokeh force 1920x1080. The order HDR, night, bokeh
        // decides if more than one were enabled.
        resolution = this.hdrCamcorder?.let {
            if (it.isEnabled) {
                Resolution(resolution.width, resolution.height)
            } else {
                null
            }
        } ?: nightCamcorder?.let {
            if (it.isEnabled) {
                Resolution(1920, 1080)
            } else {
                null
            }
        } ?: bokehCamcorder?.let {
            if (it.isEnabled) {
                Resolution(1920, 1080)
            } else {
                null
            }
        } ?: resolution
        // With no feature camera enabled, the base choice is returned as is.
        return resolution
    }

    /**
     * Called to select list of supported video resolution.
     * @param camera Camera.
     * @param params Resolution selection parameters.
     * @return List of video resolution to add.
     */
    @AccessOnDependencyThread
    override fun onSelectVideoResolutions(camera: Camera, params: ResolutionSelectionParams?): List<Resolution> {
        // The enabled feature picks the table, in the order night, bokeh, stabilization, HDR;
        // otherwise the default table across the facing's camcorders is used.
        val tmpResolutions = HashSet<Resolution>()
        if (this.nightCamcorder?.isEnabled ?: false) {
            // camcorder for night mode
            for (entry in TARGET_RESOLUTIONS_VIDEO_NIGHT.entries) {
                val captureRate = entry.key
                val allowedResolutions = entry.value
                // Night, bokeh and HDR keep only table sizes their camcorder reports for that rate
                // key.
                this.nightCamcorder?.peekVideoSizes(captureRate)?.let { videoSizes ->
                    for (size in videoSizes) {
                        if (allowedResolutions.contains(size)) {
                            tmpResolutions.add(Resolution(size, captureRate, captureRate))
                        }
                    }
                }
            }
        }
        else if (this.bokehCamcorder?.isEnabled ?: false) {
            // camcorder for bokeh mode
            for (entry in TARGET_RESOLUTIONS_VIDEO_BOKEH.entries) {
                val captureRate = entry.key
                val allowedResolutions = entry.value
                this.bokehCamcorder?.peekVideoSizes(captureRate)?.let { videoSizes ->
                    for (size in videoSizes) {
                        if (allowedResolutions.contains(size)) {
                            tmpResolutions.add(Resolution(size, captureRate, captureRate))
                        }
                    }
                }
            }
        }
        else if (this.hisCamera?.isEnabled ?: false) {
            // HyperImageStabilization mode
            for (entry in TARGET_RESOLUTIONS_HIS.entries) {
                val captureRate = entry.key
                val allowedResolutions = entry.value
                // Stabilization sizes come straight from its table without asking the camera.
                for (size in allowedResolutions) {
                    // With the 4K switch on, 3840x2160 is skipped and only 1920x1080 remains.
                    if (FEATURE_DISABLE_4K_HIS.isTrue && size.height > 1080) {
                        continue
                    }
                    tmpResolutions.add(Resolution(size, captureRate, captureRate))
                }
            }
        }
        else if (this.hdrCamcorder?.isEnabled ?: false) {
            // camcorder for HDR mode
            for (entry in TARGET_RESOLUTIONS_VIDEO_HDR.entries) {
                val captureRate = entry.key
                val allowedResolutions = entry.value
                this.hdrCamcorder?.peekVideoSizes(captureRate)?.let { videoSizes ->
                    for (size in videoSizes) {
                        if (allowedResolutions.contains(size)) {
                            tmpResolutions.add(Resolution(size, captureRate, captureRate))
                        }
                    }
                }
            }
        }
        else {
            tmpResolutions.addAll(this.addDefaultVideoResolutions(camera))
        }
        // A fixed service-mode resolution overrides the whole list.
        if (this.isServiceMode && FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE.isNotNull) {
            // A missing feature string parses "" and lands in the catch, giving null.
            val fixResolution = try {
                Resolution.unflattenFromString(FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE.getString() ?: "")
            }
            catch (ex: Throwable) {
                Log.e(TAG, "onSelectVideoResolutions() - Failed to parse fixed resolution '${FEATURE_FIXED_RESOLUTION_FOR_SERVICE_MODE.getString()}'".toString(), ex)
                null
            }
            // Only an equal resolution survives; if the fixed value is not in the list, the list
            // ends empty.
            if (fixResolution != null) {
                // keep only the fixed resolution
                tmpResolutions.removeIf { it != fixResolution }
            }
            else {
                // An unreadable fixed value empties the list.
                tmpResolutions.clear()
            }
        }
        // Returned sorted by Resolution ordering.
        return ArrayList(tmpResolutions).sorted()
    }

    /**
     * Called to update mode-specific UI.
     */
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // zoom switcher update flag
        if ((updateFlags and 0x100L) != 0L) {
            // Bit 0x100 is UI_UPDATE_FLAG_ZOOM_SWITCHER, the same 256 that scheduleUpdateUI calls
            // pass.
            this.updateZoomSwitcher()
        }
        // The base update runs after the switcher, for every flag set.
        super.onUpdateUI(updateFlags)
    }

    /**
     * Called when video capture state changed.
     * @param prevState Previous video capture state.
     * @param newState New video capture state.
     */
    @AccessOnDependencyThread
    override fun onVideoCaptureStateChanged(prevState: VideoCaptureController.CaptureState, newState: VideoCaptureController.CaptureState) {
        // update filter action items
        this.updateFilterActionItemEnablingState()

        // canEnableFilter is false while recording, so the call above disables the filter panel
        // for the recording.
        if (this.isCapturingVideo) {
            // If the switcher was hiding the zoom control and the lens is not wide, recording
            // closes that handle and returns, leaving the switcher shown.
            if (this.hideZoomControlHandle.isValid() && this.camera?.lensType != CameraInfo.LensType.WIDE) {
                this.hideZoomControlHandle.close()
                super.onVideoCaptureStateChanged(prevState, newState)
                return
            }
            // hide zoom switcher unless bokeh camcorder can change discrete zoom while preview is active
            if (!(this.bokehCamcorder?.canSetDiscreteZoomWhenPreviewActive ?: false)) {
                // Otherwise recording hides the switcher, except when the bokeh camcorder can
                // change discrete zoom while preview is active.
                hide(this.zoomSwitcher)
            }
        }
        else
        {
            // When not recording, the switcher is rebuilt.
            this.scheduleUpdateUI(0x100L)
        }
        super.onVideoCaptureStateChanged(prevState, newState)
    }

    /**
     * Select message to show when flash is disabled, null if no message.
     */
    @AccessOnDependencyThread
    override fun onSelectFlashDisableMessage(flashDisableReason: AbstractCaptureMode.FlashDisableReason?): String? {
        // No flash-disabled message while stabilization is on.
        if (this.hisCamera?.isEnabled == true)
            return null
        return super.onSelectFlashDisableMessage(flashDisableReason)
    }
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
		// Auto-test changes are refused while the mode is inactive.
		if (!isEnteringOrEntered) {
			return OperationResult.NONE
		}
		when (key) {
			"DigitalZoom" -> {
				if (value is Float) {
					// Digital zoom is set only while the zoom control is closed or closing; while
					// it is opening or open, the key ends at NONE.
					if (zoomControl?.uiState != ZoomControl.UIState.OPENING && zoomControl?.uiState != ZoomControl.UIState.OPENED) {
						if(zoomSwitcher != null) {
							// The first switcher item within 0.01 of the value is used, so 0.6
							// matches an item of 0.605. With no match the result is FAILED, and
							// without a switcher it is NONE.
							zoomSwitcher?.items?.firstOrNull {
								it.targetZoom.isCloseTo(value, 0.01f)
							}?.let {
								discreteZoomFactor = it.targetZoom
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
					// Each feature key needs an active preview, or NONE is returned. A missing
					// feature camera gives FAILED, and a wrong value type is logged as FAILED.
					if (!isCameraPreviewActive) {
						Log.d(TAG, "setStateForAutoTest() - Preview is not active")
						return OperationResult.NONE
					}
					// The Boolean is passed as forceEnable, so the camera ends in that state
					// instead of flipping.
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
		// Unknown keys, and digital zoom requests that did not run, report NONE.
		return OperationResult.NONE
	}

	/**
	 * Setup filter panel according to current camera configuration.
	 *
	 * @param setupAgain Setup panel again.
	 * */
	@AccessOnDependencyThread internal fun setupFilterPanel(setupAgain: Boolean = false) {
		// Picks the saved filter tag for the current facing, defaulting to "Empty", and builds the
		// panel with it.
		camera?.apply {
			val filterTag = if (camera?.isBackCamera == true) {
					settings.getString("Filter.Back", "Empty")
				}
				else {
					settings.getString("Filter.Front", "Empty")
				}
			// Resolves to the String overload, passing setupAgain on.
			setupFilterPanel(filterTag, setupAgain)
		}
	}

	/**
	 * Setup filter panel according to current camera configuration.
	 *
	 * @param initItem The ID of initial filter item to display.
	 * @param setupAgain Setup panel again.
	 * */
	@AccessOnDependencyThread internal fun setupFilterPanel(initItem: String = "Empty", setupAgain: Boolean = false) {
		// The panel is built only while the mode is active and a camera with a lens facing is
		// selected.
		if (!isEnteringOrEntered) {
			return
		}

		// check camera and lens facing
		val camera = this.camera ?: return
		val facing = camera.lensFacing ?: return

		// check handle
		if (filterItemsSetupHandle.isValid()) {
			// With items already in place, the panel is rebuilt only when setupAgain is true or
			// the facing changed; otherwise it is kept as is.
			if (setupAgain) {
				Log.w(TAG, "setupFilterPanel() - Setup again")
				filterItemsSetupHandle = filterItemsSetupHandle.close()
			} else if (filterPanelLensFacing != facing) {
				// Items built for another facing would show filters the current camera may not
				// support.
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
		// "Empty" is always first and is the default item; each supported id then maps to an item
		// with its text and image.
		val filterItems = arrayListOf<SimpleFilterPanelItem>()
		SimpleFilterPanelItem(onePlusCamera, "Empty", R.string.filter_none, R.drawable.filter_none).apply {
			isDefault = true
			filterItems.add(this)
		}
		for(id in supportedFilterId) {
			// Ids without a case here are skipped, even if they were in FILTER_ORDERING.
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
		// At least one real filter is needed. With only "Empty", no setup happens and
		// filterItemsSetupHandle stays invalid, so panel changes are ignored.
		if (filterItems.size > 1) {
			filterItemsSetupHandle = filterPanel.setup(filterItems).apply {
				// "Empty" needs no selection because it is already the default item.
				if (initItem != "Empty") {
					Log.d(TAG, "setupFilterPanel() - Select initial item: $initItem")
					// A saved tag that is not among the items is logged and the default stays
					// selected.
					filterPanel.findItemByTag(initItem)?.let {
						filterPanel.selectedItem = it
					}
					?: run {
						Log.e(TAG, "setupFilterPanel() - Cannot not find $initItem")
					}
				}
			}
		}
		// Recorded even when no items were set up, so a later call for the same facing is compared
		// with this facing.
		filterPanelLensFacing = facing
	}

	/**
	 * Setup UI
	 * */
	@AccessOnDependencyThread
	private fun setupUI() {
	    // check state
	    if (!isEnteringOrEntered) {
	        // The UI is built only while the mode is active and after the capture UI layout is
	        // ready.
	        return
	    }
	    if (!isCaptureUILayoutReady) {
	        return
	    }

	    // The view stub is inflated once; later calls reuse baseView and only refresh it.
	    if (baseView == null) {

	        // get base view
	        onePlusCamera.context.findViewById<ViewStub>(R.id.video_capture_mode)?.inflate()?.let {

	            // zoom control
				it.findViewById<ZoomSwitcher>(R.id.zoom_switcher)?.let { switcher ->
					zoomSwitcher = switcher
					// The click listener is set once, when the switcher is first found.
					switcher.itemClickListener = zoomSwitcherItemClickListener
				}

	            // store base view
	            baseView = it
	        }
	    }

		// The filter enabling state and zoom adapter are refreshed on every call, before the
		// switcher refresh is queued.
		updateFilterActionItemEnablingState()
		updateZoomAdapter()
		// notify UI update
		scheduleUpdateUI(256L)
		// The base view is shown on every call, so it reappears after onExit hid it.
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
		// Fails unless the mode is active and the video controller is READY, so zoom switching is
		// refused while recording.
		if (!isEnteringOrEntered) {
			return OperationResult.FAILED
		}
		if (videoCaptureController.captureState != VideoCaptureController.CaptureState.READY) {
			Log.w(TAG, "setDiscreteZoomFactor() - Video capture state is ${videoCaptureController.captureState}")
			return OperationResult.FAILED
		}

		// With bokeh enabled, the bokeh camcorder zooms itself and the camera stays the same.
		bokehCamcorder?.takeIf { it.isEnabled }?.apply {
			bokehCamcorder?.apply {
				// A zoom within 0.001 of the current one counts as done without touching the
				// camera.
				if (this.zoom.isCloseTo(zoom, 0.001f)) {
					Log.v(TAG, "setDiscreteZoomFactor() - Same zoom: $zoom")
					return OperationResult.SUCCEEDED
				}
				Log.v(TAG, "setDiscreteZoomFactor() - Zoom: $zoom")
				// A camcorder that cannot change zoom during preview is changed inside a suspended
				// preview, and only if the mode is still active when the block runs.
				if(canSetDiscreteZoomWhenPreviewActive) {
					this.zoom = zoom
				} else {
					if (onePlusCamera.suspendCameraPreview {
						if (isEnteringOrEntered) {
							this.zoom = zoom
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
					// Multi-lens cameras handle zoom themselves, so NONE is returned.
					return OperationResult.NONE
				}
				Log.v(TAG, "setDiscreteZoomFactor() - Zoom: $zoom")
				// Picks the candidate closest to the zoom. Storing it as the switcher target makes
				// onFilterCamera accept only it, and invalidateCamera inside a suspended preview
				// then selects it.
				decideTargetVideoCamera(zoom)?.apply {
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
		// Each call creates a new hint. It is added to the top panel only when no bokeh hint
		// handle is held, and it is opened either way.
		videoBokenNotSupportHint = SimpleHint(onePlusCamera, Hint.Role.TEMPORARY, Hint.Priority.HIGH).apply {
			setTextResId(R.string.video_message_night_only_support_30fps)
			topHintPanel?.run {
				if(videoBokenHintHandle.isInvalid()) {
					videoBokenHintHandle = addHint(this@apply)
				}
			}
			open(true)
			// The close is scheduled after the feature duration, 3000 ms by default, and runs
			// closeVideoBokenHint.
			closeVideoBokenHintOperation?.schedule(FEATURE_SHOW_VIDEO_BOKEN_SUGGESTION_DURATION.getLong(3000L))
		}
	}

	/**
	 * Show boken suggestion hint
	 * */
	@AccessOnDependencyThread private fun showVideoBokenSuggestionHint() {
		// Same rule as the not-supported hint, with the bokeh suggestion text.
		videoBokenSuggestionHint = SimpleHint(onePlusCamera, Hint.Role.TEMPORARY, Hint.Priority.HIGH).apply {
			setTextResId(R.string.video_message_bokeh_hint)
			topHintPanel?.run {
				if(videoBokenHintHandle.isInvalid()) {
					videoBokenHintHandle = addHint(this@apply)
				}
			}
			open(true)
			closeVideoBokenHintOperation?.schedule(FEATURE_SHOW_VIDEO_BOKEN_SUGGESTION_DURATION.getLong(3000L))
		}
	}
    private var videoBokenSuggestionHintHandle: Handle? = null
    private var videoBokenNotSupportHintHandle: Handle? = null
    private var videoHdrSuggestionHintHandle: Handle? = null
    private var videoNightSuggestionHintHandle: Handle? = null
    /**
     * Toggle Hyper Image Stabilization.
     */
    @AccessOnDependencyThread
    private fun toggleHis(hisCamera: HyperImageStabilizationCamera, forceEnable: Boolean? = null) {
        // prepare to toggle hyper
        closeVideoBokenHintOperation()
        // Any open bokeh hint is closed before the feature changes.
        closeVideoBokenHint()

        // Every state change runs inside suspendCameraPreview, so preview is paused while cameras
        // are switched.
        this.onePlusCamera.suspendCameraPreview {
            // disable other video supplemental camcorders
            this.bokehCamcorder?.isEnabled = false
            // The other feature cameras are turned off so at most one feature stays enabled.
            this.hdrCamcorder?.isEnabled = false
            this.nightCamcorder?.isEnabled = false
            // toggle video stabilization
            forceEnable?.also {
                // forceEnable sets the given state; null flips the current one.
                hisCamera.isEnabled = it
            } ?: kotlin.run {
                hisCamera.isEnabled = !hisCamera.isEnabled
            }

            // notify camera invalidated
            this.invalidateCamera()
            // Stabilization always invalidates the camera, then invalidates the resolution so the
            // stabilization resolution list is used.
            this.notifyVideoResolutionInvalidated()

            // update UI
            this.updateFilterActionItemIconResource()
            // Icon and panel state are refreshed because stabilization may turn filters off.
            this.updateFilterActionItemEnablingState()


            // show hints to user
            if (hisCamera.isEnabled) {
                // disable object tracking
                this.disableSimpleFeatureCamera(ObjectTrackingCamera::class.java)

                // show hint to user
                this.resolutionManager?.also {
                    // The toast depends on the resolution in place before the switch.
                    it.videoResolution?.also {
                        if (it.isValid) {
                            if (FEATURE_DISABLE_4K_HIS.isTrue) {
                                // With the 4K switch on, about 60 fps or more than 1080 rows gets
                                // the 1080p 30 fps message. So 3840x2160 at 30 shows it.
                                if ((it.hasCaptureRate && it.captureRate.isCloseTo(60.0, 0.1)) || it.height > 1080) {
                                    // Any earlier toast of this kind is closed before a new one is
                                    // shown.
                                    if (this.videoHisNotSupportHintHandle.isValid()) {
                                        this.videoHisNotSupportHintHandle = this.videoHisNotSupportHintHandle.close()
                                    }
                                    this.videoHisNotSupportHintHandle = this.onePlusCamera.showToast(
                                            this.getString(R.string.video_message_super_stable_only_support_1080p_30fps)
                                    )
                                }
                            } else if ((it.hasCaptureRate && it.captureRate.isCloseTo(60.0, 0.1) || it.is4KCineVideo)) {
                                // With the 4K switch off, only about 60 fps or 4K cine gets the 30
                                // fps message; 3840x2160 at 30 shows no toast.
                                if (this.videoHisNotSupportHintHandle.isValid()) {
                                    this.videoHisNotSupportHintHandle = this.videoHisNotSupportHintHandle.close()
                                }
                                this.videoHisNotSupportHintHandle = this.onePlusCamera.showToast(
                                        this.getString(R.string.video_message_super_stable_only_support_30fps)
                                )
                            }
                        }
                    }
                }

            } else {
                // enable object tracking if necessary
                if (this.isObjectTrackingEnabled()) {
                    // Turning stabilization off restores object tracking when the feature and the
                    // setting allow it.
                    this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)
                }
            }
            OperationResult.SUCCEEDED
        }
    }

    /**
     * Toggle 1080p Video Bokeh.
     */
    @AccessOnDependencyThread
    private fun toggleVideoBokeh(bokehCamcorder: BokehCamcorder, forceEnable: Boolean? = null) {
        // prepare to toggle video boken
        closeVideoBokenHintOperation()
        // Same preparation as the other toggles: open bokeh hints are closed first.
        closeVideoBokenHint()

        // Stabilization, HDR and night are turned off before the bokeh state changes.
        this.onePlusCamera.suspendCameraPreview {
            this.hdrCamcorder?.isEnabled = false
            this.hisCamera?.isEnabled = false
            this.nightCamcorder?.isEnabled = false
            // toggle video boken
            forceEnable?.also {
                bokehCamcorder.isEnabled = it
            } ?: kotlin.run {
                bokehCamcorder.isEnabled = !bokehCamcorder.isEnabled
            }

            // If the same camera stays selected, unbinding and binding again lets bindCamcorder
            // use the bokeh camcorder's handle; a different camera is reached through
            // invalidateCamera instead.
            if (this.selectCamera() == this.camera) {
                // re-bind camera to make toggle settings take effect
                this.unbindCamcorder()
                this.bindCamcorder()
            } else {
                // notify camera invalidated
                this.invalidateCamera()
            }

            // update UI
            this.updateFilterActionItemIconResource()
            this.updateFilterActionItemEnablingState()
            // The filter action item is disabled while bokeh is on.
            this.filterActionItem?.isEnabled = !bokehCamcorder.isEnabled

            // show hints to user
            if (bokehCamcorder.isEnabled) {
                // disable object tracking
                this.disableSimpleFeatureCamera(ObjectTrackingCamera::class.java)

                this.resolutionManager?.also {
                    it.videoResolution?.also {
                        // Example: 1920x1080 at 30 shows the suggestion hint, while 3840x2160 or
                        // 1080p at 60 shows the not-supported hint.
                        if (it.isValid && (!it.is1080Video || (it.hasCaptureRate && it.captureRate.isCloseTo(60.0, 0.1)))) {//Video boken only supports 1080p without 60 fps.
                            this.showVideoBokenNotSupportHint()
                        } else {
                            this.showVideoBokenSuggestionHint()
                        }
                    }
                }

            } else {
                // enable object tracking if necessary
                if (this.isObjectTrackingEnabled()) {
                    this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)
                }
            }
            OperationResult.SUCCEEDED
        }
    }


    /**
     * Toggle Video Hdr.
     */
    @AccessOnDependencyThread
    private fun toggleVideoHdr(hdrCamcorder: HdrCamcorder, forceEnable: Boolean? = null) {
        // prepare to toggle video hdr
        closeVideoBokenHintOperation()
        // Open bokeh hints are closed first, as in the other toggles.
        closeVideoBokenHint()

        // Same rebind-or-invalidate rule as the bokeh toggle, with the HDR camcorder.
        this.onePlusCamera.suspendCameraPreview {
            this.bokehCamcorder?.isEnabled = false
            this.hisCamera?.isEnabled = false
            this.nightCamcorder?.isEnabled = false
            // toggle video hdr
            forceEnable?.also {
                hdrCamcorder.isEnabled = it
            } ?: kotlin.run {
                hdrCamcorder.isEnabled = !hdrCamcorder.isEnabled
            }

            if (this.selectCamera() == this.camera) {
                // re-bind camera to make toggle settings take effect
                this.unbindCamcorder()
                this.bindCamcorder()
            } else {
                // notify camera invalidated
                this.invalidateCamera()
            }

            // update UI
            this.updateFilterActionItemIconResource()
            this.updateFilterActionItemEnablingState()

            // show hints to user
            if (hdrCamcorder.isEnabled) {
                // disable object tracking
                this.disableSimpleFeatureCamera(ObjectTrackingCamera::class.java)
                this.resolutionManager?.also {
                    it.videoResolution?.also {
                        // HDR shows its toast only for about 60 fps, whatever the size.
                        if (it.isValid && (it.hasCaptureRate && it.captureRate.isCloseTo(60.0, 0.1))) {
                            if (this.videoHdrNotSupportHintHandle.isValid()) {
                                this.videoHdrNotSupportHintHandle = this.videoHdrNotSupportHintHandle.close()
                            }
                            this.videoHdrNotSupportHintHandle = this.onePlusCamera.showToast(
                                    this.getString(R.string.video_message_video_hdr_only_support_30fps)
                            )
                        }
                    }
                }

            } else {
                // enable object tracking if necessary
                if (this.isObjectTrackingEnabled()) {
                    this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)
                }
            }
            OperationResult.SUCCEEDED
        }
    }

    /**
     * Toggle Video Night.
     */
    @AccessOnDependencyThread
    private fun toggleVideoNight(nightCamcorder: NightCamcorder, forceEnable: Boolean? = null) {
        // prepare to toggle video night
        closeVideoBokenHintOperation()
        // Open bokeh hints are closed before the night state changes.
        closeVideoBokenHint()

        // toggle video night
        this.onePlusCamera.suspendCameraPreview {
            // Same rebind-or-invalidate rule as the bokeh toggle, with the night camcorder.
            this.bokehCamcorder?.isEnabled = false
            this.hdrCamcorder?.isEnabled = false
            this.hisCamera?.isEnabled = false
            forceEnable?.also {
                nightCamcorder.isEnabled = it
            } ?: kotlin.run {
                nightCamcorder.isEnabled = !nightCamcorder.isEnabled
            }

            if (this.selectCamera() == this.camera) {
                // re-bind camera to make toggle settings take effect
                this.unbindCamcorder()
                this.bindCamcorder()
            } else {
                // notify camera invalidated
                this.invalidateCamera()
            }

            // update UI
            this.updateFilterActionItemIconResource()
            this.updateFilterActionItemEnablingState()

            // show hints to user
            if (nightCamcorder.isEnabled) {
                // disable object tracking
                this.disableSimpleFeatureCamera(ObjectTrackingCamera::class.java)
                this.resolutionManager?.also {
                    it.videoResolution?.also {
                        // Anything other than 1080p, or 1080p at about 60 fps, gets the night
                        // toast.
                        if (it.isValid && (!it.is1080Video || (it.hasCaptureRate && it.captureRate.isCloseTo(60.0, 0.1)))) {
                            if (this.videoNightNotSupportHintHandle.isValid()) {
                                this.videoNightNotSupportHintHandle = this.videoNightNotSupportHintHandle.close()
                            }
                            this.videoNightNotSupportHintHandle = this.onePlusCamera.showToast(
                                    this.getString(R.string.video_message_night_only_support_30fps)
                            )
                        }
                    }
                }

            } else {
                // enable object tracking if necessary
                if (this.isObjectTrackingEnabled()) {
                    this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)
                }
            }
            OperationResult.SUCCEEDED
        }


    }

    @AccessOnDependencyThread
    override fun unbindCamcorder(): Boolean {
        // Only the first valid feature handle is closed, in the order bokeh, HDR, night; otherwise
        // the base camcorder is unbound.
        return if (bokehCamcorderBindingHandle.isValid()) {
            bokehCamcorderBindingHandle = bokehCamcorderBindingHandle.close()
            true
        } else if (hdrCamcorderBindingHandle.isValid()) {
            hdrCamcorderBindingHandle = hdrCamcorderBindingHandle.close()
            true
        } else if (nightCamcorderBindingHandle.isValid()) {
            nightCamcorderBindingHandle = nightCamcorderBindingHandle.close()
            true
        } else {
            super.unbindCamcorder()
        }
    }
    @AccessOnDependencyThread
    private fun updateBokehCamcorderZoomSwither() {
        // Builds the switcher from the bokeh camcorder's discrete factors.
        zoomSwitcher?.run {
            val bokehSupportedDiscreteZoomFactors = bokehCamcorder?.supportedDiscreteZoomFactors ?: emptyList()
            // Fewer than two factors leaves nothing to switch between, so the switcher is hidden.
            if (bokehSupportedDiscreteZoomFactors.size > 1) {
                // Existing items are kept only if the count matches and each target zoom is within
                // 0.001 of the factor at the same index.
                if (bokehSupportedDiscreteZoomFactors.size == items.size) {
                    for (i in 0 until bokehSupportedDiscreteZoomFactors.size) {
                        if (!items[i].targetZoom.isCloseTo(bokehSupportedDiscreteZoomFactors[i].toFloat(), 0.001f)) {
                            clearItems()
                            break
                        }
                    }
                } else {
                    clearItems()
                }
                if (items.isEmpty()) {
                    for (zoomFactor in bokehSupportedDiscreteZoomFactors) {
                        val floatZoom = zoomFactor.toFloat()
                        // A factor of 1.001 or less counts as wide and gets the wide bokeh icon
                        // and id; larger factors get the tele icon.
                        val icon = if (floatZoom <= 1.001f) getDrawable(R.drawable.zoom_switcher_item_wide_bokeh_icon) else getDrawable(R.drawable.zoom_switcher_item_tele_bokeh_icon)
                        val id = if (floatZoom <= 1.001f) R.id.bokeh_zoom_switcher_item_wide else R.id.bokeh_zoom_switcher_item_default
                        // The item gets the drawable and a mutated copy of it.
                        addItem(ZoomSwitcherItem(floatZoom, floatZoom, icon, icon.mutate(), id))
                    }
                    // New items take the current window and mode rotation.
                    onRotationChanged(onePlusCamera[OnePlusCamera.PROP_WINDOW_ROTATION], this@VideoCaptureMode.rotation, 0)
                }
                // The mode's discrete factors are filled from the items only while still empty.
                if (supportedDiscreteZoomFactors.isEmpty()) {
                    items.mapTo(supportedDiscreteZoomFactors) { it.targetZoom }
                }
                // The item matching the camcorder zoom within 0.001 is selected; an unknown zoom
                // counts as 1.0.
                val bokehCamcorderZoom = bokehCamcorder?.zoom ?: 1.0f
                for (i in 0 until bokehSupportedDiscreteZoomFactors.size) {
                    val item = items[i] as ZoomSwitcherItem
                    if (item.targetZoom.isCloseTo(bokehCamcorderZoom, 0.001f)) {
                        selectItem(item)
                        break
                    }
                }
                show(this@VideoCaptureMode.zoomSwitcher)
            } else {
                hideZoomSwitcher()
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateFilterActionItemEnablingState() {
        // While filters are allowed the disable handle is closed. Otherwise one disable handle is
        // taken if none is held, so repeated calls disable the panel only once.
        if (canEnableFilter())
            disableFilterHandle.close()
        else if (disableFilterHandle.isInvalid())
            disableFilterHandle = filterPanel?.disable() ?: Handle.INVALID
    }

    @AccessOnDependencyThread
    private fun updateFilterActionItemIconResource() {
        // The off icon shows when filters are refused or when no filter, or "Empty", is selected.
        filterActionItem?.iconResourceId = when {
            !canEnableFilter() -> R.drawable.icon_filter_off
            filterPanel?.selectedItem?.tag.let { it == null || it == "Empty" } -> R.drawable.icon_filter_off
            else -> R.drawable.icon_filter_on
        }
    }

    @AccessOnDependencyThread
    private fun updateMultiSingleCamerasZoomSwitcher() {
        // Needs the switcher, a camera, a zoom camera and the zoom control. Otherwise it does
        // nothing, not even hiding.
        zoomSwitcher?.run {
            camera?.let { camera ->
                zoomCamera?.let { zoomCamera ->
                    zoomControl?.let { zoomControl ->
                        val resolutionManager = this@VideoCaptureMode.resolutionManager
                        // Without a resolution manager the switcher is hidden.
                        if (resolutionManager == null) {
                            Log.e(TAG, "updateMultiSingleCamerasZoomSwitcher() - Resolution manager is empty")
                            hideZoomSwitcher()
                            return
                        }
                        // The candidates are the cameras able to record the current resolution at
                        // this facing; an invalid resolution gives an empty list.
                        val availableCameras = if (resolutionManager.videoResolution.isValid) onSelectCameras(resolutionManager.videoResolution, camera.lensFacing) else emptyList()
                        availableCameras?.let {
                            // Check whether the available camera list is only have one or not
                            if (availableCameras.size <= 1) {
                                // Only one camera existing, no need to show zoom switcher
                                Log.d(TAG, "updateMultiSingleCamerasZoomSwitcher() - Don't need to show switcher")
                                // One candidate or fewer means there is nothing to switch to.
                                hideZoomSwitcher()
                                return@let
                            }
                            if (isCapturingVideo) {
                                // The switcher is hidden while recording.
                                Log.d(TAG, "updateMultiSingleCamerasZoomSwitcher() - Video capturing, Don't need to show switcher")
                                hideZoomSwitcher()
                                return@let
                            }
                            // Find default camera
                            val defaultCamcorder = defaultCamcorders[camera.lensFacing]?.first()
                            // Zoom targets are computed against the facing's first default
                            // camcorder, so the switcher cannot be built without one.
                            if (defaultCamcorder == null) {
                                Log.d(TAG, "updateMultiSingleCamerasZoomSwitcher() - Find default camera failed.")
                                hideZoomSwitcher()
                                return@let
                            }
                            // Get multiple camera
                            val multipleCamera = availableCameras.firstOrNull { it.lensType == CameraInfo.LensType.MULTIPLE }
                            // The switcher is built only when no candidate has the MULTIPLE lens
                            // type.
                            if (multipleCamera == null) {
                                // While the adapter is attached and the zoom camera is off 1.0,
                                // the switcher gives way: a held zoom-control hide is released and
                                // another pass queued, otherwise the switcher hides.
                                if (zoomAdapterHandleSet.isValid && !zoomCamera.zoom.isCloseTo(1.0f, 0.001f)) {
                                    if (hideZoomControlHandle.isValid()) {
                                        hideZoomControlHandle.close()
                                        scheduleUpdateUI(256)
                                    } else
                                        hideZoomSwitcher()
                                    return@let
                                }
                                // The first pass only hides the zoom control and returns.
                                // zoomControlUICallback triggers later passes, and the switcher is
                                // built once the control reports CLOSED.
                                if (hideZoomControlHandle.isInvalid()) {
                                    hideZoomControlHandle = zoomControl.hide(1)
                                    return@let
                                } else if (zoomControl[ZoomControl.PROP_UI_STATE] != ZoomControl.UIState.CLOSED)
                                    return@let
                                // Items are kept when the count matches and camera i's target zoom
                                // matches the item at the mirrored index size - 1 - i within
                                // 0.001.
                                if (availableCameras.size == items.size) {
                                    for (i in 0 until availableCameras.size) {
                                        // Target zoom is 1 divided by calculateFovRatio against
                                        // the default camcorder, so a ratio of 2.0 gives 0.5.
                                        val targetZoom = 1 / availableCameras[i].calculateFovRatio(defaultCamcorder)
                                        if (!items[availableCameras.size - i - 1].targetZoom.isCloseTo(targetZoom, 0.001f)) {
                                            clearItems()
                                            break
                                        }
                                    }
                                } else {
                                    Log.e(TAG, "updateMultiSingleCamerasZoomSwitcher() - clear items")
                                    clearItems()
                                }
                                if (items.isEmpty()) {
                                    for (i in 0 until availableCameras.size) {
                                        // Lens type decides the item id and icon.
                                        val id: Int?
                                        val icon: Drawable?
                                        when (availableCameras[i].lensType) {
                                            // Back and front cameras get different icons for
                                            // default and wide lenses.
                                            CameraInfo.LensType.DEFAULT -> {
                                                id = R.id.zoom_control_switcher_item_default
                                                icon = if (availableCameras[i].isBackCamera) getDrawable(R.drawable.zoom_switcher_item_default_icon) else getDrawable(R.drawable.zoom_switcher_item_default_front_icon)
                                            }
                                            CameraInfo.LensType.WIDE -> {
                                                id = R.id.zoom_control_switcher_item_wide
                                                icon = if (availableCameras[i].isBackCamera) getDrawable(R.drawable.zoom_switcher_item_wide_icon) else getDrawable(R.drawable.zoom_switcher_item_wide_front_icon)
                                            }
                                            CameraInfo.LensType.TELE -> {
                                                id = R.id.zoom_control_switcher_item_tele
                                                icon = getDrawable(R.drawable.zoom_switcher_item_tele_icon)
                                            }
                                            else -> {
                                                // Other lens types get no icon, and no item is added
                                                // for them.
                                                id = null
                                                icon = null
                                            }
                                        }
                                        if (icon != null) {
                                            val targetZoom = 1 / availableCameras[i].calculateFovRatio(defaultCamcorder)
                                            // Only front cameras get a mutated copy of the icon.
                                            addItem(ZoomSwitcherItem(targetZoom, targetZoom, icon, if (availableCameras[i].isFrontCamera) icon.mutate() else null, id))
                                        }
                                    }
                                    // New items take the current rotation.
                                    onRotationChanged(onePlusCamera[OnePlusCamera.PROP_WINDOW_ROTATION], this@VideoCaptureMode.rotation, 0)
                                }
                                // The mode's factor list is filled once from the items, in item
                                // order.
                                if (supportedDiscreteZoomFactors.isEmpty()) {
                                    items.mapTo(supportedDiscreteZoomFactors) { it.targetZoom }
                                }
                                // Get target zoom factor
                                val targetZoom = 1 / camera.calculateFovRatio(defaultCamcorder)
                                // The item for the current camera's own target zoom is selected,
                                // or none if nothing matches.
                                val targetItem = items.firstOrNull {
                                    it.targetZoom.isCloseTo(targetZoom, 0.001f)
                                }
                                selectItem(targetItem)
                                // While the current zoom picks a wide lens, pinch zoom is turned
                                // off through the gesture control; other lens types close that
                                // handle.
                                when (decideTargetVideoCamera(targetZoom)?.lensType) {
                                    CameraInfo.LensType.WIDE -> {
                                        if (disableZoomGestureHandle.isInvalid())
                                            disableZoomGestureHandle = zoomGestureControl?.disable()
                                    }
                                    else -> disableZoomGestureHandle.close()
                                }
                                // Shows the switcher itself, the receiver of the enclosing run
                                // block.
                                show(this)
                            } else {
                                // A multi-lens candidate hides the switcher.
                                hideZoomSwitcher()
                            }
                        } ?: run {
                            Log.e(TAG, "updateMultiSingleCamerasZoomSwitcher() - Resolution manager is empty")
                            hideZoomSwitcher()
                        }
                    }
                }
            }
        }
    }

    @AccessOnDependencyThread
    private fun updateVideoEncoder(camera: Camera?) {
        // Each camcorder interface the camera offers gets HEVC when the setting is on, and H264
        // otherwise or when the setting is absent. A null camera changes nothing.
        camera?.asInterface(NormalCamcorder::class.java)?.run {
            val isHevc = settings.getBoolean(settingsKeyIsHevcEnabled, false)
            if (isHevc) {
                Log.d(TAG, "updateVideoEncoder() - set HEVC video encoder to normal camcorder : camera : ${camera.id}")
            }
            set(Camcorder.PROP_VIDEO_ENCODER, if (isHevc) MediaRecorder.VideoEncoder.HEVC else MediaRecorder.VideoEncoder.H264)
        }
        // Same encoder rule for the HDR camcorder interface.
        camera?.asInterface(HdrCamcorder::class.java)?.run {
            val isHevc = settings.getBoolean(settingsKeyIsHevcEnabled, false)
            if (isHevc) {
                Log.d(TAG, "updateVideoEncoder() - set HEVC video encoder to hdr camcorder : camera : ${camera.id}")
            }
            set(Camcorder.PROP_VIDEO_ENCODER, if (isHevc) MediaRecorder.VideoEncoder.HEVC else MediaRecorder.VideoEncoder.H264)
        }
        camera?.asInterface(BokehCamcorder::class.java)?.run {
            val isHevc = settings.getBoolean(settingsKeyIsHevcEnabled, false)
            if (isHevc) {
                Log.d(TAG, "updateVideoEncoder() - set HEVC video encoder to bokeh camcorder : camera : ${camera.id}")
            }
            set(Camcorder.PROP_VIDEO_ENCODER, if (isHevc) MediaRecorder.VideoEncoder.HEVC else MediaRecorder.VideoEncoder.H264)
        }
        camera?.asInterface(NightCamcorder::class.java)?.run {
            val isHevc = settings.getBoolean(settingsKeyIsHevcEnabled, false)
            if (isHevc) {
                Log.d(TAG, "updateVideoEncoder() - set HEVC video encoder to night camcorder : camera : ${camera.id}")
            }
            set(Camcorder.PROP_VIDEO_ENCODER, if (isHevc) MediaRecorder.VideoEncoder.HEVC else MediaRecorder.VideoEncoder.H264)
        }
    }
    // Fields
    private lateinit var packagesNotUsingMultiLensesForServiceModeLazy: Lazy<Set<String>>
    /**
     * Sort position reported for this mode; always 0.
     */
    @ThreadSafe
    override val sortingIndex: Int
        get() = 0
    @AccessOnDependencyThread
    private fun updateZoomAdapter() {
        // Without a zoom camera there is nothing to adapt.
        val zoomCamera = (this.zoomCamera ?: return)
        // A disabled zoom camera gets its adapter detached from the zoom controls.
        if (zoomCamera.isDisabled) {
            this.zoomAdapterHandleSet = this.zoomAdapterHandleSet.close()
            return
        }

        // get zoom limit in this video session
        var maxZoomValue = FEATURE_LIMIT_MAX_ZOOM.getFloat(zoomCamera.zoomRange.upper.toFloat())
        // The feature cap is clamped to the hardware upper bound: upper 10 with cap 8 gives 8, and
        // cap 12 gives 10. A non-positive cap stops here.
        if (maxZoomValue > 0.0f)
            maxZoomValue = Math.min(zoomCamera.zoomRange.upper.toFloat(), maxZoomValue)
        else
            return

        // get settings and resolution
        val cameraSettings = this.onSelectCameraSettings() ?: return
        // When the zoom camera is an enabled bokeh camcorder, its current size and rates define
        // the resolution; otherwise the saved resolution is used. A missing one stops here.
        val camcorder = zoomCamera.asInterface(BokehCamcorder::class.java)
        val videoResolution: Resolution
        if (camcorder?.isEnabled == true) {
            val videoSize = camcorder.videoSize ?: return
            videoResolution = Resolution(videoSize, camcorder.captureRate, camcorder.videoFrameRate)
        }
        else {
            videoResolution = this.onLoadVideoResolutionFromSettings(zoomCamera, cameraSettings) ?: return
        }

        // if choose 4K60FPS, will change max zoom value
        if (videoResolution.isValid &&
                videoResolution.hasCaptureRate &&
                (videoResolution.is4KVideo || videoResolution.is4KCineVideo) &&
                videoResolution.captureRate.isCloseTo(60.0, 0.1)
        ) {
            // 4K or 4K cine at about 60 fps uses the 4K60 cap when positive, replacing the general
            // cap even if it is higher.
            var fFourKMaxZoomWhenSixtyFPS = FEATURE_LIMIT_MAX_ZOOM_4K_60FPS.getFloat(zoomCamera.zoomRange.upper.toFloat())
            if (fFourKMaxZoomWhenSixtyFPS > 0.0f) {
                Log.d(TAG, "updateZoomAdapter() - Choose 4k 60 fps,, change max zoom to: $fFourKMaxZoomWhenSixtyFPS")
                maxZoomValue = fFourKMaxZoomWhenSixtyFPS
            }
        }

        // check existing zoom adapter
        var zoomAdapter = this.zoomAdapter
        val zoomControl = this.zoomControl
        // A new adapter is needed if none exists, if the zoom control uses a different adapter, or
        // if the upper bound differs from the cap by more than 0.01.
        if (zoomAdapter == null ||
                (zoomControl != null && zoomAdapter !== zoomControl.zoomAdapter) ||
                !zoomAdapter.zoomRange.upper.toFloat().isCloseTo(maxZoomValue, 0.01f)) {
            // The adapter covers the camera's lower bound up to the cap.
            zoomAdapter = SimpleZoomAdapter(zoomCamera, Range<Float>(zoomCamera.zoomRange.lower, maxZoomValue))
            // Old adapter handles are closed before the new adapter is installed on the zoom
            // control and gesture control.
            this.zoomAdapterHandleSet = this.zoomAdapterHandleSet.close()
            this.zoomAdapterHandleSet = HandleSet().also { set ->
                    set.addHandle(this.zoomControl?.setZoomAdapter(zoomAdapter) ?: Handle.INVALID)
                    set.addHandle(this.zoomGestureControl?.setZoomAdapter(zoomAdapter) ?: Handle.INVALID) }
            // The zoom callback keeps the switcher selection following adapter zoom changes.
            zoomAdapter.addCallback(ZoomAdapter.PROP_ZOOM, this.zoomChangedCallback)
            this.zoomAdapter = zoomAdapter
        }
        // The adapter's zoom is set from the camera on every call, whether or not it was rebuilt.
        zoomAdapter.zoom = zoomCamera.zoom
    }

    @AccessOnDependencyThread
    private fun updateZoomSwitcher() {
        // Decision order: hidden when the activity is not running or stabilization is on. The
        // bokeh switcher is used when bokeh is on. Hidden for multi-lens cameras, and the
        // per-camera switcher otherwise.
        if (!this.isActivityRunning)
            this.hideZoomSwitcher()
        else if(this.hisCamera?.isEnabled == true)
            // Stabilization offers no discrete zoom here.
            this.hideZoomSwitcher()
        else if(this.bokehCamcorder?.isEnabled == true)
            this.updateBokehCamcorderZoomSwither()
        else if(this.camera?.isMultiLenses == true)
            // Multi-lens cameras get no switcher because applyDiscreteZoomFactor does not switch
            // them.
            this.hideZoomSwitcher()
        else
            this.updateMultiSingleCamerasZoomSwitcher()
    }

    /**
     * Decides whether service mode may use multi-lens cameras for the calling package.
     */
    @AccessOnDependencyThread
    private val useMultiLensesForServiceMode: Boolean
        get() {
            // A false feature value blocks multi-lens cameras for every caller.
            if(FEATURE_USE_MULTI_LENSES_IN_SERVICE_MODE.isFalse)
                return false
            // With no calling activity there is no package to exclude, so multi-lens cameras are
            // allowed.
            val callingPackage = (this.onePlusCamera.context.callingActivity?.packageName ?: return true)
            // The caller is allowed unless its package name is in the exclusion set.
            return callingPackage !in this.packagesNotUsingMultiLensesForServiceMode
        }

    /**
     * Registers the mode for creation on demand.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, VideoCaptureMode::class) {
        override fun create(cameraActivity: CameraActivity): Component? {
            // Service photo start modes get no video mode; every other start mode creates one.
            return when((cameraActivity as OnePlusCamera).startMode) {
                OnePlusCamera.StartMode.SERVICE_PHOTO,
                OnePlusCamera.StartMode.SERVICE_PHOTO_ADVANCED -> null
                else -> VideoCaptureMode(cameraActivity)
            }
        }
    }
}
