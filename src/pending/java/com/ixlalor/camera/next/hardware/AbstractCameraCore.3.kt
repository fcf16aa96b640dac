package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isInvalid
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation

abstract class AbstractCameraCore<TDevice, TCameraInfo : CameraInfo> : DispatcherBaseObject(), CameraCore {

    // Handle for capturing action
    private inner class CaptureActionHandle : Handle {

        // Constructor
        constructor(actionName: String) : super("CaptureAction-" + actionName) {
            this.actionName = actionName
        }

        // Name of capture action
        val actionName: String

        // Complete
        fun complete() {
            // closeDirectly still calls onClose, which removes this handle from the capture and
            // may finish capturing.
            this.closeDirectly()
        }

        // Called before closing
        override fun onClose(flags: Int) {
            // Closing with FLAG_FAILED set fails the whole capture.
            this@AbstractCameraCore.completeCaptureAction(this, flags)
        }
    }

    // Handle for capture preparation action
    private inner class CapturePreparationActionHandle : Handle {

        // Constructor
        constructor(actionName: String) : super("CapturePreparationAction-" + actionName) {
            this.actionName = actionName
        }

        // Name of action
        val actionName: String

        // Complete
        fun complete() {
            this.closeDirectly()
        }

        // Called before closing
        override fun onClose(flags: Int) {
            // Closing with FLAG_FAILED set fails the whole preparation phase.
            this@AbstractCameraCore.completeCapturePreparationAction(this, flags)
        }
    }

    // Complete capture action
    @AccessOnDependencyThread
    private fun completeCaptureAction(handle: CaptureActionHandle, flags: Int) {
        this.verifyAccess()
        // With no current capture, late action completions are dropped.
        val captureHandle = this.captureHandle ?: return
        val actionHandles = captureHandle.captureActionHandles
        // A handle already removed, or one that belongs to an earlier capture, is ignored, so
        // closing a handle twice never completes a capture twice.
        if (!actionHandles.remove(handle))
            return
        if ((flags and CameraCore.FLAG_FAILED) != 0) { // Failed
            Log.e(TAG, "completeCaptureAction() - \'${handle.actionName}\' failed, ${actionHandles.size} remains")
            // Any single failed action ends the whole capture at once, even while other actions
            // are still pending.
            this.dispatcher.post(captureHandle, OperationResult.FAILED, this::completeCapturing)
        } else { // Succeeded
            Log.d(TAG, "completeCaptureAction() - \'${handle.actionName}\' completed, ${actionHandles.size} remains")
            // Capturing completes only when the last outstanding action succeeds; earlier
            // successes just shrink the set.
            if (!actionHandles.isEmpty()) // Still has capture actions
                return

            // Complete capturing
            this.dispatcher.post(captureHandle, OperationResult.SUCCEEDED, this::completeCapturing)
        }
    }

    // Complete capture preparation action
    @AccessOnDependencyThread
    private fun completeCapturePreparationAction(handle: CapturePreparationActionHandle, flags: Int) {
        this.verifyAccess()
        // With no current capture, late preparation completions are dropped.
        val captureHandle = this.captureHandle ?: return
        val actionHandles = captureHandle.capturePreparationActionHandles
        // A handle that is not in the current preparation set is ignored, so a duplicate close
        // never posts a second completion.
        if (!actionHandles.remove(handle))
            return
        if ((flags and CameraCore.FLAG_FAILED) != 0) { // Failed
            Log.e(TAG, "completeCapturePreparationAction() - \'${handle.actionName}\' failed, ${actionHandles.size} remains")
            this.dispatcher.post(captureHandle, OperationResult.FAILED, this::completePreparingCapturing)
        } else { // Succeeded
            Log.d(TAG, "completeCapturePreparationAction() - \'${handle.actionName}\' completed, ${actionHandles.size} remains")
            // Preparation completes only after every preparation action has succeeded.
            if (!actionHandles.isEmpty()) // Still has capture preparation actions
                return

            // Complete preparing capturing
            this.dispatcher.post(DispatcherPriority.SEND, captureHandle, OperationResult.SUCCEEDED, this::completePreparingCapturing)
        }
    }

    // Complete capturing capture
    @AccessOnDependencyThread
    private fun completeCapturing(captureHandle: CaptureHandle, result: OperationResult) {
        // check capture handle
        if (this.captureHandle != captureHandle) {
            Log.e(TAG, "completeCapturing() - Invalid capture handle")
            return
        }

        // check capture state
        val captureState: Camera.CaptureState? = this.get(Camera.PROP_CAPTURE_STATE)
        when (captureState) {
            Camera.CaptureState.STARTING -> if (captureHandle.isPreparing)  // Preparing for capture
                Log.w(TAG, "completeCapturing() - Complete while preparing")
            else
                Log.w(TAG, "completeCapturing() - Complete while starting")
            Camera.CaptureState.CAPTURING -> Log.v(TAG, "completeCapturing()")
            // STOPPING is already the target state, so it falls through without logging. Any other
            // state, such as idle, means the capture already ended, so it returns.
            Camera.CaptureState.STOPPING -> {}
            else -> return
        }

        // drop capture preparation actions
        this.dropCapturePreparationActions(captureHandle)

        // drop capture actions
        this.dropCaptureActions(captureHandle)

        // update state
        captureHandle.isPreparing = false
        // The state is set to STOPPING before onCaptureCompleted runs. If a listener changes it
        // while it is being set, the capture is treated as interrupted and completion is not
        // reported.
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.STOPPING)) {
            // interrupted
            Log.w(TAG, "completeCapturing() - Interrupted")
            return
        }

        // notify capture completion
        this.onCaptureCompleted(captureHandle.params, result)

        // update capture state
        this.updateCaptureStateOperation.cancel()
        this.updateCaptureState()
    }

    // Complete closing device
    @ThreadSafe
    fun completeClosingDevice(device: TDevice) {
        // On the dependency thread the close is handled synchronously; from any other thread it is
        // posted with SEND priority.
        if (this.isDependencyThread) {
            this.onDeviceCloseCompleted(device)
        } else {
            this.dispatcher.post(DispatcherPriority.SEND, device, this::onDeviceCloseCompleted)
        }
    }

    // Complete opening device
    @ThreadSafe
    protected fun completeOpeningDevice(device: TDevice, error: Camera.Error? = null) {
        // Same threading rule as closing. A null error means the device opened successfully.
        if (this.isDependencyThread) {
            onDeviceOpenCompleted(device, error)
        } else {
            this.dispatcher.post(DispatcherPriority.SEND, device, error, this::onDeviceOpenCompleted)
        }
    }

    // Complete preparing capturing
    @AccessOnDependencyThread
    private fun completePreparingCapturing(captureHandle: CaptureHandle, result: OperationResult) {
        this.verifyAccess()

        // check capture state
        if (this.get(Camera.PROP_CAPTURE_STATE) != Camera.CaptureState.STARTING) {
            Log.w(TAG, "completePreparingCapturing() - Capture state is ${this.get(Camera.PROP_CAPTURE_STATE)}")
            return
        }

        // check capture handle
        if (this.captureHandle != captureHandle) {
            Log.e(TAG, "completePreparingCapturing() - Not current capture")
            return
        }

        // check preparation state
        if (!captureHandle.isPreparing) {
            Log.w(TAG, "completePreparingCapturing() - Not preparing")
            return
        }

        // update state
        captureHandle.isPreparing = false

        // check result
        if (result != OperationResult.SUCCEEDED) { // Preparing failed
            Log.e(TAG, "completePreparingCapturing() - Failed to prepare")
            this.onReleaseCaptureResources(captureHandle.params)
            this.updateCaptureStateOperation.invoke()
            return
        }

        // perform action after preparation
        if (this.onCapturePrepared(captureHandle.params) != OperationResult.SUCCEEDED) {
            Log.e(TAG, "completePreparingCapturing() - Failed to perform action after preparation")
            this.onReleaseCaptureResources(captureHandle.params)
            this.updateCaptureStateOperation.invoke()
            return
        }

        // perform capture action
        val device = this.device
        val handle = this.performCaptureAction("Capture")
        if (handle.isInvalid) {
            Log.e(TAG, "completePreparingCapturing() - Failed to perform capture action")
            this.dispatcher.post(captureHandle, OperationResult.FAILED, this::completeCapturing)
        } else if (device == null) {
            Log.e(TAG, "completePreparingCapturing() - No camera device")
            this.dispatcher.post(captureHandle, OperationResult.FAILED, this::completeCapturing)
        } else {
            // A return value of 0 means the post failed. Only a successful post moves the state to
            // CAPTURING, after any pending state update is cancelled so it cannot overwrite
            // CAPTURING.
            if (CameraDeviceThread.current().dispatcher.post(this.completePreparingCapturingRunnable(handle, device, captureHandle)) != 0L) {
                this.updateCaptureStateOperation.cancel()
                this.setReadOnly(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.CAPTURING)
            } else {
                Log.e(TAG, "completePreparingCapturing() - Failed to post to camera device thread")
                this.dispatcher.post(captureHandle, OperationResult.FAILED, this::completeCapturing)
            }
        }
    }

    // Complete preparing starting preview
    @AccessOnDependencyThread
    protected fun completePreparingStartingPreview(params: Camera.PreviewParams, result: OperationResult) {
        this.verifyAccess()

        // check preview state
        if (this.get(Camera.PROP_PREVIEW_STATE) != OperationState.STARTING) {
            Log.w(TAG, "completePreparingStartingPreview() - Preview state is ${this.get(Camera.PROP_PREVIEW_STATE)}")
            return
        }

        // check preparation state
        if (!this.isPreparingStartingPreview) {
            Log.w(TAG, "completePreparingStartingPreview() - Not preparing")
            return
        }

        // update state
        this.isPreparingStartingPreview = false

        // check result
        if (result != OperationResult.SUCCEEDED) {
            Log.e(TAG, "completePreparingStartingPreview() - Failed to prepare starting preview")
            this.onReleasePreviewResources(params)
            // After a failed preparation, the preview parameters are forgotten and the preview
            // state becomes ERROR.
            this.previewParams = null
            this.setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.ERROR)
            return
        }

        // start previewing on device thread
        val device = this.device
        if (device != null) {
            if (CameraDeviceThread.current().dispatcher.post(this.completePreparingStartingPreviewRunnable(device, params)) != 0L) {
                this.updateCaptureStateOperation.schedule()
            } else {
                Log.e(TAG, "completePreparingStartingPreview() - Failed to post to device thread")
                this.completeStartingPreview(params, OperationResult.FAILED)
            }
        } else {
            Log.e(TAG, "completePreparingStartingPreview() - No camera device")
            this.completeStartingPreview(params, OperationResult.FAILED)
        }
    }

    private var captureHandle: CaptureHandle? = null
    private var device: TDevice? = null
    private var isPreparingStartingPreview:Boolean = false
    /**
     * This field is volatile because it may be read from threads other than the dependency thread.
     */
    @Volatile
    private var previewParams: Camera.PreviewParams? = null

    private val updateCaptureStateOperation: UniqueDispatcherOperation

}
