package com.ixlalor.camera.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.isInvalid
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.isTracking
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.actionpanel.ActionPanel
import com.ixlalor.camera.ui.actionpanel.OOS11PrimaryActionPanelImpl
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.drawable.ShadowDrawable
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.widget.VerticalSeekBar

class Touch3AControlImpl : CameraActivityComponent(), Touch3AControl {
    private var oos11PrimaryActionPanelImpl: ActionPanel? = null

    companion object

    private var ignoreSingleTap = false

    // Private fields
    private var hintHandle: Handle? = null
    private lateinit var captureModePanelStateChangedCB: PropertyChangedCallback<CaptureModesPanel.State>
    private lateinit var countDownTimerStartedChangedCB: PropertyChangedCallback<Boolean>
    private var captureBarSize = 0
    private var captureModesPanel: CaptureModesPanel? = null
    private var aeAFToggle: ImageView? = null
    private var exposureIndicator: ImageView? = null
    private var exposureIndicatorText: View? = null
    private var exposureIndicatorContainer: View? = null
    private var exposureSeekBar: VerticalSeekBar? = null
    private var exposureBarContainer: View? = null

    private var exposureBarContainerHeightHalf: Int = 0
    private var exposureBarSeekBarPaddingTopBottomHalf: Int = 0
    private var exposureBarSeekBarWidth: Int = 0
    private var exposureBarSeekBarDistanceOnAllThingFocus: Int = 0

    private var exposureBarMarginToIndicator = 0
    private var focusIndicator: ImageView? = null
    private var trackingIndicator: View? = null
    private var focusIndicatorText: View? = null
    private var focusIndicatorContainer: View? = null
    private var hint: SimpleHint? = null
    private var filterPanel: FilterPanel? = null
    private var hintPanel: HintPanel? = null
    private var lastTouchUpTime = 0L
    private lateinit var manualModeKnobVisibilityChangedCB: PropertyChangedCallback<Boolean>
    private lateinit var gestureHandler: GestureHandler

    private var manualKnobViewIsVisible: Boolean = false
    private var objectTrackingCamera: ObjectTrackingCamera? = null
    private lateinit var reset3AOperation: UniqueDispatcherOperation
    private var visualDebugView: VisualDebugView? = null
    private var tutorialUIContainer: ViewGroup? = null
    private var clickDistanceThreshold: Float = 0.0f
    private var exposureProgressPerPixel: Float = 0.0f

    // Toggles the AE/AF lock when the toggle button is clicked
    private inner class AeAfToggleClickListener(private var view: View,private var touch3AControlImpl:Touch3AControlImpl) : View.OnClickListener {
        override fun onClick(v: View?) {
            // This flips the current lock state, so each click alternates locked and unlocked.
            touch3AControlImpl.setAeAfLocked(!isAeAfLocked())
        }
    }

    /**
     * A single-layer progress drawable holding only the track, drawn with the focus and exposure
     * shadow style.
     */
    private inner class ProgressDrawable(context: Context) : LayerDrawable(arrayOf<Drawable>(BaseProgressDrawable(context,context.resources.getColor(R.color.focus_indicator_seekbar_bar_track), R.style.FocusExposureShadow))) {

        init {

            // Layer 0 gets the background id so the seek bar treats it as the track.
            setId(0, android.R.id.background)
        }
    }

    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()
        // Each component is found through the owner and delivered by callback, so the fields stay
        // null until found and every user has to check them.
        findComponent(get(Component.PROP_OWNER), DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, object : ComponentSearchCallback {
            override fun onComponentFound(component: Any) {
                captureModesPanel = component as CaptureModesPanel?
            }
        })

        // Monitor GestureDetector
        findComponent(get(Component.PROP_OWNER), DispatcherPriority.DEFAULT, GestureDetector::class.java, object : ComponentSearchCallback {
            override fun onComponentFound(component: Any) {
                (component as GestureDetector).registerGestureHandler(gestureHandler, GestureHandler.Priority.HIGHEST)
            }
        })

        findComponent(get(Component.PROP_OWNER), DispatcherPriority.DEFAULT, Viewfinder::class.java, ViewfinderComponentCallback())
        findComponent(get(Component.PROP_OWNER), DispatcherPriority.DEFAULT, VisualDebugView::class.java, object : ComponentSearchCallback {
            override fun onComponentFound(component: Any) {
                visualDebugView = component as VisualDebugView
                // The UI update is delayed so the debug view shows after layout is done.
                scheduleUpdateUI(768L)
            }
        })

        findComponent(get(Component.PROP_OWNER), DispatcherPriority.DEFAULT, CaptureModeManager::class.java, CaptureModeManagerComponentCallback())
        findComponent(get(Component.PROP_OWNER), DispatcherPriority.DEFAULT, TopHintPanel::class.java, object : ComponentSearchCallback {
            override fun onComponentFound(component: Any) {
                hintPanel = component as HintPanel
                // The hint may have been built before the panel was found; it is added only once,
                // while no handle is held.
                if (hint != null && isInvalid(hintHandle)) {
                    hintHandle = hintPanel!!.addHint(hint!!)
                }
            }
        })

        findComponent(get(Component.PROP_OWNER), DispatcherPriority.DEFAULT, FilterPanel::class.java, object : ComponentSearchCallback {
            override fun onComponentFound(component: Any) {
                filterPanel = component as FilterPanel?
            }
        })
        findComponent(get(Component.PROP_OWNER), DispatcherPriority.DEFAULT, OOS11PrimaryActionPanelImpl::class.java, object : ComponentSearchCallback {
            override fun onComponentFound(component: Any) {
                oos11PrimaryActionPanelImpl = component as OOS11PrimaryActionPanelImpl?
            }
        })
        getCameraActivity()
                .addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, object : PropertyChangedCallback<OperationState> {
                    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<OperationState>, args: PropertyChangeEventArgs<OperationState>) {
                        val oldState = args.oldValue
                        // 3A is reset only when the preview leaves STARTED, not on every state
                        // change.
                        if (oldState == OperationState.STARTED) {
                            reset3AOperation.invoke()
                        }
                    }
                })
        getCameraActivity().addCallback(OnePlusCamera.PROP_IS_TOUCHING_ON_SCREEN, object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                if (args.newValue) {
                    var isOneUxPrimaryPanelOpens = false
                    var isFilterPanelOpens = false
                    val panelState =oos11PrimaryActionPanelImpl?.get(ActionPanel.PROP_SUB_PANEL_STATE)
                    // This is also true when the action panel was never found (panelState is
                    // null), so a missing panel counts as open and taps are ignored.
                    if(panelState!= ActionPanel.PanelState.COLLAPSED){
                        isOneUxPrimaryPanelOpens = true
                    }
                    val panelState2= filterPanel?.get(FilterPanel.PROP_STATE)
                    // As above, a missing filter panel counts as open.
                    if(panelState2!=FilterPanel.State.COLLAPSED){
                        isFilterPanelOpens = true
                    }
                    // Any new touch cancels a pending 3A reset, so the user's touch is not undone
                    // by a reset from an earlier event.
                    reset3AOperation.cancel()
                    // A tap is ignored whenever a panel, the manual knob or a sub panel is open,
                    // so tapping to close it does not also move focus.
                    ignoreSingleTap = (captureModesPanel != null && !captureModesPanel!!.isCollapsed) || manualKnobViewIsVisible || isFilterPanelOpens || isOneUxPrimaryPanelOpens
                } else {
                    // The time of the last lift, taken from a clock that does not jump when the
                    // wall time changes.
                    lastTouchUpTime = SystemClock.elapsedRealtime()
                }
            }
        })
        getPhotoCaptureController().addHandler(PhotoCaptureController.EVENT_CAPTURE_COMPLETED, object : EventHandler<PhotoCaptureController.CaptureEventArgs> {
            override fun onEventReceived(source: EventSource, key: EventKey<PhotoCaptureController.CaptureEventArgs>, args: PhotoCaptureController.CaptureEventArgs) {
                // After a photo, 3A is reset only when it is not locked, not in service mode and
                // not in video mode, so a lock the user set survives the capture.
                if (!isAeAfLocked() && !isServiceMode() && mediaType != MediaType.VIDEO) {
                    reset3AOperation.invoke()
                }
            }
        })
        getVideoCaptureController().addHandler(VideoCaptureController.EVENT_CAPTURE_COMPLETED, object : EventHandler<VideoCaptureController.CaptureEventArgs> {
            override fun onEventReceived(source: EventSource, key: EventKey<VideoCaptureController.CaptureEventArgs>, args: VideoCaptureController.CaptureEventArgs) {
                if (!isAeAfLocked() && !isServiceMode()) {
                    val camera = objectTrackingCamera
                    // After a video, a reset is skipped while an object is being tracked, so
                    // tracking focus is kept.
                    if (camera == null || !camera.isTracking) {
                        reset3AOperation.invoke()
                    }
                }
            }
        })
        // A separate search only to attach the state callback; the earlier search for the same
        // class only stores the reference.
        findComponent(get(Component.PROP_OWNER), DispatcherPriority.DEFAULT, CaptureModesPanel::class.java, object : ComponentSearchCallback {
            override fun onComponentFound(component: Any) {
                (component as CaptureModesPanel).addCallback(CaptureModesPanel.PROP_STATE, captureModePanelStateChangedCB)
            }
        })
        findComponent(get(Component.PROP_OWNER), DispatcherPriority.DEFAULT, ManualCaptureMode::class.java, object : ComponentSearchCallback {
            override fun onComponentFound(component: Any) {
                (component as ManualCaptureMode).addCallback(ManualCaptureMode.PROP_IS_KNOB_VISIBLE, manualModeKnobVisibilityChangedCB)
            }
        })
        getPhotoCaptureController().addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, countDownTimerStartedChangedCB)
        // A touch counts as a click only if it moves less than a tenth of the shorter screen side,
        // for example under 108 px on a 1080 px wide screen.
        clickDistanceThreshold = getScreenSize().minSide * 0.1f
        // Two units of seek bar progress span the screen height, so each pixel is worth 2/height;
        // on a 2000 px tall screen one pixel of drag moves progress by 0.001.
        exposureProgressPerPixel = 2.0f / getScreenSize().height.toFloat()
        val camActivity = getCameraActivity()
        captureBarSize = obtainStyledDimensionPixels(R.attr.captureBarSize)

        exposureBarMarginToIndicator = obtainStyledDimensionPixels(R.attr.exposureBarMarginToIndicator)
        exposureBarSeekBarWidth = obtainStyledDimensionPixels(R.attr.exposureBarSeekBarWidth)
        // Half the container height is stored because later layout code places the bar relative to
        // its centre.
        exposureBarContainerHeightHalf = obtainStyledDimensionPixels(R.attr.exposureBarContainerHeight) / 2
        exposureBarSeekBarPaddingTopBottomHalf = obtainStyledDimensionPixels(R.attr.exposureBarSeekBarPaddingTopBottom) / 2
        exposureBarSeekBarDistanceOnAllThingFocus = obtainStyledDimensionPixels(R.attr.exposureBarSeekBarDistanceOnAllThingFocus)

        val container = camActivity.findViewById<View>(R.id.touch_3a_control_container)
        if (container != null) {
            val touch_base = container.findViewById<View>(R.id.touch_3a_control_touch_receiver)
            if (touch_base != null) {
                touch_base.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                        return if (p1 != null)  onTouchOnBase(p1) else false
                    }
                })
            }
            // Setup exposure indicator
            exposureIndicator = container.findViewById<View>(R.id.exposure_indicator) as ImageView?
            if (exposureIndicator != null) {
                exposureIndicator!!.setImageDrawable(ShadowDrawable(exposureIndicator!!.context,
                        R.drawable.exposure_indicator,
                        R.style.FocusExposureShadow))
            }
            trackingIndicator = container.findViewById(R.id.tracking_indicator)
            exposureIndicatorText = container.findViewById(R.id.exposure_indicator_text)
            exposureIndicatorContainer = container.findViewById(R.id.exposure_indicator_container)
            if (exposureIndicatorContainer != null) {
                // This reads the width when the layout is ready; a width of zero here would put
                // the pivot at the left edge.
                exposureIndicatorContainer!!.pivotX = exposureIndicatorContainer!!.width.toFloat() / 2
                // The pivot excludes the text label and its top margin, so scaling and rotation
                // centre on the icon, not on the whole container.
                exposureIndicatorContainer!!.pivotY = (exposureIndicatorContainer!!.height - (exposureIndicatorText?.height ?: 0) - getCameraActivity().obtainStyledDimensionPixel(R.attr.focusIndicatorTextMarginTop,0)).toFloat() / 2
                exposureIndicatorContainer!!.setOnTouchListener { v, event -> onTouchExposureIndicator(event) }
            }

            // Setup focus indicator
            focusIndicator = container.findViewById<View>(R.id.focus_indicator) as ImageView?
            if (focusIndicator != null) {
                focusIndicator!!.setImageDrawable(ShadowDrawable(focusIndicator!!.context,
                        R.drawable.focus_indicator,
                        R.style.FocusExposureShadow))
            }

            focusIndicatorText = container.findViewById(R.id.focus_indicator_text)
            focusIndicatorContainer = container.findViewById(R.id.focus_indicator_container)
            if (focusIndicatorContainer != null) {
                focusIndicatorContainer!!.pivotX = focusIndicatorContainer!!.width.toFloat() / 2
                // Same pivot rule as the exposure indicator: the icon area, without the label
                // below it.
                focusIndicatorContainer!!.pivotY = (focusIndicatorContainer!!.height - (focusIndicatorText?.height ?: 0) - getCameraActivity().obtainStyledDimensionPixel(R.attr.focusIndicatorTextMarginTop,0)).toFloat() / 2
                focusIndicatorContainer!!.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent): Boolean {
                        return onTouchFocusIndicator(event)
                    }
                })
            }

            // The toggle and seek bar are looked up only when the bar container exists.
            val exposureBarContainer = container.findViewById<View>(R.id.exposure_bar_container)
            if (exposureBarContainer != null) {
                aeAFToggle = container.findViewById(R.id.ae_af_toggle)
                if (aeAFToggle != null) {
                    aeAFToggle!!.setImageResource(R.drawable.ae_af_lock_icon)
                    aeAFToggle!!.setOnClickListener(AeAfToggleClickListener(container,this))
                }
                exposureSeekBar = container.findViewById<View>(R.id.exposure_bar) as VerticalSeekBar?
                if (exposureSeekBar != null) {
                    // Progress runs from 0 to 2000 with 1000 as the midpoint, so the thumb starts
                    // centred, at zero exposure compensation.
                    exposureSeekBar!!.max = 2000;
                    exposureSeekBar!!.progress = 1000;
                    // The bar starts disabled, so no drag can change exposure before the indicator
                    // logic enables it.
                    exposureSeekBar!!.isEnabled = false;
                    exposureSeekBar!!.setSplitTrack(true)
                    exposureSeekBar!!.progressDrawable = ProgressDrawable(getCameraActivity())
                    val thumb = exposureSeekBar!!.thumb;
                    // The thumb's drawable level is set after the progress drawable is replaced,
                    // so the new drawable does not override it.
                    thumb.level= 120

                }
                exposureBarContainer.pivotX = exposureBarContainer.width.toFloat() / 2
                exposureBarContainer.pivotY = exposureBarContainer.height.toFloat() / 2
            }
            // Assigned even when null, so a missing view leaves the field null rather than keeping
            // an old view.
            this.exposureBarContainer = exposureBarContainer
        }
        tutorialUIContainer = camActivity.findViewById<View>(R.id.tutorial_ui_container) as ViewGroup?
        addAutoRotateView(exposureIndicatorContainer)
        addAutoRotateView(focusIndicatorContainer)
    }

}
