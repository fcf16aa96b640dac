package com.ixlalor.camera.next.hardware

import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.shareOwnershipOrNull
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

/**
 * Abstract class for [CameraCore] implementation.
 */
internal abstract class AbstractCameraCore<TDevice, TCameraInfo : CameraInfo> : DispatcherBaseObject(), CameraCore {

    private inner class AccessTokenHandle(val internalHandle: Handle, val callback: (Handle, String, Boolean)->Unit) : Handle("CameraAccessToken"), (Handle?, String?, Boolean)->Unit {

        // Called when internal token is released.
        override fun invoke(p1: Handle?, p2: String?, p3: Boolean) {
            // The release is only acted on if verifyAccessAndRun reports that it ran
            // releaseAccess. A false result stops the callback and close from running here.
            if (!verifyAccessAndRun(p1, p2, p3, this::releaseAccess))
                return
            Log.v(TAG, "onAccessTokenHandleReleased() - ID : ", id)
            invokeCallback(false)
            close()
        }

        // Called when access token handle is released.
        override fun onClose(flags: Int) {
            verifyAccessAndRun(this::closeAccessToken)
        }

        // Release this access token.
        private fun closeAccessToken() {
            // Closing a handle that is not the active token must not close the internal token
            // owned by the active one.
            if (this != activeAccessTokenHandle)
                return
            if (internalHandle != null) {
                Log.v(TAG, "closeAccessToken() - Close internal access token : ", internalHandle)
                Handle.close(internalHandle)
            }
        }

        // Invoke callback.
        private fun invokeCallback(result: Boolean) {
            // Callback errors are logged and swallowed so that close() still runs after a failing
            // callback.
            try {
                callback(this, id, result)
            } catch (ex: Throwable) {
                Log.e(TAG, "invokeCallback() - Error while invoking callback", ex)
            }
        }

        // Release access token handle.
        private fun releaseAccess(handle: Handle?, id: String?, releasedBySelf: Boolean) {
            // A stale handle must not clear the token of a newer holder.
            if (this != activeAccessTokenHandle)
                return
            Log.v(TAG, "releaseAccess() - Handle : ", handle, ", ID : ", id, ", rel by self", releasedBySelf)
            activeAccessTokenHandle = null
        }
    }

    @AccessOnDependencyThread
    private inner class CaptureHandle(val params: Camera.CaptureParams) : Handle("CameraCapture") {
        override fun onClose(flags: Int) {
            // Closing the handle counts as cancellation of the capture.
            verifyAccessAndRun { completeCapturing(this, OperationResult.CANCELLED) }
        }
    }

    private inner class PreviewFrameCallbackHandle(val params: Camera.PreviewFrameCallbackParams, val callback: (Camera, Image)->Unit) : Handle("PreviewFrameCallback") {
        override fun onClose(flags: Int) {
            verifyAccessAndRun {
                // remove from registered handles
                val handles = previewFrameCallbackHandles[params.format] ?: return@verifyAccessAndRun
                // When the last callback for a format is removed, its list is dropped, so an empty
                // map means no callbacks are registered.
                handles.remove(this@PreviewFrameCallbackHandle)
                if (handles.isEmpty())
                    previewFrameCallbackHandles.remove(params.format)
            }
        }
    }

    private inner class PreviewFrameCallbackDisablingHandle : Handle("PreviewFrameCallbackDisabling") {
        override fun onClose(flags: Int) {
            verifyAccessAndRun {
                previewFrameCallbackDisablingHandles.remove(this@PreviewFrameCallbackDisablingHandle)
            }
        }

    }

    /**
     * Snapshot of per-unit camera information.
     */
    private val cameraInfo: TCameraInfo


    /**
     * At most one access token is active at a time. onAccessTokenAcquired rejects any second token
     * while this is set.
     */
    private var activeAccessTokenHandle: AccessTokenHandle? = null

    /**
     * Handle of ongoing capturing operation.
     */
    private var captureHandle: CaptureHandle? = null


    private var supportedPictureSizes: Set<Size>? = null

    private val supportedPreviewSizes = HashMap<Int?, Set<Size>>()

    // Preview frame callback handles.
    private val previewFrameCallbackHandles = ConcurrentHashMap<Int, MutableList<PreviewFrameCallbackHandle>>()

    private val previewFrameCallbackDisablingHandles = HashSet<PreviewFrameCallbackDisablingHandle>()

    private val selectActiveSensorSizeOperation: UniqueDispatcherOperation
    private val updatePreviewStateOperation: UniqueDispatcherOperation

    /**
     * Parameters of current preview operation.
     */
    @Volatile
    private var previewParams: Camera.PreviewParams? = null


    final override val hardwareCount: Int
        get() = this.cameraInfo.hardwareCount

    final override val id: String
        get() = this.cameraInfo.id

    final override val isSpecialModeOnly: Boolean
        get() = this.cameraInfo.isSpecialModeOnly

    final override val lensCount: Int?
        get() = this.cameraInfo.lensCount

    final override val lensFacing: CameraInfo.LensFacing
        get() = this.cameraInfo.lensFacing

    final override val lensType: CameraInfo.LensType
        get() = this.cameraInfo.lensType

    @AccessOnDependencyThread
    override fun getPreviewSizes(targetFrameRate: Double): Set<Size> {
        verifyAccess()
        if (isReleased)
            return emptySet()

        // The cache key is the frame rate times 100, rounded, so 29.97 and 29.970001 both map to
        // 2997. NaN maps to the null key.
        val frameRateInt = (if (targetFrameRate.isNaN()) null else (targetFrameRate * 100).roundToInt())
        // Results are cached per frame rate, including empty sets from failed selection, so a
        // failure is not retried until invalidatePreviewSizes() clears the cache.
        return supportedPreviewSizes[frameRateInt] ?: run {
            var result: Set<Size>
            val supportedSizes = HashSet<Size>()
            bindWrappersImmediately()
            if (onSelectPreviewSizes(targetFrameRate, supportedSizes) != OperationResult.SUCCEEDED) {
                Log.e(TAG, "getPreviewSizes() - Failed to select preview sizes")
                result = emptySet()
            } else if (onSelectPreviewSizesByWrappers(targetFrameRate, supportedSizes) == OperationResult.FAILED) {
                Log.e(TAG, "getPreviewSizes() - Failed to select preview sizes by wrapper")
                result = emptySet()
            } else {
                Log.v(TAG, "getPreviewSizes() - Frame rate: $targetFrameRate, sizes: $supportedSizes")
                // Copied so later changes to the working set cannot alter the cached result.
                result = supportedSizes.toSet()
            }
            supportedPreviewSizes[frameRateInt] = result
            result
        }
    }

    protected val hasPreviewFrameCallbacks: Boolean
        get() = !this.previewFrameCallbackHandles.isEmpty()

    override fun hashCode(): Int {
        return this.id.hashCode()
    }

    @AccessOnDependencyThread
    override fun invalidateActiveSensorSize() {
        // check state
        this.verifyAccess()
        // This is rejected while preview runs. Otherwise the scheduled sensor-size selection would
        // change the sensor under an active preview.
        if (this.isPreviewActive)
            throw IllegalArgumentException("Cannot invalidate when preview is active")

        // SEND priority runs ahead of normally queued work on the dependency thread.
        this.selectActiveSensorSizeOperation.schedule(DispatcherPriority.SEND)
    }

    @AccessOnDependencyThread
    override fun invalidatePictureSizes() {
        this.verifyAccess()
        // The event is raised only when a cached value is actually discarded, so repeated calls
        // raise no extra events.
        if (this.supportedPictureSizes != null) {
            Log.d(TAG, "invalidatePictureSizes()")
            this.supportedPictureSizes = null
            raise(Camera.EVENT_PICTURE_SIZES_INVALIDATED, EventArgs.EMPTY)
        }
    }

    @AccessOnDependencyThread
    override fun invalidatePreviewSizes() {
        this.verifyAccess()
        if (!this.supportedPreviewSizes.isEmpty()) {
            Log.d(TAG, "invalidatePreviewSizes()")
            this.supportedPreviewSizes.clear()
            this.raise(Camera.EVENT_PREVIEW_SIZES_INVALIDATED, EventArgs.EMPTY)
        }
    }

    @ThreadSafe
    protected fun invalidatePreviewState(priority: DispatcherPriority = DispatcherPriority.SEND) {
        this.updatePreviewStateOperation.schedule(priority)
    }

    override fun isAccessTokenAcquired(handle: Handle): Boolean {
        return this.activeAccessTokenHandle === handle
    }

    @ThreadSafe
    final override fun isCurrentCaptureParams(params: Camera.CaptureParams?): Boolean {
        if (params != null) {
            val captureHandle = this.captureHandle;
            // Identity comparison: only the exact params object of the ongoing capture counts, not
            // an equal copy.
            if (params === captureHandle?.params) {
                return true
            }
        }
        return false
    }

    @ThreadSafe
    final override fun isCurrentPreviewParams(params: Camera.PreviewParams?): Boolean {
        return (params != null && params === this.previewParams)
    }

    @Volatile
    protected var isFirstPreviewStarting = false
        private set

    protected val isPreviewFrameCallbackDisabled: Boolean
        get() = (this.previewFrameCallbackDisablingHandles.isNotEmpty() || CameraCore.FEATURE_ENABLE_PREVIEW_FRAME_CB_BY_DEFAULT.isFalse())

    @ThreadSafe
    protected fun notifyCaptureError(params: Camera.CaptureParams, error: Camera.CaptureError) {
        // change to dependency thread
        if (!this.isDependencyThread) {
            // Re-posted to the dependency thread, where the capture params are checked again,
            // since a capture may have finished in between.
            this.dispatcher.post(params, error, this::notifyCaptureError)
            return
        }

        // check parameters
        if (!this.isCurrentCaptureParams(params))
            return

        // report error
        this.setReadOnly(Camera.PROP_CAPTURE_ERROR, error);
    }

    @ThreadSafe
    fun notifyError(error: Camera.Error) {
        // report error on dependency thread
        val r: () -> Unit = {
            this.setReadOnly(Camera.PROP_ERROR, error)
        }
        if (this.isDependencyThread) {
            r()
            return
        }
        // A post result of 0 means the error was not queued and will not be reported.
        if (this.dispatcher.post(DispatcherPriority.SEND, r) == 0L)
            Log.e(TAG, "notifyError() - Failed to post to dependency thread")
    }

    @ThreadSafe
    protected fun notifyPreviewFrameCallback(params: Camera.PreviewParams, frame: Image) {
        // get frame on Camera thread
        if (!this.isDependencyThread) {
            // Only a frame whose ownership can be shared is handed across threads; if sharing
            // fails the frame is dropped, since the caller keeps and releases the original once
            // this returns.
            val frameOnCameraThread = frame.shareOwnershipOrNull() ?: return  // OK to ignore async frame
            // A post result of 0 means the dispatcher did not queue the call, so the shared copy
            // is released here; otherwise the dependency-thread overload releases it because
            // releaseFrame is true.
            if (this.dispatcher.post(params, frameOnCameraThread, true, this::notifyPreviewFrameCallback) == 0L) {
                frameOnCameraThread.release();
            }
            return
        }
        this.notifyPreviewFrameCallback(params, frame, false)
    }

    @AccessOnDependencyThread
    private fun notifyPreviewFrameCallback(params: Camera.PreviewParams, frame: Image, releaseFrame: Boolean) {
        try {
            // check parameters
            if (!this.isCurrentPreviewParams(params)) {
                Log.w(TAG, "notifyPreviewFrameCallback() - Not current preview params, skip")
                return
            }

            // check preview state
            if (!this.isPreviewActive)
                return

            // update state
            this.setReadOnly(Camera.PROP_IS_PREVIEW_RECEIVED, true)
            if (CameraCore.FEATURE_DISABLE_CALLING_PREVIEW_FRAME_CALLBACKS.isTrue)
                return

            // check state
            if (this.get(Camera.PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED) == false)
                return

            // call callbacks
            (this.previewFrameCallbackHandles[frame.format] ?: return).forEach { handle ->
                if (handle.isValid)
                    handle.callback(this, frame)
            }
        } finally {
            // Only frames that were shared for a cross-thread post are released here; frames
            // passed in directly on the dependency thread stay owned by the caller.
            if (releaseFrame)
                frame.release()
        }
    }

    @ThreadSafe
    protected fun notifyPreviewFrameCallback(handle: Handle, frame: Image) {
        // check handle
        if (handle !is PreviewFrameCallbackHandle)
            return
        if (handle.isInvalid)
            return

        // get frame on Camera thread
        if (!this.isDependencyThread) {
            // Same as the preview-params overload: the shared frame belongs to the posted call,
            // and a frame that cannot be shared is skipped.
            val frameOnCameraThread = (frame.shareOwnershipOrNull() ?: return) // OK to ignore async frame
            if (this.dispatcher.post(handle, frameOnCameraThread, true, this::notifyPreviewFrameCallback) == 0L)
                frameOnCameraThread.release()
            return
        }
        this.notifyPreviewFrameCallback(handle, frame, false)
    }

    @AccessOnDependencyThread
    private fun notifyPreviewFrameCallback(handle: PreviewFrameCallbackHandle, frame: Image, releaseFrame: Boolean) {
        try {
            // check preview state
            if (!this.isPreviewActive)
                return

            // check state
            if (CameraCore.FEATURE_DISABLE_CALLING_PREVIEW_FRAME_CALLBACKS.isTrue)
                return

            // check state
            if (this.get(Camera.PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED) == false)
                return

            // call callback
            handle.callback(this, frame)
        } finally {
            if (releaseFrame)
                frame.release()
        }
    }

    private fun onAccessTokenAcquired(handle: AccessTokenHandle, acquired: Boolean) {
        // check state
        if (this.isReleased) {
            Log.w(TAG, "onAccessTokenAcquired() - Camera has been released")
            Handle.close(handle.internalHandle)
            handle.callback(handle, this.id,false)
            return
        }
        // A second acquisition is refused and its internal token closed. The caller gets false
        // rather than an exception.
        if (this.activeAccessTokenHandle != null) {
            Log.e(TAG, "onAccessTokenAcquired() - Conflict with current handle : ${this.activeAccessTokenHandle}")
            Handle.close(handle.internalHandle)
            handle.callback(handle, this.id,false)
            return
        }

        // save current handle
        Log.v(TAG, "onAccessTokenAcquired() - Handle : $handle, acquired : $acquired")
        // Only a granted token becomes active, but the callback is invoked whether or not the
        // token was acquired.
        if (acquired)
            this.activeAccessTokenHandle = handle

        // report result
        handle.callback(handle, this.id, acquired)
    }

    @AccessOnDependencyThread
    protected open fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        Log.w(TAG, "onCaptureCompleted()")

        // update property
        if (this.get(Camera.PROP_PREVIEW_STATE) == OperationState.STARTED)
            this.setReadOnly(Camera.PROP_SHUTTER_STATE, Camera.ShutterState.PREVIEWING)
        // UNKNOWN is set only when no specific error was reported earlier, so a real error code is
        // never overwritten.
        if (result == OperationResult.FAILED && this.get(Camera.PROP_CAPTURE_ERROR) == Camera.CaptureError.NONE)
            this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.UNKNOWN)

        // release resources
        this.onReleaseCaptureResources(params)
    }

    @AccessOnDependencyThread
    protected open fun onCaptureFailed(params: Camera.CaptureParams) {
        if (this.get(Camera.PROP_CAPTURE_ERROR) == Camera.CaptureError.NONE)
            this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.UNKNOWN)
    }

    @AccessOnDependencyThread
    protected open fun onCapturePrepared(params: Camera.CaptureParams): OperationResult? {
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    protected open fun onCaptureStarted(params: Camera.CaptureParams) {}

    @AccessOnDependencyThread
    fun onCaptureStartCompleted(params: Camera.CaptureParams?, result: OperationResult?) {
        val captureHandle = this.captureHandle;
        if (captureHandle == null) {
            return;
        }

        // check parameters
        if (captureHandle.params !== params) {
            return;
        }

        // notify starting
        if (result == OperationResult.SUCCEEDED) {
            onCaptureStarted(params)
        } else {
            onCaptureFailed(params)
            // Completion is posted rather than called directly so that it runs after
            // onCaptureFailed and the current call have returned.
            this.dispatcher.post(DispatcherPriority.SEND, captureHandle, OperationResult.FAILED, this::completeCapturing)
        }
    }
}
