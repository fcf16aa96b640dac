/*
 * Runs the camera zoom UI: a single zoom button that shows the current zoom, a row of preset
 * buttons (wide, 1x, tele) and an expandable knob dial, all tied to a ZoomAdapter. The adapter is
 * built from the attached camera or replaced through setZoomAdapter. Taps, drags, knob turns,
 * pinch state, hardware keys and capture-state callbacks change the adapter's zoom or the knob
 * state, then queue redraw work as scheduleUpdateUI bit flags that onUpdateUI hands to the update
 * methods. Zoom changes come back through zoomChangedCallback, which also blocks flash below 1x
 * outside video. Hide tokens, the continuous-zoom request and the flash-disable handle are shared
 * state released by closing them; views exist only after onCaptureUILayoutReady has inflated the
 * layout.
 */
package com.ixlalor.camera.ui

import android.graphics.PointF
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.closeToNull
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.EventTracker
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.captureState
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.isCountDownStarted
import com.ixlalor.camera.isZooming
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.widget.KnobView
import com.ixlalor.camera.widget.Switcher
import com.ixlalor.camera.widget.SwitcherItem
import com.ixlalor.camera.widget.ZoomKnobView
import com.ixlalor.camera.widget.ZoomSwitcher
import com.ixlalor.camera.widget.ZoomSwitcherItem
import com.ixlalor.drawable.EmptyDrawable
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.view.isSupportedStabilizer

/**
 * Common implementation for Zoom control.
 */
internal class ZoomControlImpl private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("Zoom control", cameraActivity), ZoomControl {
    /**
     * Token returned by hide(). Closing it calls show(this), which removes it from hideHandles and
     * shows the control again once no tokens remain. Bit 1 of flags asks for the hide to run
     * without animation.
     */
    internal inner class HideControlHandle(val flags: Int): Handle("Hide control handle") {
        override fun onClose(flags: Int) {
            show(this)
        }
    }

    /**
     * Creates the component at low creation priority through the private constructor, the only way
     * to build it.
     */
    internal class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW,ZoomControlImpl::class) {
        override fun create(cameraActivity: CameraActivity): Component {
            return ZoomControlImpl(cameraActivity)
        }
    }

    /**
     * Token for an adapter installed by setZoomAdapter. While it is held, activeZoomAdapter
     * prefers its adapter; closing it calls removeZoomAdapter to fall back to the camera's default
     * adapter. A null adapter is stored as given, so activeZoomAdapter then still resolves to the
     * default one.
     */
    internal inner class ZoomAdapterHandle(val zoomAdapter: ZoomAdapter?): Handle("Zoom adapter handle") {
        override fun onClose(flags: Int) {
            removeZoomAdapter()
        }
    }

    companion object {
        /**
         * Tunable duration, in milliseconds, of the slide that moves the zoom controls when video
         * recording starts or stops; 225 is used when unset.
         */
        private val FEATURE_VIDEO_RECORDING_ANIMATION_DURATION = Feature.create("ZoomControlImpl.VideoRecordingAnimationDuration")
        /**
         * Fraction of the current zoom added or removed per hardware zoom key press, read with
         * different defaults by onKeyDown (0.1) and HardwareKeyZoomScale (0.045).
         */
        internal val FEATURE_ZOOM_FACTOR_BY_HARDWARE_KEY = Feature.create("ZoomControlImpl.HardwareButtonZoomFactor")
        private val INTERPOLATOR_VIDEO_RECORDING_ANIMATION = DecelerateInterpolator(0.8f)
        /**
         * Factor 3 gives 1 - (1 - t)^6, so most of a tap-triggered zoom jump happens early: half
         * way through the time, 98.4% of the distance is covered.
         */
        private val ZOOM_ANIMATION_INTERPOLATOR = DecelerateInterpolator(3.0f)
        /**
         * Auto-collapse delay for the knob: 2 * 1000 = 2000 ms after the last interaction.
         */
        private const val DURATION_VISIBLE_KNOB_VIEW = (2 *1000).toLong()
        /**
         * Zoom animation length in milliseconds, kept as a Double (700.0) so time /
         * DURATION_ZOOM_ANIMATION divides in floating point instead of truncating.
         */
        private const val DURATION_ZOOM_ANIMATION = 0.7 * 1000
        /**
         * Delay in milliseconds between animation frames; 700 / 15 gives about 46 frames per
         * animation.
         */
        private const val INTERVAL_ZOOM_ANIMATION = 15L
        /**
         * Tolerance for comparing alpha and zoom values that come from float arithmetic.
         */
        private const val PRECISION = 0.0001f
        /**
         * Each flag is one bit from 8 to 14, so several can be OR-ed into one scheduleUpdateUI
         * call and tested separately with containsFlags in onUpdateUI.
         */
        private const val UI_UPDATE_FLAG_ALL_VISIBILITIES = 1L shl 8
        private const val UI_UPDATE_FLAG_KNOB_VIEW_ANGLE = 1L shl 9
        private const val UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM = 1L shl 10
        private const val UI_UPDATE_FLAG_SINGLE_SWITCHER_ZOOM_TEXT = 1L shl 11
        private const val UI_UPDATE_FLAG_SWITCHER_ITEMS = 1L shl 12
        private const val UI_UPDATE_FLAG_SWITCHERS_POSITION = 1L shl 13
        private const val UI_UPDATE_FLAG_SWITCHERS_VISIBILITY = 1L shl 14
    }
    /**
     * Animation state: start time from elapsedRealtime, start zoom and target zoom. A start time
     * of 0 or a NaN zoom means no animation; animateZoom and cancelZoomAnimation reset all three
     * together.
     */
    private var animationStartedTime: Long = 0
    private var animationStartedZoom: Float = Float.NaN
    private var animationTargetZoom: Float = Float.NaN
    /**
     * Animation step; each run reschedules itself 15 ms later until 700 ms have passed since the
     * start.
     */
    private val animateZoomOperation: UniqueDispatcherOperation
    /**
     * Writes the knob's selected value into the adapter after a user adjustment;
     * animateZoom(Float) cancels it so a pending knob value does not override a tapped preset.
     */
    private val applyZoomFromKnobViewOperation: UniqueDispatcherOperation
    /**
     * Adapter built from the attached camera's zoom interface in onAttachToCamera and cleared on
     * detach; used whenever no handle-supplied adapter exists.
     */
    private var defaultZoomAdapter: ZoomAdapter? = null
    private var flashCamera: FlashCamera? = null
    private var eventTracker: EventTracker? = null
    private var zoomGestureControl: ZoomGestureControl? = null
    /**
     * True while the controls are moved down for video recording; keeps the start and stop slides
     * from repeating on later state changes.
     */
    private var isAnimatedForVideoRecording = false
    /**
     * Shared by both switchers. Taps are ignored while the capture UI is disabled, while a photo
     * is being captured, or while the switcher is mid-fade (alpha under 0.9), so a half-hidden
     * switcher takes no taps.
     */
    private val itemClickListener = object : Switcher.OnItemClickListener() {
        override fun onClick(switcher: Switcher<*>, position: Int, item: SwitcherItem<*>) {
            if (isCaptureUIDisabled)
                return  // Not clickable for certain states
            if (isCapturingPhoto)
                return
            if (switcher.alpha < 0.9f)
                return
            val zoomItem = item as? ZoomSwitcherItem
            if (zoomItem != null) {
                // A preset only moves the zoom while the knob is collapsed; with the knob open,
                // the tap only reaches the select-or-log step below.
                val zoom = zoomItem.targetZoom
                knobView?.let { knobView ->
                    if (knobView.state == KnobView.State.COLLAPSED) {
                        if (ZoomControl.FEATURE_ENABLE_ZOOM_ANIMATION.isTrue) animateZoom(zoom)
                        else activeZoomAdapter?.run { this.zoom = zoom }
                    }
                }
            }
            // Tapping the already selected preset of the multi switcher opens the knob instead of
            // logging a change. Any other tap, including every tap on the single switcher, is
            // logged as a button zoom change.
            if (item == switcher.selectedItem && switcher == multiSwitcher) {
                expandKnobView()
                updateSingleSwitcherZoomText()
            } else {
                trackChangeZoomEvent(EventTracker.ChangeZoomSource.CLICK_ZOOM_BUTTON)
            }
        }

        // A long press on either switcher opens the knob dial, under the same guards as a tap.
        override fun onLongClick(switcher: Switcher<*>, position: Int, item: SwitcherItem<*>) {
            if (isCaptureUIDisabled)
                return  // Not clickable for certain states

            if(isCapturingPhoto)
                return
            if (switcher.alpha < 0.9f)
                return
            expandKnobView()
            updateSingleSwitcherZoomText()
        }
    }
    /**
     * True once a synthetic ACTION_DOWN has been sent to the knob for the current gesture. It is
     * reset on up, cancel and knob collapse, so the next gesture starts with a fresh down.
     */
    private var isKnobViewTouchDownSet: Boolean = false
    /**
     * Set by the EXPANDING to EXPANDED transition and cleared by the next expanding-progress
     * change, which logs one seek-bar zoom event.
     */
    private var isStartSeeking: Boolean = false
    private var knobView: ZoomKnobView? = null
    private var knobViewIndicatorArrow: View? = null
    /**
     * Delayed collapse of the knob; expanding, knob adjustments, rotation and pinch end push it
     * back by 2000 ms.
     */
    private val collapseKnobViewOperation: UniqueDispatcherOperation
    /**
     * Outstanding hide requests; the control stays hidden while the list is not empty.
     */
    private val hideHandles = ArrayList<HideControlHandle>()
    private var multiSwitcher: ZoomSwitcher? = null
    /**
     * Held while the knob is open or a pinch runs, so the adapter is told the zoom is changing
     * continuously.
     */
    private var requestContinuousChangingZoomHandle: Handle? = null
    private var singleSwitcher: ZoomSwitcher? = null
    /**
     * Only item of the single switcher. Its target stays 1x while updateSingleSwitcherZoomText
     * rewrites its displayed zoom to the current value.
     */
    private var singleSwitcherItem = ZoomSwitcherItem(1.0f, 1.0f, EmptyDrawable(), viewId = R.id.zoom_control_switcher_item_default)
    private var zoomAdapterHandle: ZoomAdapterHandle? = null
    private var zoomControlContainer: View? = null
    // Handle to disable flash while zoomed below 1x
    private var disableFlashHandle = Handle.INVALID
    /**
     * When the macro feature turns off (old value true), drops any flash-disable handle so flash
     * is not left blocked.
     */
    private val macroCameraEnabledCallback = PropertyChangedCallback<Boolean> { _, _, e ->
        if (e.oldValue)
            disableFlashHandle = disableFlashHandle.close()
    }
    /**
     * Upper end of the optical zoom range, or 2.0 when there is none; used to format and match
     * preset labels.
     */
    private var teleZoom = 2.0f
    /**
     * Where the last ACTION_DOWN on a switcher landed, in that switcher's coordinates; drag
     * distances are measured from here.
     */
    private var touchDownPoint = PointF()
    /**
     * Runs on each adapter zoom change. It updates flash blocking for the new value and queues the
     * knob angle, preset selection, single-switcher text and switcher layout updates.
     */
    private val zoomChangedCallback = PropertyChangedCallback<Float> { _, _, e ->
        updateFlashEnablingStateByZoom(e.newValue)
        (get(PROP_OWNER) as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, PrimaryActionPanel::class.java) {
        }

        scheduleUpdateUI(UI_UPDATE_FLAG_KNOB_VIEW_ANGLE or
                UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM or
                UI_UPDATE_FLAG_SINGLE_SWITCHER_ZOOM_TEXT or
                UI_UPDATE_FLAG_SWITCHERS_POSITION or
                UI_UPDATE_FLAG_SWITCHERS_VISIBILITY)
    }
    /**
     * Adapter enabling changes can hide or show the whole control and both switchers.
     */
    private val zoomEnablingChangedCallback = PropertyChangedCallback<EnablingState> { _, _, _ ->
        scheduleUpdateUI(UI_UPDATE_FLAG_ALL_VISIBILITIES or UI_UPDATE_FLAG_SWITCHERS_VISIBILITY)
    }

    /**
     * A handle-supplied adapter wins over the camera's default adapter; null when neither exists.
     */
    private val activeZoomAdapter: ZoomAdapter?
        get() = zoomAdapterHandle?.zoomAdapter ?: defaultZoomAdapter

    /**
     * Zoom the UI should show. While an animation is scheduled it reports the target, so switchers
     * and knob show the destination instead of each frame; null without an adapter.
     */
    private val effectiveZoom: Float?
        get() {
            val zoomAdapter = activeZoomAdapter ?: return null
            return if (animateZoomOperation.isScheduled)
                if (animationTargetZoom.isNaN()) zoomAdapter.zoom else animationTargetZoom
            else zoomAdapter.zoom
        }

    @ThreadSafe
    override val zoomAdapter: ZoomAdapter?
        get() = activeZoomAdapter

    init {
        animateZoomOperation = UniqueDispatcherOperation(this, this@ZoomControlImpl::animateZoom)
        applyZoomFromKnobViewOperation = UniqueDispatcherOperation(this, this@ZoomControlImpl::applyZoomFromKnobView)
        collapseKnobViewOperation = UniqueDispatcherOperation(this) { collapseKnobView() }
    }

    /**
     * One animation frame: zoom = start + (target - start) * interpolated progress, clamped to the
     * zoom range, then the next frame 15 ms later. From 1.0 to 2.0 at 350 ms: input 0.5, output
     * 0.984, zoom 1.984. Once 700 ms have passed or the adapter is gone, the state is reset and no
     * frame is scheduled.
     */
    @AccessOnDependencyThread
    private fun animateZoom() {
        val startTime = animationStartedTime
        val startZoom = animationStartedZoom
        val targetZoom = animationTargetZoom
        val zoomAdapter = activeZoomAdapter

        // Missing state means the animation was cancelled or never started, so no further frame is
        // scheduled.
        if (startTime <= 0L || startZoom.isNaN() || targetZoom.isNaN())
            return
        val time = SystemClock.elapsedRealtime() - startTime
        if (zoomAdapter != null && time < DURATION_ZOOM_ANIMATION) {
            val input: Float = (time / DURATION_ZOOM_ANIMATION).toFloat()
            val output = ZOOM_ANIMATION_INTERPOLATOR.getInterpolation(input)
            zoomAdapter.run {
                val range = zoomRange
                zoom = Math.max(range.lower!!,
                        Math.min(range.upper!!, (targetZoom - startZoom) * output + startZoom))
            }
            val nextTime = INTERVAL_ZOOM_ANIMATION
            animateZoomOperation.schedule(nextTime)
        } else {
            animationStartedTime = 0L
            animationStartedZoom = Float.NaN
            animationTargetZoom = Float.NaN
        }
    }

    /**
     * Starts a tap-triggered animation from the current zoom to the target clamped to the
     * adapter's range. With range 0.6..8, target 10 animates to 8. Without an adapter nothing
     * happens.
     */
    @AccessOnDependencyThread
    private fun animateZoom(targetZoom: Float) {
        // A pending knob write would fight the animation, so it is dropped first.
        applyZoomFromKnobViewOperation.cancel()
        activeZoomAdapter?.run {
            val range = this.zoomRange
            animationTargetZoom = Math.max(range.lower!!, Math.min(range.upper!!, targetZoom))
            animationStartedTime = SystemClock.elapsedRealtime()
            animationStartedZoom = zoom
            animateZoomOperation.schedule()
        }
    }

    /**
     * Stops a running animation and clears its state; when no frame was pending, the state is left
     * as it is.
     */
    @AccessOnDependencyThread
    override fun cancelZoomAnimation(flags: Int) {
        verifyAccess()
        if (!animateZoomOperation.cancel())
            return
        animationStartedTime = 0L
        animationStartedZoom = Float.NaN
        animationTargetZoom = Float.NaN
    }

    /**
     * Knob adjustments take priority: a running animation is stopped before the knob's value is
     * written, otherwise its next frame would overwrite it.
     */
    @AccessOnDependencyThread
    private fun applyZoomFromKnobView() {
        cancelZoomAnimation()
        activeZoomAdapter?.run { knobView?.data?.let { this.zoom = it.value } }
    }

    /**
     * Collapses the knob, ends the continuous-zoom request and refreshes which switcher is shown.
     */
    @AccessOnDependencyThread
    private fun collapseKnobView(animation:Boolean = true) {
        knobView?.collapse(animation)
        setIsChangingContinuously(false)
        scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHERS_VISIBILITY)
    }

    /**
     * Opens the knob at the effective zoom, starts the continuous-zoom request and the 2000 ms
     * auto-collapse timer. Without an adapter nothing happens.
     */
    @AccessOnDependencyThread
    private fun expandKnobView(animation:Boolean = true) {
        val zoom = effectiveZoom ?: return
        knobView?.run {
            value = zoom
            expand(animation)
        }
        setIsChangingContinuously(true)
        collapseKnobViewOperation.reschedule(DURATION_VISIBLE_KNOB_VIEW)
    }

    /**
     * Returns a new hide token, or an invalid handle when the component is neither running nor
     * initializing. Only the first outstanding token triggers a visibility update; later ones keep
     * the control hidden.
     */
    @AccessOnDependencyThread
    override fun hide(flags: Int): Handle {
        verifyAccess()
        if (!isRunningOrInitializing)
            return Handle.INVALID
        return HideControlHandle(flags).also {
            hideHandles.add(it)
            if (hideHandles.size == 1)
                scheduleUpdateUI(UI_UPDATE_FLAG_ALL_VISIBILITIES)
        }
    }

    /**
     * Wraps the camera's zoom interface in a default adapter, listens to its zoom and enabling
     * state, derives teleZoom and applies flash blocking for the current zoom. A camera without a
     * zoom interface leaves defaultZoomAdapter as it was, which is null after a detach.
     */
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        super.onAttachToCamera(camera)
        camera.asInterface<ZoomCamera>()?.let {
            val zoomAdapter = DefaultZoomAdapter(it)
            zoomAdapter.addCallback(ZoomAdapter.PROP_ZOOM, zoomChangedCallback)
            zoomAdapter.addCallback(ZoomAdapter.PROP_ENABLING_STATE, zoomEnablingChangedCallback)
            // Example: optical range 0.6..3.0 gives teleZoom 3.0; no optical zoom, or a null upper
            // bound, gives 2.0.
            teleZoom = (if (zoomAdapter.hasOpticalZoom) zoomAdapter.opticalZoomRange.upper else null) ?: 2.0f
            multiSwitcher?.teleZoom = teleZoom
            singleSwitcher?.teleZoom = teleZoom
            scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_ITEMS)
            defaultZoomAdapter = zoomAdapter
        }
        knobView?.adapter = activeZoomAdapter
        flashCamera = camera.asInterface()

        activeZoomAdapter?.let { updateFlashEnablingStateByZoom(it.zoom) }
        // Macro turning off releases the flash block; see macroCameraEnabledCallback.
        camera.asInterface<MacroCamera>()?.addCallback(SimpleFeatureCamera.PROP_IS_ENABLED, macroCameraEnabledCallback)

        scheduleUpdateUI(UI_UPDATE_FLAG_ALL_VISIBILITIES or
                UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM or
                UI_UPDATE_FLAG_SINGLE_SWITCHER_ZOOM_TEXT or
                UI_UPDATE_FLAG_SWITCHER_ITEMS)
        return true
    }

    /**
     * Leaving a capture mode releases the flash block. Once switching ends (NONE), the block is
     * recomputed for the new mode's media type and the whole control is refreshed. Other states
     * are ignored.
     */
    @AccessOnDependencyThread
    internal fun onCaptureModeSwitchStateChanged(source: PropertySource,
                                                key: PropertyKey<CaptureModeManager.CaptureModeSwitchState>,
                                                e: PropertyChangeEventArgs<CaptureModeManager.CaptureModeSwitchState>) {
        when(e.newValue) {
            CaptureModeManager.CaptureModeSwitchState.EXITING_FROM_CURRENT -> {
                if (disableFlashHandle.isValid())
                    disableFlashHandle = disableFlashHandle.close()
            }
            CaptureModeManager.CaptureModeSwitchState.NONE -> {
                activeZoomAdapter?.let { updateFlashEnablingStateByZoom(it.zoom) }
                scheduleUpdateUI(UI_UPDATE_FLAG_ALL_VISIBILITIES or
                        UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM or
                        UI_UPDATE_FLAG_SINGLE_SWITCHER_ZOOM_TEXT or
                        UI_UPDATE_FLAG_SWITCHER_ITEMS)
            }
            else -> { }
        }
    }

    /**
     * Wires the component once the capture layout exists. It subscribes to mode switching, pinch
     * state, preview state, screen touches, photo and video capture state and key events, then
     * inflates the zoom control stub and sets up both switchers and the knob. View fields stay
     * null when the stub or a view is missing, and the update methods skip those views.
     */
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()
        // Monitor capture mode switching
        (get(PROP_OWNER) as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java) {
            captureModeManager -> captureModeManager.addCallback(CaptureModeManager.PROP_CAPTURE_MODE_SWITCH_STATE, this::onCaptureModeSwitchStateChanged)
        }
        (get(PROP_OWNER) as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java) {
        }
        (get(PROP_OWNER) as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, ZoomGestureControl::class.java) {
            // The gesture control is needed by updateSwitchersVisibility, which swaps the preset
            // row for the single switcher while a pinch runs.
            zgc ->
            zgc.addCallback(ZoomGestureControl.PROP_IS_ZOOMING, this::onZoomingStateChange)
            zoomGestureControl = zgc
            scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHERS_VISIBILITY)
        }
        // get tracker event component
        (application as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, EventTracker::class.java) { event ->
            eventTracker = event
        }

        // handle zoom UI
        cameraActivity.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, this::onPreviewStateChanged)
        // Inflate zoom control
        onePlusCamera.context.findViewById<ViewStub>(R.id.zoom_control)?.inflate()?.let {
            val view = it

            // The inflated root is the container that updateAllVisibilities hides and shows and
            // startZoomSwitcherAnimation slides.
            zoomControlContainer = view
            // The single switcher gets the shared singleSwitcherItem, selected at once, and both
            // switchers route touches through onSwitcherTouchEvent.
            singleSwitcher = view.findViewById<ZoomSwitcher>(R.id.single_zoom_switcher)?.also {
                switcher ->
                // Zoom Controls
                switcher.setOnTouchListener(object: View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        return this@ZoomControlImpl.onSwitcherTouchEvent(view, event)
                    }
                })
                switcher.itemClickListener = itemClickListener
                switcher.addItem(singleSwitcherItem)
                switcher.selectItem(singleSwitcherItem)
                activeZoomAdapter?.run {
                    opticalZoomRange?.upper?.let { switcher.teleZoom = it }
                }
                switcher.onRotationChanged(onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION), rotation, 0)
            }
            // The multi switcher starts empty; updateSwitcherItems fills in its presets.
            multiSwitcher = view.findViewById<ZoomSwitcher>(R.id.zoom_switcher)?.also {
                switcher ->
                switcher.setOnTouchListener(object: View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        return this@ZoomControlImpl.onSwitcherTouchEvent(view, event)
                    }
                })
                switcher.itemClickListener = itemClickListener
                activeZoomAdapter?.run{ opticalZoomRange?.upper?.let { switcher.teleZoom = it } }
            }

            // Only data changes flagged as adjustments write the zoom, stop any animation and push
            // back the auto-collapse timer.
            knobView = view.findViewById<ZoomKnobView>(R.id.zoom_knob_view)?.also { knobView ->
                knobView.dataChangedListener = { _, data, adjust ->
                    Log.d(TAG, "onCaptureUILayoutReady() - Index : ${data?.index}, value : ${data?.value}")
                    if (adjust) {
                        applyZoomFromKnobViewOperation.schedule()
                        cancelZoomAnimation()
                        collapseKnobViewOperation.reschedule(DURATION_VISIBLE_KNOB_VIEW)
                    }
                }
                knobView.stateChangedListener = this::onKnobStateChanged
                knobView.onExpendingProgressChangedListener = this::onKnobViewExpandingProgressChanged
                knobView.adapter = activeZoomAdapter
                // Starts collapsed, so the switchers, not the dial, are shown first.
                knobView.collapse()
            }
            knobViewIndicatorArrow = view.findViewById(R.id.indicator_arrow)
        }
        // A touch lifting or cancelling anywhere on the screen while the knob is open reschedules
        // the collapse without the 2000 ms delay.
        onePlusCamera.addHandler(OnePlusCamera.EVENT_TOUCH) { _, _, args ->
            val state = knobView?.state
            if (state == KnobView.State.COLLAPSED || state == KnobView.State.COLLAPSING)
                return@addHandler
            when (args.action) {
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> collapseKnobViewOperation.reschedule()
                else -> { }
            }
        }
        // Countdown start or end can hide or show the control; see updateAllVisibilities.
        photoCaptureController.addCallback(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED) { _, _, _ ->
            scheduleUpdateUI(UI_UPDATE_FLAG_ALL_VISIBILITIES)
        }

        // When photo capture begins with the knob open or opening, it is collapsed at once.
        photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_STATE) { _, _, _ ->
            if (!isCapturingPhoto)
                return@addCallback
            val state = knobView?.state
            if (state == KnobView.State.COLLAPSED || state == KnobView.State.COLLAPSING)
                return@addCallback
            collapseKnobViewOperation.invoke()
        }

        // Each video capture state change may slide the controls for recording.
        videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_STATE) { _, _, _ ->
            startZoomSwitcherAnimation()
        }
        scheduleUpdateUI(UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM or
                UI_UPDATE_FLAG_SINGLE_SWITCHER_ZOOM_TEXT or
                UI_UPDATE_FLAG_SWITCHER_ITEMS or
                UI_UPDATE_FLAG_SWITCHERS_POSITION or
                UI_UPDATE_FLAG_SWITCHERS_VISIBILITY)
        // Handle hardware key
        cameraActivity.registerKeyEventHandler(object: KeyEventHandler {
            override fun isDependencyThread(): Boolean = this@ZoomControlImpl.isDependencyThread

            override fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult {
                return this@ZoomControlImpl.onKeyDown(keyCode, event)
            }

            // Key releases are ignored; zoom steps happen on key down only.
            override fun onKeyUp(keyCode: Int, event: KeyEvent): KeyEventResult {
                return KeyEventResult.IGNORE
            }
        })
    }

    /**
     * Detaches in this order: collapse the knob while the adapter still exists so its
     * continuous-zoom request is released, unhook callbacks, drop the default adapter and flash
     * interface, then reset teleZoom to NaN on both switchers.
     */
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        camera.removeCallback(SimpleFeatureCamera.PROP_IS_ENABLED, macroCameraEnabledCallback)
        collapseKnobView()
        defaultZoomAdapter?.removeCallback(ZoomAdapter.PROP_ZOOM, zoomChangedCallback)
        defaultZoomAdapter?.removeCallback(ZoomAdapter.PROP_ENABLING_STATE, zoomEnablingChangedCallback)
        defaultZoomAdapter = null
        flashCamera = null
        knobView?.adapter = activeZoomAdapter
        multiSwitcher?.teleZoom = Float.NaN
        singleSwitcher?.teleZoom = Float.NaN
        super.onDetachFromCamera(camera)
    }

    /**
     * Hardware zoom is ignored during photo capture. Each press moves zoom by a fraction of itself
     * (default 0.1): from 2.0, zoom in gives 2.2 and zoom out 1.8, so steps grow with zoom. Page
     * up and down only zoom when the event passes isSupportedStabilizer; otherwise, and without an
     * adapter, the key is ignored.
     */
    @AccessOnDependencyThread
    private fun onKeyDown(keyCode: Int, event: KeyEvent): KeyEventResult {
        if (mediaType == MediaType.PHOTO && isCapturing)
            return KeyEventResult.IGNORE
        // Zoom step for one key press, relative to the current zoom
        val zoomStep = { zoom: Float -> zoom * FEATURE_ZOOM_FACTOR_BY_HARDWARE_KEY.getFloat(0.1f) }
        when (keyCode) {
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN -> {
                activeZoomAdapter?.run {
                    if (event.isSupportedStabilizer) {
                        if (keyCode == KeyEvent.KEYCODE_PAGE_UP)
                            zoom = zoom + zoomStep(zoom)
                        else
                            zoom = zoom - zoomStep(zoom)
                        return KeyEventResult.HANDLED
                    }
                }
            }
            KeyEvent.KEYCODE_ZOOM_IN, KeyEvent.KEYCODE_ZOOM_OUT -> {
                activeZoomAdapter?.run {
                    if (keyCode == KeyEvent.KEYCODE_ZOOM_IN)
                        zoom = zoom + zoomStep(zoom)
                    else
                        zoom = zoom - zoomStep(zoom)
                    return KeyEventResult.HANDLED
                }
            }
        }
        return KeyEventResult.IGNORE
    }

    /**
     * Rotating pushes back the collapse timer. The single switcher's click animation is on only
     * while collapsed. Panel-expanded is published as true for every state except COLLAPSING and
     * COLLAPSED.
     */
    @AccessOnDependencyThread
    private fun onKnobStateChanged(knobView: KnobView, oldState: KnobView.State, newState: KnobView.State) {
        when (newState) {
            KnobView.State.ROTATING->{
                collapseKnobViewOperation.reschedule(DURATION_VISIBLE_KNOB_VIEW)
                singleSwitcher?.isItemClickAnimationEnabled = false
            }
            KnobView.State.COLLAPSED -> {
                isKnobViewTouchDownSet = false
                singleSwitcher?.isItemClickAnimationEnabled = true
            }
            else -> {
                singleSwitcher?.isItemClickAnimationEnabled = false
            }
        }
        setReadOnly(ZoomControl.PROP_IS_PANEL_EXPANDED, newState != KnobView.State.COLLAPSING && newState != KnobView.State.COLLAPSED)
        scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHERS_POSITION or UI_UPDATE_FLAG_SWITCHERS_VISIBILITY)
        // Once set, the flag stays until onKnobViewExpandingProgressChanged clears it.
        if (!isStartSeeking)
            isStartSeeking = oldState == KnobView.State.EXPANDING && newState == KnobView.State.EXPANDED
    }

    /**
     * Keeps switcher position and fade in step with the knob's expanding progress, and logs one
     * seek-bar zoom event after the knob has fully expanded.
     */
    @AccessOnDependencyThread
    private fun onKnobViewExpandingProgressChanged(knobView: KnobView, progress: Float) {
        scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHERS_POSITION or UI_UPDATE_FLAG_SWITCHERS_VISIBILITY)
        if (isStartSeeking) {
            trackChangeZoomEvent(EventTracker.ChangeZoomSource.SEEK_BAR)
            isStartSeeking = false
        }
    }

    @AccessOnDependencyThread
    private fun onPreviewStateChanged(source: PropertySource, key: PropertyKey<OperationState>, e: PropertyChangeEventArgs<OperationState>) {
        scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHERS_VISIBILITY)
    }

    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        super.onRotationChanged(prevRotation, rotation)
        val captureRotation = onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION)
        singleSwitcher?.onRotationChanged(captureRotation, rotation)
        multiSwitcher?.onRotationChanged(captureRotation, rotation)
    }

    /**
     * Runs the update for each set flag in a fixed order: overall visibility, knob angle, selected
     * preset, single text, item rebuild, position, switcher visibility, then the base class with
     * the same flags.
     */
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        if (updateFlags.containsFlags(UI_UPDATE_FLAG_ALL_VISIBILITIES))
            updateAllVisibilities()
        if (updateFlags.containsFlags(UI_UPDATE_FLAG_KNOB_VIEW_ANGLE))
            updateKnobViewAngle()
        if (updateFlags.containsFlags(UI_UPDATE_FLAG_SELECTED_SWITCHER_ITEM))
            updateSelectedSwitcherItem()
        if (updateFlags.containsFlags(UI_UPDATE_FLAG_SINGLE_SWITCHER_ZOOM_TEXT))
            updateSingleSwitcherZoomText()
        if (updateFlags.containsFlags(UI_UPDATE_FLAG_SWITCHER_ITEMS))
            updateSwitcherItems()
        if (updateFlags.containsFlags(UI_UPDATE_FLAG_SWITCHERS_POSITION))
            updateSwitchersPosition()
        if (updateFlags.containsFlags(UI_UPDATE_FLAG_SWITCHERS_VISIBILITY))
            updateSwitchersVisibility()
        super.onUpdateUI(updateFlags)
    }

    /**
     * Touch handler of both switchers. It returns false only during photo capture, letting the
     * touch through; otherwise it consumes the touch, even when the knob or single switcher is
     * missing.
     */
    @AccessOnDependencyThread
    private fun onSwitcherTouchEvent(view: View, event: MotionEvent): Boolean {
        if (isCapturingPhoto)
            return false
        val knobView = this.knobView ?: return true
        val singleSwitcher = this.singleSwitcher ?: return true
        when (event.action) {
            MotionEvent.ACTION_DOWN ->  touchDownPoint[event.x] = event.y
            // While collapsed, a visible switcher opens the knob without animation once the drag
            // from the down point reaches the single switcher's width in x or its height in y.
            // With a 120 px wide switcher, a 130 px horizontal drag expands it.
            MotionEvent.ACTION_MOVE -> {
                when (knobView.state) {
                    KnobView.State.COLLAPSED, KnobView.State.COLLAPSING -> {
                        val deltaX = Math.abs(event.x - touchDownPoint.x)
                        val deltaY = Math.abs(event.y - touchDownPoint.y)
                        if (view.alpha >= 0.9f
                                && (deltaX >= singleSwitcher.width
                                || deltaY >= singleSwitcher.height))
                            expandKnobView(false)
                        updateSingleSwitcherZoomText()
                    }
                    else -> { }
                }
            }
            MotionEvent.ACTION_UP -> isKnobViewTouchDownSet = false
            MotionEvent.ACTION_CANCEL -> isKnobViewTouchDownSet = false
        }

        // With the knob open, the gesture is forwarded to it, moved from switcher to knob
        // coordinates. A switcher at screen (100, 800) and a knob at (0, 600) give dx 100 and dy
        // 200, so a touch at (10, 20) becomes (110, 220).
        when (knobView.state) {
            KnobView.State.EXPANDED, KnobView.State.EXPANDING, KnobView.State.ROTATING -> {
                val viewLocation = IntArray(2)
                view.getLocationOnScreen(viewLocation)
                val knobViewLocation = IntArray(2)
                knobView.getLocationOnScreen(knobViewLocation)
                val dx = (viewLocation[0] - knobViewLocation[0])
                val dy = (viewLocation[1] - knobViewLocation[1])
                // The knob never saw the original ACTION_DOWN, so a synthetic down is sent once
                // per gesture before the first forwarded event; up and cancel are never turned
                // into downs.
                if (!isKnobViewTouchDownSet && event.action != MotionEvent.ACTION_CANCEL && event.action != MotionEvent.ACTION_UP) {
                    val downEvent = MotionEvent.obtain(event)
                    downEvent.offsetLocation(dx.toFloat(), dy.toFloat())
                    downEvent.setAction(MotionEvent.ACTION_DOWN)
                    knobView.onTouchEvent(downEvent)
                    isKnobViewTouchDownSet = true
                    downEvent.recycle()
                }
                // Offset copies are sent and recycled, so the caller's event stays in switcher
                // coordinates.
                val knobEvent = MotionEvent.obtain(event)
                knobEvent.offsetLocation(dx.toFloat(), dy.toFloat())
                knobView.onTouchEvent(knobEvent)
                knobEvent.recycle()
            }
            else -> {}
        }
        return true
    }

    /**
     * Pinch start holds the knob open by cancelling the collapse and logs a pinch change; pinch
     * end restarts the 2000 ms collapse timer. The continuous-zoom request follows the pinch
     * state.
     */
    @AccessOnDependencyThread
    internal fun onZoomingStateChange(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
        if (e.newValue!!) {
            collapseKnobViewOperation.cancel()
            trackChangeZoomEvent(EventTracker.ChangeZoomSource.PINCH_ON_PREVIEW)
        } else {
            collapseKnobViewOperation.reschedule(DURATION_VISIBLE_KNOB_VIEW)
        }
        setIsChangingContinuously(e.newValue!!)
        scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHERS_POSITION or UI_UPDATE_FLAG_SWITCHERS_VISIBILITY)
    }

    /**
     * Called when the handle from setZoomAdapter closes. It drops the handle, points the knob back
     * at the default adapter and rebuilds the presets for that adapter's optical range.
     */
    @AccessOnDependencyThread
    private fun removeZoomAdapter() {
        verifyAccess()
        zoomAdapterHandle = null
        knobView?.adapter = activeZoomAdapter
        scheduleUpdateUI(UI_UPDATE_FLAG_SWITCHER_ITEMS)
    }

    /**
     * When a change starts, opens a continuous-zoom request from the active adapter only if none
     * is valid, so repeated calls do not stack; when the change ends, closes the held request.
     */
    @AccessOnDependencyThread
    private fun setIsChangingContinuously(isChanging: Boolean) {
        if (isChanging) {
            if (requestContinuousChangingZoomHandle.isInvalid())
                requestContinuousChangingZoomHandle = activeZoomAdapter?.requestContinuousZoomChange()
        } else {
            requestContinuousChangingZoomHandle?.closeToNull()
        }
    }

    /**
     * Installs an external adapter and returns its handle. It returns an invalid handle when the
     * component is neither running nor initializing, or while an earlier handle is still valid, so
     * only one is held at a time. The knob, its angle and the presets switch to the new adapter.
     */
    @AccessOnDependencyThread
    override fun setZoomAdapter(zoomAdapter: ZoomAdapter?, flags: Int): Handle {
        verifyAccess()
        if (!isRunningOrInitializing)
            return Handle.INVALID
        if (zoomAdapterHandle.isValid()) {
            Log.w(TAG, "setZoomAdapter() - Handle exists already")
            return Handle.INVALID
        }
        zoomAdapterHandle = ZoomAdapterHandle(zoomAdapter)
        knobView?.adapter = activeZoomAdapter
        scheduleUpdateUI(UI_UPDATE_FLAG_KNOB_VIEW_ANGLE or UI_UPDATE_FLAG_SWITCHER_ITEMS)
        return zoomAdapterHandle!!
    }

    /**
     * Removes one hide token; when the last one goes, the control is shown again.
     */
    @AccessOnDependencyThread
    private fun show(handle: HideControlHandle) {
        verifyAccess()
        hideHandles.remove(handle)
        if (hideHandles.isEmpty())
            scheduleUpdateUI(UI_UPDATE_FLAG_ALL_VISIBILITIES)
    }

    /**
     * Slides the container down by the styled offset when video recording starts, and back to 0 in
     * the stopping, unavailable, preparing, releasing and ready states.
     * isAnimatedForVideoRecording makes each slide run once, and neither slide runs in photo media
     * type.
     */
    @AccessOnDependencyThread
    private fun startZoomSwitcherAnimation() {
        zoomControlContainer?.let { container ->
            val state = videoCaptureController.captureState
            when (state) {
                VideoCaptureController.CaptureState.STARTING -> {
                    if (!isAnimatedForVideoRecording && mediaType != MediaType.PHOTO) {
                        isAnimatedForVideoRecording = true
                        val translationY = obtainStyledDimensionPixels(R.attr.zoomSwitcherVideoRecordingTranslationY, 0).toFloat()
                        container
                                .animate()
                                .translationY(translationY)
                                .setInterpolator(INTERPOLATOR_VIDEO_RECORDING_ANIMATION)
                                .setDuration(FEATURE_VIDEO_RECORDING_ANIMATION_DURATION.getLong(225L))
                                .start()
                    }
                }
                VideoCaptureController.CaptureState.STOPPING, VideoCaptureController.CaptureState.UNAVAILABLE,
                VideoCaptureController.CaptureState.PREPARING, VideoCaptureController.CaptureState.RELEASING,
                VideoCaptureController.CaptureState.READY-> {
                    if (isAnimatedForVideoRecording && mediaType != MediaType.PHOTO) {
                        isAnimatedForVideoRecording = false
                        container
                                .animate()
                                .translationY(0.0f)
                                .setInterpolator(INTERPOLATOR_VIDEO_RECORDING_ANIMATION)
                                .setDuration(FEATURE_VIDEO_RECORDING_ANIMATION_DURATION.getLong(225L))
                                .start()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Logs a Change.Zoom event with the source's value under "Source"; nothing is logged until the
     * event tracker has been found.
     */
    @AccessOnDependencyThread
    fun trackChangeZoomEvent(source: EventTracker.ChangeZoomSource) {
        val changeZoomSourceValue = source.value
        val bundle = Bundle().apply { putInt("Source", changeZoomSourceValue) }
        eventTracker?.logEvent("Change.Zoom", bundle)
    }

    /**
     * Hides the container when the adapter is disabled, any hide token exists or a photo countdown
     * runs, publishing CLOSING and then CLOSED when the hide ends. Otherwise it publishes OPENING
     * and then OPENED around the show. With no adapter the disabled check counts as false.
     */
    @AccessOnDependencyThread
    private fun updateAllVisibilities() {
        if (((activeZoomAdapter?.run { this.isDisabled } ?: run { false })
                || hideHandles.isNotEmpty()) || photoCaptureController.isCountDownStarted) {
            setReadOnly(ZoomControl.PROP_UI_STATE, ZoomControl.UIState.CLOSING)
            var animation = true
            // Hide immediately if any handle asks for it
            for (handle in hideHandles) {
                // Bit 1 of a token's flags means hide at once; a single such token makes the whole
                // hide run with zero duration.
                if ((handle.flags and 1) != 0) {
                    animation = false
                    break
                }
            }
            val endAction: () -> Unit = { setReadOnly(ZoomControl.PROP_UI_STATE, ZoomControl.UIState.CLOSED) }
            if (animation)
                hide(zoomControlContainer, endAction = endAction)
            else
                hide(zoomControlContainer, duration = 0, endAction = endAction)
            return
        }
        setReadOnly(ZoomControl.PROP_UI_STATE, ZoomControl.UIState.OPENING)
        show(zoomControlContainer, endAction = { setReadOnly(ZoomControl.PROP_UI_STATE, ZoomControl.UIState.OPENED) })
    }

    /**
     * Flash is blocked below 1x (for example 0.6 on the wide lens) except in video, holding one
     * disable handle; at 1x or more the handle is closed. Without a flash interface nothing
     * changes.
     */
    @AccessOnDependencyThread
    private fun updateFlashEnablingStateByZoom(zoom: Float) {
        flashCamera?.let {
            if (zoom < 1) {
                if (disableFlashHandle.isInvalid() && mediaType != MediaType.VIDEO) {
                    disableFlashHandle = it.disable()
                }
            } else if (disableFlashHandle.isValid()) {
                disableFlashHandle = disableFlashHandle.close()
            }
        }
    }

    /**
     * Moves the knob to its entry nearest the effective zoom; with no adapter or no entry, the
     * knob is left alone.
     */
    @AccessOnDependencyThread
    private fun updateKnobViewAngle() {
        val zoom = effectiveZoom ?: return
        val item = knobView?.findNearestData(zoom)
        item?.let { knobView?.data = it }
    }

    /**
     * Selects the preset whose toZoomString label, formatted against teleZoom, equals the current
     * zoom's label, instead of comparing raw floats. A teleZoom within 0.05 of 1 is treated as
     * 2.0. With no match, null is passed to selectItem.
     */
    @AccessOnDependencyThread
    private fun updateSelectedSwitcherItem(animation: Boolean = true) {
        val zoom = effectiveZoom ?: return
        var teleRange = teleZoom
        if (teleRange.isCloseTo(1.0f, 0.05f)) {
            teleRange = 2.0f
        }
        multiSwitcher?.run {
            this.selectItem(this.items.find { it.targetZoom.toZoomString(teleRange) == zoom.toZoomString(teleRange) }, animation)
        }
    }

    /**
     * Lifts the arrow and switchers above the knob by its height times the expanding progress: a
     * 300 px knob at progress 0.5 puts them at -150. Fully expanded lifts only the arrow and the
     * single switcher; collapsed resets all of them to 0. The single switcher's offset is
     * published as PROP_PANEL_TRANSLATION_Y.
     */
    @AccessOnDependencyThread
    private fun updateSwitchersPosition() {
        knobView?.let { knobView ->
            when (knobView.state) {
                KnobView.State.COLLAPSED -> {
                    knobViewIndicatorArrow?.translationY = 0.0f
                    multiSwitcher?.translationY = 0.0f
                    multiSwitcher?.bringToFront()
                    singleSwitcher?.translationY = 0.0f
                }
                KnobView.State.EXPANDED -> {
                    knobViewIndicatorArrow?.translationY = -knobView.height.toFloat()
                    singleSwitcher?.translationY = -knobView.height.toFloat()
                    singleSwitcher?.bringToFront()
                }
                else -> {
                    val progress = knobView.expendingProgress
                    knobViewIndicatorArrow?.translationY = -knobView.height.toFloat() * progress
                    multiSwitcher?.translationY = -knobView.height.toFloat() * progress
                    singleSwitcher?.translationY = -knobView.height.toFloat() * progress
                }
            }
            setReadOnly(ZoomControl.PROP_PANEL_TRANSLATION_Y, singleSwitcher?.translationY ?: 0.0f)
        }
    }

    /**
     * Shows the effective zoom on the single switcher's item and redraws it; the item's 1x target
     * is unchanged.
     */
    @AccessOnDependencyThread
    private fun updateSingleSwitcherZoomText() {
        val item = singleSwitcherItem
        val zoom = effectiveZoom ?: return
        item.displayedZoom = zoom
        singleSwitcher?.invalidateItem(item)
    }

    /**
     * Collapses the knob, then rebuilds the presets from the adapter's optical range. A range
     * reaching below 1x adds wide (the lower bound) and tele (the upper bound, or 2.0 when that is
     * within 0.0001 of 1) before the 1x item, so 0.6..3.0 gives 0.6, 3.0, 1.0. Otherwise only a 1x
     * item without an icon is added.
     */
    @AccessOnDependencyThread
    private fun updateSwitcherItems() {
        collapseKnobViewOperation.invoke()

        //clear all items
        multiSwitcher?.clearItems()

        multiSwitcher?.let {
            if (it.items.isEmpty()) {
                activeZoomAdapter?.run {
                    val range = this.opticalZoomRange
                    if (range != null && range.lower!! < 1.0f) {
                        val zoom = if (range.upper!!.isCloseTo(1.0f, PRECISION)) 2.0f else range.upper!!
                        it.addItem(ZoomSwitcherItem(range.lower!!, range.lower!!, getDrawable(R.drawable.zoom_switcher_item_wide_icon), viewId = R.id.zoom_control_switcher_item_wide))
                        it.addItem(ZoomSwitcherItem(zoom, zoom, getDrawable(R.drawable.zoom_switcher_item_tele_icon), viewId = R.id.zoom_control_switcher_item_tele))
                    }
                }
                // Add default 1x item, without icon if it is the only item
                val drawable = if (it.items.isNotEmpty()) getDrawable(R.drawable.zoom_switcher_item_default_icon) else EmptyDrawable()
                it.addItem(ZoomSwitcherItem(1.0f, 1.0f, drawable, viewId = R.id.zoom_control_switcher_item_default))
            }
            it.onRotationChanged(onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION), rotation, 0)
            updateSelectedSwitcherItem(false)
        }
    }

    /**
     * Chooses between the single switcher and the preset row from the knob state, and fades them
     * by expanding progress. A disabled adapter hides both and the arrow. Returns early when the
     * zoom, knob or either switcher is missing.
     */
    @AccessOnDependencyThread
    private fun updateSwitchersVisibility() {
        val zoom = effectiveZoom ?: return
        val knobView = this.knobView ?: return
        val multiSwitcher = this.multiSwitcher ?: return
        val singleSwitcher = this.singleSwitcher ?: return
        val zoomGestureControl = this.zoomGestureControl
        // check isDisabled
        activeZoomAdapter?.let {
            if (it.isDisabled) {
                knobViewIndicatorArrow?.visibility = View.INVISIBLE
                singleSwitcher.visibility = View.INVISIBLE
                multiSwitcher.visibility = View.INVISIBLE
                return
            }
        }

        var teleZoom = this.teleZoom
        if (teleZoom.isCloseTo(1.0f, 0.05f)) {
            teleZoom = 2.0f
        }
        val item = multiSwitcher.items.find { it.targetZoom.toZoomString(teleZoom) == zoom.toZoomString(teleZoom) }
        val hasItem = item != null
        val progress = knobView.expendingProgress
        // The preset row fades over the first 75% of progress. At 0.3, fadeProgress is 1 - 0.3 /
        // 0.75 = 0.6, so the row shows at 0.6 and the single switcher at 0.4; above 0.75, or while
        // expanding, it is 0.
        val fadeProgress = if (progress > 0.75 || knobView.state == KnobView.State.EXPANDING) 0.0f else 1 - progress / 0.75f

        when (knobView.state) {
            KnobView.State.COLLAPSED -> {
                knobViewIndicatorArrow?.alpha = 0.0f

                // When collapsed, the preset row shows only if the current zoom matches a preset,
                // the gesture control is known and no pinch runs; otherwise the single switcher
                // takes its place.
                if (!hasItem || zoomGestureControl == null || zoomGestureControl.isZooming) {
                    multiSwitcher.alpha = 0.0f
                } else {
                    multiSwitcher.alpha = 1.0f
                    multiSwitcher.bringToFront()
                }
                if (!hasItem || zoomGestureControl == null || zoomGestureControl.isZooming) {
                    singleSwitcher.alpha = 1.0f
                    singleSwitcher.bringToFront()
                } else {
                    singleSwitcher.alpha = 0.0f
                }
            }
            KnobView.State.EXPANDED -> {
                knobViewIndicatorArrow?.alpha = 1.0f
                multiSwitcher.alpha = 0.0f
                singleSwitcher.alpha = 1.0f
            }
            else -> {
                knobViewIndicatorArrow?.alpha = progress
                if (hasItem)
                    multiSwitcher.alpha = fadeProgress
                else
                    multiSwitcher.alpha = 0.0f
                if (hasItem)
                    singleSwitcher.alpha = 1.0f - fadeProgress
            }
        }
        // Make sure no toucheven on disabled view
        knobViewIndicatorArrow?.run {
            // Alpha within 0.0001 of 0 counts as hidden, for the arrow and both switchers.
            if (this.alpha.isCloseTo(0.0f, PRECISION)) visibility = View.INVISIBLE
            else visibility = View.VISIBLE
        }
        if (multiSwitcher.alpha.isCloseTo(0.0f, PRECISION)) multiSwitcher.visibility = View.INVISIBLE
        else multiSwitcher.visibility = View.VISIBLE
        if (singleSwitcher.alpha.isCloseTo(0.0f, PRECISION)) singleSwitcher.visibility = View.INVISIBLE
        else singleSwitcher.visibility = View.VISIBLE

        // With the row fully shown, the panel shift is half the width difference between the
        // switchers: 300 and 120 px wide give 90; otherwise it is 0.
        if (multiSwitcher.alpha.isCloseTo(1.0f, PRECISION)) {
            setReadOnly(ZoomControl.PROP_PANEL_TRANSLATION_X, (multiSwitcher.width - singleSwitcher.width) / 2.0f)
        } else {
            setReadOnly(ZoomControl.PROP_PANEL_TRANSLATION_X, 0.0f)
        }
    }

    /**
     * Callback implementation to track whether CaptureModesPanel.State is changed or not.
     */
    private class CaptureModesPanelStateCallback(private val searchCallback: CaptureModesPanelSearchCallback) : PropertyChangedCallback<CaptureModesPanel.State?>
    {
        /**
         * Called for property value changed.
         * @param source Property owner.
         * @param key Key to identify property value.
         * @param args Event arguments.
         */
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<CaptureModesPanel.State?>, args: PropertyChangeEventArgs<CaptureModesPanel.State?>)
        {
            // Fires when the panel leaves COLLAPSED, and runs the knob collapse operation of the
            // stored component.
            if (args.oldValue === CaptureModesPanel.State.COLLAPSED)
            {
                this.searchCallback.impl.collapseKnobViewOperation()
            }
        }
    }

    /**
     * Callback implementation to track whether CaptureModesPanel is available or not.
     */
    private class CaptureModesPanelSearchCallback(impl: ZoomControlImpl) : ComponentSearchCallback<Any>
    {
        /**
         * Event fired for component found.
         * @param component Component instance.
         */
        override fun onComponentFound(component: Any)
        {
            (component as CaptureModesPanel).addCallback(CaptureModesPanel.PROP_STATE, CaptureModesPanelStateCallback(this));
        }

        // Variables.
        val impl = impl
    }

    /**
     * Collapse sub panel callback implementation. Collapses the sub panel of the found PrimaryActionPanel component.
     */
    private class CollapseSubPanelCallback : ComponentSearchCallback<Any>
    {
        /**
         * Casts the found component to PrimaryActionPanel and collapses its sub panel; a component
         * of another type throws ClassCastException.
         */
        override fun onComponentFound(component: Any) {
            (component as PrimaryActionPanel).collapseSubPanel();
        }
    }

    /**
     * Class implementation to track CaptureModeSwitchState property change and forward it to
     * [ZoomControlImpl.onCaptureModeSwitchStateChanged].
     */
    private class CaptureModeSwitchStateListener(val impl: ZoomControlImpl) : (PropertySource, PropertyKey<CaptureModeManager.CaptureModeSwitchState>, PropertyChangeEventArgs<CaptureModeManager.CaptureModeSwitchState>) -> Unit
    {
        // Passes the three arguments unchanged to onCaptureModeSwitchStateChanged.
        override fun invoke(propertySource : PropertySource, propertyKey: PropertyKey<CaptureModeManager.CaptureModeSwitchState>, propertyChangedEventArgs: PropertyChangeEventArgs<CaptureModeManager.CaptureModeSwitchState>) {
            this.impl.onCaptureModeSwitchStateChanged(propertySource, propertyKey, propertyChangedEventArgs);
        }
    }

    /**
     * Scales zoom step from hardware key by [FEATURE_ZOOM_FACTOR_BY_HARDWARE_KEY].
     */
    private object HardwareKeyZoomScale : (Float) -> Float
    {
        // Zoom step for a hardware key: the value times the feature factor, default 0.045, so 2.0
        // gives a step of 0.09.
        override fun invoke(p1: Float): Float
        {
            return p1 * ZoomControlImpl.FEATURE_ZOOM_FACTOR_BY_HARDWARE_KEY.getFloat(0.045f)
        }
    }

    /**
     * Listener implementation to handle zooming state change.
     */
    private class ZoomingStateChangeListener(private val impl: ZoomControlImpl) : (PropertySource, PropertyKey<Boolean>, PropertyChangeEventArgs<Boolean>) -> Unit
    {
        /**
         * Triggered for zooming state change.
         */
        override fun invoke(source: PropertySource, key: PropertyKey<Boolean>, event: PropertyChangeEventArgs<Boolean>) {
            this.impl.onZoomingStateChange(source, key, event)
        }
    }
}


/**
 * Check whether the given bit flags are set in these flags.
 */
private fun Long.containsFlags(flags: Long): Boolean = (this and flags) != 0L
