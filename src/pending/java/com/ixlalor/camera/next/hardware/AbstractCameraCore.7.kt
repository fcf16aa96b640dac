package com.ixlalor.camera.next.hardware

import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.close
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.wrappers.CameraStateReceiver
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewSizesSelector
import com.ixlalor.camera.next.media.Image
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.DispatcherPriority
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Base camera core holding the access token, capture handles and preview frame callbacks; all
 * mutable state here is expected to be touched only on the dependency thread, checked by
 * verifyAccess().
 */
abstract class AbstractCameraCore<TDevice : Any, TCameraInfo : CameraInfo>
    : DispatcherBaseObject(), CameraCore {

    /**
     * Capture action handle.
     */
    private inner class CaptureActionHandle(val actionName: String) : Handle("CaptureAction-$actionName") {
        /**
         * Complete handle.
         */
        fun complete() {
            // Closing directly still reaches onClose, so completion and cancellation share the
            // same bookkeeping in completeCaptureAction.
            closeDirectly()
        }

        /**
         * Called when closing handle.
         */
        override fun onClose(flags: Int) {
            // Routes both normal completion and external close to the owning core so the action is
            // dropped from the capture handle's set.
            this@AbstractCameraCore.completeCaptureAction(this, flags)
        }
    }

    /**
     * Capture preparation action handle.
     */
    private inner class CapturePreparationActionHandle(val actionName: String) : Handle("CapturePreparationAction-$actionName") {
        /**
         * Complete handle.
         */
        fun complete() {
            closeDirectly()
        }

        /**
         * Called when closing handle.
         */
        override fun onClose(flags: Int) {
            this@AbstractCameraCore.completeCapturePreparationAction(this, flags)
        }
    }

    /**
     * Handle to register/unregister preview frame callback.
     */
    private inner class PreviewFrameCallbackHandle(
            val params: Camera.PreviewFrameCallbackParams,
            val callback: (camera: Camera, image: Image) -> Unit) : Handle("PreviewFrameCallback") {

        /**
         * Called when closing handle.
         */
        override fun onClose(flags: Int) {
            // Handles may be closed from any thread; the removal is marshalled onto the dependency
            // thread that owns the callback lists.
            verifyAccessAndRun {
                // remove from list
                val callbackHandles = previewFrameCallbackHandles[params.format] ?: return@verifyAccessAndRun
                callbackHandles.remove(this)

                // call back
                onPreviewFrameCallbackUnregistered(params, callback)
            }
        }
    }

    // Private fields.
    private var activeAccessTokenHandle : AccessTokenHandle? = null
    /**
     * Set once so BEFORE_OPENING_CAMERA interfaces are created only on the first open, not again
     * after a close and reopen.
     */
    private var areOpeningCameraInterfacesCreated = false
    private var captureHandle : CaptureHandle? = null
    /**
     * Keyed by preview frame format; each list holds every handle registered for that format.
     */
    private val previewFrameCallbackHandles = ConcurrentHashMap<Int, MutableList<PreviewFrameCallbackHandle>>()
    
    // Protected fields.
    protected val previewStartingEndCheckPoint : PerformanceCheckPoint

    protected val previewStartingStartCheckPoint : PerformanceCheckPoint

    // Private properties.
    private val cameraInfo : TCameraInfo

    // Public properties.
    final override val referenceKey : Any

    /**
     * Select sizes for picture.
     * This method should be called in dependency thread.
     * @param selectedSizes Set to receive all selected sizes.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onSelectPictureSizesByWrappers(selectedSizes: MutableSet<Size>): OperationResult {
        // select by wrappers
        var result = OperationResult.NONE
        val tempSizes = HashSet<Size>()
        // Each selector starts from the current selection, so selectors are applied in sequence: a
        // later selector narrows what an earlier one already picked, and the final set reflects
        // every succeeding selector.
        this.forEachWrapper(PictureSizesSelector::class.java) { selector ->
            // select picture sizes
            tempSizes.addAll(selectedSizes)
            when (selector.onSelectPictureSizes(tempSizes)) {
                OperationResult.NONE -> {
                    // A selector that returns NONE may have left partial changes in the scratch
                    // set; clearing it keeps them out of the next selector's input.
                    tempSizes.clear()
                    return@forEachWrapper true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(TAG, "onSelectPictureSizesByWrappers() - Selected by $selector")
                    // The selector's output replaces the selection rather than adding to it, which
                    // keeps the narrowing semantics.
                    selectedSizes.clear()
                    selectedSizes.addAll(tempSizes)
                    result = OperationResult.SUCCEEDED
                }
                else -> {
                    Log.e(TAG, "onSelectPictureSizesByWrappers() - Failed by $selector")
                    // A failure is recorded but iteration continues because the lambda returns
                    // false below only to end this callback; a later SUCCEEDED overwrites the
                    // result, so the last deciding selector wins.
                    result = OperationResult.FAILED
                }
            }

            // complete
            false
        }

        // complete
        return result
    }

    /**
     * Select sizes for preview.
     * This method should be called in dependency thread.
     * @param targetFrameRate Target frame rate to run preview.
     * @param selectedSizes Set to receive all selected sizes.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onSelectPreviewSizesByWrappers(targetFrameRate: Double, selectedSizes: MutableSet<Size>): OperationResult {
        // select by wrappers
        var result = OperationResult.NONE
        val tempSizes = HashSet<Size>()
        this.forEachWrapper(PreviewSizesSelector::class.java) { selector ->
            // select preview sizes
            when (selector.onSelectPreviewSizes(targetFrameRate, tempSizes)) {
                OperationResult.NONE -> {
                    tempSizes.clear()
                    return@forEachWrapper true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(TAG, "onSelectPreviewSizesByWrappers() - Selected by $selector")
                    selectedSizes.addAll(tempSizes)
                    // Clearing after the union gives the next selector an empty set, so one
                    // selector's sizes never leak into another's input.
                    tempSizes.clear()
                    result = OperationResult.SUCCEEDED
                }
                else -> {
                    Log.e(TAG, "onSelectPreviewSizesByWrappers() - Failed by $selector")
                    result = OperationResult.FAILED
                }
            }

            // complete
            false
        }

        // complete
        return result
    }

    /**
     * Open camera device with given access token.
     * @param accessTokenHandle Active access token handle.
     * @return True if camera is opening or opened.
     */
    @AccessOnDependencyThread
    override fun open(accessTokenHandle: Handle): Boolean {
        // check handle
        this.verifyAccess()
        if (this.isReleased)
            return false
        // Only the currently active token may open the device; a stale or foreign handle is
        // rejected.
        if (accessTokenHandle != this.activeAccessTokenHandle) {
            Log.w(TAG, "open() - Invalid access token handle : $accessTokenHandle")
            return false
        }

        // check state
        val state = this[Camera.PROP_STATE]
        when (state) {
            Camera.State.CLOSED -> {} // can open
            // Opening while already opening or opened is treated as success so callers can call
            // open repeatedly.
            Camera.State.OPENED, Camera.State.OPENING -> return true // already inside
            else -> {
                Log.w(TAG, "open() - Current state is $state")
                return false
            }
        }
        Log.w(TAG, "open() - Open '$rawId'")

        // create interfaces
        if (!this.areOpeningCameraInterfacesCreated) {
            // The flag is set before creating interfaces so a re-entrant call during creation
            // cannot create them twice.
            this.areOpeningCameraInterfacesCreated = true
            this.createInterfaces(CameraInterfaceBuilder.CreationPolicy.BEFORE_OPENING_CAMERA)
        }

        // bind wrappers
        this.bindWrappersImmediately()

        // [Profiling]
        Companion.reportAccumulatedProfilingResult("OpenCamera")

        // open on camera thread
        val openingRunnable = {
            Log.w(TAG, "open() - Start opening camera device '$rawId'")
            try {
                // onOpenDevice fills this reference synchronously on SUCCEEDED; with IN_PROGRESS
                // the device is expected to be delivered later through completeOpeningDevice.
                val deviceRef = SimpleRef<TDevice>()
                if (Camera.FEATURE_PROFILE_OPEN_CAMERA.isTrue()
                        || Camera.FEATURE_PROFILE_START_PREVIEW.isTrue()){
                    // [Profiling]
                    deviceOpeningStartCheckPoint.check()
                }
                when (this.onOpenDevice(deviceRef)) {
                    OperationResult.SUCCEEDED -> {
                        val device = deviceRef.get()
                        // A null device after SUCCEEDED is only logged; completeOpeningDevice
                        // still runs with null so the open sequence always terminates.
                        if (device == null)
                            Log.e(TAG, "open() - No device opened")
                        this.completeOpeningDevice(device)
                    }
                    OperationResult.IN_PROGRESS -> {} // operation is executing
                    else -> {
                        Log.e(TAG, "open() - Failed to open camera device")
                        this.completeOpeningDevice(null)
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "open() - Unhandled error while opening camera device '$rawId'", e)
                // Any exception ends the attempt with a null device, so the state never stays in
                // OPENING because of a throw.
                this.completeOpeningDevice(null)
            }
        }
        // A zero return means the post was rejected; completion is then reported asynchronously on
        // this object's dispatcher rather than inline.
        if (CameraDeviceThread.current().dispatcher.post(DispatcherPriority.SEND, openingRunnable) == 0L) {
            Log.e(TAG, "open() - Failed to start opening camera device '$rawId'")
            this.dispatcher.post(null, null, this::onDeviceOpenCompleted)
            return false
        }

        // update state
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_STATE, Camera.State.OPENING)) {
            Log.w(TAG, "open() - Interrupted")
            return false
        }

        // call back
        this.forEachWrapper(CameraStateReceiver::class.java) { receiver ->
            receiver.onCameraStateChanged(Camera.State.OPENING)
            // Returning true continues the iteration so every state receiver is notified.
            true
        }

        // invalidate preview state
        this.invalidatePreviewState()

        // complete
        return true
    }

    /**
     * Perform capture action.
     * This method should be only called in dependency thread.
     * @param name Name of action.
     * @param flags Operation flags.
     * @param action Action. If handle has been closed, action will not be called anymore.
     * @return Handle of capture action. Invalid handle if there is no capture going on.
     */
    @AccessOnDependencyThread
    override fun performCaptureAction(name: String, flags: Int, action: (() -> OperationResult)?): Handle {
        // check state
        this.verifyAccess()
        val captureHandle = this.captureHandle
        if (captureHandle == null) {
            Log.e(TAG, "performCaptureAction() - Not capturing")
            return Handle.INVALID
        }
        // No new actions are accepted once capture is stopping, so the set of pending actions can
        // only shrink from that point.
        if (this[Camera.PROP_CAPTURE_STATE] == Camera.CaptureState.STOPPING) {
            Log.w(TAG, "performCaptureAction() - Capture state is ${this[Camera.PROP_CAPTURE_STATE]}")
            return Handle.INVALID
        }

        // create handle
        val handle = CaptureActionHandle(name)
        // The action is tracked before it runs; the capture cannot be treated as finished while
        // this handle stays open.
        captureHandle.captureActionHandles += handle
        Log.d(TAG, "performCaptureAction() - Create '$name', total ${captureHandle.captureActionHandles.size}")

        // start action
        if (action != null) {
            this.dispatcher.post {
                // check handle
                if (!handle.isValid)
                    return@post

                // complete
                when (action()) {
                    OperationResult.NONE, OperationResult.SUCCEEDED -> handle.close()
                    // IN_PROGRESS leaves the handle open; the action is then responsible for
                    // closing it later.
                    OperationResult.IN_PROGRESS -> {}
                    else -> {
                        Log.e(TAG, "performCaptureAction() - '$name' failed")
                        handle.close(CameraCore.FLAG_FAILED)
                    }
                }
            }
        }

        // complete
        return handle
    }

    /**
     * Perform capture preparation action.
     * This method should be only called in dependency thread.
     * @param name Name of action.
     * @param action Action. If handle has been closed, action will not be called anymore.
     * @return Handle of capture preparation action. Invalid handle if there is no capture going on.
     */
    @AccessOnDependencyThread
    override fun performCapturePreparationAction(name: String, flags: Int, action: (() -> OperationResult)?): Handle {
        // check state
        this.verifyAccess()
        val captureHandle = this.captureHandle
        if (captureHandle == null) {
            Log.e(TAG, "performCapturePreparationAction() - Not capturing")
            return Handle.INVALID
        }
        // Same rule as capture actions: nothing new is added while capture is stopping.
        if (this[Camera.PROP_CAPTURE_STATE] == Camera.CaptureState.STOPPING) {
            Log.w(TAG, "performCapturePreparationAction() - Capture state is ${this[Camera.PROP_CAPTURE_STATE]}")
            return Handle.INVALID
        }

        // create handle
        val handle = CapturePreparationActionHandle(name)
        captureHandle.capturePreparationActionHandles += handle
        Log.d(TAG, "performCapturePreparationAction() - Create '$name', total ${captureHandle.capturePreparationActionHandles.size}")

        // start action
        if (action != null) {
            // Same flow as capture actions: skipped if already closed, kept open on IN_PROGRESS,
            // closed with FLAG_FAILED on failure.
            this.dispatcher.post {
                // check handle
                if (!handle.isValid)
                    return@post

                // complete
                when (action()) {
                    OperationResult.NONE, OperationResult.SUCCEEDED -> handle.close()
                    OperationResult.IN_PROGRESS -> {}
                    else -> {
                        Log.e(TAG, "performCapturePreparationAction() - '$name' failed")
                        handle.close(CameraCore.FLAG_FAILED)
                    }
                }
            }
        }

        // complete
        return handle
    }

    /**
     * Get the pre-correction size of camera sensor in pixels.
     */
    final override fun getPreCorrectionSensorSizeInPixels(): Size = this.cameraInfo.preCorrectionSensorSizeInPixels

    /**
     * Get raw ID of camera.
     */
    final override val rawId: String
        get() = this.cameraInfo.rawId

    /**
     * Release access token.
     */
    @AccessOnDependencyThread
    private fun releaseAccessToken(handle: AccessTokenHandle) {
        this.verifyAccess()
        Log.v(TAG, "releaseAccessToken() - Handle : $handle")

        // Clearing the active token first means a later open with this handle fails; inactive
        // tokens are closed without touching the active one.
        if (this.activeAccessTokenHandle == handle) {
            Log.v(TAG, "releaseAccessToken() - Release active handle : $handle")
            this.activeAccessTokenHandle = null
            Handle.close(handle.internalHandle)
        } else {
            Log.v(TAG, "releaseAccessToken() - Release handle : $handle")
            Handle.close(handle.internalHandle)
        }
    }

    /**
     * Register callback for preview frame.
     */
    @AccessOnDependencyThread
    override fun registerPreviewFrameCallback(params: Camera.PreviewFrameCallbackParams, callback: (camera: Camera, image: Image) -> Unit): Handle {
        // check state
        this.verifyAccess()
        if (this.isReleased)
            return Handle.INVALID

        // check format
        val clonedParams = params.clone()
        val format = clonedParams.format
        if (!this.isPreviewFrameFormatSupported(format)) {
            Log.e(TAG, "registerPreviewFrameCallback() - Unsupported format: $format")
            return Handle.INVALID
        }

        // create handle
        val handle = PreviewFrameCallbackHandle(clonedParams, callback)
        // The list for a format is created on first registration; lists are never removed here,
        // only emptied.
        var callbackHandles = this.previewFrameCallbackHandles[format]
        if (callbackHandles == null) {
            callbackHandles = ArrayList()
            this.previewFrameCallbackHandles[format] = callbackHandles
        }
        callbackHandles.add(handle)

        // call back
        this.onPreviewFrameCallbackRegistered(handle, clonedParams, callback)

        // complete
        return handle
    }

    final override fun getRole(): CameraInfo.Role = this.cameraInfo.role
}
