package com.ixlalor.camera.next.hardware

import android.os.SystemClock
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.camera.next.hardware.wrappers.CameraStateReceiver
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

abstract class AbstractCameraCore<TDevice: Any, TCameraInfo: CameraInfo>(override val cameraInfo: TCameraInfo) : DispatcherBaseObject(), CameraCore {

    // Class for binding wrapper.
    private inner class WrapperHandle(wrapper: CameraWrapper<*>) : Handle("CameraWrapper") {

        /** Wrapper instance. */
        val wrapper = wrapper

        /**
         * Called when closing handle.
         */
        override fun onClose(flags: Int) {
            // unbind wrapper
            this@AbstractCameraCore.unbindWrapper(this)
        }
    }

    companion object {

        /** Accumulated time of binding wrappers (nano second). */
        private var accumulatedWrapperBindingTimeNano = 0L

        /** Accumulated time of creating interface (nano second). */
        private var accumulatedWrapperCreationTimeNano = 0L
    }

    // Private fields.
    private val bindingWrappers = HashMap<Any, CameraWrapper<*>>()
    private val bindWrappersOperation: UniqueDispatcherOperation
    private var captureHandle: CaptureHandle? = null
    private val cameraInterfaceBuilders = HashSet<CameraInterfaceBuilder<*>>()
    private val cameraInterfaces = HashMap<Class<Camera>, Camera?>()
    private var device: TDevice? = null
    private var isPreparingStartingPreview = false
    private val multiPictureCaptureDisablingHandles = HashSet<Handle>()
    @Volatile
    private var previewParams: Camera.PreviewParams? = null
    private var previewStateWhenClosing: OperationState? = null
    private val updatePreviewStateOperation: UniqueDispatcherOperation
    private val wrapperTable = ConcurrentHashMap<Any, CameraWrapper<*>>()

    /**
     * Bind wrapper.
     */
    @AccessOnDependencyThread
    override fun bindWrapper(cameraWrapper: CameraWrapper<*>): Handle {
        // check self state
        this.verifyAccess()
        if (this.isReleased)
            return Handle.INVALID

        // verify wrapper
        if (!this.verifyCameraWrapper(cameraWrapper))
            return Handle.INVALID

        // bind wrapper
        val bindKey = cameraWrapper.referenceKey
        // put() both inserts and reports an existing binding; when the key is already taken the
        // previous wrapper is restored, so the first wrapper bound under a key keeps it and the
        // caller gets an invalid handle.
        val oldWrapper = this.wrapperTable.put(bindKey, cameraWrapper)
        if (oldWrapper != null) {
            this.wrapperTable.put(bindKey, oldWrapper)
            return Handle.INVALID
        }
        else {
            val handle = WrapperHandle(cameraWrapper)
            // The handle is created before the wrapper is queued, so a wrapper is only queued once
            // a handle exists for closing it.
            this.wrapperTable.put(bindKey, cameraWrapper)
            this.bindingWrappers[bindKey] = cameraWrapper
            // Binding is deferred to the dependency thread, so several bindWrapper() calls made
            // close together are handled in a single bindWrappers() pass.
            this.bindWrappersOperation.schedule()
            return handle
        }
    }

    /**
     * Bind wrappers to this instance.
     */
    @AccessOnDependencyThread
    private fun bindWrappers() {
        // check pending binding wrappers
        if (this.bindingWrappers.isEmpty())
            return

        // collect wrappers
        val wrappers = this.bindingWrappers.values.toTypedArray()
        // The pending table is copied and then cleared before any callbacks run, so a wrapper
        // bound from inside onBindWrapper() or onBind() is queued for a later pass instead of
        // changing the map being iterated.
        val profileTime = CameraCore.FEATURE_PROFILE_WRAPPER_BINDING.isTrue
        this.bindingWrappers.clear()

        // bind wrappers
        wrappers.forEach { wrapper ->
            // profile
            val elapsedTime = if (profileTime)
                    SystemClock.elapsedRealtimeNanos()
                else
                    0L

            // invoke event
            if (CameraCore.FEATURE_TRACE_WRAPPER_BINDING.isTrue)
                Log.t(TAG, "bindWrappers() - Bind $wrapper")
            // The core-side hook runs before the wrapper's own onBind(), so the core has
            // registered the wrapper by the time the wrapper first sees it.
            this.onBindWrapper(wrapper)
            wrapper.onBind(this)

            // profile
            if (profileTime) {
                val period = SystemClock.elapsedRealtimeNanos() - elapsedTime
                // The totals live in the companion object, so they add up across every core
                // instance, not per camera.
                accumulatedWrapperBindingTimeNano += period
                Log.p(TAG, "bindWrappers() - Wrapper: $wrapper, time: ${period / 1000L} us")
            }
        }
    }

    /**
     * Bind all pending wrappers immediately.
     */
    @AccessOnDependencyThread
    private fun bindWrappersImmediately() {
        // check dependency thread
        if (!this.isDependencyThread) {
            // When called from another thread, this blocks for up to 5000 ms while the same method
            // runs on the dependency thread; a timeout is only logged, and the pending wrappers
            // may still be unbound when this returns.
            if (!this.dispatcher.invoke(5000) { this.bindWrappersImmediately() })
                Log.e(TAG, "bindWrappersImmediately() - Failed to wait for dependency thread")
            return
        }

        // bind pending wrapper immediately
        if (!this.bindingWrappers.isEmpty()) {
            if (CameraCore.FEATURE_TRACE_WRAPPER_BINDING.isTrue)
                Log.t(TAG, "bindWrappersImmediately()")
            // The scheduled operation is run now instead of waiting for its turn, so close() does
            // not leave wrappers pending that would bind after closing started.
            this.bindWrappersOperation.invoke(false)
        }
    }

    /**
     * Create camera interfaces.
     *
     * @param policy Policy.
     */
    @AccessOnDependencyThread
    private fun createInterfaces(policy: CameraInterfaceBuilder.CreationPolicy) {
        Log.d(TAG, "createInterfaces() - Policy: $policy")
        val profileTime = CameraCore.FEATURE_PROFILE_INTERFACE_CREATION.isTrue
        var count = 0

        // collect builders
        val builders = this.cameraInterfaceBuilders.toTypedArray()

        // build instances
        builders.forEach { builder ->
            // check policy
            if (builder.creationPolicy != policy)
                // Builders with another policy stay in the set and are picked up by a later call
                // with their own policy.
                return@forEach

            // remove builder
            this.cameraInterfaceBuilders.remove(builder)

            // build instance
            val clazz = builder.cameraClass as Class<Camera>
            var instance: Camera?
            val elapsedTime = if (profileTime)
                    SystemClock.elapsedRealtimeNanos()
                else
                    0L
            try {
                if (CameraCore.FEATURE_TRACE_INTERFACE_CONVERSION.isTrue)
                    Log.t(TAG, "createInterfaces() - Building interface ${clazz.simpleName} by $id")
                instance = builder.build(this)
            }
            catch (ex: Throwable) {
                Log.e(TAG, "createInterfaces() - Failed to build interface ${clazz.simpleName} by $id", ex)
                // A failed build is stored as a null entry, so the class is still recorded as
                // attempted and is not built again.
                instance = null
            }
            if (profileTime) {
                val period = SystemClock.elapsedRealtimeNanos() - elapsedTime
                accumulatedWrapperCreationTimeNano += period
                Log.p(TAG, "createInterfaces() - Interface: ${clazz.simpleName}, instance: $instance, time: ${period / 1000} us")
            }

            // add interface
            this.cameraInterfaces[clazz] = instance

            // increase count
            if (instance != null)
                // Only non-null instances are counted, so the logged count can be lower than the
                // number of builders that ran.
                ++count
        }

        // complete
        Log.d(TAG, "createInterfaces() - $count instance(s) created")
    }

    @AccessOnDependencyThread
    override fun capture(params: Camera.CaptureParams): Handle {
        // check state
        this.verifyAccess()
        if (this[Camera.PROP_CAPTURE_STATE] != Camera.CaptureState.READY) {
            Log.e(TAG, "capture() - Current capture state is ${this[Camera.PROP_CAPTURE_STATE]}")
            return Handle.INVALID
        }
        // The volatile field is read once into a local, so later checks and onPrepareCapturing()
        // all see the same parameters even if another thread clears the field.
        val previewParams = this.previewParams
        if (previewParams == null) {
            Log.e(TAG, "capture() - No preview parameters")
            return Handle.INVALID
        }

        // check parameters
        if (!params.isValid) {
            Log.e(TAG, "capture() - Invalid parameter")
            return Handle.INVALID
        }

        if (params.isMultiPictureShot && !this.isMultiPictureCaptureSupported) {
            Log.e(TAG, "capture() - Multi-picture capture is unsupported")
            return Handle.INVALID
        }

        // set capture status
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.STARTING)) {
            Log.w(TAG, "capture() - Interrupted")
            return Handle.INVALID
        }
        // The parameters are copied, so later changes to the caller's object do not affect the
        // capture in progress.
        val captureHandle = CaptureHandle(Camera.CaptureParams(params)).also { this.captureHandle = it }

        // clear capture error
        this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.NONE)

        // perform preparation action
        val preparationHandle = this.performCapturePreparationAction("PrepareCapture")
        if (preparationHandle.isInvalid) {
            Log.w(TAG, "capture() - Failed to perform preparation action")
            this.captureHandle = null
            if (this[Camera.PROP_CAPTURE_ERROR] == Camera.CaptureError.NONE)
                // A specific error set during preparation is kept; UNKNOWN is set only when
                // nothing more precise was reported.
                this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.UNKNOWN)
            return Handle.INVALID
        }

        // prepare
        try {
            Log.w(TAG, "capture() - Prepare")
            when (this.onPrepareCapturing(preparationHandle, previewParams, captureHandle.params)) {
                OperationResult.IN_PROGRESS -> captureHandle.isPreparing = true
                OperationResult.SUCCEEDED -> {
                    // complete preparation action asynchronously
                    this.dispatcher.post(DispatcherPriority.SEND, 0) { preparationHandle.close() }
                    captureHandle.isPreparing = true
                }
                else -> {
                    Log.e(TAG, "capture() - Failed to prepare")

                    // complete preparation action
                    this.captureHandle = null
                    preparationHandle.close(CameraCore.FLAG_FAILED)
                    if (this[Camera.PROP_CAPTURE_ERROR] == Camera.CaptureError.NONE)
                        this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.UNKNOWN)
                    // Only the failure result resets the state to READY; the exception path below
                    // leaves the state unchanged.
                    if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.READY))
                        Log.w(TAG, "capture() - Capture Interrupted, reset state failed")
                    return Handle.INVALID
                }
            }
        }
        catch (ex: Throwable) {
            Log.e(TAG, "capture() - Error occurred while preparing", ex)

            // complete preparation action
            this.captureHandle = null
            preparationHandle.close(CameraCore.FLAG_FAILED)
            if (this[Camera.PROP_CAPTURE_ERROR] == Camera.CaptureError.NONE)
                this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.UNKNOWN)

            // complete
            return Handle.INVALID
        }

        // complete
        return captureHandle
    }

    /**
     * Checks whether multi-picture capture should be supported or not and update property.
     */
    @AccessOnDependencyThread
    private fun checkMultiPictureCaptureSupporting() {
        // Multi-picture capture is supported only while no disabling handle is held; an empty set
        // means it is supported.
        this.setReadOnly(Camera.PROP_IS_MULTI_PICTURE_CAPTURE_SUPPORTED, this.multiPictureCaptureDisablingHandles.isEmpty())
    }

    /**
     * Close camera.
     */
    @AccessOnDependencyThread
    override fun close() {
        // check state
        this.verifyAccess()
        var isOpening = false
        val state = this.getState()
        when (state) {
            // Closing while still opening continues even when no device object exists yet, so
            // callers still get a completion.
            Camera.State.OPENING -> {
                Log.w(TAG, "close() - Close when opening")
                isOpening = true
            }
            Camera.State.OPENED,
            Camera.State.ERROR -> { }
            Camera.State.CLOSED -> return
            else -> {
                Log.w(TAG, "close() - Current state is $state")
                return
            }
        }

        // close
        Log.w(TAG, "close() - Close '$rawId'")
        // Pending wrappers are bound first, so they also receive the closing notification below.
        this.bindWrappersImmediately()
        this.stopCapturingForStoppingPreview()
        this.isPreparingStartingPreview = false
        // The preview state is saved before it is forced to UNAVAILABLE, so the state from before
        // closing is kept.
        this.previewStateWhenClosing = this.get(Camera.PROP_PREVIEW_STATE)
        // The pending preview update is cancelled so it cannot overwrite UNAVAILABLE after the
        // camera starts closing.
        this.updatePreviewStateOperation.cancel()
        // onPreviewStopped() runs only when the property actually changes, so it is not called
        // twice for a preview that was already unavailable.
        if (this.setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.UNAVAILABLE)) {
            this.previewParams?.let { previewParams ->
                this.onPreviewStopped(previewParams)
                this.previewParams = null
            }
        }
        this.setReadOnly(Camera.PROP_IS_PREVIEW_RECEIVED, false)
        this.setReadOnly(Camera.PROP_STATE, Camera.State.CLOSING)
        val device = this.device
        var isNoDevice = false
        if (device == null) {
            if (!isOpening) {
                Log.w(TAG, "close() - No device to close, RAW ID : '$rawId', skip closing")
                isNoDevice = true
            }
            else
                Log.w(TAG, "close() - No device to close, RAW ID : '$rawId'")
        }
        if (!isNoDevice) {
            // close device on camera device thread
            val closeAction = {
                if (this.closeDeviceSafely(device as TDevice) != OperationResult.IN_PROGRESS)
                    this.completeClosingDevice(device as TDevice)
            }
            // A return value of 0 means the post failed; completion is then posted directly so the
            // camera does not stay in CLOSING.
            if (CameraDeviceThread.current().dispatcher.post(closeAction) == 0L) {
                Log.e(TAG, "close() - Failed to start closing camera device '$rawId'")
                // The device is not closed on this path; only the close-completion step runs.
                this.dispatcher.post(DispatcherPriority.SEND, null, this::onDeviceCloseCompleted as (Any?) -> Unit)
            }
        }
        else
            this.dispatcher.post(DispatcherPriority.SEND, null, this::onDeviceCloseCompleted as (Any?) -> Unit)

        // notify camera closing
        this.forEachWrapper(CameraStateReceiver::class.java) { receiver: CameraStateReceiver ->
            receiver.onCameraClosing()
            // Returning true keeps the iteration going, so every state receiver is notified.
            true
        }
    }

    /**
     * Close camera device and catch any error.
     */
    @AccessOnCameraDeviceThread
    internal fun closeDeviceSafely(device: TDevice): OperationResult =
            try {
                Log.w(TAG, "closeDeviceSafely() - Close camera device '$rawId' [start]")
                // An IN_PROGRESS result means completion is signalled later, and
                // completeClosingDevice() is skipped here; FAILED from an exception still leads to
                // completion.
                val result = this.onCloseDevice(device)
                Log.w(TAG, "closeDeviceSafely() - Close camera device '$rawId' [end]")
                result
            } catch (ex: Throwable) {
                Log.e(TAG, "closeDeviceSafely() - Unhandled error occurred while close camera device '$rawId'", ex)
                OperationResult.FAILED
            }
}
