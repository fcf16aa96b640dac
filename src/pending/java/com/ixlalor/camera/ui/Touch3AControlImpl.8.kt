package com.ixlalor.camera.ui

import android.graphics.PointF
import android.graphics.drawable.AnimationDrawable
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.R
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.getExposureState
import com.ixlalor.camera.next.hardware.getFocusState
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.targetCoordinate
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.isFinite
import com.ixlalor.util.setToNaN
import com.ixlalor.widget.VerticalSeekBar
import java.util.HashSet

/**
 * Handles 3A touch control, including the exposure and focus indicators, their dragging
 * and timeouts, the 3A lock icon and tutorial UI.
 */
class Touch3AControlImpl: CameraActivityComponent(), Touch3AControl {


    // Handle to disable 3A lock control
    private inner class Disable3ALockControlHandle : Handle("Disable 3A lock control handle") {

        // Close
        override fun onClose(flags: Int) {
            // Closing this handle removes it from the disabling list and can bring back the 3A
            // lock icon.
            show3ALock(this)
        }
    }


    companion object {

        // Constants
        private val FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION = Feature.create("Touch3AControl.ExposureIndicatorVisibleDuration") // Long
        private val FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION = Feature.create("Touch3AControl.FocusIndicatorVisibleDuration") // Long
        private val FEATURE_TIMEOUT_RESET_3A = Feature.create("Touch3AControl.Reset3ATimeout") // Long
    }


    // Private fields
    private var aeAFToggle: ImageView? = null
    private var captureBarSize = 0
    private var exposureBarContainer: View? = null
    private var exposureCompensationProgress = 0f
    private var exposureControlCamera: ExposureControlCamera? = null
    private var exposureIndicatorContainer: View? = null
    private var exposureIndicatorShowTime = 0L
    private var exposureSeekBar: VerticalSeekBar? = null
    private var focusControlCamera: FocusControlCamera? = null
    private var focusIndicatorContainer: View? = null
    private var focusIndicatorShowTime = 0L
    private var isExposureCompensationAdjusted = false
    private var isMovingExposureIndicator = false
    private var isMovingFocusIndicator = false
    private var objectTrackingCamera: ObjectTrackingCamera? = null
    private var quickSnapshotCamera: QuickSnapshotCamera? = null
    private var tutorialFocusPointView: View? = null
    private var tutorialUIContainer: ViewGroup? = null
    private var viewfinder: Viewfinder? = null
    private var visualDebugView: VisualDebugView? = null
    private var aeHandle: Handle? = null
    private var aeLockHandle: Handle? = null
    private var afHandle: Handle? = null
    private var afLockHandle: Handle? = null
    @Suppress("LeakingThis")
    private val disable3ALockHandles = ArrayList<Disable3ALockControlHandle>()
    private val exposureIndicatorTouchDownCenter = PointF()
    private val exposureIndicatorMovingCenter = PointF()
    private var exposureStateDebugItemHandle: Handle? = null
    private val focusIndicatorTouchDownCenter = PointF()
    private val focusIndicatorMovingCenter = PointF()
    private var focusStateDebugItemHandle: Handle? = null
    @Suppress("LeakingThis")
    private val separated3AHandles = HashSet<Handle>() // Set of handles which indicate 3A regions can be separated
    private val checkExposureIndicatorVisibilityOperation = UniqueDispatcherOperation { scheduleUpdateUI(0x800L) }
    private val checkFocusIndicatorVisibilityOperation = UniqueDispatcherOperation { scheduleUpdateUI(0x400L) }
    private var hint: SimpleHint? = null
    private val reset3AOperation = UniqueDispatcherOperation { reset3A() }


    // Called when UI need to be updated.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {

        // update AE state
        if (updateFlags and 0x100L != 0L) {
            this.exposureControlCamera?.let { camera ->
                // get debug view
                val debugView = this.visualDebugView
                // The debug item exists only while a debug view is present, and it is closed when
                // there is no camera or no debug view.
                val debugItem = debugView?.run {
                    val itemHandle = this@Touch3AControlImpl.exposureStateDebugItemHandle
                    @Suppress("NULL_FOR_NONNULL_TYPE")
                    if (itemHandle.isInvalid) {
                        this@Touch3AControlImpl.exposureStateDebugItemHandle = createItem()
                    }
                    updateItem(
                            this@Touch3AControlImpl.exposureStateDebugItemHandle,
                            "AE State: ${camera.getExposureState()}")
                }

                // check result
                if (debugItem == null)
                    // close() returns the value stored back here, so a later update knows the item
                    // has to be created again.
                    this.exposureStateDebugItemHandle = exposureStateDebugItemHandle.close()
            } ?: run { this.exposureStateDebugItemHandle = exposureStateDebugItemHandle.close() }
        }

        // update AF state
        if (updateFlags and 0x200L != 0L) {
            this.focusControlCamera?.let { camera ->
                // get debug view
                val debugView = this.visualDebugView
                // Like the AE item, this one is closed when there is no camera or no debug view.
                val debugItem = debugView?.run {
                    val itemHandle = this@Touch3AControlImpl.focusStateDebugItemHandle
                    @Suppress("NULL_FOR_NONNULL_TYPE")
                    if (itemHandle.isInvalid) {
                        this@Touch3AControlImpl.focusStateDebugItemHandle = createItem()
                    }
                    updateItem(
                            this@Touch3AControlImpl.focusStateDebugItemHandle,
                            "AF State: ${camera.getFocusState()}")
                }

                // check result
                if (debugItem == null)
                    this.focusStateDebugItemHandle = focusStateDebugItemHandle.close()
            } ?: run { this.focusStateDebugItemHandle = focusStateDebugItemHandle.close() }
        }

        // update exposure indicator
        if (updateFlags and 0x800L != 0L)
            updateExposureIndicatorAndBar()

        // update exposure progress bar expanded or not
        if (updateFlags and 0x8000L != 0L)
            updateExposureBarExpanded()

        // update focus indicator
        if (updateFlags and 0x400L != 0L)
            updateFocusIndicator()

        // update 3A lock icon
        if (updateFlags and 0x1000L != 0L)
            update3ALockIconVisibility()

        // update touch 3A triggering property
        if (updateFlags and 0x2000L != 0L)
            reportTriggeringState()

        // update tutorial UI visibility
        if (updateFlags and 0x4000L != 0L)
            updateTutorialUIVisibility()

        // update exposure bar color
        if (updateFlags and 0x10000L != 0L)
            updateExposureBarColor()

        // call super
        super.onUpdateUI(updateFlags)
    }


    // Convert screen point to preview coordinate.
    @AccessOnDependencyThread
    private fun pointToPreview(x: Float, y: Float, outPoint: PointF): Boolean = this.viewfinder?.let { vf: Viewfinder ->
        // make sure point is on viewfinder
        if (y >= screenSize.height - this.captureBarSize)
            return@let false

        // convert point
        vf.pointToPreview(x, y, true, outPoint)
    } ?: run {
        Log.w(TAG, "pointToPreview() - No viewfinder")
        false
    }


    // Report touch 3A triggering property.
    @AccessOnDependencyThread
    private fun reportTriggeringState() {
        // check handles
        if (!this.aeHandle.isValid && !this.afHandle.isValid && !this.isAeAfLocked)
            setReadOnly(PROP_IS_TOUCH_3A_TRIGGERED, false)
        else
            setReadOnly(PROP_IS_TOUCH_3A_TRIGGERED, true)
    }


    // Reset all 3A state.
    @AccessOnDependencyThread
    private fun reset3A() {
        Log.v(TAG, "reset3A()")
        // reset handles
        this.aeHandle = this.aeHandle.close()
        this.afHandle = this.afHandle.close()
        this.aeLockHandle = this.aeLockHandle.close()
        this.afLockHandle = this.afLockHandle.close()
        this.hint?.close()

        // reset state
        if (this.isManualCaptureMode)
            this.exposureCompensationProgress = this.defaultExposureCompensationProgress()
        else
            this.exposureCompensationProgress = 0f
        this.isExposureCompensationAdjusted = false

        // update UI
        this.updateExposureCompensationSteps()
        this.scheduleUpdateUI(
                0x800L
                        or 0x400L
        )
        // The triggering state is forced at once rather than scheduled, because the handles it
        // reads were just closed.
        this.forceUpdateUI(0x2000L)

        // reset quick snapshot target
        this.quickSnapshotCamera?.takeIf { it.isEnabled }?.let {
            // The value (-1, -1) is written as the target coordinate to reset the quick snapshot
            // target.
            this.quickSnapshotCamera?.targetCoordinate = PointF(-1f, -1f)
        }

    }


    // Reset object tracking target
    @AccessOnDependencyThread
    private fun resetObjectTracking() {
        this.objectTrackingCamera?.takeIf { it.isEnabled }?.let {
            // reset target coordinate
            this@Touch3AControlImpl.objectTrackingCamera?.targetCoordinate = PointF(-3f, -3f)
            updateObjectTrackingIndicator(false)

            // reset exposure state
            this.exposureBarContainer?.visibility = View.INVISIBLE
            // A show time of zero means the exposure indicator is treated as not recently shown.
            this.exposureIndicatorShowTime = 0
        }
    }


    // Run animation for still photo dragging focus point tutorial
    @AccessOnDependencyThread
    private fun runDragFocusPointTutorialAnimation(translationX: Float, translationY: Float) {
        // bring up tutorial UI
        this.tutorialUIContainer?.run {
            animate()
                    .alpha(1f)
                    .setDuration(200)
                    .start()
        }

        // run focus point move/scale animation
        this.tutorialFocusPointView?.run {
            animate()
                    .scaleX(0.7f)
                    .scaleY(0.7f)
                    .setDuration(400)
                    .withEndAction {

                        animate()
                                .translationX(translationX)
                                .translationY(translationY)
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(1000)
                                .withEndAction {
                                    this@Touch3AControlImpl.tutorialUIContainer?.run {
                                        // check touch state
                                        if (this@Touch3AControlImpl.isMovingExposureIndicator
                                                || this@Touch3AControlImpl.isMovingFocusIndicator)
                                            return@withEndAction

                                        // hide tutorial UI
                                        animate().cancel()
                                        animate()
                                                .alpha(0f)
                                                .setDuration(200)
                                                .withEndAction {
                                                    // reset focus point
                                                    this@Touch3AControlImpl.tutorialFocusPointView?.run {
                                                        animate()
                                                                .translationX(0f)
                                                                .translationY(0f)
                                                                .scaleX(1f)
                                                                .scaleY(1f)
                                                                .setDuration(400)
                                                                .withEndAction {
                                                                    // After the focus point is back at its start, the
                                                                    // tutorial visibility is evaluated again.
                                                                    this@Touch3AControlImpl.scheduleUpdateUI(
                                                                            0x4000L)
                                                                }.start()
                                                    }
                                                }.start()
                                    }
                                }.start()
                    }.start()
        }
    }


    // Show 3A lock
    @AccessOnDependencyThread
    private fun show3ALock(handle: Disable3ALockControlHandle) {
        verifyAccess()
        // The lock control comes back only when the last disabling handle has been closed.
        this.disable3ALockHandles.remove(handle)
        if (this.disable3ALockHandles.isEmpty())
            scheduleUpdateUI(
                    0x1000L
            )
    }


    // Show expanded exposure bar
    @AccessOnDependencyThread
    private fun showExpandedExposureBar(isShow: Boolean, isAnimate: Boolean = false) {
        // update lock toggle visibility
        this.aeAFToggle?.run {
            // The lock toggle is shown only when the bar is expanded and no handle disables the 3A
            // lock.
            this.visibility = if (isShow && this@Touch3AControlImpl.disable3ALockHandles.isEmpty())
                View.VISIBLE
            else
                View.INVISIBLE
        }

        // show or hide seek bar progress
        this.exposureSeekBar?.run {
            this.progressDrawable?.run {
                // Only the progress drawable is hidden, so the seek bar keeps its layout and touch
                // area.
                this.alpha = if (isShow) 0xFF else 0
            }
        }
    }


    // Start moving exposure indicator
    @AccessOnDependencyThread
    private fun startMovingExposureIndicator() {
        // check state
        if(this.separated3AHandles.isEmpty())
            return
        // Only one indicator can be dragged at a time; a second start while either is moving is
        // ignored.
        if (this.isMovingExposureIndicator || this.isMovingFocusIndicator)
            return
        this.exposureIndicatorContainer?.let {
            // update state
            Log.v(TAG, "startMovingExposureIndicator()")
            this.isMovingExposureIndicator = true
            // Stores the indicator center in parent coordinates, the translation plus half the
            // size; for example translation (100, 200) and size 80x80 give (140, 240).
            this.exposureIndicatorTouchDownCenter.set(
                    it.translationX + it.width / 2,
                    it.translationY + it.height / 2)
            this.exposureIndicatorMovingCenter.set(this.exposureIndicatorTouchDownCenter)

            // cancel delay operations
            this.checkExposureIndicatorVisibilityOperation.cancel()
            this.checkFocusIndicatorVisibilityOperation.cancel()
            this.reset3AOperation.cancel()

            // update UI
            scheduleUpdateUI(
                            0x800L or
                            0x400L)
        }
    }


    // Start moving focus indicator
    @AccessOnDependencyThread
    private fun startMovingFocusIndicator() {
        // check state
        if(this.separated3AHandles.isEmpty())
            return
        // Only one indicator can be dragged at a time; a second start while either is moving is
        // ignored.
        if (this.isMovingExposureIndicator || this.isMovingFocusIndicator)
            return
        this.focusIndicatorContainer?.let {// update state
            Log.v(TAG, "startMovingFocusIndicator()")
            this.isMovingFocusIndicator = true
            this.focusIndicatorTouchDownCenter.set(
                    it.translationX + it.width / 2,
                    it.translationY + it.height / 2)
            this.focusIndicatorMovingCenter.set(this.focusIndicatorTouchDownCenter)

            // cancel delay operations
            this.checkExposureIndicatorVisibilityOperation.cancel()
            this.checkFocusIndicatorVisibilityOperation.cancel()
            this.reset3AOperation.cancel()

            // update UI
            scheduleUpdateUI(
                            0x800L or
                            0x400L)
        }
    }


    // Stop moving exposure indicator
    @AccessOnDependencyThread
    private fun stopMovingExposureIndicator(autoExposure: Boolean = true) {
        // check state
        if (!this.exposureIndicatorMovingCenter.isFinite)
            return
        Log.v(TAG, "stopMovingExposureIndicator()")
        // perform AE
        if (autoExposure) {
            val previewPoint = PointF()
            pointToPreview(this.exposureIndicatorMovingCenter.x, this.exposureIndicatorMovingCenter.y, previewPoint).takeIf { it }?.also {
                if (this.autoExposure(previewPoint.x, previewPoint.y, false)) {
                    // A negative reset timeout disables the automatic 3A reset, so the touched
                    // region stays until something else resets it.
                    FEATURE_TIMEOUT_RESET_3A.getLong().takeIf { it >= 0L }?.also {
                        this.reset3AOperation.reschedule(it)
                    }
                }
            }
        }
        // update state
        this.isMovingExposureIndicator = false
        // Setting both centers to NaN marks the drag as finished; the finite check at the top of
        // this method relies on it.
        this.exposureIndicatorTouchDownCenter.setToNaN()
        this.exposureIndicatorMovingCenter.setToNaN()
        // Both show times are restamped so both indicators get a full visible period measured from
        // the end of this drag, not from its start.
        this.exposureIndicatorShowTime = SystemClock.elapsedRealtime()
        this.focusIndicatorShowTime = SystemClock.elapsedRealtime()
        // schedule next visibility check for exposure indicator and focus indicator
        this.checkExposureIndicatorVisibilityOperation.schedule(
                FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong())
        this.checkFocusIndicatorVisibilityOperation.schedule(
                FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong())
    }


    // Stop moving focus indicator
    @AccessOnDependencyThread
    private fun stopMovingFocusIndicator(autoFocus: Boolean = true) {
        // check state
        if (!this.focusIndicatorMovingCenter.isFinite)
            return
        Log.v(TAG, "stopMovingFocusIndicator()")
        // perform AF
        if (autoFocus) {
            val previewPoint = PointF()
            pointToPreview(this.focusIndicatorMovingCenter.x, this.focusIndicatorMovingCenter.y, previewPoint).takeIf { it }?.also {
                if (this.autoFocus(previewPoint.x, previewPoint.y, false)) {
                    // A negative reset timeout disables the automatic 3A reset.
                    FEATURE_TIMEOUT_RESET_3A.getLong().takeIf { it >= 0L }?.also {
                        this.reset3AOperation.reschedule(it)
                    }
                }
            }
        }
        // update state
        this.isMovingFocusIndicator = false
        // Setting both centers to NaN marks the drag as finished; the finite check at the top of
        // this method relies on it.
        this.focusIndicatorTouchDownCenter.setToNaN()
        this.focusIndicatorMovingCenter.setToNaN()
        // Both show times are restamped so both indicators get a full visible period measured from
        // the end of this drag, not from its start.
        this.exposureIndicatorShowTime = SystemClock.elapsedRealtime()
        this.focusIndicatorShowTime = SystemClock.elapsedRealtime()
        // schedule next visibility check for exposure indicator and focus indicator
        this.checkExposureIndicatorVisibilityOperation.schedule(
                FEATURE_EXPOSURE_INDICATOR_VISIBLE_DURATION.getLong())
        this.checkFocusIndicatorVisibilityOperation.schedule(
                FEATURE_FOCUS_INDICATOR_VISIBLE_DURATION.getLong())
    }


    // Update 3A lock icon
    @AccessOnDependencyThread
    private fun update3ALockIcon() {

        this.aeAFToggle?.run {
            if (this@Touch3AControlImpl.isAeAfLocked) {
                // While locked, the drawable is assumed to be an AnimationDrawable and is played
                // once; otherwise the static lock icon is restored, which resets the animation for
                // the next lock.
                val animation = this.drawable as AnimationDrawable
                animation.isOneShot = true
                animation.start()
            } else {
                this.setImageResource(R.drawable.ae_af_lock_icon)
            }
        }

        // set read-only property
        setReadOnly(PROP_IS_3A_LOCKED, this@Touch3AControlImpl.isAeAfLocked)
    }
}
