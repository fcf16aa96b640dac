/*
 * Drives the camera preview cover through a state machine stored in PROP_STATE. Opening goes
 * CLOSED → PREPARE_OPENING → OPENING → OPENED, and closing goes PREPARE_CLOSING → CLOSING →
 * CLOSED. Each step calls an abstract subclass hook (onPrepareOpening, onOpen, onPrepareClosing,
 * onClose). A SUCCEEDED or failed hook has the next complete* step posted to the dispatcher, while
 * IN_PROGRESS leaves the subclass to call the matching protected complete* method itself. Every
 * show() caller gets its own CoverHandle, kept in coverHandles, and closing starts when the last
 * handle is closed or a camera preview is received. Capture UI is disabled and an animation lock
 * is taken along the way, and completeClosing releases both.
 */
package com.ixlalor.camera.ui

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.util.Feature

/**
 * Base implementation of [CameraPreviewCover] interface.
 */
abstract class BaseCameraPreviewCoverImpl protected constructor(name: String, activity: CameraActivity) : CameraActivityComponent(name, activity), CameraPreviewCover {

    // Private class.
    private inner class CoverHandle constructor() : Handle("ShowCameraPreviewCover") {

        /**
         * Called when closing silently.
         */
        fun complete() {
            // Completes this handle without going through onClose(). That keeps it from calling
            // handle.close() again and changing coverHandles while close() is iterating over it.
            closeDirectly()
        }

        /**
         * Called when closing using public or protected close() API.
         */
        override fun onClose(flags: Int) {
            // Routes to the outer close(handle), which drops this handle from coverHandles and
            // starts closing the cover only if it was the last one.
            this@BaseCameraPreviewCoverImpl.close(this)
        }
    }


    // Constants.
    companion object {
        /**
         * Enable/disable tracking for handles.
         */
        private val FEATURE_TRACK_HANDLES = Feature.create("Tracing.CameraPreviewCover.Handles")
    }


    // Private members.
    private var animationLockHandle: Handle? = null
    /**
     * Held from show() until completeClosing. While it is valid, further show() calls do not
     * disable capture UI a second time.
     */
    private var captureUIDisablingHandle = Handle.INVALID
    /**
     * Outstanding handles returned by show(); the cover stays requested open while this set is
     * non-empty. A show() that fails removes its handle again.
     */
    private val coverHandles = HashSet<CoverHandle>()


    // Public members.
    /**
     * Initialize BaseCameraPreviewCoverImpl instance.
     */
    init {
        enablePropertyLogs(CameraPreviewCover.PROP_STATE, 1)
    }


    /**
     * Close all pending open handles.
     */
    @AccessOnDependencyThread
    private fun close() {
        // complete handles directly
        if (!coverHandles.isEmpty()) {
            if (FEATURE_TRACK_HANDLES.isTrue) {
                Log.t(TAG, "close()")
                Log.printShortStackTrace(TAG)
            }
            for(handle in coverHandles) {
                if (FEATURE_TRACK_HANDLES.isTrue)
                    Log.t(TAG, "close() - Close $handle directly")
                handle.complete()
            }
            // Clearing after the loop leaves the set empty. If a completed handle's onClose still
            // ran later, close(handle) would not find it and would return early.
            coverHandles.clear()
        }

        // change state
        if (!setReadOnlyAndCheckFinalValue(CameraPreviewCover.PROP_STATE, CameraPreviewCover.State.PREPARE_CLOSING)) {
            // A false result is treated as an interruption: the state did not end as
            // PREPARE_CLOSING, so onPrepareClosing is never called.
            Log.w(TAG, "close() - Interrupted")
            return
        }

        // call handler
        when (onPrepareClosing()) {
            // Posting rather than calling directly makes completePreparingClosing run after
            // close() has returned.
            OperationResult.SUCCEEDED -> dispatcher.post {
                completePreparingClosing()
            }
            // The subclass must call completePreparingClosing() itself when it finishes, or the
            // state stays PREPARE_CLOSING.
            OperationResult.IN_PROGRESS -> {}
            else -> {
                // A failed prepare still advances the state, so the cover does not stay in
                // PREPARE_CLOSING.
                Log.e(TAG, "close() - Failed to prepare closing")
                dispatcher.post {
                    completePreparingClosing()
                }
            }
        }
    }


    /**
     * Close specific handle.
     */
    @AccessOnDependencyThread
    private fun close(handle: CoverHandle) {
        verifyAccess()
        // Unknown or already removed handles are ignored, so closing the same handle twice has no
        // further effect.
        if (!coverHandles.remove(handle))
            return
        if (FEATURE_TRACK_HANDLES.isTrue) {
            Log.t(TAG, "close() - Close $handle, ${coverHandles.size} remains")
            Log.printShortStackTrace(TAG)
        }
        // Only the last outstanding handle triggers closing. For example, two show() calls need
        // two handle closes before the cover starts closing.
        if (coverHandles.isEmpty())
            close()
    }


    /**
     * Complete closing process.
     */
    @AccessOnDependencyThread
    protected fun completeClosing() {
        verifyAccess()

        // check state
        if (get(CameraPreviewCover.PROP_STATE) != CameraPreviewCover.State.CLOSING) {
            // Late or duplicate completions are dropped here. For example, if show() restarted
            // opening during CLOSING, the posted completeClosing finds PREPARE_OPENING and
            // returns.
            Log.w(TAG, "completeClosing() - Current state is ${get(CameraPreviewCover.PROP_STATE)}")
            return
        }

        // close handles
        animationLockHandle = animationLockHandle.close()
        // Each close() result is stored back, so the isInvalid() checks in show() and
        // completePreparingClosing acquire fresh handles in the next cycle.
        captureUIDisablingHandle = captureUIDisablingHandle.close()

        // complete
        setReadOnlyAndCheckFinalValue(CameraPreviewCover.PROP_STATE, CameraPreviewCover.State.CLOSED)
    }


    /**
     * Complete opening process.
     */
    @AccessOnDependencyThread
    protected fun completeOpening() {
        verifyAccess()

        // check state
        if (get(CameraPreviewCover.PROP_STATE) != CameraPreviewCover.State.OPENING) {
            Log.w(TAG, "completeOpening() - Current state is ${get(CameraPreviewCover.PROP_STATE)}")
            return
        }

        // close handles
        animationLockHandle.close()

        // Capture UI stays disabled while the cover is OPENED; only completeClosing releases
        // captureUIDisablingHandle.
        setReadOnlyAndCheckFinalValue(CameraPreviewCover.PROP_STATE, CameraPreviewCover.State.OPENED)
    }


    /**
     * Complete preparing closing.
     */
    @AccessOnDependencyThread
    protected fun completePreparingClosing() {
        verifyAccess()

        // check state
        if (get(CameraPreviewCover.PROP_STATE) != CameraPreviewCover.State.PREPARE_CLOSING) {
            Log.w(TAG, "completePreparingClosing() - Current state is ${get(CameraPreviewCover.PROP_STATE)}")
            return
        }
        if (!setReadOnlyAndCheckFinalValue(CameraPreviewCover.PROP_STATE, CameraPreviewCover.State.CLOSING)) {
            Log.w(TAG, "completePreparingClosing() - Interrupted")
            return
        }

        // call handler
        when (onClose()) {
            OperationResult.SUCCEEDED -> {
                // A lock is acquired only when none is held, so repeated transitions do not stack
                // animation locks.
                if (animationLockHandle.isInvalid())
                    animationLockHandle = acquireAnimationLock("Close", AnimationHint.HEAVY)
                dispatcher.post {
                    completeClosing()
                }
            }
            OperationResult.IN_PROGRESS -> {
                if (animationLockHandle.isInvalid())
                    animationLockHandle = acquireAnimationLock("Close", AnimationHint.HEAVY)
            }
            else -> {
                // Even when onClose fails, completeClosing is posted so the cover reaches CLOSED
                // and its handles are released.
                Log.e(TAG, "completePreparingClosing() - Failed to close")
                dispatcher.post {
                    completeClosing()
                }
            }
        }
    }


    /**
     * Complete preparing opening.
     */
    @AccessOnDependencyThread
    protected fun completePreparingOpening(result: OperationResult): Boolean {
        // Returns true only when the OPENING step has started. It returns false on a wrong state,
        // a failed prepare result, an interrupted state change or a failed onOpen.
        verifyAccess()

        // check state
        if (get(CameraPreviewCover.PROP_STATE) != CameraPreviewCover.State.PREPARE_OPENING) {
            Log.w(TAG, "completePreparingOpening() - Current state is ${get(CameraPreviewCover.PROP_STATE)}")
            return false
        }

        // check result
        if (result != OperationResult.SUCCEEDED) {
            Log.e(TAG, "completePreparingOpening() - Failed to prepare opening")
            // close() completes every outstanding handle, so a failed prepare cancels all pending
            // show() requests, not just the latest one.
            close()
            return false
        }
        if (!setReadOnlyAndCheckFinalValue(CameraPreviewCover.PROP_STATE, CameraPreviewCover.State.OPENING)) {
            Log.w(TAG, "completePreparingOpening() - Interrupted")
            return false
        }

        // call handler
        when (onOpen()) {
            OperationResult.SUCCEEDED -> {
                if (animationLockHandle.isInvalid())
                    animationLockHandle = acquireAnimationLock("Show", AnimationHint.HEAVY)
                dispatcher.post {
                    completeOpening()
                }
            }
            OperationResult.IN_PROGRESS -> {
                if (animationLockHandle.isInvalid())
                    animationLockHandle = acquireAnimationLock("Show", AnimationHint.HEAVY)
            }
            else -> {
                Log.e(TAG, "completePreparingOpening() - Failed to open")
                // A failed onOpen is handled like a failed prepare: all handles are completed and
                // closing begins.
                close()
                return false
            }
        }

        // complete
        return true
    }


    /**
     * Called to close current cover.
     */
    @AccessOnDependencyThread
    protected abstract fun onClose(): OperationResult


    /**
     * Called when initializing.
     */
    override fun onInitialize() {
        super.onInitialize()

        // close cover when preview received
        cameraActivity.addCallback(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED, object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
                // The cover closes whenever the preview-received property turns true, except
                // during PREPARE_OPENING. That close() completes all handles, whoever owns them.
                if (e.newValue && get(CameraPreviewCover.PROP_STATE) != CameraPreviewCover.State.PREPARE_OPENING) {
                    close()
                }
            }
        })
    }


    /**
     * Called to open current cover.
     */
    @AccessOnDependencyThread
    protected abstract fun onOpen(): OperationResult


    /**
     * Called to prepare for closing current cover.
     */
    @AccessOnDependencyThread
    protected abstract fun onPrepareClosing(): OperationResult


    /**
     * Called to prepare for opening current cover.
     */
    @AccessOnDependencyThread
    protected abstract fun onPrepareOpening(): OperationResult


    /**
     * Show camera preview cover.
     */
    @AccessOnDependencyThread
    override fun show(): Handle? {
        verifyAccess()

        // check state
        if (!isRunningOrInitializing(true))
            // Returns null before any handle is created when the component is neither running nor
            // initializing.
            return null

        // create handle
        val handle = CoverHandle()
        coverHandles.add(handle)
        if (FEATURE_TRACK_HANDLES.isTrue) {
            Log.t(TAG, "show() - Create $handle, ${coverHandles.size} handle(s)")
            Log.printShortStackTrace(TAG)
        }

        // check current state
        when (get(CameraPreviewCover.PROP_STATE)) {
            // If the cover is already open or opening, the new handle just joins the others and
            // the state does not change.
            CameraPreviewCover.State.OPENED, CameraPreviewCover.State.PREPARE_OPENING, CameraPreviewCover.State.OPENING -> return handle
            else -> {}
        }
        when (get(CameraPreviewCover.PROP_STATE)) {
            // During closing, show() restarts opening from the current state. The pending
            // completePreparingClosing or completeClosing will then see a different state and
            // return.
            CameraPreviewCover.State.PREPARE_CLOSING, CameraPreviewCover.State.CLOSING -> Log.w(TAG, "show() - Current state is ${get(CameraPreviewCover.PROP_STATE)}")
            else -> {}
        }

        // change state
        if (!setReadOnlyAndCheckFinalValue(CameraPreviewCover.PROP_STATE, CameraPreviewCover.State.PREPARE_OPENING)) {
            Log.w(TAG, "show() - Interrupted")
            // The handle is removed so that a failed show() leaves coverHandles as it was before
            // the call.
            coverHandles.remove(handle)
            return null
        }

        // call handler
        when (onPrepareOpening()) {
            OperationResult.SUCCEEDED -> {
                // The SUCCEEDED result is passed to the posted completePreparingOpening. With
                // IN_PROGRESS, the subclass must call completePreparingOpening with its own
                // result.
                dispatcher.post(OperationResult.SUCCEEDED) {
                    completePreparingOpening(it)
                }
                // Capture UI is disabled once per open cycle and stays disabled until
                // completeClosing.
                if (captureUIDisablingHandle.isInvalid())
                    captureUIDisablingHandle = disableCaptureUI("Show camera preview cover")
            }
            OperationResult.IN_PROGRESS -> {
                if (captureUIDisablingHandle.isInvalid())
                    captureUIDisablingHandle = disableCaptureUI("Show camera preview cover")
            }
            else -> {
                Log.e(TAG, "show() - Failed to prepare opening")
                coverHandles.remove(handle)
                return null
            }
        }

        // complete
        return handle
    }
}
