package com.ixlalor.camera.next.hardware

import android.os.SystemClock
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isReleased
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.concurrent.ConcurrentHashMap

// This file is an excerpt of AbstractCameraCore. It holds the state fields, the
// capture and preview start/stop completion paths, and the wrapper, picture size
// and handle helpers. The members it relies on but that are declared in other
// parts of the class are:
//   private fun bindWrappersImmediately()
//   private fun completeCaptureAction(handle: CaptureActionHandle, flags: Int)
//   private fun completeCapturePreparationAction(handle: CapturePreparationActionHandle, flags: Int)
//   fun isCurrentPreviewParams(params: Camera.PreviewParams): Boolean
//   protected open fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult)
//   private fun onPreviewStartCompleted(params: Camera.PreviewParams, result: OperationResult)
//   private fun onPreviewStopCompleted(params: Camera.PreviewParams)
//   protected open fun onSelectPictureSizesByWrappers(selectedSizes: Set<Size>): OperationResult
//   private fun stopCapturingForStoppingPreview()
//   private fun updateCaptureState()
//   private fun updatePreviewFrameCBSupportingState()
//   protected open fun onPreparingStoppingPreview(params: Camera.PreviewParams)
//   protected abstract fun onSelectPictureSizes(selectedSizes: Set<Size>): OperationResult
//   protected abstract fun onStopPreview(device: TDevice, params: Camera.PreviewParams): OperationResult
//   private inner class CaptureHandle : Handle
//   private inner class PreviewFrameCallbackHandle : Handle
abstract class AbstractCameraCore<TDevice : Any, out TCameraInfo : CameraInfo>(cameraInfo: TCameraInfo) : CameraCore, DispatcherBaseObject() {

    companion object {
        /**
         * Threshold timeout in microseconds for executing action for each camera wrapper on target
         * wrapper type, with enabling profiler if it exceeded, otherwise set to zero to disable profiler.
         */
        private val FEATURE_PROFILE_FOR_EACH_WRAPPER_TIMEOUT_MICROS = Feature.create("Profiling.AbstractCameraCore.ForEachWrapper.TimeoutMicros")
    }


    /**
     * Handle for preparation for capture action
     */
    private inner class CapturePreparationActionHandle(val actionName: String) : Handle("CapturePreparationAction-$actionName") {

        /**
         * Closes the handle without the usual checks. onClose still forwards to
         * completeCapturePreparationAction.
         */
        fun complete() {
            closeDirectly()
        }

        override fun onClose(flags: Int) {
            completeCapturePreparationAction(this, flags)
        }
    }

    /**
     * Handle for async capture action
     */
    private inner class CaptureActionHandle(val actionName: String) : Handle("CaptureAction-$actionName") {

        fun complete() {
            closeDirectly()
        }

        /**
         * Every close path, including complete() and a drop, reports through completeCaptureAction
         * with the close flags.
         */
        override fun onClose(flags: Int) {
            completeCaptureAction(this, flags)
        }
    }


    /**
     * Handle for disabling preview frame callback.
     */
    private inner class PreviewFrameCallbackDisablingHandle : Handle("DisablePreviewFrameCallback") {

        /**
         * Closing the handle removes it from previewFrameCallbackDisablingHandles and may
         * re-enable callbacks.
         */
        override fun onClose(flags: Int) {
            enablePreviewFrameCallback(this)
        }
    }


    // Private fields
    private var captureHandle: CaptureHandle? = null
    private val checkMultiPictureCaptureSupportingOperation: UniqueDispatcherOperation
    // Camera information
    private val cameraInfo: TCameraInfo
    // Check point for device opening end.
    protected val deviceOpeningEndCheckPoint: PerformanceCheckPoint
    // Check point for device opening start.
    protected val deviceOpeningStartCheckPoint: PerformanceCheckPoint
    private var isPreviewReceived = false
    /**
     * Guards against issuing a second device stop while one is already in flight.
     */
    private var isStoppingPreview = false
    // Handles for capture, if it is empty, multi-picture capture maybe supported
    private val multiPictureCaptureDisablingHandles = HashSet<Handle>()
    // Handles for preview frame callbacks
    private val previewFrameCallbackDisablingHandles = HashSet<PreviewFrameCallbackDisablingHandle>()
    /**
     * Keyed by preview frame format. Concurrent because forEachPreviewFrameCallbackFormat may run
     * off the dependency thread.
     */
    private val previewFrameCallbackHandles = ConcurrentHashMap<Int, MutableList<PreviewFrameCallbackHandle>>()
    @Volatile
    private var previewParams: Camera.PreviewParams? = null
    @Volatile
    private var previewState: OperationState

    // Supported picture sizes.
    private var supportedPictureSizes: Set<Size>? = null
    private val updateCaptureStateOperation: UniqueDispatcherOperation
    private val updatePreviewFrameCBSupportingStateOperation: UniqueDispatcherOperation
    /**
     * Concurrent because forEachWrapper is callable from any thread while binding happens on the
     * dependency thread.
     */
    private val wrapperTable = ConcurrentHashMap<Any, CameraWrapper<*>>()

    // Protected fields
    final override val core: CameraCore
        get() = this

    /**
     * Get device which has been opened. Defined device type in subclass.
     */
    protected var device: TDevice? = null
        private set

    /**
     * Complete starting preview with given result.
     */
    @ThreadSafe
    protected fun completeStartingPreview(params: Camera.PreviewParams, result: OperationResult) {
        // On the dependency thread the completion runs inline. Otherwise it is posted at SEND
        // priority so it runs ahead of normally queued work.
        if (this.isDependencyThread)
            this.onPreviewStartCompleted(params, result)
        else
            this.dispatcher.post(DispatcherPriority.SEND, params, result, this::onPreviewStartCompleted)
    }

    /**
     * Complete stopping capture with given result.
     */
    @ThreadSafe
    protected fun completeStoppingCapturing(params: Camera.CaptureParams, result: OperationResult) {
        // switch to dependency thread
        if (!this.isDependencyThread) {
            // Re-posts itself with the same arguments and continues on the dependency thread, so
            // all state checks below run on one thread.
            this.dispatcher.post(params, result, this::completeStoppingCapturing)
            return
        }

        // check state
        val captureHandle = this.captureHandle
        if (captureHandle == null) {
            Log.w(TAG, "completeStoppingCapturing() - No capture handle")
            return
        }
        // Identity comparison, so a late completion for an earlier capture with equal parameters
        // is ignored.
        if (captureHandle.params !== params) {
            Log.w(TAG, "completeStoppingCapturing() - Not current capture")
            return
        }
        // Completion is accepted only while capture is STOPPING. Calls in any other state are
        // dropped silently.
        if (get(Camera.PROP_CAPTURE_STATE) != Camera.CaptureState.STOPPING)
            return

        Log.v(TAG, "completeStoppingCapturing() - $result")

        // wait for pending capture actions
        if (captureHandle.captureActionHandles.isNotEmpty()) {
            Log.w(TAG, "completeStoppingCapturing() - Waiting for ${captureHandle.captureActionHandles.size} capture action(s)")
            return
        }

        // complete
        this.onCaptureCompleted(params, result)
        // The pending deferred update is cancelled and the state is updated synchronously, so
        // listeners see the new capture state before this method returns.
        this.updateCaptureStateOperation.cancel()
        this.updateCaptureState()
    }

    /**
     * Complete stopping preview.
     */
    @ThreadSafe
    protected fun completeStoppingPreview(params: Camera.PreviewParams) {
        // Checked before switching threads, so stale parameters are rejected on the calling thread
        // without posting anything.
        if (!this.isCurrentPreviewParams(params)) {
            Log.w(TAG, "completeStoppingPreview() - Not current preview")
            return
        }
        if (this.isDependencyThread)
            this.onPreviewStopCompleted(params)
        else
            this.dispatcher.post(DispatcherPriority.SEND, params, this::onPreviewStopCompleted)
    }

    /**
     * Check whether given camera wrapper is bound to this camera.
     */
    @AccessOnDependencyThread
    protected fun containsCameraWrapper(cameraWrapper: CameraWrapper<*>): Boolean {
        // ConcurrentHashMap.contains tests values, not keys, so this looks for the wrapper object
        // among the bound wrappers.
        return this.wrapperTable.contains(cameraWrapper)
    }

    /**
     * Continue stopping preview, stop preview on device thread if needed.
     */
    @AccessOnDependencyThread
    private fun continueStoppingPreview(needStopPreview: Boolean) {
        // check state
        if (this.previewState != OperationState.STOPPING) {
            Log.w(TAG, "continueStoppingPreview() - Preview state is $previewState")
            return
        }
        if (this.isStoppingPreview) {
            Log.w(TAG, "continueStoppingPreview() - Already stopping preview")
            return
        }
        // A missing preview parameter set is logged but does not abort. Capturing is still stopped
        // and the flag is set, but no device call is made for null parameters.
        val params = this.previewParams ?: run {
            Log.e(TAG, " continueStoppingPreview() - No preview parameters")
            null
        }

        // stop capturing first
        this.isStoppingPreview = true
        this.stopCapturingForStoppingPreview()

        // stop preview on device thread
        val device = this.device
        if (needStopPreview && device != null) {
            if (params != null)
                this.onPreparingStoppingPreview(params)
            val r = {
                try {
                    if (params != null) {
                        Log.v(TAG, "continueStoppingPreview() - Stop preview")
                        // IN_PROGRESS means the subclass will call completeStoppingPreview itself
                        // later. Any other result completes the stop here, on the device thread.
                        if (this.onStopPreview(device, params) != OperationResult.IN_PROGRESS)
                            this.completeStoppingPreview(params)
                    }
                } catch (e: Throwable) {
                    // A throw from onStopPreview still completes the stop, so the preview state is
                    // not left in STOPPING.
                    Log.e(TAG, "continueStoppingPreview() - Unhandled error occurred while stopping preview", e)
                    if (params != null)
                        this.completeStoppingPreview(params)
                }
            }
            // A zero return from post means the runnable was not queued. The failure is only
            // logged and isStoppingPreview stays true.
            if (CameraDeviceThread.current().dispatcher.post(r) == 0L)
                Log.e(TAG, "continueStoppingPreview() - Failed to post to device thread")
        } else {
            Log.d(TAG, "continueStoppingPreview() - No need to stop preview")
            // Nothing is sent to the device, so the flag is cleared here. The state itself is not
            // changed.
            this.isStoppingPreview = false
        }
    }

    /**
     * Disable multi-picture capture until returned handle get closed.
     *
     * @param flags Flags.
     * @return Handle to disable multi-picture capture.
     */
    @AccessOnDependencyThread
    override fun disableMultiPictureCapture(flags: Int): Handle {
        verifyAccess()
        return SimpleHandle("DisableMultiPictureCapture", handler = this::enableMultiPictureCapture).also { handle ->
            this.multiPictureCaptureDisablingHandles.add(handle)
            // Runs the check immediately, so support is withdrawn as soon as the handle is
            // created.
            this.checkMultiPictureCaptureSupportingOperation()
        }
    }

    /**
     * Disable preview callback
     */
    @AccessOnDependencyThread
    final override fun disablePreviewFrameCallback(): Handle {
        verifyAccess()
        return PreviewFrameCallbackDisablingHandle().also {
            this.previewFrameCallbackDisablingHandles.add(it)
            this.updatePreviewFrameCBSupportingStateOperation.cancel()
            this.updatePreviewFrameCBSupportingState()
        }
    }

    final override val distortionCorrectionModes
        get() = this.cameraInfo.distortionCorrectionModes

    /**
     * Drop all capture actions
     */
    @AccessOnDependencyThread
    private fun dropCaptureActions(captureHandle: CaptureHandle) {
        // check state
        if (captureHandle.captureActionHandles.isEmpty())
            return

        // drop all
        for (handle in captureHandle.captureActionHandles) {
            Log.w(TAG, "dropCaptureActions() - Drop ${handle.actionName}")
            // Each dropped action still runs its completion through onClose. The collection is
            // cleared afterwards rather than during iteration.
            handle.complete()
        }
        captureHandle.captureActionHandles.clear()
    }

    /**
     * Drop all capture preparation actions
     */
    @AccessOnDependencyThread
    private fun dropCapturePreparationActions(captureHandle: CaptureHandle) {
        // check state
        if (captureHandle.capturePreparationActionHandles.isEmpty())
            return

        // drop all
        for (handle in captureHandle.capturePreparationActionHandles) {
            Log.w(TAG, "dropCapturePreparationActions() - Drop ${handle.actionName}")
            // Same as dropCaptureActions. Each preparation action completes through onClose before
            // the set is cleared.
            handle.complete()
        }
        captureHandle.capturePreparationActionHandles.clear()
    }

    /**
     * Enable multi-picture capture after [handle] get closed and there is no other handles.
     *
     * @param handle Handle to disable multi-picture capture.
     */
    @AccessOnDependencyThread
    private fun enableMultiPictureCapture(handle: Handle) {
        verifyAccess()

        // Multi-picture support is re-checked only when this handle was still registered and it
        // was the last one. Closing an already-removed handle does nothing.
        if (this.multiPictureCaptureDisablingHandles.remove(handle) && this.multiPictureCaptureDisablingHandles.isEmpty())
            this.checkMultiPictureCaptureSupportingOperation.schedule()
    }

    /**
     * Enable preview frame callback
     */
    @AccessOnDependencyThread
    private fun enablePreviewFrameCallback(handle: PreviewFrameCallbackDisablingHandle) {
        verifyAccess()
        // Re-enabling waits until every disabling handle has closed. It is scheduled at SEND
        // priority, while disabling at 273 takes effect synchronously.
        if (this.previewFrameCallbackDisablingHandles.remove(handle) && this.previewFrameCallbackDisablingHandles.isEmpty())
            this.updatePreviewFrameCBSupportingStateOperation.schedule(priority = DispatcherPriority.SEND)
    }

    /**
     * Equal to any Camera whose core is this exact instance, so a wrapper camera compares equal to
     * its core.
     */
    override fun equals(other: Any?) = this === (other as? Camera)?.core

    final override val focalLength
        get() = this.cameraInfo.focalLength

    /**
     * Execute an action for each enabled preview frame callback format.
     */
    @ThreadSafe
    protected fun forEachPreviewFrameCallbackFormat(action: (format: Int) -> Unit) {
        // call action
        for (format in previewFrameCallbackHandles.keys)
            // Iterates the keys of the concurrent map, so formats added or removed during the loop
            // may or may not be visited, and no exception is thrown.
            action(format)
    }

    /**
     * Execute an action for each camera wrapper which is assignable to target [TWrapper].
     *
     * @param wrapperType Target wrapper type.
     * @param action Action to perform.
     */
    @ThreadSafe
    fun <TWrapper : CameraWrapper<*>> forEachWrapper(wrapperType: Class<out TWrapper>, action: (wrapper: TWrapper) -> Boolean) {
        // check profiling feature
        val profileTimeoutMicros = FEATURE_PROFILE_FOR_EACH_WRAPPER_TIMEOUT_MICROS.getLong(0L)
        // Zero from the feature disables profiling. startTime of 0 is later used as the "not
        // profiling" marker.
        val startTime = if (profileTimeoutMicros > 0) SystemClock.elapsedRealtimeNanos() else 0L

        // bind wrappers immediately
        if (this.isDependencyThread)
            this.bindWrappersImmediately()

        // go through cached binder table
        for (binder in this.wrapperTable.values) {
            if (wrapperType.isAssignableFrom(binder.javaClass))
                // An action returning false stops the iteration early.
                if (!action(binder as TWrapper))
                    break
        }

        // checking execution time
        if (startTime > 0) {
            // Nanoseconds converted to microseconds to match the feature's unit. For example,
            // 2,500,000 ns gives 2500 us, which is logged when the threshold is 2000.
            val timeUsed = (SystemClock.elapsedRealtimeNanos() - startTime) / 1000
            if (timeUsed >= profileTimeoutMicros) {
                Log.p(TAG, "forEachWrapper() - Type: ${wrapperType.simpleName}, duration: $timeUsed us")
                Log.printShortStackTrace(TAG)
            }
        }
    }

    /**
     * Execute an action for each camera wrapper which is assignable to target [TWrapper] which can
     * be realized at runtime.
     *
     * @param action Action to perform.
     */
    @ThreadSafe
    protected inline fun <reified TWrapper : CameraWrapper<*>> forEachWrapper(noinline action: (wrapper: TWrapper) -> Boolean) {
        // Reified overload that passes the runtime class of TWrapper to the explicit-class version
        // above.
        this.forEachWrapper(TWrapper::class.java, action)
    }

    /**
     * These two properties are served from the volatile fields rather than the property store, so
     * reads from other threads see the latest value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <TValue: Any> get(key: PropertyKey<TValue>): TValue {
        return when (key) {
            Camera.PROP_IS_PREVIEW_RECEIVED -> isPreviewReceived as TValue
            Camera.PROP_PREVIEW_STATE -> previewState as TValue
            else -> super.get(key)
        }
    }

    /**
     * Get picture sizes supported by current camera device.
     */
    @AccessOnDependencyThread
    override val pictureSizes: Set<Size>
        get() {
            this.verifyAccess()
            // A released core reports no sizes and does not populate the cache.
            if (this.isReleased)
                return emptySet()

            // The result, including the empty set returned on failure, is stored in
            // supportedPictureSizes, so selection runs only once and a failed selection is not
            // retried until that field is cleared.
            return this.supportedPictureSizes ?: run {

                // select picture sizes
                val supportedSizes = HashSet<Size>()
                // Wrappers must be bound before selection so that onSelectPictureSizesByWrappers
                // sees all of them.
                this.bindWrappersImmediately()
                if (this.onSelectPictureSizes(supportedSizes) != OperationResult.SUCCEEDED) {
                    Log.e(TAG, "getPictureSizes() - Failed to select picture sizes")
                    return@run emptySet<Size>()
                }

                // select picture sizes by wrappers
                if (this.onSelectPictureSizesByWrappers(supportedSizes) == OperationResult.FAILED) {
                    Log.e(TAG, "getPictureSizes() - Failed to select picture sizes by wrapper")
                    return@run emptySet<Size>()
                }

                Log.v(TAG, "getPictureSizes() - Sizes: $supportedSizes")
                // A copy is returned, so later changes to the working HashSet do not affect the
                // cached set.
                supportedSizes.toSet()

            }.also { this.supportedPictureSizes = it }
        }

}
