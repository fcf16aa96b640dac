package com.ixlalor.camera.next.hardware

import android.util.Size
import android.util.SizeF
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.close
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.MutableSize
import java.util.HashSet

abstract class AbstractCameraCore<TDevice, TCameraInfo: CameraInfo> : DispatcherBaseObject(), CameraCore {

    // Constants
    /**
     * List of Dispatcher.Frame registered to wait for stopping preview.
     */
    private val EXTRA_STOP_PREVIEW_WAITING_DISPATCHER_FRAMES: Camera.ExtraKey<HashSet<Dispatcher.Frame>> = Camera.ExtraKey.create("AbstractCameraCore.StopPreviewWaitingDispatcherFrames", HashSet::class.java)

    // Private variables
    private var areStartingPreviewInterfacesCreated = false
    private val cameraInfo: TCameraInfo
    private var captureHandle: CaptureHandle? = null
    private var device: TDevice? = null
    @Volatile private var isFirstPreviewStarting: Boolean = false
    private var isPreparingStartingPreview: Boolean = false
    private var isPreviewReceived: Boolean = false
    @Volatile private var previewParams: Camera.PreviewParams? = null
    @Volatile private var previewState: OperationState
    private val updateCaptureStateOperation: UniqueDispatcherOperation
    private val updatePreviewFrameCBSupportingStateOperation: UniqueDispatcherOperation

    override val sensorOrientation: Int
        get() = this.cameraInfo.sensorOrientation

    override val sensorPhysicalSize: SizeF
        get() = this.cameraInfo.sensorPhysicalSize

    override val sensorSizeInPixels: Size
        get() = this.cameraInfo.sensorSizeInPixels

    @AccessOnDependencyThread
    private fun selectActiveSensorSize() {
        // check thread
        this.verifyAccess()

        // check state
        require(!this.isPreviewActive) { "Cannot invalidate when preview is active" }

        // select size by wrappers first, then by this core
        val size = MutableSize()
        // Wrappers get the first chance; NONE means no wrapper handled it and the core selects the
        // size itself.
        when (this.onSelectActiveSensorSizeByWrappers(size)) {
            OperationResult.NONE -> {
                if (this.onSelectActiveSensorSize(size) != OperationResult.SUCCEEDED) {
                    Log.e(TAG, "selectActiveSensorSize() - Failed to select active sensor size[$size]")
                    this.notifyError(Camera.Error.UNKNOWN)
                    return
                }
            }
            OperationResult.SUCCEEDED -> {}
            else -> {
                Log.e(TAG, "selectActiveSensorSize() - Failed to select active sensor size[$size] by wrappers")
                this.notifyError(Camera.Error.UNKNOWN)
                return
            }
        }

        // update property
        this.setReadOnly(Camera.PROP_ACTIVE_SENSOR_SIZE, size.toSize())
    }

    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        when {
            // Picture size and distortion correction mode affect stream configuration and are
            // locked while preview is active.
            key == Camera.PROP_REQUESTED_PICTURE_SIZE ->
                if (this.isPreviewActive)
                    throw IllegalStateException("Cannot change requested picture size when preview is active")

            key == Camera.PROP_DISTORTION_CORRECTION_MODE -> {
                if (this.isPreviewActive)
                    throw IllegalStateException("Cannot change distortion correction mode when preview is active")
                // Unsupported modes are rejected with false instead of being stored.
                if (!this.distortionCorrectionModes.contains(value as CameraInfo.DistortionCorrectionMode))
                    return false
                // A successful change of distortion mode changes the usable sensor area, so the
                // active sensor size is reselected.
                if (super.set(key, value)) {
                    this.invalidateActiveSensorSize()
                    return true
                }
                return false
            }
        }
        return super.set(key, value)
    }

    @AccessOnDependencyThread
    override fun <TValue> setReadOnly(key: PropertyKey<TValue>, value: TValue): Boolean {
        when {
            key == Camera.PROP_IS_PREVIEW_RECEIVED -> {
                val booleanValue = value as Boolean
                // Setting the same value reports no change and sends no notification.
                if (booleanValue == this.isPreviewReceived)
                    return false
                this.isPreviewReceived = booleanValue
                notifyPropertyChanged(Camera.PROP_IS_PREVIEW_RECEIVED, !booleanValue, booleanValue)
                return true
            }

            key == Camera.PROP_PREVIEW_STATE -> {
                @Suppress("UNCHECKED_CAST")
                val newState = value as OperationState
                if (newState == this.previewState)
                    return false
                val oldState = this.previewState
                this.previewState = newState
                // Wrappers see the state change before property listeners are notified.
                this.forEachWrapper(PreviewStateReceiver::class.java) { it.onPreviewStateChanged(oldState, newState); return@forEachWrapper true }
                notifyPropertyChanged(Camera.PROP_PREVIEW_STATE, oldState, newState)
                return true
            }
        }
        return super.setReadOnly(key, value)
    }

    @AccessOnDependencyThread
    override fun startPreview(params: Camera.PreviewParams): Boolean {
        // check thread
        this.verifyAccess()

        // check state
        if (this.isReleased)
            return false
        when (val state = this.get(Camera.PROP_PREVIEW_STATE)) {
            OperationState.READY -> {}
            // A repeated start with equal params is treated as success; different params while
            // starting or started are rejected.
            OperationState.STARTING, OperationState.STARTED -> {
                if (this.previewParams == params)
                    return true
                Log.e(TAG, "startPreview() - Cannot start preview with different parameters")
                return false
            }
            else -> {
                Log.w(TAG, "startPreview() - Preview state is $state")
                return false
            }
        }

        // update state
        this.setReadOnly(Camera.PROP_PREVIEW_SIZE, params.size)

        // create interfaces
        if (!this.areStartingPreviewInterfacesCreated) {
            this.areStartingPreviewInterfacesCreated = true
            this.createInterfaces(CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW)
        }

        // bind wrappers to ensure other preview wrappers exist
        this.bindWrappersImmediately()

        // report profiling data
        reportAccumulatedProfilingResult("StartPreview")

        // update state
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_PREVIEW_STATE, OperationState.STARTING)) {
            Log.e(TAG, "startPreview() - Interrupted")
            return false
        }

        // starting preview
        val newParams = Camera.PreviewParams(params)
        when (this.onPrepareStartingPreview(newParams)) {
            OperationResult.SUCCEEDED -> {
                // Completion is posted rather than called directly so that startPreview returns
                // and its STARTING checks finish before completePreparingStartingPreview runs.
                this.dispatcher.post(DispatcherPriority.SEND, newParams, OperationResult.SUCCEEDED, this::completePreparingStartingPreview)
                this.isPreparingStartingPreview = true
                this.previewParams = newParams
            }
            // The subclass completes preparation later by calling completePreparingStartingPreview
            // itself.
            OperationResult.IN_PROGRESS -> {
                this.isPreparingStartingPreview = true
                this.previewParams = newParams
            }
            else -> {
                Log.e(TAG, "startPreview() - Failed to prepare starting preview")
                // Resources are released with the caller's params, not the copied newParams.
                this.onReleasePreviewResources(params)
                this.setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.ERROR)
                this.previewParams = null
                return false
            }
        }
        // The STARTING state can be replaced during onPrepareStartingPreview or by listeners, for
        // example by a nested stopPreview; treat that as interruption and drop the prepared
        // params.
        if (this.get(Camera.PROP_PREVIEW_STATE) != OperationState.STARTING) {
            Log.e(TAG, "startPreview() - Interrupted")
            this.isPreparingStartingPreview = false
            this.previewParams = null
            return false
        }
        return true
    }

    @AccessOnDependencyThread
    protected fun stopCapturing(): Boolean {
        // check thread
        this.verifyAccess()

        // check capture handle
        val captureHandle = this.captureHandle ?: return false

        // check state
        val captureState = this.get(Camera.PROP_CAPTURE_STATE)
        // Only starting or capturing captures can be stopped; a stop already in progress counts as
        // success.
        when(captureState) {
            Camera.CaptureState.STARTING -> {
                if (captureHandle.isPreparing) {
                    Log.w(TAG, "stopCapturing() - Stop while preparing")
                } else {
                    Log.w(TAG, "stopCapturing() - Stop while starting")
                }
            }
            Camera.CaptureState.CAPTURING -> { Log.w(TAG, "stopCapturing()") }
            Camera.CaptureState.STOPPING -> return true
            else -> return false
        }
        // Cleared so a pending preparation step does not continue the capture after stopping
        // begins.
        captureHandle.isPreparing = false

        // cancel operation
        this.updateCaptureStateOperation.cancel()

        // update state
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.STOPPING)) {
            Log.w(TAG, "stopCapturing() - Interrupted")
            return false
        }

        // stop capturing
        val device = this.device
        if (device != null) {
            // The device call runs on the camera device thread; every result other than
            // IN_PROGRESS completes the stop, including exceptions.
            val stopCaptureFunc = {
                try {
                    Log.w(TAG, "stopCapturing() - Stop capturing")
                    when (this.onStopCapturing(device, captureHandle.params)) {
                        OperationResult.SUCCEEDED -> this.completeStoppingCapturing(captureHandle.params, OperationResult.SUCCEEDED)
                        OperationResult.IN_PROGRESS -> {}
                        else -> this.completeStoppingCapturing(captureHandle.params, OperationResult.FAILED)
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "stopCapturing() - Error occurred while stopping capturing", e)
                    this.completeStoppingCapturing(captureHandle.params, OperationResult.FAILED)
                }
            }
            // A post result of zero means the operation could not be queued.
            if (CameraDeviceThread.current().dispatcher.post(stopCaptureFunc) == 0L) {
                Log.e(TAG, "stopCapturing() - Failed to post to camera device thread")
                return false
            }
        } else {
            Log.e(TAG, "stopCapturing() - No camera device to stop capturing")
            // Without a device the stop still completes as failed, posted so the caller sees
            // STOPPING first.
            this.dispatcher.post(captureHandle.params, OperationResult.FAILED, this::completeStoppingCapturing)
        }

        return true
    }

    // Stop capturing by force, complete capture without waiting
    @AccessOnDependencyThread
    private fun stopCapturingForStoppingPreview() {
        // cancel operation
        this.updateCaptureStateOperation.cancel()

        // check capture handle
        val captureHandle = this.captureHandle ?: return

        // check device
        val device = this.device ?: return

        // stop capturing
        this.onStopCapturingForStoppingPreview(device, captureHandle.params)
        // Unlike stopCapturing, this completes the capture at once without waiting for the device,
        // so queued preparation and capture actions are dropped and the handle is cleared.
        Log.w(TAG, "stopCapturingForStoppingPreview()")
        this.dropCapturePreparationActions(captureHandle)
        this.dropCaptureActions(captureHandle)
        captureHandle.complete()
        this.captureHandle = null
        this.setReadOnly(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.UNAVAILABLE)
        this.onCaptureCompleted(captureHandle.params, OperationResult.FAILED)
    }

    @AccessOnDependencyThread
    override fun stopPreview(timeoutMillis: Long) {
        // check thread
        this.verifyAccess()

        // check state
        val needStopPreview = when (this.previewState) {
            OperationState.UNAVAILABLE, OperationState.PREPARING, OperationState.READY -> return
            OperationState.STOPPING -> false
            OperationState.ERROR, OperationState.STARTED -> true
            OperationState.STARTING -> {
                if (this.isPreparingStartingPreview) {
                    Log.w(TAG, "stopPreview() - Stop while preparing starting preview")
                    // Clearing this flag makes a late completePreparingStartingPreview ignore the
                    // prepared preview.
                    this.isPreparingStartingPreview = false
                } else
                    Log.w(TAG, "stopPreview() - Stop while starting preview")
                true
            }
        }

        this.bindWrappersImmediately()

        // stop capturing
        this.captureHandle?.let {
            if (it.isValid) {
                Log.w(TAG, "stopPreview() - Stop capturing")
                it.close()
            }
        }

        // reset state
        this.isFirstPreviewStarting = false

        // update state
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_PREVIEW_STATE, OperationState.STOPPING)) {
            Log.e(TAG, "stopPreview() - Interrupted")
            return
        }

        // update wrappers
        this.updatePreviewFrameCBSupportingStateOperation.cancel()
        this.updatePreviewFrameCBSupportingState()

        // get waiting frame list
        val previewParams = this.previewParams ?: run {
            Log.e(TAG, "stopPreview() - No preview parameters")
            return@run null
        }
        // Frames are kept in the preview params extras so that every stopPreview call waiting on
        // the same preview is released together when stopping completes.
        val waitingFrames: HashSet<Dispatcher.Frame>? =
            previewParams?.extras?.let {
                var frames = it[EXTRA_STOP_PREVIEW_WAITING_DISPATCHER_FRAMES]
                if (frames == null) {
                    frames = HashSet<Dispatcher.Frame>()
                    it[EXTRA_STOP_PREVIEW_WAITING_DISPATCHER_FRAMES] = frames
                }
                return@let frames }

        // get waiting frame
        val waitingFrame: Dispatcher.Frame? =
            if (timeoutMillis != 0L)
                waitingFrames?.let {
                    val frame = Dispatcher.Frame()
                    it.add(frame)
                    return@let frame }
            else
                null

        // release preview resources
        when (this.getCaptureState()) {
            Camera.CaptureState.UNAVAILABLE, Camera.CaptureState.PREPARING, Camera.CaptureState.READY -> this.continueStoppingPreview(needStopPreview)
            else -> {}
        }

        // wait for completion
        if (waitingFrame != null && waitingFrames != null && waitingFrames.contains(waitingFrame)) {
            Log.w(TAG, "stopPreview() - Waiting for completion, timeout: $timeoutMillis ms")
            if (timeoutMillis > 0)
                this.dispatcher.post(timeoutMillis) {
                    if (!waitingFrame.isPopped) {
                        Log.w(TAG, "stopPreview() - Timeout waiting for stopping preview")
                        waitingFrame.pop()
                    }
                }
            // Nested dispatcher frame blocks this thread until completeStoppingPreview pops it or
            // the timeout callback does; a negative timeout therefore waits with no limit.
            waitingFrame.push()
            Log.w(TAG, "stopPreview() - Complete waiting")
        }
    }


    // To string
    override fun toString(): String = "{${this.javaClass.simpleName}:${this.id}}"
}
