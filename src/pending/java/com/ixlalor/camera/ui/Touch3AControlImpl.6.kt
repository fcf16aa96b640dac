package com.ixlalor.camera.ui

import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.R
import com.ixlalor.camera.isCapturing
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.SlowMotionCaptureMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isTracking
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

class Touch3AControlImpl : CameraActivityComponent(), Touch3AControl {

    companion object {
        internal val FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION = Feature.create("Touch3AControl.ExposureIndicatorAnimationDuration")
        private val FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION = Feature.create("Touch3AControl.ExposureIndicatorVisibleDuration")
        private val FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION = Feature.create("Touch3AControl.FocusIndicatorVisibleDuration")
        private val FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION = Feature.create("Touch3AControl.FullExposureBarVisibleDuration")
        private val FEATURE_TIMEOUT_RESET_3A = Feature.create("Touch3AControl.Reset3ATimeout")
    }


    // Private fields.
    internal var captureModeManager: CaptureModeManager? = null
    private var exposureControlCamera: ExposureControlCamera? = null
    private var exposureIndicatorShowTime = 0L
    private var focusControlCamera: FocusControlCamera? = null
    private var focusIndicatorShowTime = 0L
    private var fullExposureBarShowTime = 0L
    private var isGestureSliding = false
    private var isIndicatorSeparated = false
    private var isLongPressLocking = false
    private var lastLongPressTime = 0L
    private var lastTouchUpTime = 0L
    private var nightCamera: NightCamera? = null
    private var objectTrackingCamera: ObjectTrackingCamera? = null
    private var tutorialFocusPointView: View? = null
    internal var tutorialFocusPointWhiteView: View? = null
    private var tutorialUIContainer: ViewGroup? = null
    internal var viewfinder: Viewfinder? = null
    private var zoomCamera: ZoomCamera? = null
    private lateinit var longPressLockOperation: UniqueDispatcherOperation

    // Operations.
    private val checkExposureIndicatorVisibilityOperation = UniqueDispatcherOperation(this) {
        scheduleUpdateUI(0x100L)
    }
    private val checkFocusIndicatorVisibilityOperation = UniqueDispatcherOperation(this) {
        scheduleUpdateUI(0x200L)
    }
    private val checkFullExposureBarVisibilityOperation = UniqueDispatcherOperation(this) {
        scheduleUpdateUI(0x100L)
    }
    private val reset3AOperation = UniqueDispatcherOperation(this) {
        reset3A()
    }

    // Callbacks.
    private val exposureCompensationChangedCB = PropertyChangedCallback<Int> { _, _, _ ->
        scheduleUpdateUI(0x100L)
    }
    private val exposureModeChangedCB = PropertyChangedCallback<ExposureControlCamera.ExposureMode> { _, _, _ ->
        scheduleUpdateUI(0x100L)
    }
    private val exposureStateChangedCB = PropertyChangedCallback<ExposureControlCamera.ExposureState> { _, _, e ->
        this.onExposureStateChanged(
                e.getNewValue())
    }
    private val focusStateChangedCB = PropertyChangedCallback<FocusControlCamera.FocusState> { _, _, e ->
        this.onFocusStateChanged(
                e.getNewValue())
    }
    private val objectRoiChangedCallback = PropertyChangedCallback<List<NormalizedROI>> { _, _, _ ->
        scheduleUpdateUI(0x200L)
    }
    private val zoomChangedCallback = PropertyChangedCallback<Float> { _, _, _ ->
        scheduleUpdateUI(0x100L)
    }

    // Called when detaching from camera.
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // detach from exposure control
        if (exposureControlCamera !== null) {
            exposureControlCamera!!.removeCallback(ExposureControlCamera.PROP_EXPOSURE_COMPENSATION, exposureCompensationChangedCB)
            exposureControlCamera!!.removeCallback(ExposureControlCamera.PROP_EXPOSURE_MODE, exposureModeChangedCB)
            exposureControlCamera!!.removeCallback(ExposureControlCamera.PROP_EXPOSURE_STATE, exposureStateChangedCB)
            exposureControlCamera = null
        }

        // detach from focus control
        if (focusControlCamera !== null) {
            focusControlCamera!!.removeCallback(FocusControlCamera.PROP_FOCUS_STATE, focusStateChangedCB)
            focusControlCamera = null
        }

        if (nightCamera !== null) {
            nightCamera!!.removeCallback(NightCamera.PROP_ZOOM, zoomChangedCallback)
            nightCamera = null
        }

        if (zoomCamera !== null) {
            zoomCamera!!.removeCallback(ZoomCamera.PROP_ZOOM, zoomChangedCallback)
            zoomCamera = null
        }
        if (objectTrackingCamera !== null) {
            objectTrackingCamera!!.removeCallback(ObjectTrackingCamera.PROP_OBJECTS, objectRoiChangedCallback)
            objectTrackingCamera = null
        }

        // update UI
        scheduleUpdateUI(3072L)

        // call super
        super.onDetachFromCamera(camera)
    }


    // Called when exposure state changed.
    @AccessOnDependencyThread
    private fun onExposureStateChanged(state: ExposureControlCamera.ExposureState) {
        val flags: Long
        // START_SEARCHING adds 2048 on top of the exposure flag 0x100, so one schedule carries
        // both updates; other states update only the exposure UI.
        flags = when (state) {
            ExposureControlCamera.ExposureState.START_SEARCHING -> {
                2048L
            }

            else -> 0L
        }
        scheduleUpdateUI(flags or 0x100L)

        // reset 3A when exposure changes outside of a touch/long-press gesture
        if (state === ExposureControlCamera.ExposureState.SEARCHING
                && isTouch3ATriggered() && !isGestureSliding && !isIndicatorSeparated &&
                (objectTrackingCamera == null || !objectTrackingCamera!!.isTracking())) {
            // While a capture is running, exposure searching is expected, so auto reset is skipped
            // to avoid disturbing the shot.
            if (isCapturing(photoCaptureController)) {
                Log.d(TAG, "onExposureStateChanged() - Exposure changed when capturing, skip")
                return
            }
            // Exposure in threshold
            if (SystemClock.elapsedRealtime() - lastTouchUpTime <= 1000) {
                Log.d(TAG, "onExposureStateChanged() - Exposure changed in threshold")
                return
            }
            if (SystemClock.elapsedRealtime() - lastLongPressTime <= 1000) {
                Log.d(TAG, "onExposureStateChanged() - Exposure changed in threshold")
                return
            }
            Log.d(TAG, "onExposureStateChanged() - Exposure changed, reset 3A")
            // reset 3A automatically
            reset3AOperation.invoke()
        }
    }

    // Called when focus state changed.
    @AccessOnDependencyThread
    private fun onFocusStateChanged(state: FocusControlCamera.FocusState) {
        val flags: Long
        // START_SCANNING adds 1024 on top of the focus flag 0x200; other states update only the
        // focus UI.
        flags = when (state) {
            FocusControlCamera.FocusState.START_SCANNING -> {
                1024L
            }

            else -> 0L
        }
        scheduleUpdateUI(flags or 0x200L)
    }

    /**
     * When focus region changed.
     */
    @AccessOnDependencyThread
    private fun onFocusRegionChanged(focusRegions: List<NormalizedROI>) {
        if (captureModeManager != null && viewfinder != null) {
            // The drag tutorial only appears in manual mode and only once, because the setting is
            // stored as true below.
            if (!isManualCaptureMode()) {
                // Not in manual mode
                return
            }
            if (settings.getBoolean("TutorialDragFocalPoint", false))
            // Tutorial is already shown before!
                return
            val parentView = inflateFocusDragTutorialUI(R.layout.layout_tutorial_drag_focal_point, true)
            // Prepare the UI animation
            lockPortraitAndShowContainer()
            tutorialFocusPointView = parentView?.findViewById(R.id.tutorial_focal_point_image)
            tutorialFocusPointWhiteView = parentView?.findViewById(R.id.tutorial_focal_point_animation_circle)
            val topHintHeight = getTopHintHeight() ?: 0
            var adjustTextMarginTop = 0
            // If there is an hashint show currently
            if (isHintVisible()) {
                // With a hint visible, the text drops below it by the hint height plus its margin,
                // taken twice when the histogram is shown. With no hint, the histogram margin is
                // used once and the normal margin twice.
                adjustTextMarginTop = if (isHistogramVisible())
                    topHintHeight + cameraActivity.obtainStyledDimensionPixel(R.attr.tutorialCircleDragFocalPointTextMarginTopHistgram, 0) + cameraActivity.obtainStyledDimensionPixel(R.attr.topHintPanelVerticalHintMargin, 0) * 2
                else
                    topHintHeight + cameraActivity.obtainStyledDimensionPixel(R.attr.tutorialCircleDragFocalPointTextMarginTop, 0) + cameraActivity.obtainStyledDimensionPixel(R.attr.topHintPanelVerticalHintMargin, 0)
            } else {
                adjustTextMarginTop = if (isHistogramVisible())
                    cameraActivity.obtainStyledDimensionPixel(R.attr.tutorialCircleDragFocalPointTextMarginTopHistgram, 0)
                else
                    cameraActivity.obtainStyledDimensionPixel(R.attr.tutorialCircleDragFocalPointTextMarginTop, 0) * 2
            }
            // Fix the text postion according to the topHint height
            val tutorialTextView = parentView?.findViewById<View>(R.id.tutorial_focal_point_text)
            val tutorialTextViewLayoutParams = tutorialTextView?.layoutParams
            if (tutorialTextViewLayoutParams is ViewGroup.MarginLayoutParams) {
                tutorialTextViewLayoutParams.topMargin = adjustTextMarginTop
                tutorialTextView?.requestLayout()
            }
            // The flag is saved before the animation starts, so a failure later on still stops the
            // tutorial from showing again.
            settings.set("TutorialDragFocalPoint", true)
            // Do the UI animation
            val halfHeight = (cameraActivity.obtainStyledDimensionPixel(R.attr.tutorialCircleDragFocalPointWidthHeight, 0)) / 2
            // Only the first region is used; an empty list throws here.
            val focusRoi = focusRegions[0]
            val rectf = RectF(focusRoi.left, focusRoi.top, focusRoi.right, focusRoi.bottom)
            val point = Point()
            if (viewfinder != null) {
                // The ROI centre is in normalised preview space and is mapped to view pixels; if
                // viewfinder is null the point stays at 0,0.
                pointFromPreview(viewfinder!!, rectf.centerX(), rectf.centerY(), point)
            }
            val boundsRect = viewfinder?.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS)
            // Actually, translate X and Y = touchpoint.x - the offset
            val translationX = (point.x - halfHeight).toFloat()
            val translationY = (point.y - halfHeight).toFloat()
            tutorialFocusPointWhiteView?.translationX = translationX
            tutorialFocusPointWhiteView?.translationY = translationY
            tutorialFocusPointWhiteView?.scaleX = 0.9f
            tutorialFocusPointWhiteView?.scaleY = 0.9f
            tutorialFocusPointView?.translationX = translationX
            tutorialFocusPointView?.translationY = translationY
            tutorialFocusPointView?.scaleX = 1f
            tutorialFocusPointView?.scaleY = 1f
            tutorialUIContainer?.alpha = 1f
            // just ensure this animation will not pop
            val translationXTmp = if (translationX > boundsRect!!.centerX()) translationX - 300 else translationX + 300
            val translationYTmp = if (translationY > boundsRect!!.centerY()) translationY - 300 else translationY + 300
            runDragFocusPointTutorialAnimation(translationXTmp, translationYTmp)
            Log.d(TAG, "onFocusRegionChanged() - touch x: " + point.x + " ,y: " + point.y + " ,translation x: " + translationX + " ," +
                    "translationY " + translationY + " , preview x: " + boundsRect!!.centerX() + " , preview y: " + boundsRect.centerY() + ","
                    + "animtranslate x: " + translationXTmp + " ,animtranslate y: " + translationYTmp)
        }
    }

    // Called when long press.
    @AccessOnDependencyThread
    private fun onLongPress(x: Float, y: Float): GestureDetector.GestureResult {
        if (!isTouch3AEnabled()) {
            return GestureDetector.GestureResult.IGNORE
        }
        val captureMode = captureModeManager?.get(CaptureModeManager.PROP_CAPTURE_MODE)
        // Manual and slow motion modes do not take long-press AE/AF.
        if (captureMode is ManualCaptureMode || captureMode is SlowMotionCaptureMode) {
            return GestureDetector.GestureResult.IGNORE
        }

        val pointF = PointF()
        if (pointToPreview(x, y, pointF)) {
            lastLongPressTime = SystemClock.elapsedRealtime()
            // cancel auto exposure/AF
            isLongPressLocking = true
            // An earlier tracking or AE/AF lock is dropped first so the new long-press point
            // replaces it instead of competing with it.
            if (objectTrackingCamera != null && objectTrackingCamera!!.isTracking() || isAeAfLocked()) {
                resetObjectTracking()
                reset3A()
                forceUpdateUI(3072L)
            }

            // do auto exposure/AF at position
            val doIt = autoExposure(pointF.x, pointF.y) or autoFocus(pointF.x, pointF.y)
            if (doIt) {
                forceUpdateUI(3072L)
                raise(Touch3AControl.EVENT_TRIGGERING_TOUCH_3A, EventArgs.EMPTY)
                // The lock step is delayed to three indicator animation durations, so it runs
                // after the indicator animation settles.
                longPressLockOperation.schedule(FEATURE_EXPOSURE_INDICATOR_ANIMATION_DURATION.getLong() * 3)
            }
            isLongPressLocking = false
        }
        // HANDLED is returned even when the point falls outside the preview, so the long press is
        // consumed either way.
        return GestureDetector.GestureResult.HANDLED
    }

    // Called when gesture stopped.
    @AccessOnDependencyThread
    private fun onMovingGestureStopped() {
        // check state
        if (!isTouch3AEnabled()) {
            return
        }

        // check state
        if (isGestureSliding) {
            // The stop is only handled once per slide; later calls see the flag cleared and do
            // nothing.
            isGestureSliding = false

            // update UI
            val currentTime = SystemClock.elapsedRealtime()
            // All three show times share one timestamp, so the indicators time out from the same
            // moment.
            exposureIndicatorShowTime = currentTime
            focusIndicatorShowTime = currentTime
            fullExposureBarShowTime = currentTime
            // The full exposure bar check is cancelled before it is scheduled again, so its hide
            // timer restarts from this stop.
            checkFullExposureBarVisibilityOperation.cancel()
            checkExposureIndicatorVisibilityOperation.schedule(FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong())
            checkFocusIndicatorVisibilityOperation.schedule(FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong())
            checkFullExposureBarVisibilityOperation.schedule(FEATURE_FULL_EXPOSURE_BAR_VISIBLE_DURATION.getLong())

            // Force reset 3A automatically after the configured timeout.
            if (isAeAfLocked() || objectTrackingCamera != null && objectTrackingCamera!!.isTracking()) {
                return
            }
            val resetTimeout = FEATURE_TIMEOUT_RESET_3A.getLong()
            // A negative timeout turns the automatic reset off; zero resets on the next dispatch.
            // Rescheduling moves any pending reset to the new time.
            if (resetTimeout >= 0) {
                reset3AOperation.reschedule(resetTimeout)
            }
        }
    }
}
