package com.ixlalor.camera.hardware.camera2

import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isReleased
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamUsage
import com.ixlalor.camera.next.hardware.getCaptureState
import com.ixlalor.camera.next.hardware.getPreviewState
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.SharedMemoryImage
import com.ixlalor.camera.previewprocessing.IPreviewProcessingService
import java.util.concurrent.ConcurrentLinkedDeque

open class OPCamera2CoreImpl (

    context: Context

) : Camera2CoreImpl(context), OPCameraCore {
    // Private classes.
    private class PictureProcessingCallback (

        // Public fields.
        @Volatile var camera: OPCamera2CoreImpl?

    ) : com.ixlalor.camera.pictureprocessing.PictureProcessingCallback() {

        // Public fields.
        @Volatile var captureParams : Camera.CaptureParams? = null
        @Volatile var previewParams : Camera.PreviewParams? = null


        // Called when capture parameters decision completed.
        override fun onCaptureParamsDecisionCompleted(id : String?, rawResult : Int, data : Bundle?, tag : Bundle?) {
            // convert processing status
            val result = if (rawResult == 0)
                OperationResult.SUCCEEDED
            else
                OperationResult.FAILED

            // Without both bundles the result cannot be handed on, so the callback is dropped,
            // even for a successful result.
            if (data == null || tag == null)
                return
            this.camera?.let {
                // Decisions that arrive before preview parameters are set are ignored.
                val previewParams = this.previewParams ?: return
                it.dispatcher.post(CaptureParamsDecisionCompletedTask(it, previewParams, result, data, tag))
            }
        }


        // Called when picture processing completed.
        override fun onProcessingCompleted(id: String?, result: Int, extras: Bundle?) {
            // ignore invalid ID
            if (id == null) {
                return
            }

            // check state
            this.camera?.let { camera->

                // handle on dispatcher thread
                camera.dispatcher.post {

                    // remove death notifier
                    camera.picProcDeathNotifier.remove(id)

                    // check capture
                    val captureParams = this@PictureProcessingCallback.captureParams

                    // Results for an earlier capture come after the capture params changed, so
                    // they are dropped here.
                    if (!camera.isCurrentCaptureParams(captureParams)) {
                        return@post
                    }

                    // check extra
                    val captureParamsNonNull = captureParams ?: return@post
                    val picProcInfo = captureParamsNonNull.extras.get(EXTRA_PIC_PROC_INFO) ?: return@post

                    // remove processing ID
                    if (picProcInfo.activeProcessingId.remove(id) == false) {
                        return@post
                    }

                    // call virtual callback
                    picProcInfo?.let {
                        // Null extras become Bundle.EMPTY so overrides always get a non-null
                        // bundle.
                        if (camera.onPictureProcessingCompleted(captureParamsNonNull, id, result, extras ?: Bundle.EMPTY) != OperationResult.SUCCEEDED) {
                            Log.e(camera.TAG, "onProcessingCompleted() - Failed to handle processing result")
                            camera.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
                        }
                    }
                }
            }
        }


        // Called when picture has been processed.
        override fun onPictureProcessed(id: String?, picture: SharedMemoryImage?, extras: Bundle?) {
            // check state
            if (id != null) {
                // The picture is handed to the task, which then owns it and must release it.
                this.camera?.let {
                    it.dispatcher.post(PictureProcessedTask(this, it, id, picture, extras))
                }
                return
            }

            // release picture without valid ID
            picture?.release()
        }
    }


    // Private fields.
    private var previewParams: Camera.PreviewParams? = null
    @Volatile private var previewProcServiceThread: HandlerThread? = null
    private val bundlePool = ConcurrentLinkedDeque<Bundle>()
    private val picProcCallback by lazy { PictureProcessingCallback(this) }
    private val picProcDeathNotifier = HashMap<String, Binder>()
    private val postviewAsPictureRequestingHandles = HashSet<Handle>()
    private val previewFrameAsPostviewRequestingHandles = HashSet<Handle>()
    private val previewProcServiceThreadLock = Any()
    private val syncAppPicProcRequestHandles = HashSet<Handle>()


    // Public properties.
    @ThreadSafe
    override val previewProcessingService: IPreviewProcessingService?
        get() = this.previewProcServiceBinder.service

    @ThreadSafe
    override val previewProcessingServiceThread: HandlerThread
        get() {
            // Double-checked creation: the unlocked read keeps later calls lock-free, and the
            // second read under the lock makes sure only one thread is ever started.
            return this.previewProcServiceThread ?: synchronized(this.previewProcServiceThreadLock) {
                this.previewProcServiceThread ?: run {
                    // Checked under the lock so no new thread is created once the camera is
                    // released; calling it then throws.
                    if (this.isReleased)
                        throw RuntimeException("Camera has been released")
                    val thread = object : HandlerThread("PreviewProc service thread (${this.id})") {}
                    Log.v(TAG, "Start preview processing service thread")
                    // Stored before start() so that a caller reading the volatile field right
                    // after the lock sees the same instance.
                    this.previewProcServiceThread = thread
                    thread.start()
                    thread
                }
            }
        }

    @ThreadSafe
    override val sensorThread: HandlerThread
        get() = SENSOR_THREAD

    @ThreadSafe
    final override val specificPictureSizes: List<Size>


    // Select distortion correction unit if distortion correction is enabled.
    @AccessOnCameraDeviceThread
    private fun prepareDistortionCorrectionDecision(processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // NONE rather than FAILED means "nothing to select", so callers can tell a skipped unit
        // from an error.
        return if (this.get(Camera.PROP_DISTORTION_CORRECTION_MODE) != CameraInfo.DistortionCorrectionMode.OFF) {
            selectedUnit.add("DistortionCorrection")
            OperationResult.SUCCEEDED
        }
        else
            OperationResult.NONE
    }


    @AccessOnDependencyThread
    override fun preparePictureProcessingParams(captureParams: Camera.CaptureParams, pictureIndex: Int, processingId: String, frame: Image, processingParams: Bundle): Boolean {
        // check state
        this.verifyAccess()
        if (!this.isCurrentCaptureParams(captureParams)) {
            Log.e(TAG, "preparePictureProcessingParams() - Not current capture")
            return false
        }
        if (pictureIndex < 0) {
            Log.e(TAG, "preparePictureProcessingParams() - Invalid picture index: $pictureIndex")
            return false
        }

        // prepare
        processingParams.clear()
        val processingUnits = HashSet<String>()
        if (this.onPreparePictureProcessing(captureParams, pictureIndex, processingId, frame, processingParams, processingUnits) != OperationResult.SUCCEEDED) {
            Log.e(TAG, "preparePictureProcessingParams() - Failed to prepare")
            return false
        }
        // The units chosen by onPreparePictureProcessing are passed on as a list under this key; a
        // set was used so a unit added twice shows up only once.
        processingParams.putStringArrayList("PictureProcessingUnitList", ArrayList(processingUnits))
        return true
    }


    // Build stream map, each stream takes 16 entries and the first 8 of them are filled.
    @AccessOnDependencyThread
    private fun prepareStreamMap(outputStreams: List<OutputStreamInfo>, printLog: Boolean = false): IntArray {
        val hasVideoStream = outputStreams.any { it.isVideo }
        val streamCount = outputStreams.size
        // Each stream owns a 16-int slot and only the first 8 are written, so the rest stay zero;
        // two streams make a 32-int array, the second starting at index 16.
        val streamMap = IntArray(streamCount * 16)
        var pictureStreamIndex = 0
        for (i in 0 until streamCount) {
            val info = outputStreams[i]
            val entry = IntArray(8)
            entry[0] = info.width
            entry[1] = info.height
            entry[2] = info.format
            entry[3] = i
            entry[4] = when (info.usage) {
                OutputStreamUsage.POSTVIEW -> 2
                OutputStreamUsage.PREVIEW, OutputStreamUsage.REALTIME -> 1
                OutputStreamUsage.VIDEO -> 3
                else -> if (hasVideoStream) 4 else 2
            }
            // Must be computed before entry[5], which reads it to decide whether to take a picture
            // index.
            entry[6] = if (!info.isPreview && !info.isVideo) 1 else 0
            // Only non-preview, non-video streams get a running picture index, so with streams
            // [preview, picture, picture] entry[5] is 0, 0, 1; every other stream gets 0.
            entry[5] = if (entry[6] != 0) pictureStreamIndex++ else 0
            entry[7] = if (info.isYuvPostview) 1 else 0
            if (printLog)
                Log.v(TAG, "prepareStreamMap() - Stream map [$i] = ${entry.contentToString()}")
            System.arraycopy(entry, 0, streamMap, i * 16, 8)
        }
        return streamMap
    }


    // Put bundle back to pool for reuse.
    @ThreadSafe
    private fun recycleBundle(bundle: Bundle) {
        // The pool holds at most 16 bundles; extra ones are dropped and left to the garbage
        // collector. The size check and add are separate steps, so concurrent callers may go
        // slightly past 16.
        if (this.bundlePool.size < 16) {
            bundle.clear()
            this.bundlePool.addLast(bundle)
        }
    }


    @AccessOnDependencyThread
    private fun releaseSyncAppPictureProcessing(handle: Handle) {
        this.verifyAccess()
        // Only the removal of the last outstanding handle goes on; removing an unknown handle, or
        // one while others remain, does nothing.
        if (!this.syncAppPicProcRequestHandles.remove(handle) || this.syncAppPicProcRequestHandles.isNotEmpty())
            return
        val previewState = this.getPreviewState()
        when (previewState) {
            OperationState.UNAVAILABLE,
            OperationState.PREPARING,
            OperationState.READY,
            OperationState.STARTING,
            OperationState.STARTED -> {
                Log.d(TAG, "releaseSyncAppPictureProcessing() - All requests cleared")
                this.checkAsyncAppPicProcState()
            }
            else -> Log.w(TAG, "releaseSyncAppPictureProcessing() - Release when preview state is $previewState")
        }
    }


    @AccessOnDependencyThread
    override fun requestPostviewAsPicture(flags: Int): Handle {
        this.verifyAccess()
        // Closing the handle removes it from the set, so the request lasts only as long as the
        // handle stays open.
        val handle = SimpleHandle("PostviewAsPicture") { handle ->
            this.postviewAsPictureRequestingHandles.remove(handle)
        }
        this.postviewAsPictureRequestingHandles.add(handle)
        return handle
    }


    @AccessOnDependencyThread
    override fun requestPreviewFrameAsPostview(flags: Int): Handle {
        this.verifyAccess()
        val handle = SimpleHandle("PreviewFrameAsPostview") { handle ->
            this.previewFrameAsPostviewRequestingHandles.remove(handle)
        }
        this.previewFrameAsPostviewRequestingHandles.add(handle)
        return handle
    }


    @AccessOnDependencyThread
    override fun requestSyncAppPictureProcessing(flags: Int): Handle {
        this.verifyAccess()

        // cannot request while capturing
        when (this.getCaptureState()) {
            // No sync request is accepted while a capture is running or stopping; the caller gets
            // Handle.INVALID.
            Camera.CaptureState.CAPTURING,
            Camera.CaptureState.STOPPING -> return Handle.INVALID
            else -> Unit
        }

        // check preview state
        val previewState = this.getPreviewState()
        return when (previewState) {
            OperationState.UNAVAILABLE,
            OperationState.PREPARING,
            OperationState.READY,
            OperationState.STARTING,
            OperationState.STARTED -> {
                Log.d(TAG, "requestSyncAppPictureProcessing()")
                // Closing this handle calls releaseSyncAppPictureProcessing, which re-checks the
                // state once the set becomes empty.
                val handle = SimpleHandle("RequestSyncAppPicProc", this::releaseSyncAppPictureProcessing)
                this.syncAppPicProcRequestHandles.add(handle)
                // The state is only re-checked on the change from zero to one request; later
                // requests just join the set.
                if (this.syncAppPicProcRequestHandles.size == 1)
                    this.checkAsyncAppPicProcState()
                handle
            }
            else -> {
                Log.e(TAG, "requestSyncAppPictureProcessing() - Cannot request when preview state is $previewState")
                Handle.INVALID
            }
        }
    }


    @AccessOnDependencyThread
    private fun preprocessPreview() {}


    @ThreadSafe
    override fun invalidatePreviewPreprocessingUnits() {}


    companion object {
        /**
         * Key for extra of [Camera.CaptureParams] which provides [PictureProcessingInfo].
         */
        private val EXTRA_PIC_PROC_INFO = Camera.ExtraKey.create("OPCamera2CoreImpl.PictureProcessingInfo", PictureProcessingInfo::class.java)
    }
}
