package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.wrappers.CameraStateReceiver
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.MutableSize
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Abstract camera core.
 */
abstract class AbstractCameraCore<TDevice : Any, TCameraInfo : CameraInfo> : DispatcherBaseObject(), CameraCore {

    companion object {
        // Extra keys
        private val EXTRA_STOP_PREVIEW_WAITING_DISPATCHER_FRAMES: Camera.ExtraKey<HashSet<Dispatcher.Frame>> =
                Camera.ExtraKey.create("AbstractCameraCore.StopPreviewWaitingDispatcherFrames", HashSet::class.java)
    }

    private val bindingWrappers: HashMap<Any, CameraWrapper<*>>
    private var captureHandle: CaptureHandle? = null // Accessed in DispatcherThread
    private var device: TDevice? = null
    private var isStoppingPreview = false // Accessed in DispatcherThread
    @Volatile
    private var previewParams: Camera.PreviewParams? = null
    @Volatile
    private var previewState: OperationState
    private var previewStateWhenClosing: OperationState
    private val wrapperTable: ConcurrentHashMap<Any, CameraWrapper<*>>

    // Private operations.
    private val bindWrappersOperation: UniqueDispatcherOperation
    private val updateCaptureStateOperation: UniqueDispatcherOperation
    private val updatePreviewFrameCBSupportingStateOperation: UniqueDispatcherOperation
    private val updatePreviewStateOperation: UniqueDispatcherOperation
    private val deviceOpeningEndCheckPoint: PerformanceCheckPoint
    @Volatile
    protected var isFirstPreviewStarting: Boolean = false
        private set
    private val previewStartingEndCheckPoint: PerformanceCheckPoint

    /**
     * Handle event of camera device close completed.
     */
    @AccessOnDependencyThread
    internal fun onDeviceCloseCompleted(device: TDevice?) {
        // A close completion can arrive after the state has left CLOSING, for example when a new
        // open has begun. It must then be ignored so that state is not overwritten.
        if ((this as Camera).state != Camera.State.CLOSING) { // Interrupted
            Log.w(TAG, "onDeviceCloseCompleted() - Current state is ${get(Camera.PROP_STATE)}")
            return
        }
        // A completion for a device other than the current one is stale. Clearing the field here
        // would drop the live device.
        if (this.device != device) {
            return
        }
        Log.w(TAG, "onDeviceCloseCompleted()")
        this.device = null
        onDeviceClosed()
        forEachWrapper<CameraStateReceiver> {
            it.onDeviceClosed()
            true
        }
    }

    /**
     * Handle event of camera device closed.
     */
    @AccessOnDependencyThread
    protected open fun onDeviceClosed() {
        // preview
        val oldPreviewParams = previewParams
        // The preview state captured when closing decides the cleanup. A preview that was running,
        // stopping or failed goes through the full stop path. Otherwise only its resources are
        // released.
        when (previewStateWhenClosing) {
            OperationState.STARTED,
            OperationState.STOPPING,
            OperationState.ERROR -> oldPreviewParams?.let { onPreviewStopped(it) }
            else -> oldPreviewParams?.let { onReleasePreviewResources(it) }
        }

        // update state
        setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.NONE)
        // Preview state is reset before the camera state becomes CLOSED, so CLOSED listeners never
        // see a live preview state.
        setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.UNAVAILABLE)
        setReadOnly(Camera.PROP_STATE, Camera.State.CLOSED)
        // Cleared last because the stop and release handlers above still read the old parameters
        // through their argument.
        previewParams = null
    }

    /**
     * Handle event of error of camera device.
     */
    @AccessOnDependencyThread
    protected open fun onDeviceError(error: Camera.Error) {
        // update state
        setReadOnly(Camera.PROP_ERROR, error)
        setReadOnly(Camera.PROP_STATE, Camera.State.ERROR)
    }

    /**
     * Handle event of camera device open completed.
     */
    @AccessOnDependencyThread
    private fun onDeviceOpenCompleted(device: TDevice?, error: Camera.Error? = null) {

        // check performance
        if (Camera.FEATURE_PROFILE_OPEN_CAMERA.isTrue) {
            deviceOpeningEndCheckPoint.check { logDuration(TAG, deviceOpeningStartCheckPoint) }
        }
        else if (Camera.FEATURE_PROFILE_START_PREVIEW.isTrue) {
            deviceOpeningEndCheckPoint.check()
        }

        // check current state
        val curState = get(Camera.PROP_STATE)
        // The open was interrupted, so the device that was just opened must not be kept. It is
        // closed instead.
        if (curState != Camera.State.OPENING) { // Interrupted
            Log.w(TAG, "onDeviceOpenCompleted() - Current state is $curState")
            // close device
            when (curState) {
                Camera.State.CLOSING -> {
                    if (device != null) {
                        // The device is closed on the camera device thread. The close completion
                        // is then posted back to this object's dispatcher, because
                        // onDeviceCloseCompleted must run on the dependency thread.
                        CameraDeviceThread.current().dispatcher.post {
                            closeDeviceSafely(device)
                            dispatcher.post(null, ::onDeviceCloseCompleted)
                        }
                    }
                    else {
                        Log.w(TAG, "onDeviceOpenCompleted() - No camera device to close")
                        // Without a device there is nothing to close. Completing the close
                        // directly still moves the state out of CLOSING.
                        onDeviceCloseCompleted(null)
                    }
                }
                else -> {
                    if (device != null)
                        // In any other interrupted state the device is closed, but no close
                        // completion is reported.
                        CameraDeviceThread.current().dispatcher.post(device, ::closeDeviceSafely)
                }
            }
            return
        }
        if (device != null) {
            Log.w(TAG, "onDeviceOpenCompleted()")
            this.device = device
            onDeviceOpened()
        }
        else {
            Log.e(TAG, "onDeviceOpenCompleted() - Failed to open device")
            onDeviceOpenFailed(error)
        }
    }

    /**
     * Handle event of camera device opened.
     */
    @AccessOnDependencyThread
    protected open fun onDeviceOpened() {

        // update state
        if (!setReadOnlyAndCheckFinalValue(Camera.PROP_STATE, Camera.State.OPENED)) {
            Log.w(TAG, "onDeviceOpened() - Interrupted")
            return
        }

        // This flag lets preview start profiling also log the total time from device opening.
        isFirstPreviewStarting = true

        // notify wrappers
        forEachWrapper<CameraStateReceiver> {
            // The lambda returns true to keep iterating over all wrappers.
            it.onDeviceOpened()
            true
        }

        // update state
        invalidatePreviewState()
    }

    /**
     * Handle event of camera device open failure.
     */
    @AccessOnDependencyThread
    protected open fun onDeviceOpenFailed(error: Camera.Error? = null) {

        // notify
        forEachWrapper<CameraStateReceiver> {
            // Wrappers are notified before the state turns to ERROR.
            it.onDeviceOpenFailed()
            true
        }

        // update state
        setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.UNAVAILABLE)
        if (error != null) {
            setReadOnly(Camera.PROP_ERROR, error)
        }
        setReadOnly(Camera.PROP_STATE, Camera.State.ERROR)
    }

    /**
     * Handle event of preview start completed.
     */
    @AccessOnDependencyThread
    private fun onPreviewStartCompleted(params: Camera.PreviewParams, result: OperationResult) {

        // check current state
        if (get(Camera.PROP_PREVIEW_STATE) !== OperationState.STARTING) {
            // A late result for a preview that was stopped or restarted is dropped.
            Log.w(TAG, "onPreviewStartCompleted() - Preview state is ${get(Camera.PROP_PREVIEW_STATE)}")
            return
        }

        // check performance
        if (Camera.FEATURE_PROFILE_START_PREVIEW.isTrue) {
            previewStartingEndCheckPoint.check {
                logDuration(TAG, previewStartingStartCheckPoint)
                if (isFirstPreviewStarting) {
                    logDuration(TAG, deviceOpeningStartCheckPoint)
                }
            }
        }

        // report result
        if (result == OperationResult.SUCCEEDED)
            onPreviewStarted(params)
        else
            onPreviewStartFailed(params)
    }

    /**
     * Handle event of camera preview started.
     */
    @AccessOnDependencyThread
    protected open fun onPreviewStarted(params: Camera.PreviewParams) {

        // check current state
        if (get(Camera.PROP_PREVIEW_STATE) !== OperationState.STARTING)
            return

        // The state is set explicitly below, so a pending re-evaluation is cancelled. Frame
        // callback support and capture state are refreshed synchronously at SEND priority.
        updatePreviewStateOperation.cancel()
        updatePreviewFrameCBSupportingStateOperation.schedule(DispatcherPriority.SEND)
        updateCaptureStateOperation.schedule(DispatcherPriority.SEND)

        // update state
        setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.STARTED)
        setReadOnly(Camera.PROP_SHUTTER_STATE, Camera.ShutterState.PREVIEWING)
    }

    /**
     * Handle event of preview start failure.
     */
    @AccessOnDependencyThread
    protected open fun onPreviewStartFailed(params: Camera.PreviewParams) {

        // check current state
        if (get(Camera.PROP_PREVIEW_STATE) !== OperationState.STARTING)
            return

        // Resources are released and the parameters cleared before the state becomes ERROR, so
        // observers of ERROR see no stale preview.
        onReleasePreviewResources(params)
        previewParams = null

        // update state
        updatePreviewStateOperation.cancel()
        setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.ERROR)
        updateCaptureStateOperation.schedule()
    }

    /**
     * Handle event of preview stop completed.
     */
    @AccessOnDependencyThread
    private fun onPreviewStopCompleted(params: Camera.PreviewParams) {

        // check current state
        if (get(Camera.PROP_PREVIEW_STATE) !== OperationState.STOPPING)
            return

        onPreviewStopped(params)
    }

    /**
     * Handle event of preview stop.
     */
    @AccessOnDependencyThread
    protected open fun onPreviewStopped(params: Camera.PreviewParams) {

        // check current state
        val curState = get(Camera.PROP_PREVIEW_STATE)
        when (curState) {
            // UNAVAILABLE is accepted because the device close path calls this after the preview
            // state has already been reset.
            OperationState.STOPPING,
            OperationState.UNAVAILABLE -> {
            }
            else -> return
        }

        onReleasePreviewResources(params)
        previewParams = null

        // update state
        setReadOnly(Camera.PROP_SHUTTER_STATE, Camera.ShutterState.CLOSED)
        // Pending updates are cancelled and run immediately, so capture and preview state reflect
        // the stopped preview at once.
        updateCaptureStateOperation.cancel()
        updateCaptureState()
        updatePreviewStateOperation.cancel()
        updatePreviewState()
        // updatePreviewState may already have moved the state. READY is applied only when the
        // state is still STOPPING.
        if (get(Camera.PROP_PREVIEW_STATE) === OperationState.STOPPING) {
            setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.READY)
        }
        setReadOnly(Camera.PROP_IS_PREVIEW_RECEIVED, false)
    }

    /**
     * Release all resources.
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        verifyAccess()

        // release binding wrappers
        if (!bindingWrappers.isEmpty()) {
            Log.w(TAG, "onRelease() - Release ${bindingWrappers.size} binding wrapper(s)")
            // Copied first because releasing a wrapper may change the map during iteration. One
            // failing wrapper does not stop the others from being released.
            val wrappers = bindingWrappers.values.toTypedArray()
            for (wrapper in wrappers) {
                try {
                    wrapper.release()
                }
                catch (ex: Throwable) {
                    Log.w(TAG, "onRelease() - Unhandled error occurred while releasing wrapper $wrapper", ex)
                }
            }
            // Pending binding is cancelled only after the wrappers are released, and the map is
            // cleared last.
            bindWrappersOperation.cancel()
            bindingWrappers.clear()
        }

        // release all wrappers
        if (!wrapperTable.isEmpty()) {
            Log.w(TAG, "onRelease() - Release ${wrapperTable.size} wrapper(s)")
            // Same copy-then-release pattern as above. Errors are logged and do not abort the
            // release.
            val wrappers = wrapperTable.values.toTypedArray()
            for (wrapper in wrappers) {
                try {
                    wrapper.release()
                }
                catch (ex: Throwable) {
                    Log.w(TAG, "onRelease() - Unhandled error occurred while releasing wrapper $wrapper", ex)
                }
            }
            wrapperTable.clear()
        }

        // call super
        super.onRelease()
    }

    /**
     * Release resources related to capture.
     */
    @AccessOnDependencyThread
    protected open fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        captureHandle = null
        // Stopping the preview may have been waiting for the capture to end, so the stop is
        // resumed here.
        if (previewState === OperationState.STOPPING) {
            dispatcher.post(DispatcherPriority.SEND) {
                // This is checked again when the posted block runs, because the preview state or
                // an active stop may have changed since it was posted.
                if (previewState !== OperationState.STOPPING || isStoppingPreview) {
                    return@post
                }
                Log.w(TAG, "onReleaseCaptureResources() - Continue stopping preview")
                continueStoppingPreview(true)
            }
        }
    }

    /**
     * Release resources related to preview.
     */
    @AccessOnDependencyThread
    protected open fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // Resetting this flag lets a later stop proceed.
        isStoppingPreview = false

        // Dispatcher frames that were waiting for the preview to stop are popped, so their waits
        // return once the resources are gone.
        val frames = params.extras.remove(EXTRA_STOP_PREVIEW_WAITING_DISPATCHER_FRAMES)
        if (frames != null) {
            Log.w(TAG, "onReleasePreviewResources() - Pop waiting frames")
            for (frame in frames)
                frame.pop()
        }
    }

    /**
     * Called to select active sensor size.
     */
    @AccessOnDependencyThread
    protected open fun onSelectActiveSensorSize(selectedSize: MutableSize): OperationResult {
        // The pre-correction sensor size is used only when distortion correction is supported and
        // set to OFF. Otherwise the regular sensor size applies.
        selectedSize.set(when {
            isDistortionCorrectionModeSupported(this) &&
                    this[Camera.PROP_DISTORTION_CORRECTION_MODE] == CameraInfo.DistortionCorrectionMode.OFF -> preCorrectionSensorSizeInPixels
            else -> sensorSizeInPixels
        })
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to select active sensor size by camera wrappers.
     * Only implementation of [SensorSizeSelector] will be notified.
     */
    @AccessOnDependencyThread
    protected open fun onSelectActiveSensorSizeByWrappers(selectedSize: MutableSize): OperationResult {
        // NONE means no wrapper made a selection, and callers may fall back to the default
        // selection.
        var result = OperationResult.NONE
        forEachWrapper<SensorSizeSelector<*>> {
            when (it.onSelectActiveSensorSize(selectedSize)) {
                // The first wrapper that succeeds ends the iteration. Later wrappers are not
                // asked.
                OperationResult.SUCCEEDED -> {
                    result = OperationResult.SUCCEEDED
                    Log.d(TAG, "onSelectActiveSensorSizeByWrappers() - Selected by $it")
                    false
                }
                // NONE means the wrapper declined, so the next wrapper is tried.
                OperationResult.NONE -> true
                else -> {
                    Log.e(TAG, "onSelectActiveSensorSizeByWrappers() - Failed by $it")
                    result = OperationResult.FAILED
                    false
                }
            }
        }
        return result
    }

}
