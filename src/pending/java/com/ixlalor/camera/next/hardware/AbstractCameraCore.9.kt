package com.ixlalor.camera.next.hardware

import android.hardware.camera2.CameraAccessException
import android.os.RemoteException
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper
import com.ixlalor.camera.next.media.Image
import com.ixlalor.threading.DispatcherBaseObject
import java.util.concurrent.ConcurrentHashMap

/**
 * TDevice is the device object produced by onOpenDevice(). Methods marked
 * AccessOnCameraDeviceThread run on the camera device thread, and the rest on the dependency
 * thread.
 */
abstract class AbstractCameraCore<TDevice, TCameraInfo : CameraInfo> : DispatcherBaseObject(), CameraCore {

    /**
     * Handle for capture action.
     *
     */
    private inner class CaptureActionHandle(// Public constructor.
            /**
             * Get name of current action.
             */
            val actionName: String) : Handle("CaptureAction-$actionName") {

        /**
         * Complete capture action explicitly.
         */
        fun complete() {
            closeDirectly()
        }

        override fun onClose(flags: Int) {
            // Close flags are passed through to completeCaptureAction so it can tell an explicit
            // complete() from other ways of closing.
            this@AbstractCameraCore.completeCaptureAction(this, flags)
        }
    } // CaptureActionHandle

    /**
     * Handle for capture preparation action.
     *
     */
    private inner class CapturePreparationActionHandle// Public constructor.
    (
            /**
             * Get name of current action.
             */
            val actionName: String) : Handle("CapturePreparationAction-$actionName") {

        /**
         * Complete capture preparation action explicitly.
         */
        fun complete() {
            closeDirectly()
        }

        override fun onClose(flags: Int) {
            // Close flags are passed through to completeCapturePreparationAction in the same way
            // as for capture actions.
            this@AbstractCameraCore.completeCapturePreparationAction(this, flags)
        }
    } // CapturePreparationActionHandle

    /**
     * Handle for capturing.
     *
     * @property params Capture parameters.
     */
    private inner class CaptureHandle(val params: Camera.CaptureParams) : Handle("Capture") {

        /** Whether capture is preparing or not. */
        var isPreparing: Boolean = false

        /** Handles for capture actions. */
        val captureActionHandles: HashSet<CaptureActionHandle> = HashSet()

        /** Handles for capture preparation actions. */
        val capturePreparationActionHandles: HashSet<CapturePreparationActionHandle> = HashSet()

        /**
         * Complete capturing explicitly.
         */
        fun complete() {
            this.closeDirectly()
        }

        override fun onClose(flags: Int) {
            this@AbstractCameraCore.verifyAccess()
            // Only the handle currently held as the active capture stops capturing; closing a
            // stale handle from an earlier capture leaves the running one untouched.
            if (this@AbstractCameraCore.captureHandle === this)
                this@AbstractCameraCore.stopCapturing()
        }
    } // CaptureHandle

    /**
     * Handle for preview frame callback.
     *
     * @property params   Parameters of callback.
     * @property callback Callback.
     */
    private inner class PreviewFrameCallbackHandle(val params: Camera.PreviewFrameCallbackParams, val callback: (Camera, Image)->Unit) : Handle("PreviewFrameCallback") {
        override fun onClose(flags: Int) {
            // Closing may happen on any thread; the removal itself always runs through
            // verifyAccessAndRun so the table is only changed on the dependency thread.
            this@AbstractCameraCore.verifyAccessAndRun(Runnable {
                this@AbstractCameraCore.unregisterPreviewFrameCallback(this@PreviewFrameCallbackHandle)
            })
        }
    }

    /**
     * Handle to disable preview frame callback.
     */
    private inner class PreviewFrameCallbackDisablingHandle : Handle("DisablePreviewFrameCallback") {
        override fun onClose(flags: Int) {
            // Closing a disabling handle passes it back to enablePreviewFrameCallback, which lifts
            // the disabling that this handle applied.
            this@AbstractCameraCore.enablePreviewFrameCallback(this)
        }
    }

    // Wrapper handle.
    private inner class WrapperHandle(val wrapper: CameraWrapper<*>) : Handle("CameraWrapper") {
        override fun onClose(flags: Int) {
            this@AbstractCameraCore.unbindWrapper(this)
        }
    }

    /**
     * Handle to access camera.
     */
    private inner class AccessTokenHandle(timeoutMillis: Long, val callback: Function3<Handle, String, Boolean, Unit>) : Handle("CameraAccessToken"), Function3<Handle, String, Boolean, Unit> {

        // Internal handle
        val internalHandle:Handle = CameraAccessManager.acquireCameraAccessToken(this@AbstractCameraCore, timeoutMillis, this)

        override fun onClose(flags: Int) {
            // Closing gives the token back through the outer camera, which also covers a token
            // that was never granted.
            this@AbstractCameraCore.releaseAccessToken(this)
        }

        /**
         * The handle and id reported by the access manager are ignored; the outer camera is told
         * about this wrapper handle together with whether the token was granted.
         */
        override fun invoke(handle: Handle, id: String, tokenAcquired: Boolean) {
            this@AbstractCameraCore.onAccessTokenAcquired(this, tokenAcquired)
        }
    }

    companion object {

        /**
         * These totals are shared by every camera core and are only touched on the dependency
         * thread, so no locking is used.
         */
        private var accumulatedWrapperBindingTimeNano: Long = 0
        private var accumulatedWrapperCreationTimeNano: Long = 0


        /**
         * Report accumulated profiling result.
         * @param currentOperationName Name of current operation.
         */
        @AccessOnDependencyThread
        private fun reportAccumulatedProfilingResult(currentOperationName: String) {
            // report result of wrapper creation
            if (accumulatedWrapperCreationTimeNano > 0) {
                // Nanoseconds are shown as whole milliseconds, rounded down: 2,500,000 ns is
                // logged as 2 ms. Each total is reset after it is reported, so every log line
                // covers only the time since the previous report.
                Log.p(AbstractCameraCore::class.java.simpleName, "Accumulated time of creating wrappers to '$currentOperationName': ${(accumulatedWrapperCreationTimeNano / 1000000)} ms")
                accumulatedWrapperCreationTimeNano = 0
            }

            // report result of wrapper binding
            if (accumulatedWrapperBindingTimeNano > 0) {
                // A total of zero or less is never logged, and is not reset either.
                Log.p(AbstractCameraCore::class.java.simpleName, "Accumulated time of binding wrappers to '$currentOperationName': ${(accumulatedWrapperBindingTimeNano / 1000000)} ms")
                accumulatedWrapperBindingTimeNano = 0
            }
        }
    }

    /** Capture handle. */
    private var captureHandle: CaptureHandle? = null
    // Binding wrappers.
    private val bindingWrappers = HashMap<Any, CameraWrapper<*>>()
    /** Table of Preview frame callback handles.  */
    private val previewFrameCallbackHandles = ConcurrentHashMap<Int, MutableList<PreviewFrameCallbackHandle>>()
    // Current state of preview process.
    @Volatile private var previewState: OperationState? = null
    /**
     * Wrappers are keyed by their referenceKey. A key in both this table and bindingWrappers is
     * still binding; a key in this table only is fully bound.
     */
    private val wrapperTable = ConcurrentHashMap<Any, CameraWrapper<*>>()


    @AccessOnDependencyThread
    protected open fun onUnbindWrapper(cameraWrapper: CameraWrapper<*>) { }


    @AccessOnDependencyThread
    private fun unbindWrapper(handle: WrapperHandle) {
        // verify
        verifyAccess()

        // get reference key
        val refKey = handle.wrapper.referenceKey

        // remove from table
        if (this.wrapperTable.remove(refKey) == null)
            // Nothing was bound under this key, or it was already removed, so a second close of
            // the same handle does nothing.
            return

        // remove binding wrapper
        if (bindingWrappers.remove(refKey) == null) {
            // notify
            Log.d(TAG, "unbindWrapper() - Unbind " + handle.wrapper)
            // onUnbind() and onUnbindWrapper() run only when the key was not still in
            // bindingWrappers, that is, when binding had finished; a wrapper removed while still
            // binding gets no unbind notification.
            @Suppress("UNCHECKED_CAST")
            (handle.wrapper as CameraWrapper<Camera>).onUnbind(this)

            // notify
            this.onUnbindWrapper(handle.wrapper)
        }
    }

    /**
     * Called when need to verify wrapper.
     *
     * @param cameraWrapper Camera wrapper.
     * @return Whether given wrapper wraps this camera or not.
     */
    @AccessOnDependencyThread
    protected open fun verifyCameraWrapper(cameraWrapper: CameraWrapper<*>): Boolean {
        verifyAccess()
        // The wrapper counts as belonging to this camera only when it wraps this very instance
        // (equality check).
        return cameraWrapper.wrappedCamera == this
    }

    /**
     * Unregister preview frame callback.
     * @param handle Handle for registering preview frame callback.
     */
    @AccessOnDependencyThread
    private fun unregisterPreviewFrameCallback(handle: PreviewFrameCallbackHandle) {
        // Callbacks are grouped by frame format. A handle whose format has no list, or which is no
        // longer in its list, returns early, so closing it twice is harmless and the unregistered
        // callback fires at most once.
        val handles = this.previewFrameCallbackHandles[handle.params.format] ?: return
        if (!handles.remove(handle))
            return
        // An emptied list is removed so the table holds only formats that still have at least one
        // callback.
        if (handles.isEmpty())
            this.previewFrameCallbackHandles.remove(handle.params.format)
        this.onPreviewFrameCallbackUnregistered(handle)
    }

    /**
     * Called when preview frame callback is unregistered.
     * @param handle Handle for registering preview frame callback.
     */
    @AccessOnDependencyThread
    protected open fun onPreviewFrameCallbackUnregistered(handle: Handle) {
    }

    /**
     * Check whether preview frame callback format is supported.
     *
     * @param format Format of preview frame.
     *
     * @return Whether preview frame callback format is supported or not.
     */
    @AccessOnDependencyThread
    protected abstract fun isPreviewFrameFormatSupported(format: Int): Boolean

    /**
     * Stop capturing.
     *
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected abstract fun onStopCapturingForStoppingPreview(device: TDevice, params: Camera.CaptureParams): OperationResult

    /**
     * Close device.
     * @param device Camera device.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    @Throws(Throwable::class)
    protected abstract fun onCloseDevice(device: TDevice): OperationResult

    /**
     * Stop preview.
     * @param device Camera device.
     * @param params Preview parameters.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    protected abstract fun onStopPreview(device: TDevice, params: Camera.PreviewParams): OperationResult


    /**
     * Notify that capture is started.
     * @param params Capture parameters.
     */
    @AccessOnDependencyThread
    protected open fun onCaptureStarted(params: Camera.CaptureParams) {
    }

    /**
     * Callback for selection of picture size.
     * @param selectedSizes
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected abstract fun onSelectPictureSizes(selectedSizes: Set<Size>): OperationResult

    /**
     * Callback for binding [CameraWrapper].
     */
    @AccessOnDependencyThread
    protected open fun onBindWrapper(cameraWrapper: CameraWrapper<*>) {
    }

    /**
     * Called before preview is stopped so subclasses can get ready; the default does nothing.
     */
    @AccessOnDependencyThread
    protected open fun onPreparingStoppingPreview(params: Camera.PreviewParams) {}

    /**
     * The preparation handle is passed in so the subclass can finish the preparation later and on
     * its own.
     */
    @AccessOnDependencyThread
    @Throws(RemoteException::class)
    protected abstract fun onPrepareCapturing(preparationHandle: Handle, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult

    /**
     * Open device.
     * @param deviceRef Output reference for device.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    @Throws(Throwable::class)
    protected abstract fun onOpenDevice(deviceRef: Ref<TDevice>): OperationResult

    /**
     * Perform capture.
     * @param captureActionHandle Handle for capture action.
     * @param params Capture parameters.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    @Throws(CameraAccessException::class)
    protected abstract fun onCapture(captureActionHandle: Handle, device: TDevice, params: Camera.CaptureParams): OperationResult

    /**
     * Stop capturing.
     *
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    protected abstract fun onStopCapturing(device: TDevice, params: Camera.CaptureParams): OperationResult

    /**
     * Callback for update list of camera interface builders.
     *
     * @param builders List of builders.
     */
    @AccessOnDependencyThread
    protected open fun onPrepareCameraInterfaceBuilders(builders: MutableSet<CameraInterfaceBuilder<*>>) {
    }

    /**
     * Subclasses may return false to keep the capture state UNAVAILABLE even while preview is
     * starting or running.
     */
    @AccessOnDependencyThread
    protected open fun onCheckCanCapture() = true

    /**
     * Subclasses may return false to hold the preview state at PREPARING after the camera has
     * opened.
     */
    @AccessOnDependencyThread
    protected open fun onCheckCanStartPreview() = true

    /**
     * Prepare starting preview.
     *
     * @param params Parameters for previewing.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected abstract fun onPrepareStartingPreview(params: Camera.PreviewParams): OperationResult

    /**
     * Callback for selection of preview size.
     *
     * @param targetFrameRate Frame rate hint.
     * @param selectedSizes   Target preview size.
     *
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected abstract fun onSelectPreviewSizes(targetFrameRate: Double, selectedSizes: MutableSet<Size>): OperationResult

    /**
     * Start preview.
     *
     * @param device Camera device.
     * @param params Parameters for previewing.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    protected abstract fun onStartPreview(device: TDevice, params: Camera.PreviewParams): OperationResult

    /**
     * Callback for registering preview frame callback.
     *
     * @param handle   Handle for registering preview frame callback.
     * @param params   Parameters of preview frame callback.
     * @param callback Callback.
     */
    @AccessOnDependencyThread
    protected open fun onPreviewFrameCallbackRegistered(handle: Handle, params: Camera.PreviewFrameCallbackParams, callback: (Camera, Image) -> Unit) {
    }

    @AccessOnDependencyThread
    private fun updateCaptureState() {
        // Capture state follows the preview state: PREPARING while preview is starting, READY once
        // started, both subject to onCheckCanCapture(). In any other preview state the current
        // capture state is kept only while a valid capture handle exists, otherwise it drops to
        // UNAVAILABLE.
        setReadOnly(Camera.PROP_CAPTURE_STATE, when (this.get(Camera.PROP_PREVIEW_STATE)) {
            OperationState.STARTING ->
                // capture can be prepared while starting preview
                if (this.onCheckCanCapture()) Camera.CaptureState.PREPARING else Camera.CaptureState.UNAVAILABLE

            OperationState.STARTED ->
                // capturing is available when preview is running
                if (this.onCheckCanCapture()) Camera.CaptureState.READY else Camera.CaptureState.UNAVAILABLE

            else ->
                // keep current capture state only while capturing
                if (this.captureHandle.isValid) this.get(Camera.PROP_CAPTURE_STATE) else Camera.CaptureState.UNAVAILABLE
        })
    }

    @AccessOnDependencyThread
    private fun updatePreviewFrameCBSupportingState() {
        // Disabling wins over everything: while any disabling handle is active the property is
        // false even with preview started. Otherwise it is true only once preview has STARTED, and
        // null (not yet known) in every other preview state rather than false.
        val supported = if (this.isPreviewFrameCallbackDisabled) false else if (this.previewState == OperationState.STARTED) true else null
        this.setReadOnly(Camera.PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED, supported)
    }

    @AccessOnDependencyThread
    private fun updatePreviewState() {
        setReadOnly(Camera.PROP_PREVIEW_STATE, when (this.get(Camera.PROP_STATE)) {
            // Preview preparation begins while the device is still opening.
            Camera.State.OPENING ->
                OperationState.PREPARING

            // Any other camera state, such as closing or closed, makes preview UNAVAILABLE.
            Camera.State.OPENED ->
                when (val currentState = this.get(Camera.PROP_PREVIEW_STATE)) {
                    // Coming back from UNAVAILABLE after the camera opens, the preview state is
                    // invalidated before moving to PREPARING, so values kept from an earlier open
                    // are not reused.
                    OperationState.UNAVAILABLE -> {
                        this.invalidatePreviewState()
                        OperationState.PREPARING
                    }

                    // PREPARING advances to READY only when the subclass allows it; if
                    // onCheckCanStartPreview() returns false the state stays PREPARING and is
                    // checked again on the next update.
                    OperationState.PREPARING ->
                        if (this.onCheckCanStartPreview()) OperationState.READY else OperationState.PREPARING

                    else ->
                        // Use current preview state when camera opened
                        currentState
                }

            else ->
                // Preview is not available when camera is not opened
                OperationState.UNAVAILABLE
        })
    }
} // AbstractCameraCore
