/*
 * Night photo capture mode. It turns night processing on for the attached camera, offers a zoom or
 * lens switcher, and applies filters through a shared filter panel, storing the chosen filter per
 * lens facing. The base photo mode's lifecycle hooks drive it in order. Availability checking
 * records the supported filter ids and picks zoom-factor or wide-lens switching. Attaching
 * registers camera callbacks and builds the panel. Entering and resuming restore the tripod state
 * and the countdown. While a night shot is captured, capture-state and shutter-state callbacks
 * show a progress ring, a processing dialog and a hidden thumbnail, each held by a handle and
 * closed when capture ends. Switcher updates are batched as scheduleUpdateUI flags and handled in
 * onUpdateUI.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.camera.obtainStyledDimension
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.ViewStub
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.IntentEventArgs
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.Settings
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.DeviceStateManager
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.captureState
import com.ixlalor.camera.drawable.ProgressBackgroundDrawable
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.BlurlessCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.MonoCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.OisCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.SuperClearCamera
import com.ixlalor.camera.next.hardware.estimatedExposureTime
import com.ixlalor.camera.next.hardware.findFilter
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isNightDetected
import com.ixlalor.camera.next.hardware.isTripodModeEnabled
import com.ixlalor.camera.next.hardware.filter
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.setMode
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.next.util.CameraLensFacingMap
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.FilterPanel
import com.ixlalor.camera.ui.ProcessingDialog
import com.ixlalor.camera.ui.ShutterEffect
import com.ixlalor.camera.ui.SimpleFilterPanelItem
import com.ixlalor.camera.ui.ThumbnailIcon
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.CountDownTimerActionItem
import com.ixlalor.camera.ui.actionpanel.ResolutionActionItem
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.hint.CapturingPhotoHint
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.TripodHint
import com.ixlalor.camera.ui.hint.TripodSuggestionHint
import com.ixlalor.camera.ui.selectedItem
import com.ixlalor.camera.widget.Switcher
import com.ixlalor.camera.widget.SwitcherItem
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.time.Duration
import java.util.Comparator

/**
 * Built only through Builder. The CameraActivity is cast to the host type the base class expects.
 */
class NightCaptureMode private constructor(activity: CameraActivity) : AbstractPhotoCaptureMode(ID, activity as OnePlusCamera, R.string.capture_mode_night), BuiltInCaptureMode {

    /**
     * Runs once the filter panel component is found. It links the panel's selection and
     * confirmation to this mode. If the mode is already entered, it builds and applies the panel
     * at once, because setupFilterPanel does nothing while mFilterPanel is null.
     */
    private class FilterPanelSearchCallback(captureMode: NightCaptureMode) : ComponentSearchCallback<Any> {

        private val mCaptureMode: NightCaptureMode = captureMode

        override fun onComponentFound(component: Any) {
            val panel = component as FilterPanel
            mCaptureMode.mFilterPanel = panel
            // A selected item is applied; a confirmed one is saved for the camera's lens facing.
            panel.addCallback(FilterPanel.PROP_SELECTED_ITEM) { _, _, args ->
                mCaptureMode.onFilterPanelItemChanged(args.newValue)
            }
            // Confirming only stores the choice. Nothing is stored unless the mode is entering or
            // entered, a camera is attached and the selected tag is a String filter id.
            panel.addHandler(FilterPanel.EVENT_ITEM_SELECTION_CONFIRMED) { _, _, _ ->
                val camera = mCaptureMode.camera
                val filter = panel.selectedItem?.tag
                if (mCaptureMode.isEnteringOrEntered && camera != null && filter is String) {
                    // With sync on, both facings get the same id, so switching lens keeps the
                    // filter. Otherwise only the current facing is written, and any camera that is
                    // not a back camera is stored under the front key.
                    if (FEATURE_SYNC_FILTERS_BETWEEN_LENS_FACING.isTrue) {
                        mCaptureMode.settings.set(SETTINGS_KEY_FILTER_BACK, filter)
                        mCaptureMode.settings.set(SETTINGS_KEY_FILTER_FRONT, filter)
                    } else if (camera.isBackCamera) {
                        mCaptureMode.settings.set(SETTINGS_KEY_FILTER_BACK, filter)
                    } else {
                        mCaptureMode.settings.set(SETTINGS_KEY_FILTER_FRONT, filter)
                    }
                }
            }
            // setupAgain is false here, so a valid setup already built for the same lens facing is
            // kept.
            if (mCaptureMode.isEntered) {
                mCaptureMode.setupFilterPanel(false)
                mCaptureMode.applyFilter()
            }
        }
    }

    /**
     * Shows the processing dialog when the exposure phase of a night capture ends. The
     * capture-state callback closes it when capture finishes.
     */
    private inner class ShutterStateChangedCallback : PropertyChangedCallback<Camera.ShutterState> {

        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.ShutterState>, args: PropertyChangeEventArgs<Camera.ShutterState>) {
            // mIsCapturingNightPhoto is set only by the capture-state callback, and only when
            // night was detected, so ordinary captures never show the dialog.
            if (!mIsCapturingNightPhoto) {
                return
            }
            // Exposure finished, show processing state until the capture completes
            if (args.oldValue == Camera.ShutterState.CAPTURING && mProcessingDialogHandle.isInvalid) {
                processingIconDrawable.start()
                // If no ProcessingDialog component has been found, the handle stays INVALID.
                mProcessingDialogHandle = mProcessingDialog?.show(processingIconDrawable, null) ?: Handle.INVALID
            }
        }
    }

    companion object {
        /**
         * Milliseconds before the ring starts filling. updateCaptureProgress subtracts it from the
         * elapsed time, so the ring starts at 0 when it first shows.
         */
        private const val DELAY_SHOW_CAPTURE_PROGRESS = 400L
        const val ID = "Night"
        /**
         * Keys for the confirmed filter id per lens facing, registered as private keys in init.
         * setupFilterPanel reads them with "Empty" as the default, so clearing a key to null falls
         * back to no filter.
         */
        private const val SETTINGS_KEY_FILTER_BACK = "Filter.Back"
        private const val SETTINGS_KEY_FILTER_FRONT = "Filter.Front"
        /**
         * Bit flags for scheduleUpdateUI. onUpdateUI tests each one with a bitwise and, so they
         * can be combined, e.g. 1024 or 512 or 256 = 1792 requests all three updates.
         */
        private const val UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM = 1024L
        private const val UI_UPDATE_FLAG_SWITCHER_ITEMS = 512L
        private const val UI_UPDATE_FLAG_SWITCHER_VISIBILITY = 256L

        /**
         * Display order of known filter ids. Ids not listed here are dropped in
         * onCheckAvailability, and the panel items follow this order.
         */
        private val FILTER_ORDERING = arrayOf("Empty", "Soft", "Pop", "OPLUS_BLACK_GOLD", "OPLUS_TEAL_ORANGE", "OPLUS_CYBERPUNK", "NightCity")

        /**
         * Orders ids by their index in FILTER_ORDERING, and listed ids come before unlisted ones.
         * Two unlisted ids compare equal. E.g. "Pop" (index 2) against "Soft" (index 1) gives 1,
         * so Soft sorts first.
         */
        private val FILTER_ID_COMPARATOR = Comparator<String>({ filterId1: String, filterId2: String ->
            val index1 = FILTER_ORDERING.indexOf(filterId1)
            val index2 = FILTER_ORDERING.indexOf(filterId2)
            if (index1 >= 0) {
                if (index2 >= 0) {
                    index1.compareTo(index2)
                } else {
                    -1
                }
            } else if (index2 >= 0) {
                1
            } else {
                0
            }
        })

        private val FEATURE_IS_FILTER_ENABLED = Feature.create("NightCaptureMode.IsFilterEnabled")
        /**
         * Read only by TripodSupportExtraHandler.
         */
        internal val FEATURE_IS_TRIPOD_SUPPORTED = Feature.create("SettingsFragment.IsTripodSupported")
        /**
         * Each reset feature clears only the back filter key, each on a different trigger: every
         * settings apply, the first settings apply in this instance, a new intent, or attaching to
         * a front camera after a different lens facing.
         */
        private val FEATURE_RESET_FILTER_WHEN_ENTERING_BACK = Feature.create("NightCaptureMode.ResetFilterWhenEntering.Back")
        private val FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_BACK = Feature.create("NightCaptureMode.ResetFilterWhenFirstEntering.Back")
        private val FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_BACK = Feature.create("NightCaptureMode.ResetFilterWhenLaunchingByLauncher.Back")
        private val FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_BACK = Feature.create("NightCaptureMode.ResetFilterWhenSwitchingLensFacing.Back")
        private val FEATURE_SYNC_FILTERS_BETWEEN_LENS_FACING = Feature.create("NightCaptureMode.SyncFiltersBetweenLensFacing")

        /**
         * Runs when the companion object is first loaded, before any instance reads or writes the
         * filter keys.
         */
        init {
            Settings.addPrivateKey(SETTINGS_KEY_FILTER_BACK)
            Settings.addPrivateKey(SETTINGS_KEY_FILTER_FRONT)
        }
    }

    /**
     * Interfaces of the attached camera, set in onAttachToCamera and cleared in
     * onDetachFromCamera. Each is null when the camera lacks that interface or the feature is off.
     */
    private var mFilterCamera: FilterCamera? = null
    private var mNightCamera: NightCamera? = null
    private var mExposureControlCamera: ExposureControlCamera? = null
    /**
     * Found asynchronously in onFirstEntering. Until then, the shutter animation cannot be
     * disabled.
     */
    private var mShutterEffect: ShutterEffect? = null

    /**
     * Held only during a night capture. Closing them restores the default shutter sound and
     * animation. INVALID means nothing is held.
     */
    private var mDisableDefaultShutterSoundHandle: Handle = Handle.INVALID
    private var mDisableShutterAnimationHandle: Handle = Handle.INVALID
    private var mFilterPanel: FilterPanel? = null
    /**
     * Lens facing the panel items were last built for. A valid setup for another facing is
     * released and rebuilt.
     */
    private var mFilterPanelLensFacing = CameraInfo.LensFacing.BACK
    private var mFilterActionItem: SimpleActionItem<*>? = null
    /**
     * Valid while the panel holds this mode's items. onFilterPanelItemChanged ignores selections
     * while it is invalid. onReleaseEnteringResources closes it.
     */
    private var mFilterItemsSetupHandle: Handle = Handle.INVALID
    private var mHideThumbIconHandle: Handle = Handle.INVALID
    /**
     * True until the first setupFilterPanel run that finds the panel, so the first attach forces a
     * rebuild.
     */
    private var mIsFilterSetupAgainNeeded = true
    /**
     * Cleared after the first onCameraSettingsApplied, so the first-apply resets run only once per
     * instance.
     */
    private var mIsFirstApplyingCameraSettings = true
    /**
     * Loaded from resources in onInitialize. checkTripodState does nothing until it is set.
     */
    private var mIsTripodEnabledSettingsKey = ""
    /**
     * Built once in updateSwitcherItems, then given to the switcher again on every later items
     * update.
     */
    private val mMultiSwitcherItems = ArrayList<ZoomSwitcherItem>()
    private var mProgressBackgroundHandle: Handle = Handle.INVALID
    /**
     * Valid while the processing dialog is shown. It also stops ShutterStateChangedCallback from
     * opening a second one.
     */
    private var mProcessingDialogHandle: Handle = Handle.INVALID

    private var mZoomSwitcher: ZoomSwitcher? = null
    private var mCaptureBar: CaptureBar? = null
    private var mDeviceStateManager: DeviceStateManager? = null
    private var mProcessingDialog: ProcessingDialog? = null
    private var mThumbnailIcon: ThumbnailIcon? = null
    /**
     * Created on first use. It is started when the dialog opens and stopped when capture ends.
     */
    private val processingIconDrawable: AnimationDrawable by lazy { getDrawable(R.drawable.processing) as AnimationDrawable }
    /**
     * Shown as the primary button background during a night capture, with progress from 0 to 1. It
     * uses an EmptyDrawable if the resource is missing, and 2.0f is the default passed for the
     * border width.
     */
    private val progressBackgroundDrawable: ProgressBackgroundDrawable by lazy {
        ProgressBackgroundDrawable(
            onePlusCamera.context.getDrawable(R.drawable.capture_button_primary_button_progress_background)
                ?: EmptyDrawable(),
            onePlusCamera.context.getColor(R.color.capture_bar_primary_button_progress),
            onePlusCamera.context.obtainStyledDimension(R.attr.captureBarPrimaryButtonBackgroundBorderWidth, 2.0f)
        )
    }
    /**
     * True only between the start and end of a capture in which night was detected. It gates the
     * dialog, the ring and the thumbnail handling.
     */
    private var mIsCapturingNightPhoto = false
    /**
     * Start time from elapsedRealtime and the estimated exposure, both read by
     * updateCaptureProgress. An estimate of 0 stops the ring from filling.
     */
    private var mCaptureStartTime = 0L
    private var mEstimatedCaptureTime = 0L
    /**
     * Valid while a lock-3A-during-countdown request is held, which happens only while night is
     * detected.
     */
    private var mRequestLock3AWhenCountingDownHandle = Handle.INVALID

    /**
     * These two are never both true. Zoom switching wins when a night camera lists discrete zoom
     * factors; otherwise lens switching is used if a wide night camera exists.
     */
    private var mIsSwitcherEnabled = false
    private var mIsZoomSupported = false
    /**
     * Filter ids per lens facing, stored by onCheckAvailability under the back facing.
     * setupFilterPanel builds no items for a facing without an entry.
     */
    private val mSupportedFilterId = CameraLensFacingMap<ArrayList<String>>()
    private var mCameraLensFacing = CameraInfo.LensFacing.BACK
    /**
     * Sets the ring back to 0. When a capture starts, it runs at once if a run is still pending.
     */
    private val mResetCaptureProgressOperation = UniqueDispatcherOperation(this) {
        progressBackgroundDrawable.progress = 0f
    }
    /**
     * Each run of updateCaptureProgress schedules the next one 10 ms later while a night capture
     * lasts.
     */
    private val mUpdateCaptureProgressOperation = UniqueDispatcherOperation(this, ::updateCaptureProgress)
    /**
     * Id of the camera active before a lens-switcher tap. onFilterCamera rejects it so a different
     * camera is chosen. Cleared when entering resources are released.
     */
    private var mPreviousCameraId: String? = null
    /**
     * True once the user picks a countdown different from the current default, or when the mode is
     * entered with a nonzero default. While it is true, tripod changes do not overwrite the
     * countdown.
     */
    private var mIsCountDownTimerActionClicked = false

    /**
     * Position of this mode in the mode list.
     */
    @ThreadSafe
    override val sortingIndex: Int = 40

    /**
     * True only when the night camera has at least two discrete zoom factors and its zoom equals
     * the first one. E.g. factors [0.6, 1.0] with zoom 0.6 give true; with zoom 1.0 they give
     * false.
     */
    @AccessOnDependencyThread
    val isResetToWideLensNeeded: Boolean
        get() {
            return camera?.asInterface(NightCamera::class.java)?.let {
                val zoomFactors = it.supportedDiscreteZoomFactors
                if (zoomFactors != null && zoomFactors.size > 1 && it.zoom == zoomFactors[0]) true else false
            } ?: false
        }

    /**
     * Taps are ignored while the capture UI is disabled or a capture is running.
     */
    private val itemClickListener = object : Switcher.OnItemClickListener() {
        override fun onClick(switcher: Switcher<*>, position: Int, item: SwitcherItem<*>) {
            if (isCaptureUIDisabled)
                return
            if (isCapturing) {
                return
            }
            if (mIsZoomSupported) {
                // With exactly two items, a tap toggles to the other item no matter which one was
                // tapped. Otherwise the tapped item is used. E.g. items [0.6, 1.0] with 1.0
                // selected set the zoom to 0.6.
                var zoomSwitcherItem: ZoomSwitcherItem? =
                    (if (switcher.items.size == 2) {
                        if (switcher.selectedItem === switcher.items[0]) switcher.items[1] else switcher.items[0]
                    } else {
                        item
                    })
                        as? ZoomSwitcherItem
                zoomSwitcherItem?.let {
                    val targetZoom = it.targetZoom
                    mNightCamera?.set(NightCamera.PROP_ZOOM, targetZoom)
                }
            } else {
                // Lens switching: remembers the current camera id, then invalidates the camera so
                // selection runs onFilterCamera again and skips that camera.
                if (mIsSwitcherEnabled) {
                    mPreviousCameraId = camera?.id
                    invalidateCamera()
                }
            }
        }
    }

    /**
     * Starts the night-capture UI when the camera enters CAPTURING and tears it down when it
     * leaves CAPTURING.
     */
    private val mCaptureStateChangedCallback = object : PropertyChangedCallback<Camera.CaptureState> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.CaptureState>, args: PropertyChangeEventArgs<Camera.CaptureState>) {
            if (args.newValue == Camera.CaptureState.CAPTURING) {
                mNightCamera?.let {
                    // Without night detection the capture counts as ordinary: no ring, dialog or
                    // thumbnail hiding.
                    if (!it.isNightDetected) {
                        mIsCapturingNightPhoto = false
                        return
                    }
                    // The ring background is installed once and kept until capture ends.
                    if (mProgressBackgroundHandle.isInvalid) {
                        progressBackgroundDrawable.progress = 0f
                        mProgressBackgroundHandle = mCaptureBar?.setPrimaryButtonBackground(progressBackgroundDrawable)
                            ?: Handle.INVALID
                    }
                    mIsCapturingNightPhoto = true
                    mResetCaptureProgressOperation.invokeIfScheduled()
                    mCaptureStartTime = SystemClock.elapsedRealtime()
                    mEstimatedCaptureTime = mExposureControlCamera?.estimatedExposureTime ?: 0
                    // The first progress update is delayed 400 ms, and the thumbnail stays hidden
                    // until capture ends.
                    mUpdateCaptureProgressOperation.schedule(DELAY_SHOW_CAPTURE_PROGRESS)
                    mHideThumbIconHandle = mThumbnailIcon?.hide() ?: Handle.INVALID
                }
            }
            // Leaving CAPTURING closes the dialog, stops its animation, removes the ring
            // background and shows the thumbnail again, but only after a night capture.
            if (args.oldValue == Camera.CaptureState.CAPTURING) {
                if (!mIsCapturingNightPhoto) return
                mProcessingDialogHandle = mProcessingDialogHandle.close()
                processingIconDrawable.stop()
                mProgressBackgroundHandle = mProgressBackgroundHandle.close()
                mHideThumbIconHandle = mHideThumbIconHandle.close()
            }
        }
    }
    /**
     * Created on first call to onSelectCameraSettings under the name "night", and released in
     * onDeinitialize.
     */
    private var mInternalSettings: CameraSettings? = null

    private val mShutterStateChangedCallback = ShutterStateChangedCallback()

    /**
     * Takes the selected panel item's tag as the filter id, sets the matching camera filter, or
     * EMPTY if the camera does not know the id, and updates the action icon. It does nothing
     * before entering or when the tag is not a String.
     */
    @AccessOnDependencyThread
    private fun applyFilter() {
        if (!isEnteringOrEntered) {
            return
        }
        val filterItemId = mFilterPanel?.selectedItem?.tag
        Log.d(TAG, "applyFilter() - $filterItemId")
        if (filterItemId !is String) {
            return
        }
        val camera = camera
        // A camera that has both the infrared and the mono interface keeps its filter unchanged,
        // but the icon still updates.
        val isInfraredMono = camera?.asInterface(InfraredCamera::class.java)?.let { camera?.asInterface(MonoCamera::class.java) } != null
        if (!isInfraredMono) {
            mFilterCamera?.let {
                val filter = it.findFilter(filterItemId)
                it.filter = filter ?: FilterCamera.Filter.EMPTY
            }
        }

        // Only the "Empty" id shows the filter-off icon.
        mFilterActionItem?.iconResourceId = if (filterItemId == "Empty") R.drawable.icon_filter_off else R.drawable.icon_filter_on
    }

    /**
     * Called on attach and whenever night detection changes. It asks for the 3A lock during
     * countdown once while night is detected, and releases the request when night is no longer
     * detected.
     */
    @AccessOnDependencyThread
    private fun checkLock3AState() {
        if (mNightCamera?.isNightDetected == true) {
            if (mRequestLock3AWhenCountingDownHandle.isInvalid) {
                mRequestLock3AWhenCountingDownHandle = photoCaptureController.requestLock3AWhenCountingDown(1)
            }
        } else {
            mRequestLock3AWhenCountingDownHandle = mRequestLock3AWhenCountingDownHandle.close()
        }
    }

    /**
     * Copies the stored tripod setting to the night camera and adjusts the countdown to match.
     * Skipped before onInitialize has loaded the key or when no night camera is attached.
     */
    @AccessOnDependencyThread
    private fun checkTripodState() {
        if (mIsTripodEnabledSettingsKey.isNotEmpty()) {
            mNightCamera?.let {
                val isTripodEnabled = settings.getBoolean(mIsTripodEnabledSettingsKey)
                updateCountDownTimeForTripod(isTripodEnabled)
                it.isTripodModeEnabled = isTripodEnabled
            }
        }
    }

    /**
     * Only the capture modes panel gets an icon.
     */
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? {
        return when (usage) {
            CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> getDrawable(R.drawable.capture_modes_panel_icon_night)
            else -> null
        }
    }

    /**
     * Acts only while entering or entered and the camera list is ready. A new intent may clear the
     * back filter. Resuming restores tripod state and switcher visibility, then rebuilds the panel
     * with setupAgain true, even for the same lens facing, and applies the filter.
     */
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        super.onActivityStateChanged(prevState, newState)
        if (!isEnteringOrEntered || !isCameraListReady) {
            return
        }
        when (newState) {
            BaseActivity.State.NEW_INTENT -> if (FEATURE_RESET_FILTER_WHEN_LAUNCHING_BY_LAUNCHER_BACK.isTrue) {
                Log.d(TAG, "onActivityStateChanged() - Reset back camera filter")
                settings.set(SETTINGS_KEY_FILTER_BACK, null)
            }
            BaseActivity.State.RESUMING -> {
                checkTripodState()
                scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_VISIBILITY)
                setupFilterPanel(true)
                applyFilter()
            }
            else -> {}
        }
    }

    /**
     * Any Duration item that differs from the current default countdown marks the countdown as
     * chosen by the user. After any item, the filter panel is collapsed.
     */
    @AccessOnDependencyThread
    override fun <TData> onActionItemClick(item: ActionItem<out TData>) {
        val specifiedValue = photoCaptureController.get(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS)
        if (item.data is Duration && specifiedValue != item.data) {
            mIsCountDownTimerActionClicked = true
        }
        if (item is TripodActionItem) {
            // Toggles tripod mode on the night camera, updates the countdown and stores the new
            // value. With no night camera, false is stored.
            settings.set(mIsTripodEnabledSettingsKey, mNightCamera?.isTripodModeEnabled?.not()?.also {
                mNightCamera?.isTripodModeEnabled = it
                updateCountDownTimeForTripod(it)
            } ?: false)
        } else {
            super.onActionItemClick(item)
        }
        mFilterPanel?.collapse()
    }

    /**
     * Registers night callbacks and turns night mode on, enables filters when the feature allows,
     * sets HDR to auto, then builds the panel and applies the filter. Always returns true.
     */
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        // The previous lens facing is captured before super runs, so the switch-lens reset below
        // compares the old facing with the new one.
        val previousLensFacing = mCameraLensFacing
        mCameraLensFacing = camera.lensFacing
        super.onAttachToCamera(camera)

        // Only a move to a front camera from a different facing clears the back filter.
        if (previousLensFacing != camera.lensFacing) {
            (camera as CameraInfo).takeIf { it.isFrontCamera }?.apply {
                if (FEATURE_RESET_FILTER_WHEN_SWITCHING_LENS_FACING_BACK.isTrue) {
                    Log.d(TAG, "onAttachToCamera() - Reset back camera filter")
                    settings.set(SETTINGS_KEY_FILTER_BACK, null)
                }
            }
        }

        mNightCamera = camera.asInterface(NightCamera::class.java)
        mNightCamera?.run {
            // Any zoom change refreshes the switcher's selection, visibility and items.
            addCallback(NightCamera.PROP_ZOOM, object : PropertyChangedCallback<Float> {
                override fun onPropertyChanged(background: PropertySource, prop: PropertyKey<Float>, e: PropertyChangeEventArgs<Float>) {
                    scheduleUpdateUI(UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM or UI_UPDATE_FLAG_SWITCHER_VISIBILITY or UI_UPDATE_FLAG_SWITCHER_ITEMS)
                }
            })
            addCallback(NightCamera.PROP_IS_NIGHT_DETECTED, object : PropertyChangedCallback<Boolean> {
                override fun onPropertyChanged(background: PropertySource, prop: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
                    checkLock3AState()
                }
            })
            // Night processing stays on while attached; onDetachFromCamera and onCameraChanged
            // turn it off again.
            mode = NightCamera.Mode.ON
        }
        checkLock3AState()
        mExposureControlCamera = camera.asInterface(ExposureControlCamera::class.java)
        if (FEATURE_IS_FILTER_ENABLED.isTrue) {
            mFilterCamera = camera.asInterface(FilterCamera::class.java)
            mFilterCamera?.let {
                // The enable handle is added to cameraAttachingResources rather than kept in a
                // field.
                cameraAttachingResources += it.enable()
            }
        }
        camera.asInterface(HdrCamera::class.java)?.setMode(HdrCamera.Mode.AUTO)
        // Both callbacks are removed in onDetachFromCamera.
        camera.addCallback(Camera.PROP_SHUTTER_STATE, mShutterStateChangedCallback)
        camera.addCallback(Camera.PROP_CAPTURE_STATE, mCaptureStateChangedCallback)
        // mIsFilterSetupAgainNeeded is true until the first setup, which forces a rebuild on the
        // first attach.
        setupFilterPanel(mIsFilterSetupAgainNeeded)
        applyFilter()
        scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_ITEMS)
        return true
    }

    /**
     * Moves night mode from the previous camera to the new one, and logs an error when the new
     * camera has no night interface.
     */
    @AccessOnDependencyThread
    override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
        super.onCameraChanged(prevCamera, newCamera)

        if (!isEnteringOrEntered) {
            return
        }

        prevCamera?.asInterface(NightCamera::class.java)?.let {
            it.mode = NightCamera.Mode.OFF
        }
        newCamera?.asInterface(NightCamera::class.java)?.let {
            it.mode = NightCamera.Mode.ON
        } ?: Log.e(TAG, "onCameraChanged() - No night camera")

        scheduleUpdateUI(
            UI_UPDATE_FLAG_SWITCHER_ITEMS or UI_UPDATE_FLAG_SWITCHER_VISIBILITY
        )
    }

    /**
     * Disables the whole mode when no camera offers a night interface. It then picks the switcher
     * style the same way onCheckAvailability does.
     */
    @AccessOnDependencyThread
    override fun onCameraListReady() {
        super.onCameraListReady()
        if (cameraList.firstOrNull { camera -> camera.asInterface(NightCamera::class.java) != null } == null) {
            Log.w(TAG, "NightCaptureMode() - No night camera supported")
            disable()
        }

        var cam = cameraList.firstOrNull { camera ->
            camera.asInterface(NightCamera::class.java)?.let { !it.supportedDiscreteZoomFactors.isNullOrEmpty() } == true
        }
        mIsZoomSupported = cam != null

        mIsSwitcherEnabled = if (mIsZoomSupported) {
            false
        } else {
            // The let block runs only for cameras with a night interface, so this finds the first
            // wide camera that has night support.
            cam = cameraList.firstOrNull { camera ->
                camera.asInterface(NightCamera::class.java)?.let {
                    camera.lensType == CameraInfo.LensType.WIDE
                } == true
            }
            cam != null
        }
    }

    /**
     * The tripod setting is cleared on the first call only. It goes to this.settings, while the
     * filter resets below write to the CameraSettings passed in.
     */
    @AccessOnDependencyThread
    override fun onCameraSettingsApplied(settings: CameraSettings) {
        super.onCameraSettingsApplied(settings)

        val isFirstApplyingCameraSettings = mIsFirstApplyingCameraSettings
        mIsFirstApplyingCameraSettings = false
        if (isFirstApplyingCameraSettings) {
            this.settings.set(mIsTripodEnabledSettingsKey, null)
        }

        if (FEATURE_RESET_FILTER_WHEN_ENTERING_BACK.isTrue) {
            Log.d(TAG, "onCameraSettingsApplied() - Reset back camera filter")
            settings.set(SETTINGS_KEY_FILTER_BACK, null)
        } else if (isFirstApplyingCameraSettings && FEATURE_RESET_FILTER_WHEN_FIRST_ENTERING_BACK.isTrue) {
            Log.d(TAG, "onCameraSettingsApplied() - Reset back camera filter for first entering")
            settings.set(SETTINGS_KEY_FILTER_BACK, null)
        }
    }

    /**
     * Inflates the night control stub to get the zoom switcher, then looks up the capture bar,
     * device state manager, processing dialog and thumbnail components asynchronously. Each field
     * stays null until its search callback runs.
     */
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // find popup controls
        onePlusCamera.context.findViewById<ViewStub>(R.id.night_capture_control_ui)?.inflate()?.let { view ->
            view.findViewById<ZoomSwitcher>(R.id.zoom_switcher)?.let { zoomSwitcher ->
                mZoomSwitcher = zoomSwitcher
                zoomSwitcher.itemClickListener = itemClickListener
            }

            scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_VISIBILITY)
        }
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CaptureBar::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                mCaptureBar = component as CaptureBar
            }
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, DeviceStateManager::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                mDeviceStateManager = component as DeviceStateManager
            }
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ProcessingDialog::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                mProcessingDialog = component as ProcessingDialog
            }
        })
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ThumbnailIcon::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                mThumbnailIcon = component as ThumbnailIcon
            }
        })
        onePlusCamera.addHandler(OnePlusCamera.EVENT_STARTING_SETTINGS_ACTIVITY, EventHandler { _, _, _ -> })
    }

    /**
     * Available only when super allows it and this.cameraList holds a night camera. On the way, it
     * stores the back-facing filter ids and sets the switcher flags. E.g. supported ids Pop, Empty
     * and an unlisted id give [Empty, Pop].
     */
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        if (!super.onCheckAvailability(cameraList)) {
            return false
        }
        val mNightCameraSelected = this.cameraList.firstOrNull { camera -> camera.asInterface(NightCamera::class.java) != null }
        val mNightCamera = mNightCameraSelected?.asInterface(NightCamera::class.java)
        val mFilterCamera = mNightCamera?.asInterface(FilterCamera::class.java)
        if (mNightCamera == null) {
            Log.w(TAG, "onCheckAvailability() - No night camera supported")
        } else {
            mFilterCamera?.let { filterCamera ->
                val supportedFilters = filterCamera.supportedFilters
                // A camera with one filter or none leaves the map unchanged, so no panel items are
                // built.
                if (supportedFilters.size > 1) {
                    val availableFiltersId = ArrayList<String>()
                    val lensFacing = CameraInfo.LensFacing.BACK
                    supportedFilters.forEach { filter ->
                        if (FILTER_ORDERING.contains(filter.id)) {
                            availableFiltersId.add(filter.id)
                        }
                    }
                    availableFiltersId.sortWith(FILTER_ID_COMPARATOR)
                    mSupportedFilterId[lensFacing] = availableFiltersId
                }
            }
        }
        // Zoom support here depends only on the first night camera, while lens switching looks at
        // every camera in the list.
        val zoomFactors = mNightCamera?.supportedDiscreteZoomFactors
        mIsZoomSupported = !zoomFactors.isNullOrEmpty()

        mIsSwitcherEnabled = if (mIsZoomSupported) {
            false
        } else {
            this.cameraList.firstOrNull { camera ->
                camera.asInterface(NightCamera::class.java)?.let {
                    camera.lensType == CameraInfo.LensType.WIDE
                } == true
            }?.let { true } ?: false
        }

        if (mNightCamera == null) {
            return false
        }
        return true
    }

    /**
     * Releases the internal settings before super deinitializes.
     */
    @AccessOnDependencyThread
    override fun onDeinitialize() {
        mInternalSettings?.release()
        mInternalSettings = null

        super.onDeinitialize()
    }

    /**
     * Removes the callbacks added on attach and turns night mode off before super detaches.
     */
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        mExposureControlCamera = null
        mFilterCamera = null
        camera.removeCallback(Camera.PROP_SHUTTER_STATE, mShutterStateChangedCallback)
        camera.removeCallback(Camera.PROP_CAPTURE_STATE, mCaptureStateChangedCallback)
        mNightCamera?.mode = NightCamera.Mode.OFF
        mNightCamera = null

        super.onDetachFromCamera(camera)
    }

    /**
     * After super succeeds, it disables the camera switcher and adds a capture block for high
     * device temperature to enteringResources. A nonzero default countdown on entry counts as
     * chosen by the user, so tripod changes will not overwrite it.
     */
    @AccessOnDependencyThread
    override fun onEnter(prevMode: CaptureMode?, flags: Int): OperationResult {
        val result = super.onEnter(prevMode, flags)
        if (result == OperationResult.FAILED)
            return OperationResult.FAILED
        isCameraSwitcherEnabled = false
        enteringResources += photoCaptureController.disableCapturingWhenHighDeviceTemperature()

        if (photoCaptureController.get(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS) != Duration.ZERO) {
            mIsCountDownTimerActionClicked = true
        }
        checkTripodState()

        scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_VISIBILITY)

        return result
    }

    /**
     * Only night cameras qualify. In zoom mode they must also list discrete zoom factors.
     */
    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        val nightCam = camera.asInterface(NightCamera::class.java) ?: return false
        if (mIsZoomSupported) {
            val zoomFactors = nightCam.supportedDiscreteZoomFactors
            if (zoomFactors.isNullOrEmpty()) {
                return false
            }
        } else {
            // Rejects the camera that was active before the switcher tap, and any tele camera, so
            // the next selection lands on a different non-tele camera. With the switcher disabled,
            // the one night camera is kept.
            if ((mIsSwitcherEnabled && mPreviousCameraId == camera.id) || camera.lensType == CameraInfo.LensType.TELE) {
                return false
            }
        }
        return true
    }

    /**
     * Nothing is applied while no setup handle is held. setupFilterPanel assigns the handle before
     * it selects the initial item, so that selection is applied here.
     */
    @AccessOnDependencyThread
    private fun onFilterPanelItemChanged(item: FilterPanel.Item?) {
        if (!isEnteringOrEntered) {
            return
        }
        if (mFilterItemsSetupHandle.isInvalid) {
            return
        }
        applyFilter()
    }

    /**
     * Runs once, before the first entry. It finds ShutterEffect and, when filters are enabled, the
     * filter panel. It also registers controller callbacks that, during a night capture, replace
     * the default shutter animation and sound with long-exposure start and end sounds.
     */
    @AccessOnDependencyThread
    override fun onFirstEntering(prevMode: CaptureMode?, flags: Int): OperationResult {
        if (super.onFirstEntering(prevMode, flags) == OperationResult.FAILED) {
            return OperationResult.FAILED
        }

        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ShutterEffect::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                mShutterEffect = component as ShutterEffect
            }
        })

        if(FEATURE_IS_FILTER_ENABLED.isTrue) {
            this[Component.PROP_OWNER].findComponent(
                DispatcherPriority.DEFAULT,
                FilterPanel::class.java,
                FilterPanelSearchCallback(this)
            )
        }

        photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE, object : PropertyChangedCallback<PhotoCaptureController.CaptureState> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureState>, args: PropertyChangeEventArgs<PhotoCaptureController.CaptureState>) {
                if (!isEnteringOrEntered) {
                    return
                }
                if (args.newValue == PhotoCaptureController.CaptureState.CAPTURING) {
                    // Night detection is checked only when capture starts. Both handles are closed
                    // when the controller leaves CAPTURING.
                    if (mNightCamera?.isNightDetected == true) {
                        if (mDisableShutterAnimationHandle.isInvalid) {
                            mDisableShutterAnimationHandle = mShutterEffect?.disableDefaultShutterAnimation() ?: Handle.INVALID
                        }
                        if (mDisableDefaultShutterSoundHandle.isInvalid) {
                            mDisableDefaultShutterSoundHandle = photoCaptureController.disableDefaultShutterSound()
                        }
                    }
                } else if (args.oldValue == PhotoCaptureController.CaptureState.CAPTURING) {
                    mDisableShutterAnimationHandle = mDisableShutterAnimationHandle.close()
                    mDisableDefaultShutterSoundHandle = mDisableDefaultShutterSoundHandle.close()
                }
            }
        })
        photoCaptureController.addCallback(PhotoCaptureController.PROP_SHUTTER_STATE, object : PropertyChangedCallback<Camera.ShutterState> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera.ShutterState>, args: PropertyChangeEventArgs<Camera.ShutterState>) {
                if (!isEnteringOrEntered) {
                    return
                }
                if (args.newValue == Camera.ShutterState.CAPTURING) {
                    // A valid sound handle marks a night capture, so the long-exposure sounds play
                    // only then, and only when a shutter sound is needed.
                    if (mDisableDefaultShutterSoundHandle.isValid && photoCaptureController.isShutterSoundNeeded) {
                        Log.d(TAG, "Play start night exposure shutter sound")
                        photoCaptureController.playDefaultShutterSound("LongExposureStart")
                    }
                } else if (args.oldValue == Camera.ShutterState.CAPTURING) {
                    if (mDisableDefaultShutterSoundHandle.isValid && photoCaptureController.isShutterSoundNeeded) {
                        Log.d(TAG, "Play end night exposure shutter sound")
                        photoCaptureController.playDefaultShutterSound("LongExposureEnd")
                    }
                }
            }
        })
        return OperationResult.SUCCEEDED
    }

    /**
     * Loads the tripod key that checkTripodState and the tripod action item use.
     */
    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()
        mIsTripodEnabledSettingsKey = getString(R.string.settings_key_is_tripod_night_capturing_enabled)
    }


    /**
     * Only high device temperature shows a toast. Other errors are ignored, and super is not
     * called.
     */
    @AccessOnDependencyThread
    override fun onPhotoCaptureErrorChanged(error: PhotoCaptureController.CaptureError) {
        when (error) {
            PhotoCaptureController.CaptureError.HIGH_DEVICE_TEMPERATURE -> {
                onePlusCamera.showToast(getString(R.string.error_high_temperature))
            }
            else -> {
                //Do nothing
            }
        }
    }

    /**
     * Item order: countdown, tripod (only with a night camera), resolution.
     */
    @AccessOnDependencyThread
    override fun onPreparePrimaryActionItems(): List<ActionItem<*>> {
        return ArrayList<ActionItem<*>>().also { list ->
            list.add(CountDownTimerActionItem(onePlusCamera))
            mNightCamera?.let { list.add(TripodActionItem(onePlusCamera, it)) }
            list.add(ResolutionActionItem(onePlusCamera, MediaType.PHOTO))
        }
    }

    /**
     * Three hints bound to the night camera, or an empty list without one.
     */
    @AccessOnDependencyThread
    override fun onPrepareTopHints(): List<Hint> {
        return mNightCamera?.let { camera ->
            return arrayListOf(
                CapturingPhotoHint(onePlusCamera, camera),
                TripodHint(onePlusCamera, camera),
                TripodSuggestionHint(onePlusCamera, camera)
            )
        }
            ?: emptyList()
    }

    /**
     * Returns no callback for video capture errors.
     */
    @AccessOnDependencyThread
    override fun onPrepareVideoCaptureErrorCallback(): PropertyChangedCallback<VideoCaptureController.CaptureError>? {
        return null
    }

    /**
     * The window rotation comes from the activity, and the new device rotation is passed along
     * with it.
     */
    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        super.onRotationChanged(prevRotation, rotation)

        // rotate views
        mZoomSwitcher?.onRotationChanged(onePlusCamera[OnePlusCamera.PROP_WINDOW_ROTATION], rotation)
    }

    /**
     * Drops the panel items and the lock-3A request, and forgets the previous camera id. The
     * visibility update it schedules then hides the switcher once the mode is no longer entering
     * or entered.
     */
    @AccessOnDependencyThread
    override fun onReleaseEnteringResources(flags: Int) {
        mFilterItemsSetupHandle = mFilterItemsSetupHandle.close()
        mRequestLock3AWhenCountingDownHandle = mRequestLock3AWhenCountingDownHandle.close()
        mPreviousCameraId = null

        scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_VISIBILITY)

        super.onReleaseEnteringResources(flags)
    }

    /**
     * Picks index 0 when there is one factor, or when the previous photo mode needs a reset to
     * wide; otherwise index 1. E.g. factors [0.6, 1.0] after a mode that does not need wide give
     * zoom 1.0. An empty list leaves the zoom unchanged.
     */
    @AccessOnDependencyThread
    override fun onResetToDefaultZoom(camera: Camera) {
        val nightCamera = mNightCamera
        if (nightCamera == null) {
            super.onResetToDefaultZoom(camera)
            return
        }
        val zoomFactors = nightCamera.supportedDiscreteZoomFactors
        val zoomTargetIndex = when {
            zoomFactors.size == 1 -> 0
            zoomFactors.size > 1 -> {
                val previousCaptureMode = previousCaptureMode
                if (previousCaptureMode is PhotoCaptureMode && previousCaptureMode.isResetToWideLensNeeded()) 0 else 1
            }
            else -> -1
        }
        if (zoomTargetIndex >= 0) {
            nightCamera.zoom = zoomFactors[zoomTargetIndex]
        }
    }

    /**
     * The countdown is saved only after the user chose one. Choosing zero with tripod off clears
     * that flag, and the zero is still saved by super.
     */
    @AccessOnDependencyThread
    override fun onSaveCountDownTimerToSettings(camera: Camera, timer: Duration): Boolean {
        if (!mIsCountDownTimerActionClicked) return false

        if (mNightCamera?.isTripodModeEnabled == false && Duration.ZERO == timer) {
            mIsCountDownTimerActionClicked = false
        }
        return super.onSaveCountDownTimerToSettings(camera, timer)
    }

    /**
     * The same internal settings object is returned on every call until onDeinitialize releases
     * it.
     */
    @AccessOnDependencyThread
    override fun onSelectCameraSettings(flags: Int): CameraSettings? {
        return mInternalSettings ?: CameraSettings(onePlusCamera.context, "night").also {
            mInternalSettings = it
        }
    }

    /**
     * No message is given when flash is disabled.
     */
    @AccessOnDependencyThread
    override fun onSelectFlashDisableMessage(flashDisableReason: AbstractCaptureMode.FlashDisableReason?): String? {
        return null
    }

    /**
     * Adds the Blurless, Mfnr, Ois and SuperClear interfaces to the set super selected.
     */
    @AccessOnDependencyThread
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
        selectedInterfaces.add(BlurlessCamera::class.java)
        selectedInterfaces.add(MfnrCamera::class.java)
        selectedInterfaces.add(OisCamera::class.java)
        selectedInterfaces.add(SuperClearCamera::class.java)
    }

    /**
     * Runs visibility, then items, then selection. updateSwitcherItems also schedules a later
     * selection update.
     */
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        if (updateFlags and UI_UPDATE_FLAG_SWITCHER_VISIBILITY != 0L) {
            updateSwitcherVisibility()
        }
        if (updateFlags and UI_UPDATE_FLAG_SWITCHER_ITEMS != 0L) {
            updateSwitcherItems()
        }
        if (updateFlags and UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM != 0L) {
            updateSelectedSwitcherItem()
        }
        super.onUpdateUI(updateFlags)
    }

    /**
     * Reads the stored filter for the camera's facing, defaulting to "Empty". Any camera that is
     * not a back camera uses the front key. Nothing happens without a camera.
     */
    @AccessOnDependencyThread
    private fun setupFilterPanel(setupAgain: Boolean = false) {
        camera?.let { camera ->
            val initItem = if (camera.isBackCamera)
                settings.getString(SETTINGS_KEY_FILTER_BACK, "Empty")
            else
                settings.getString(SETTINGS_KEY_FILTER_FRONT, "Empty")
            setupFilterPanel(initItem, setupAgain)
        }
    }

    /**
     * Builds panel items for the camera's lens facing and selects initItem. A valid setup is kept
     * only when setupAgain is false and the facing has not changed.
     */
    @AccessOnDependencyThread
    private fun setupFilterPanel(initItem: String = "Empty", setupAgain: Boolean = false) {
        if(!isEnteringOrEntered) return
        val camera = camera ?: return
        val lensFacing = camera.lensFacing ?: return
        if (mFilterItemsSetupHandle.isValid) {
            if (setupAgain) {
                Log.w(TAG, "setupFilterPanel() - Setup again")
                mFilterItemsSetupHandle = mFilterItemsSetupHandle.close()
            } else if (mFilterPanelLensFacing == lensFacing) {
                return
            } else {
                Log.w(TAG, "setupFilterPanel() - Different camera lens facing, release items")
                mFilterItemsSetupHandle = mFilterItemsSetupHandle.close()
            }
        }
        // With no supported ids for this facing, it returns before the facing and the rebuild flag
        // are recorded.
        val ids = mSupportedFilterId.get(lensFacing) ?: return
        mFilterPanel?.let { panel ->
            val context = onePlusCamera
            val newItems = ArrayList<FilterPanel.Item>()
            // "Empty" always comes first and is the default. The other ids follow the sorted
            // order, and ids without a case here are skipped.
            newItems.add(SimpleFilterPanelItem(context, "Empty", R.string.filter_none, R.drawable.nightmode_none).apply { isDefault = true })
            for (id in ids) {
                when (id) {
                    "OPLUS_BLACK_GOLD" -> newItems.add(SimpleFilterPanelItem(context, id, R.string.filter_night_black_gold, R.drawable.nightmode_blackgold))
                    "OPLUS_TEAL_ORANGE" -> newItems.add(
                        SimpleFilterPanelItem(
                            context,
                            id,
                            R.string.filter_night_teal_orange,
                            R.drawable.nightmode_yellowblue
                        )
                    )
                    "OPLUS_CYBERPUNK" -> newItems.add(
                        SimpleFilterPanelItem(
                            context,
                            id,
                            R.string.filter_night_cyberpunk,
                            R.drawable.nightmode_pinkcyberpunk
                        )
                    )
                    "NightCity" -> newItems.add(
                        SimpleFilterPanelItem(
                            context,
                            id,
                            R.string.filter_night_city,
                            R.drawable.nightmode_nightcity
                        )
                    )
                    "Pop" -> newItems.add(
                        SimpleFilterPanelItem(
                            context,
                            id,
                            R.string.filter_pop,
                            R.drawable.nightmode_vivid
                        )
                    )
                    "Soft" -> newItems.add(
                        SimpleFilterPanelItem(
                            context,
                            id,
                            R.string.filter_soft,
                            R.drawable.nightmode_matte
                        )
                    )
                }
            }

            // Setup needs at least one real filter besides "Empty".
            if (newItems.size > 1) {
                mFilterItemsSetupHandle = panel.setup(newItems)
                if (mFilterItemsSetupHandle.isValid) {
                    Log.d(TAG, "setupFilterPanel() - Select initial item: $initItem")
                    val item = panel.findItemByTag(initItem)
                    if (item != null) {
                        panel.selectedItem = item
                    } else {
                        // An id missing from the panel clears the stored filter, so the next setup
                        // falls back to "Empty". The panel's own selection is left as it is.
                        Log.w(TAG, "setupFilterPanel() - Cannot not find $initItem, reset filter")
                        if ( FEATURE_SYNC_FILTERS_BETWEEN_LENS_FACING.isTrue) {
                            settings.set(SETTINGS_KEY_FILTER_BACK, null)
                            settings.set(SETTINGS_KEY_FILTER_FRONT, null)
                        } else {
                            val cameraInfo = camera as CameraInfo
                            if (cameraInfo.isBackCamera) {
                                settings.set(SETTINGS_KEY_FILTER_BACK, null)
                            } else if (cameraInfo.isFrontCamera) {
                                settings.set(SETTINGS_KEY_FILTER_FRONT, null)
                            }
                        }
                    }
                } else {
                    // If the panel refuses the setup, whatever item it already has selected is
                    // applied.
                    applyFilter()
                }
            }
            // Recorded whenever the panel exists, even when fewer than two items were built.
            mFilterPanelLensFacing = lensFacing
            mIsFilterSetupAgainNeeded = false
        }
    }

    /**
     * While entered, with tripod mode stored on and no countdown chosen by the user, a current
     * default of exactly 3 seconds is kept rather than synced. That is the value
     * updateCountDownTimeForTripod sets.
     */
    @AccessOnDependencyThread
    override fun syncCountDownSecondsFromSettings() {
        // don't update count down seconds when settings' tripod mode is on
        if (settings.getBoolean(mIsTripodEnabledSettingsKey) && !mIsCountDownTimerActionClicked && isEntered) {
            val specifiedValue = photoCaptureController.get(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS)
            if ((specifiedValue as Duration).seconds == 3L) {
                return
            }
        }
        super.syncCountDownSecondsFromSettings()
    }

    /**
     * progress = (now − (start + 400)) / estimate, capped at 1. E.g. with an estimate of 2000 and
     * 1400 ms elapsed: (1400 − 400) / 2000 = 0.5. It stops rescheduling once the mode exits, the
     * controller leaves CAPTURING, or the estimate is 0.
     */
    @AccessOnDependencyThread
    private fun updateCaptureProgress() {
        if (!isEnteringOrEntered) {
            return
        }
        if (photoCaptureController.captureState != PhotoCaptureController.CaptureState.CAPTURING) {
            return
        }
        if (mEstimatedCaptureTime == 0L) {
            return
        }
        val progress = (SystemClock.elapsedRealtime() - (mCaptureStartTime + DELAY_SHOW_CAPTURE_PROGRESS)).toFloat() / mEstimatedCaptureTime
        val newProgress = if (progress > 1f) 1f else progress
        progressBackgroundDrawable.progress = newProgress
        mUpdateCaptureProgressOperation.schedule(10)
    }

    /**
     * Zoom mode selects the item whose target is within 0.001 of the camera zoom. Lens mode
     * selects 0.6 for a wide camera and 1.0 otherwise. With no match, null is passed to
     * selectItem.
     */
    @AccessOnDependencyThread
    private fun updateSelectedSwitcherItem() {
        if (mIsZoomSupported) {
            val camera = mNightCamera ?: return
            val zoom = camera.zoom
            mZoomSwitcher?.selectItem((mZoomSwitcher?.items?.firstOrNull { Math.abs((it as ZoomSwitcherItem).targetZoom - zoom) <= 0.001f }))
        } else if (mIsSwitcherEnabled) {
            mZoomSwitcher?.selectItem(
                mZoomSwitcher?.items?.firstOrNull {
                    it as ZoomSwitcherItem
                    if (camera?.lensType == CameraInfo.LensType.WIDE) it.targetZoom == 0.6f else it.targetZoom == 1.0f
                }
            )
        }
    }

    /**
     * Items are built only when both the switcher and the cache are empty. Zoom mode makes one
     * item per discrete factor: below 1 gets the wide icon, exactly 1 the default icon, above 1
     * the tele icon; e.g. [0.6, 1, 2] gives wide, default, tele. Lens mode makes fixed 1.0 and 0.6
     * items.
     */
    @AccessOnDependencyThread
    private fun updateSwitcherItems() {
        mZoomSwitcher?.let { zoomSwitcher ->
            zoomSwitcher.items?.let { items ->
                if (items.isEmpty() && mMultiSwitcherItems.isEmpty()) {
                    if (mIsZoomSupported) {
                        mNightCamera?.supportedDiscreteZoomFactors?.forEach {
                            if (it < 1f) {
                                mMultiSwitcherItems.add(
                                    ZoomSwitcherItem(
                                        it,
                                        it,
                                        getDrawable(R.drawable.zoom_switcher_item_wide_icon),
                                        null,
                                        R.id.night_zoom_switcher_item_wide
                                    )
                                )
                            } else if (it == 1f) {
                                mMultiSwitcherItems.add(
                                    ZoomSwitcherItem(
                                        it,
                                        it,
                                        getDrawable(R.drawable.zoom_switcher_item_default_icon),
                                        null,
                                        R.id.night_zoom_switcher_item_default
                                    )
                                )
                            } else if (it > 1f) {
                                mMultiSwitcherItems.add(
                                    ZoomSwitcherItem(
                                        it,
                                        it,
                                        getDrawable(R.drawable.zoom_switcher_item_tele_icon),
                                        null,
                                        R.id.night_zoom_switcher_item_tele
                                    )
                                )
                            }
                        }
                    } else if (mIsSwitcherEnabled) {
                        mMultiSwitcherItems.add(
                            ZoomSwitcherItem(
                                1.0f,
                                1.0f,
                                getDrawable(R.drawable.zoom_switcher_item_default_icon),
                                null,
                                R.id.night_zoom_switcher_item_default
                            )
                        )
                        mMultiSwitcherItems.add(
                            ZoomSwitcherItem(
                                0.6f,
                                0.6f,
                                getDrawable(R.drawable.zoom_switcher_item_wide_icon),
                                null,
                                R.id.night_zoom_switcher_item_wide
                            )
                        )
                    }
                }
                // The cached items are added and the rotation reapplied on every call while the
                // switcher has an item list.
                zoomSwitcher.addItems(mMultiSwitcherItems)
                zoomSwitcher.onRotationChanged(onePlusCamera[OnePlusCamera.PROP_WINDOW_ROTATION], rotation, 0L)
            }
        }
        // A selection update is scheduled even when there is no switcher.
        scheduleUpdateUI(UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM)
    }

    /**
     * All three conditions are evaluated before any change. Tripod on with a zero countdown not
     * chosen by the user sets 3 s. Tripod off with a zero countdown chosen by the user clears the
     * flag but sets nothing. Tripod off with no user choice sets 0 s, whatever the current value.
     */
    @AccessOnDependencyThread
    private fun updateCountDownTimeForTripod(isTripodEnabled: Boolean) {
        photoCaptureController.get(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS)?.let {
            val isCountDownTimerStateInactivated = Duration.ZERO == it
            val updateCountDownTimeToThreeWhenEnableTripod: Boolean = isCountDownTimerStateInactivated && isTripodEnabled && !mIsCountDownTimerActionClicked
            val resetTripodClickActionWhenDisableTripod: Boolean = isCountDownTimerStateInactivated && !isTripodEnabled && mIsCountDownTimerActionClicked
            val setCountDownTimeForDisableTripod = !isTripodEnabled && !mIsCountDownTimerActionClicked
            if (updateCountDownTimeToThreeWhenEnableTripod) {
                photoCaptureController.set(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS, Duration.ofSeconds(3))
            }
            if (resetTripodClickActionWhenDisableTripod) {
                mIsCountDownTimerActionClicked = false
            }
            if (setCountDownTimeForDisableTripod) {
                photoCaptureController.set(PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS, Duration.ofSeconds(0))
            }
        }
    }

    /**
     * Shown only while entering or entered and one of the switcher styles is active. It hides at
     * once, with a 0 delay.
     */
    @AccessOnDependencyThread
    private fun updateSwitcherVisibility() {
        if (isEnteringOrEntered && (mIsSwitcherEnabled || mIsZoomSupported)) {
            show(mZoomSwitcher)
        } else {
            hide(mZoomSwitcher, 0L)
        }
    }

    /**
     * Service mode gets no night mode: create returns null there.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, NightCaptureMode::class.java) {
        override fun create(cameraActivity: CameraActivity): Component? {
            return if (!cameraActivity.isServiceMode) NightCaptureMode(cameraActivity) else null
        }
    }

    /**
     * Same order as FILTER_ID_COMPARATOR, except that two unlisted ids compare alphabetically
     * instead of as equal.
     */
    private object FilterIdComparator : Comparator<String> {

        override fun compare(o1: String, o2: String): Int {
            val index1 = FILTER_ORDERING.indexOf(o1)
            val index2 = FILTER_ORDERING.indexOf(o2)
            return if (index1 >= 0) {
                if (index2 >= 0) {
                    index1 - index2
                } else {
                    -1
                }
            } else if (index2 >= 0) {
                1
            } else {
                o1.compareTo(o2)
            }
        }
    }

    /**
     * Adds the tripod-support feature flag to the event's intent as an extra, when the event has
     * an intent.
     */
    private object TripodSupportExtraHandler : EventHandler<IntentEventArgs> {
        override fun onEventReceived(source: EventSource, key: EventKey<IntentEventArgs>, eventArgs: IntentEventArgs) {
            eventArgs.intent?.putExtra("isTripodNightCaptureSupported", FEATURE_IS_TRIPOD_SUPPORTED.isTrue)
        }
    }
}
