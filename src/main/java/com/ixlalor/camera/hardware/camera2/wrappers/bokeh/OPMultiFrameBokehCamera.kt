package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Binder
import android.os.Bundle
import android.os.Environment
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.diagnostics.diagnoseMemoryUsage
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCamera2CoreImpl
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.hardware.camera2.wrappers.OPCamera2Wrapper
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.NativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.copyNativeCameraMetadata
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFaceBeautySupported
import com.ixlalor.camera.next.hardware.faceBeautyStep
import com.ixlalor.camera.next.hardware.isBokehActive
import com.ixlalor.camera.next.hardware.generatePictureId
import com.ixlalor.camera.next.hardware.shutterState
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.SharedMemoryImage
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import com.ixlalor.util.toByteArray
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.HashSet
import java.util.Locale

/**
 * Subclasses supply the role count and sub-frame count and may override the bundle count, the
 * processing units, the processing parameters and the choice of unprocessed picture; the queueing
 * and processing-service flow stays here. Most per-capture hooks do nothing, or fail, when the
 * capture parameters carry no CaptureInfo, which is created in onPrepareCapturing while the
 * wrapper is enabled.
 */
abstract class OPMultiFrameBokehCamera : OPCamera2Wrapper, BokehCamera, AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPCamera2Wrapper>.onBind(wrappedCamera)
    }

    // Private inner class
    internal inner class CaptureInfo : OPInternalCaptureInfo {
        // Constructor
        constructor(params: Camera.CaptureParams) : super(params, null) { }

        // Fields
        var faceBeautyLevel = 0
        /**
         * Request of the picture frame with local index 0, recorded in
         * onPictureFrameCaptureStartEnqueued; onProcessedPictureReceived needs it, together with
         * finalCaptureResult, to enqueue the processed picture to the core, and fails while either
         * is null.
         */
        var finalCaptureRequest: CaptureRequest? = null
        /**
         * Result of the local-index-0 picture frame, recorded in
         * onPictureFrameCaptureCompleteEnqueued and paired with finalCaptureRequest.
         */
        var finalCaptureResult: TotalCaptureResult? = null
        /**
         * Bokeh active state sampled in onPrepareCaptureRequest inside its face beauty branch and
         * reported in the capture summary.
         */
        var isActive = false
        /**
         * Set by onCaptureCompleted on any result other than SUCCEEDED, so that
         * onReleaseCaptureResources cancels processings already marked active as well as pending
         * ones.
         */
        var isCancellingAllProcessingNeeded = false
        /**
         * With sync app picture processing, set to true on the first picture that
         * onPictureCaptured receives without a base failure; that picture is reported as SUCCEEDED
         * without further handling, and later ones get the base result.
         */
        var isUnprocessedPictureReceived = false
        /**
         * Processing IDs whose last bundle has been handed to the processing thread;
         * onVerifyProcessedPicture and onProcessedPictureReceived only act on these IDs.
         */
        val activeProcessingId = HashSet<String>()
        /**
         * Capture action opened on the first bundle and closed, through a post from the processing
         * thread, just before processInputFrames is called for the last bundle.
         */
        var addProcessingInputFrameHandle: Handle = Handle.INVALID
        /**
         * Binders passed to the processing service as DeathNotifier, one per processing, kept
         * referenced here for as long as the capture info lives.
         */
        val deathNotifiers = HashSet<Binder>()
        /**
         * Index given to the next bundle popped by consumeSubPictureFrameBundles; bundles at or
         * past targetBundleCount are released without being handled.
         */
        var nextBundleIndex = 0
        /**
         * Processing IDs created on the first bundle whose last bundle has not yet been
         * dispatched; onReleaseCaptureResources requests cancellation of every ID still here.
         */
        val pendingProcessingId = HashSet<String>()
        /**
         * ID used for the next processing; each bundle reads it, and it is replaced while the last
         * bundle is handled, so all bundles of one picture share one ID.
         */
        var pictureId = this@OPMultiFrameBokehCamera.generatePictureId()
        /**
         * FIFO queues matched by arrival order: the n-th start, the n-th completion and the n-th
         * frame of each role together form bundle n.
         */
        val subFrameCaptureCompleteQueue = ArrayDeque<TotalCaptureResult>()
        val subFrameCaptureStartQueue = ArrayDeque<CaptureRequest>()
        /**
         * Capture action opened in onCapture and closed after the last bundle is handled, on a
         * bundle failure with FLAG_FAILED, or by onStopCapturing while the shutter is still
         * capturing.
         */
        var subFrameCapturingHandle: Handle = Handle.INVALID
        /**
         * One frame queue per role index, sized by roleCount; each entry is a shared ownership
         * that whoever removes it must release.
         */
        val subFrameQueues = Array<ArrayDeque<Image>>(this@OPMultiFrameBokehCamera.roleCount) {
            ArrayDeque()
        }
        /**
         * Valid only when sync app picture processing was requested in onPrepareCapturing; while
         * invalid, onPictureCaptured, onVerifyProcessedPicture and onProcessedPictureReceived do
         * none of their sync-specific work.
         */
        var syncAppPictureProcessingHandle: Handle = Handle.INVALID
        /**
         * Number of bundles expected for the picture, set by onSelectPictureFrameCount; the
         * default of 1 makes a lone bundle both first and last.
         */
        var targetBundleCount = 1
    }


    /**
     * Holds the extras keys for per-capture state, the feature switches and the vendor metadata
     * keys; the name of the Bokeh state result key depends on whether the hardware platform is at
     * least SM8250.
     */
    companion object {
        /**
         * Represent key for information of ongoing capture.
         */
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create("OPMultiFrameBokehCamera.CaptureInfo", CaptureInfo::class.java)
        /**
         * Represent key for postview image.
         */
        private val EXTRA_POSTVIEW_IMAGE = Camera.ExtraKey.create("OPMultiFrameBokehCamera.PostviewImage", Image::class.java)

        // Features
        private val FEATURE_DIAGNOSE_MEMORY_USAGE = Feature.create("OPMultiFrameBokehCamera.DiagnoseMemoryUsage")
        /**
         * When true, onPostviewCaptured returns NONE instead of SUCCEEDED; the stored postview
         * becomes the unprocessed picture in either case.
         */
        private val FEATURE_USE_POSTVIEW_AS_UNPROCESSED_PICTURE = Feature.create("OPMultiFrameBokehCamera.UsePostviewAsUnprocessedPicture")
        /**
         * Read in onPrepareCapturing: sync processing is requested only when this is true and
         * Bokeh is active at that moment.
         */
        private val FEATURE_USE_SYNC_PICTURE_PROCESSING = Feature.create("OPMultiFrameBokehCamera.UseSyncPictureProcessing")

        /**
         * Camera characteristic key for default beauty level of Bokeh mode.
         */
        private val KEY_BOKEH_FACE_BEAUTY_DEFAULT_LEVEL: CameraCharacteristics.Key<Int>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "BokehFaceBeautyLevel", Int::class.javaObjectType)

        /**
         * Camera characteristic key for max beauty level of Bokeh mode.
         */
        private val KEY_BOKEH_FACE_BEAUTY_MAX_VALUE: CameraCharacteristics.Key<Int>? = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "MaxBokehFaceBeautyLevel", Int::class.javaObjectType)

        /**
         * Request key for face beauty level in Bokeh mode.
         */
        private val KEY_BOKEH_FACE_BEAUTY_LEVEL: CaptureRequest.Key<Int>? = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "BokehFaceBeautyLevel", Int::class.javaObjectType)

        /**
         * Capture result key for Bokeh state.
         */
        private val KEY_BOKEH_STATE: CaptureResult.Key<Byte>? = newCaptureResultKey((if (HardwarePlatform.current >= HardwarePlatform.SM8250) OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST else "com.qti.chi.multicameraoutputmetadata.") + "OutputMetadataRtbMsg", Byte::class.javaObjectType)

        /**
         * Timeout value for sync invocation in millisecond.
         */
        private const val TIMEOUT_INVOKE_ACTION = 5000L
    }


    // Override properties
    @ThreadSafe
    override val canSetDiscreteZoomWhenPreviewActive = false
    /**
     * Strength has a single value: both the default and the maximum are 1.
     */
    @ThreadSafe
    override val defaultStrength = 1
    /**
     * Both beauty steps are fixed in the constructor from camera characteristics.
     */
    @ThreadSafe
    override val defaultFaceBeautyStep: BokehCamera.BeautyLevel
    @ThreadSafe
    override val maxFaceBeautyStep: BokehCamera.BeautyLevel
    @ThreadSafe
    override val maxStrength = 1
    @ThreadSafe
    override val supportedDiscreteZoomFactors: List<Float>
        get() = emptyList()
    /**
     * Only OFF and ON are offered; set() treats any mode other than OFF as the one that disables
     * multi-picture capture.
     */
    @ThreadSafe
    override val supportedModes = setOf(BokehCamera.Mode.OFF, BokehCamera.Mode.ON)

    // Private constants
    private val roleCount: Int
    /**
     * Minimum number of role queues that must each hold a frame before a bundle is popped; the
     * constructor rejects values of 1 or less.
     */
    private val subFrameCount: Int

    // Private fields
    private var multiPictureCaptureDisablingHandle: Handle = Handle.INVALID


    // Constructor
    protected constructor(camera: Camera2, roleCount: Int, subFrameCount: Int) : super(camera) {
        // roleCount sizes the frame queues of every CaptureInfo and every bundle array.
        this.roleCount = roleCount
        // A count of 1 or less throws IllegalArgumentException; for example, 1 is rejected and 2
        // is accepted.
        if (subFrameCount <= 1)
            throw IllegalArgumentException("Invalid sub-frame count: $subFrameCount")
        this.subFrameCount = subFrameCount
        // A missing max-level characteristic reads as 0, which gives a max step of 0.
        var bokehBeautyLevel = this.characteristics.get(KEY_BOKEH_FACE_BEAUTY_MAX_VALUE, 0)
        maxFaceBeautyStep = BokehCamera.BeautyLevel(bokehBeautyLevel)
        // The fallback default is half the max, using integer division, when the max exceeds 1: 7
        // gives 3 and 10 gives 5. A max of 0 or 1 is used as is.
        if (maxFaceBeautyStep.level > 1) {
            bokehBeautyLevel = maxFaceBeautyStep.level / 2
        } else {
            bokehBeautyLevel = maxFaceBeautyStep.level
        }
        // A default-level characteristic from the device, when present, replaces the computed
        // fallback.
        defaultFaceBeautyStep = BokehCamera.BeautyLevel(this.characteristics.get(KEY_BOKEH_FACE_BEAUTY_DEFAULT_LEVEL, bokehBeautyLevel))
        // Turns on change logging for the mode, state and zoom properties.
        enablePropertyLogs(BokehCamera.PROP_MODE, 1)
        enablePropertyLogs(BokehCamera.PROP_STATE, 1)
        enablePropertyLogs(BokehCamera.PROP_ZOOM, 1)
    }

    /**
     * Post captured sub-frame bundles for sync picture processing.
     */
    @AccessOnDependencyThread
    private fun consumeSubPictureFrameBundles(captureInfo: CaptureInfo) {
        // Loops so that one call can pop several bundles when inputs have piled up, and stops at
        // the first missing piece.
        while(true) {
            // check queue
            if (captureInfo.subFrameCaptureStartQueue.isEmpty())
                break
            if (captureInfo.subFrameCaptureCompleteQueue.isEmpty())
                break
            // A bundle also needs at least subFrameCount role queues holding a frame. With 3 roles
            // and subFrameCount 2, frames for roles 0 and 2 are enough, and role 1 stays null in
            // the bundle.
            var availableFrameQueueCount = 0
            for (subFrameQueue in captureInfo.subFrameQueues) {
                if (!subFrameQueue.isEmpty())
                    ++availableFrameQueueCount
            }
            if (availableFrameQueueCount < this.subFrameCount)
                break

            // take out info
            val captureStartRequest = captureInfo.subFrameCaptureStartQueue.removeFirst()
            // The start and the completion are removed together, so the two queues stay aligned
            // position by position.
            val captureCompleteResult = captureInfo.subFrameCaptureCompleteQueue.removeFirst()
            // pollFirst gives null for an empty role queue, so a bundle can carry null entries for
            // roles that had no frame.
            val frameArray = arrayOfNulls<Image?>(this.roleCount)
            for (index in 0 until this.roleCount)
                frameArray[index] = captureInfo.subFrameQueues[index].pollFirst()

            // check bundle index
            val bundleIndex = captureInfo.nextBundleIndex++
            if (bundleIndex >= captureInfo.targetBundleCount) {
                // Surplus bundles still use up their start, completion and frames, and their frame
                // ownerships are released here. For example, with a target of 1, the second bundle
                // gets index 1 and is dropped.
                Log.e(TAG, "consumeSubPictureFrameBundles() - Unexpected bundle [$bundleIndex]")
                for (index in 0 until this.roleCount)
                    frameArray[index]?.release()
                continue
            }

            // post to notify bundle captured
            Log.d(TAG, "consumeSubPictureFrameBundles() - Consume bundle [$bundleIndex]")
            // Handling is posted rather than run inline, so the enqueue call returns first; the
            // lambda then owns frameArray and releases every entry on each path.
            this.dispatcher.post(DispatcherPriority.SEND) {
                // check whether capture has been completed or not
                if (!this.core.isCurrentCaptureParams(captureInfo.params)) {
                    // A capture that ended before the post ran no longer owns these frames, so
                    // they are released unprocessed.
                    Log.w(TAG, "consumeSubPictureFrameBundles() - Drop bundle [$bundleIndex]")
                    for (index in 0 until this.roleCount)
                        frameArray[index]?.release()
                    return@post
                }

                // notify capture handler
                Log.d(TAG, "consumeSubPictureFrameBundles() - Handle bundle [$bundleIndex]")
                // pictureIndex is always 0 here, since onPrepareCapturing rejects multi-picture
                // shots in Bokeh mode.
                if (this.onSubPictureFrameBundleCaptured(captureInfo.params, 0, bundleIndex, captureStartRequest, captureCompleteResult, frameArray) != OperationResult.SUCCEEDED) {
                    Log.e(TAG, "consumeSubPictureFrameBundles() - Failed to handle bundle [$bundleIndex]")
                    // A failed bundle ends the sub-frame capture action with FLAG_FAILED.
                    captureInfo.subFrameCapturingHandle.close(CameraCore.FLAG_FAILED)
                }
                // The frames popped from the queues are released here whatever the handler
                // returned; the handler takes its own shares of any frame it passes to the
                // processing thread.
                for (index in 0 until this.roleCount)
                    frameArray[index]?.release()

                // check bundle count
                if (bundleIndex == captureInfo.targetBundleCount - 1) {
                    // The last bundle index closes the sub-frame capture action; for example,
                    // index 2 when targetBundleCount is 3.
                    Log.w(TAG, "consumeSubPictureFrameBundles() - Last bundle")
                    captureInfo.subFrameCapturingHandle.close()
                }
            }
        }
    }

    /**
     * Enqueue captured sub-frame for sync picture processing.
     *
     * @param params Parameters of ongoing capture.
     * @param subFrameRole Sub-frame role.
     * @param subFrame Captured sub-frame.
     *
     * @return Whether successfully enqueued or not.
     */
    @ThreadSafe
    internal fun enqueueCapturedSubPictureFrame(params: Camera.CaptureParams, subFrameRole: Int, subFrame: Image): Boolean {
        // A call from another thread is re-run synchronously on the dependency thread, waiting up
        // to TIMEOUT_INVOKE_ACTION (5000 ms); the result stays false if the lambda never sets it.
        if (!this.isDependencyThread) {
            val result = SimpleRef<Boolean>(false)
            this.dispatcher.invoke(DispatcherPriority.SEND, TIMEOUT_INVOKE_ACTION) {
                result.set(this.enqueueCapturedSubPictureFrame(params, subFrameRole, subFrame))
            }
            return result.get()
        }

        // check capture parameters
        if (!this.core.isCurrentCaptureParams(params)) {
            // Frames for a capture that is no longer current are refused and not put in any queue.
            Log.w(TAG, "enqueueCapturedSubPictureFrame() - Not current capture")
            return false
        }
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
                ?: run {
                    Log.e(this.TAG, "enqueueCapturedSubPictureFrame() - No capture info")
                    return false
                }
        // Valid roles run from 0 to roleCount - 1, for example 0 to 2 for three roles; any other
        // role is refused.
        if (subFrameRole < 0 || subFrameRole > this.roleCount - 1) {
            Log.e(this.TAG, "enqueueCapturedSubPictureFrame() - Invalid sub-frame role: $subFrameRole")
            return false
        }

        // add frame and check count
        val subFrameQueue = captureInfo.subFrameQueues[subFrameRole]
        // A frame arriving before its capture start is only logged. It is still queued and waits
        // until the start and the completion arrive.
        if (subFrameQueue.size >= captureInfo.subFrameCaptureStartQueue.size)
            Log.w(this.TAG, "enqueueCapturedSubPictureFrame() - No enough capture start")
        Log.d(this.TAG, "enqueueCapturedSubPictureFrame() - Sub-frame role: $subFrameRole")
        // The queue stores a shared ownership of the frame, which is released later by whoever
        // removes it from the queue.
        subFrameQueue.addLast(subFrame.shareOwnership())

        // consume bundle and notify
        this.consumeSubPictureFrameBundles(captureInfo)

        return true
    }

    /**
     * Enqueue information of completing capturing for sync picture processing.
     *
     * @param params Parameters of ongoing capture.
     * @param result Capture complete result.
     *
     * @return Whether successfully enqueued or not.
     */
    @ThreadSafe
    internal fun enqueueSubPictureFrameCaptureComplete(params: Camera.CaptureParams, result: TotalCaptureResult): Boolean {
        // Same synchronous hop to the dependency thread, with the same timeout, as
        // enqueueCapturedSubPictureFrame.
        if (!this.isDependencyThread) {
            val dequeuingResult = SimpleRef<Boolean>(false)
            this.dispatcher.invoke(DispatcherPriority.SEND, TIMEOUT_INVOKE_ACTION) {
                dequeuingResult.set(this.enqueueSubPictureFrameCaptureComplete(params, result))
            }
            return dequeuingResult.get()
        }

        // check capture parameters
        if (!this.core.isCurrentCaptureParams(params)) {
            Log.w(TAG, "enqueueSubPictureFrameCaptureComplete() - Not current capture")
            return false
        }
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
                ?: run {
                    Log.e(this.TAG, "enqueueSubPictureFrameCaptureComplete() - No capture info")
                    return false
                }

        // check count
        if (captureInfo.subFrameCaptureCompleteQueue.size >= captureInfo.subFrameCaptureStartQueue.size) {
            // A completion without a matching queued start is refused. This keeps completions from
            // ever outnumbering starts and lets consumeSubPictureFrameBundles pair them by
            // position.
            Log.e(this.TAG, "enqueueSubPictureFrameCaptureComplete() - No enough capture start")
            return false
        }

        // add info
        Log.d(this.TAG, "enqueueSubPictureFrameCaptureComplete()")
        // Unlike frames, the completion result is queued as is, with no ownership to release.
        captureInfo.subFrameCaptureCompleteQueue.addLast(result)

        // consume bundle
        this.consumeSubPictureFrameBundles(captureInfo)

        return true
    }

    /**
     * Enqueue information of starting capturing for sync picture processing.
     *
     * @param params Parameters of ongoing capture.
     * @param request Capture request.
     * @param timestamp Capture timestamp in nanoseconds.
     *
     * @return Whether successfully enqueued or not.
     */
    @ThreadSafe
    internal fun enqueueSubPictureFrameCaptureStart(params: Camera.CaptureParams, request: CaptureRequest, timestamp: Long): Boolean {
        // Same synchronous hop to the dependency thread as the other enqueue methods.
        if (!this.isDependencyThread) {
            val result = SimpleRef<Boolean>(false)
            this.dispatcher.invoke(DispatcherPriority.SEND, TIMEOUT_INVOKE_ACTION) {
                result.set(this.enqueueSubPictureFrameCaptureStart(params, request, timestamp))
            }
            return result.get()
        }

        // check capture parameters
        if (!this.core.isCurrentCaptureParams(params)) {
            Log.w(TAG, "enqueueSubPictureFrameCaptureStart() - Not current capture")
            return false
        }
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
                ?: run {
                    Log.e(this.TAG, "enqueueSubPictureFrameCaptureStart() - No capture info")
                    return false
                }

        // add info
        Log.d(this.TAG, "enqueueSubPictureFrameCaptureStart()")
        // No bundle check follows: a completion is only queued after its start, so adding a start
        // alone cannot complete a bundle.
        captureInfo.subFrameCaptureStartQueue.addLast(request)

        return true
    }

    /**
     * Called to start capturing.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        // The sub-frame capture action is opened on the dependency thread, where every other
        // access to subFrameCapturingHandle also happens. This method itself submits no requests
        // and returns NONE.
        params.extras[EXTRA_CAPTURE_INFO]?.let {
            this.dispatcher.post(DispatcherPriority.SEND) {
                // start capture action for sub-frames
                it.subFrameCapturingHandle = this.core.performCaptureAction("Capture Bokeh sub-frames")
            }
        }
        return OperationResult.NONE
    }

    /**
     * Called when capturing completed.
     */
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        // Any result other than SUCCEEDED marks all processings of this capture for cancellation
        // in onReleaseCaptureResources.
        if (result != OperationResult.SUCCEEDED)
            params.extras[EXTRA_CAPTURE_INFO]?.isCancellingAllProcessingNeeded = true
        super.onCaptureCompleted(params, result)
    }

    /**
     * Called when picture captured.
     */
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
        // The base handler runs first, and a FAILED result from it is returned unchanged.
        val superResult = super.onPictureCaptured(params, index, request, result, pictureId, picture, summary)
        if (superResult == OperationResult.FAILED)
            return OperationResult.FAILED
        params.extras[EXTRA_CAPTURE_INFO]?.let {
            // Without sync app picture processing, the base result is returned.
            if (it.syncAppPictureProcessingHandle.isInvalid)
                return superResult
            // With sync processing, the first picture delivered is reported as SUCCEEDED without
            // further handling; from the second on, the base result is returned.
            if (!it.isUnprocessedPictureReceived) {
                Log.d(TAG, "onPictureCaptured() - Ignore unprocessed picture")
                it.isUnprocessedPictureReceived = true
                return OperationResult.SUCCEEDED
            }
        }
        return superResult
    }

    /**
     * Called when capture complete of picture frame enqueued.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, index: Int, localIndex: Int, result: TotalCaptureResult, flags: Int): OperationResult {
        // Every completion is queued for bundling; the one with local index 0 is also kept as the
        // final result for the processed picture.
        params.extras[EXTRA_CAPTURE_INFO]?.let {
            if (localIndex == 0)
                it.finalCaptureResult = result
            this.enqueueSubPictureFrameCaptureComplete(params, result)
        }
        return OperationResult.NONE
    }

    /**
     * Called when capture start of picture frame enqueued.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, timestamp: Long, flags: Int): OperationResult {
        // Every start is queued for bundling; the one with local index 0 is also kept as the final
        // request for the processed picture.
        params.extras[EXTRA_CAPTURE_INFO]?.let {
            if (localIndex == 0)
                it.finalCaptureRequest = request
            this.enqueueSubPictureFrameCaptureStart(params, request, timestamp)
        }
        return OperationResult.NONE
    }

    /**
     * Called to prepare capture request.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // A disabled wrapper leaves the request untouched.
        if (!this.isEnabled)
            return OperationResult.NONE

        // set face beauty
        if (this.isFaceBeautySupported) {
            // The beauty level and active state are recorded per capture, so later steps use the
            // values from request time rather than the current properties. For example, a level of
            // 0 recorded here later keeps FaceBeauty out of the processing units.
            val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
                    ?: run {
                        Log.e(this.TAG, "onPrepareCaptureRequest() - No capture info")
                        return OperationResult.FAILED
                    }
            captureInfo.faceBeautyLevel = this.faceBeautyStep.level
            captureInfo.isActive = this.isBokehActive
            // The same vendor key is set on preview requests in onPreparePreviewCaptureRequest.
            captureRequestBuilder.set(KEY_BOKEH_FACE_BEAUTY_LEVEL, Int::class.javaObjectType, this.faceBeautyStep.level)
            Log.d(TAG, "onPrepareCaptureRequest() - Face beauty step : ${this.faceBeautyStep}, Active state : ${this.isBokehActive}")
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when postview frame captured.
     */
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        // Postviews are kept only for captures that have CaptureInfo.
        if (!params.extras.contains(EXTRA_CAPTURE_INFO))
            return OperationResult.NONE
        // A newer postview replaces the older one, whose shared ownership is released first; the
        // last one is released in onReleaseCaptureResources.
        params.extras[EXTRA_POSTVIEW_IMAGE]?.release()
        params.extras[EXTRA_POSTVIEW_IMAGE] = postview.shareOwnership()
        return if (FEATURE_USE_POSTVIEW_AS_UNPROCESSED_PICTURE.isTrue) OperationResult.NONE else OperationResult.SUCCEEDED
    }

    /**
     * Called to select what units will be used by picture processing for capture decision.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        if (!this.isEnabled)
            return OperationResult.NONE
        // Marks the decision processing as Bokeh and selects the Bokeh unit, plus FaceBeauty
        // whenever it is supported, regardless of the current beauty level.
        processingParams.putString("CaptureMode", "Bokeh")
        selectedUnit.add("Bokeh")
        if (this.isFaceBeautySupported)
            selectedUnit.add("FaceBeauty")
        return OperationResult.SUCCEEDED
    }

    /**
     * Called before capturing to prepare camera settings.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        if (!this.isEnabled)
            return OperationResult.NONE

        // check multiple picture capture
        if (params.isMultiPictureShot) {
            // Both refusals return before any CaptureInfo exists, so nothing needs to be released;
            // Bokeh capture handles exactly one picture per shot.
            Log.e(this.TAG, "onPrepareCapturing() - Cannot take multi-pictures in Bokeh mode")
            return OperationResult.FAILED
        }

        // check picture processing support
        if (!this.isAppPictureProcessingEnabled) {
            Log.e(this.TAG, "onPrepareCapturing() - Application picture processing is unavailable")
            return OperationResult.FAILED
        }

        // create capture info
        val captureInfo = CaptureInfo(params)
        // The sync processing handle is acquired only here and closed in
        // onReleaseCaptureResources; its validity turns on the sync branches in onPictureCaptured,
        // onVerifyProcessedPicture and onProcessedPictureReceived.
        if (FEATURE_USE_SYNC_PICTURE_PROCESSING.isTrue && this.isBokehActive) {
            Log.d(this.TAG, "onPrepareCapturing() - Request sync app picture processing")
            captureInfo.syncAppPictureProcessingHandle = (this.core as OPCameraCore).requestSyncAppPictureProcessing()
        }
        // Storing the info in the capture extras is what links every later per-capture hook to
        // this capture.
        params.extras[EXTRA_CAPTURE_INFO] = captureInfo
        return OperationResult.SUCCEEDED
    }

    /**
     * Prepare picture processing parameters to process sub-frames.
     *
     * @param params Parameters of capturing.
     * @param pictureIndex Index of captured picture.
     * @param processingId Processing ID.
     * @param firstSubFrames Array of first sub-frames.
     * @param processingParams Parameters prepared for picture processing service.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onPreparePictureProcessingParams(params: Camera.CaptureParams, pictureIndex: Int, processingId: String, firstSubFrames: Array<Image?>, processingParams: Bundle): OperationResult {
        // check capture info and capture decision processing
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: run {
            // Both a capture info and an ongoing capture decision processing are required; the
            // decision processing becomes the parent of the new processing.
            Log.e(this.TAG, "onPreparePictureProcessingParams() - No capture info")
            return OperationResult.FAILED
        }
        val captureDecisionProcessingId = this.captureDecisionProcessingId ?: run {
            Log.e(this.TAG, "onPreparePictureProcessingParams() - No capture decision processing")
            return OperationResult.FAILED
        }

        // set parent processing
        processingParams.putString("ParentPictureProcessing", captureDecisionProcessingId)

        // check processing units
        val processingUnits = HashSet<String>()
        // Units already listed by the core are merged with the subclass selection, and duplicates
        // collapse in the set.
        processingParams.getStringArrayList("PictureProcessingUnitList")?.let { processingUnits.addAll(it) }
        if (this.onSelectPictureProcessingUnits(params, processingUnits) != OperationResult.SUCCEEDED) {
            Log.e(this.TAG, "onPreparePictureProcessingParams() - Failed to select processing units")
            return OperationResult.FAILED
        }

        // create death notifier binder
        val deathNotifier = Binder()
        // One new binder per processing is kept with the capture and sent as DeathNotifier.
        captureInfo.deathNotifiers.add(deathNotifier)

        // prepare parameters
        processingParams.putBinder("DeathNotifier", deathNotifier)
        processingParams.putStringArrayList("PictureProcessingUnitList", ArrayList(processingUnits))
        // Frame sizes are written by role index: 0 as InputFrameSize, 1 as
        // SecondaryInputFrameSize, 2 as TertiaryInputFrameSize. Null roles and indexes from 3 up
        // add no size.
        for (index in firstSubFrames.indices) {
            firstSubFrames[index]?.let {
                val frameSize = MutableSize(it.width, it.height)
                when (index) {
                    0 -> processingParams.putParcelable("InputFrameSize", frameSize)
                    1 -> processingParams.putParcelable("SecondaryInputFrameSize", frameSize)
                    2 -> processingParams.putParcelable("TertiaryInputFrameSize", frameSize)
                }
            }
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to prepare capture summary.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        // Adds the active state recorded in onPrepareCaptureRequest to the summary built by the
        // base.
        super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)
        params.extras[EXTRA_CAPTURE_INFO]?.let {
            summaryBuilder[BokehCamera.SUMMARY_IS_ACTIVE] = it.isActive
        }
    }

    /**
     * Called to prepare preview capture request.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (!this.isEnabled)
            return OperationResult.NONE
        // Keeps preview requests at the current beauty step; setFaceBeautyStepProp asks the core
        // to resend the preview request after a change.
        if (this.isFaceBeautySupported) {
            captureRequestBuilder.set(KEY_BOKEH_FACE_BEAUTY_LEVEL, Int::class.javaObjectType, this.faceBeautyStep.level)
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when preview capture completed.
     */
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        if (!this.isEnabled)
            return

        // check state
        val state = when (result.get(KEY_BOKEH_STATE, 0.toByte()).toInt()) {
            // A missing state key reads as 0 and maps to NO_DEPTH_EFFECT. Both 1 and 6 map to
            // NORMAL, and any value outside 0 to 8, including negative bytes, maps to ERROR.
            0 -> BokehCamera.State.NO_DEPTH_EFFECT
            1, 6 -> BokehCamera.State.NORMAL
            2 -> BokehCamera.State.DISTANCE_TOO_CLOSE
            3 -> BokehCamera.State.DISTANCE_TOO_FAR
            4 -> BokehCamera.State.LOW_LIGHT
            5 -> BokehCamera.State.NO_SUBJECT
            7 -> BokehCamera.State.CAMERA_COVERED
            8 -> BokehCamera.State.CALIBRATION
            else -> BokehCamera.State.ERROR
        }
        // Published on every preview result while enabled; setting the mode to OFF resets it to
        // NO_DEPTH_EFFECT.
        this.setReadOnly(BokehCamera.PROP_STATE, state)
    }

    /**
     * Called when processed picture received to prepare for verifying the picture.
     */
    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, picture: Image?, extras: Bundle): OperationResult {
        // check capture info
        val captureInfo = captureParams.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE

        // check processing ID
        if (captureInfo.syncAppPictureProcessingHandle.isInvalid)
            return OperationResult.NONE
        // Only IDs whose last bundle was dispatched are handled. For example, an ID that is still
        // pending, or one from another capture, returns NONE.
        if (!captureInfo.activeProcessingId.contains(processingId))
            return OperationResult.NONE

        // check picture
        if (picture == null)
            // A null picture for an owned ID fails.
            return OperationResult.FAILED

        // notify core
        val finalCaptureRequest = captureInfo.finalCaptureRequest
                ?: return OperationResult.FAILED
        // The picture is enqueued with the request and result of the local-index-0 frame, under
        // the processing ID that the unprocessed picture also used.
        val finalCaptureResult = captureInfo.finalCaptureResult
                ?: return OperationResult.FAILED
        if (!this.core.enqueueCapturedPicture(captureParams, finalCaptureRequest, finalCaptureResult, processingId, picture)) {
            Log.e(this.TAG, "onProcessedPictureReceived() - Failed to enqueue captured picture")
            return OperationResult.FAILED
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to release capture resources.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // release resources
        params.extras[EXTRA_CAPTURE_INFO]?.let {
            // drop remaining sub-frames
            for (frameQueue in it.subFrameQueues) {
                // Frames still queued belong to bundles that never formed, and their shared
                // ownerships are released.
                if (frameQueue.isEmpty())
                    continue
                Log.w(this.TAG, "onReleaseCaptureResources() - Drop ${frameQueue.size} sub-frame(s) for sub index ${it.subFrameQueues.indexOf(frameQueue)}")
                for (frame in frameQueue)
                    frame.release()
            }

            // cancel request
            val processingIdSet = HashSet<String>(it.pendingProcessingId)
            // Pending IDs never received all their frames and are always cancelled; active IDs are
            // added only after a failed capture. For example, a successful capture with one active
            // ID cancels nothing.
            if (it.isCancellingAllProcessingNeeded)
                processingIdSet.addAll(it.activeProcessingId)
            if (processingIdSet.isNotEmpty()) {
                // The copied IDs are cancelled on the picture processing service thread, where the
                // other service calls run; a failure for one ID is logged and the loop moves on to
                // the next.
                this.pictureProcessingServiceThread.dispatcher.post {
                    for (processingId in processingIdSet) {
                        try {
                            this.pictureProcessingService?.cancelProcessing(processingId)
                        } catch (ex: Throwable) {
                            Log.e(TAG, "onReleaseCaptureResources() - Failed to cancel processing [$processingId]", ex)
                        }
                    }
                }
            }

            // close sync app picture processing
            it.syncAppPictureProcessingHandle.close()
        }
        // Drops the share taken in onPostviewCaptured.
        params.extras[EXTRA_POSTVIEW_IMAGE]?.release()

        // call super
        super.onReleaseCaptureResources(params)
    }

    /**
     * Called to select number of captured picture frames.
     */
    @AccessOnDependencyThread
    final override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        // Only captures with CaptureInfo choose their frame count here; because this method is
        // final, subclasses choose the bundle count through onSelectSubPictureFrameBundleCount
        // instead.
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE

        // select sub-frame bundle count
        val bundleCountRef = SimpleRef<Int?>()
        if (this.onSelectSubPictureFrameBundleCount(device, params, index, bundleCountRef) != OperationResult.SUCCEEDED) {
            Log.e(this.TAG, "onSelectPictureFrameCount() - Failed to select bundle count")
            return OperationResult.FAILED
        }

        // check bundle count
        val bundleCount = bundleCountRef.get() ?: run {
            // A subclass that reports success without setting a count fails here, as does any
            // count of 0 or less.
            Log.e(this.TAG, "onSelectPictureFrameCount() - No bundle count selected")
            return OperationResult.FAILED
        }
        if (bundleCount <= 0) {
            Log.e(this.TAG, "onSelectPictureFrameCount() - Invalid bundle count: $bundleCount")
            return OperationResult.FAILED
        }
        // One picture frame is requested per bundle, and the same count becomes the bundle target.
        // For example, 3 bundles give 3 frames and bundle indices 0 to 2, with 2 as the last.
        captureInfo.targetBundleCount = bundleCount
        frameCountRef.set(bundleCount)
        return OperationResult.SUCCEEDED
    }

    /**
     * Select number of sub-frame bundles for sync picture processing.
     *
     * @param device Camera device.
     * @param params Parameters of ongoing capture.
     * @param pictureIndex Index of captured picture.
     * @param bundleCountRef Target bundle count.
     *
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onSelectSubPictureFrameBundleCount(device: CameraDevice, params: Camera.CaptureParams, pictureIndex: Int, bundleCountRef: Ref<Int?>): OperationResult {
        // The default of one bundle makes that single bundle both first and last in
        // onSubPictureFrameBundleCaptured.
        bundleCountRef.set(1)
        return OperationResult.SUCCEEDED
    }

    /**
     * Select processing units for sync picture processing.
     *
     * @param params Parameters of ongoing capture.
     * @param selectedUnits Units selected by application.
     *
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onSelectPictureProcessingUnits(params: Camera.CaptureParams, selectedUnits: MutableSet<String>): OperationResult {
        // select Bokeh unit
        selectedUnits.add("Bokeh")

        // check face beauty
        if (this.isFaceBeautySupported) {
            val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
                    ?: run {
                        Log.e(this.TAG, "onSelectPictureProcessingUnits() - No capture info")
                        return OperationResult.FAILED
                    }
            // FaceBeauty is added only when a non-zero level was recorded in
            // onPrepareCaptureRequest; a missing capture info causes failure only when face beauty
            // is supported.
            if (captureInfo.faceBeautyLevel != 0)
                selectedUnits.add("FaceBeauty")
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when to stop capturing.
     */
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult {
        // The base stop runs first, and its result is returned unchanged.
        val result = super.onStopCapturing(handle, device, captureSession, params)
        params.extras[EXTRA_CAPTURE_INFO]?.let {
            // While the shutter is still capturing, the sub-frame action is closed on the
            // dependency thread without waiting for further bundles; otherwise the bundle flow is
            // left to close it after the last bundle.
            if (this.shutterState == Camera.ShutterState.CAPTURING) {
                Log.w(this.TAG, "onStopCapturing() - Close related capture actions")
                this.dispatcher.post(DispatcherPriority.SEND) {
                    // close capturing
                    it.subFrameCapturingHandle.close()
                }
            } else {
                Log.w(this.TAG, "onStopCapturing() - Wait for capture flow to complete")
            }
        }
        return result
    }

    /**
     * Capture unprocessed picture and request sync processing of sub-frame bundle.
     *
     * @param params Parameters of ongoing capture.
     * @param pictureIndex Index of captured picture.
     * @param bundleIndex Index of captured sub-frame bundle.
     * @param request Last capture request.
     * @param result Last capture result.
     * @param subFrameMap Array of captured sub-frames.
     *
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onSubPictureFrameBundleCaptured(params: Camera.CaptureParams, pictureIndex: Int, bundleIndex: Int, request: CaptureRequest,
                                                       result: TotalCaptureResult, subFrameMap: Array<Image?>): OperationResult {
        // get capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: run {
            // Without capture info the bundle fails, which makes consumeSubPictureFrameBundles
            // close the sub-frame action with FLAG_FAILED.
            return OperationResult.FAILED
        }

        // get processing ID
        val processingId = captureInfo.pictureId
        // The ID is read before it may be replaced, so all bundles of this picture use it. With 2
        // bundles, bundles 0 and 1 share ID A, and bundle 1 sets a fresh ID for the next picture.
        val isFirstBundle = bundleIndex == 0
        val isLastBundle = bundleIndex == captureInfo.targetBundleCount - 1
        if (isLastBundle)
            captureInfo.pictureId = this.generatePictureId()

        Log.v(TAG, "onSubPictureFrameBundleCaptured() - Bundle [$bundleIndex] captured")

        // handle unprocessed pictures
        if (isFirstBundle) {
            // Opened once per picture, on the first bundle, and closed from the processing thread
            // just before the last bundle's processing starts.
            captureInfo.addProcessingInputFrameHandle = this.core.performCaptureAction("Add Bokeh processing input frames")

            // A stored postview takes priority over the subclass selection.
            val unprocessedPicture: Image?
            if (params.extras[EXTRA_POSTVIEW_IMAGE] != null) {
                Log.d(TAG, "onSubPictureFrameBundleCaptured() - Use postview for unprocessed picture")
                unprocessedPicture = params.extras[EXTRA_POSTVIEW_IMAGE]
            } else {
                unprocessedPicture = this.onSelectSubFrameForUnprocessedPicture(params, pictureIndex, bundleIndex, request, result, subFrameMap)
            }
            // The unprocessed picture is queued to the core under the same ID that the processed
            // result later uses.
            if (unprocessedPicture != null) {
                this.core.enqueueCapturedPicture(params, request, result, processingId, unprocessedPicture)
            } else if (isLastBundle) {
                // The forced fallback runs only when the first bundle is also the last, which
                // means a target of one bundle; with more bundles, a null choice queues no
                // unprocessed picture.
                Log.w(this.TAG, "onSubPictureFrameBundleCaptured() - Force select one sub frame as unprocessed picture")
                subFrameMap.firstOrNull { it != null }?.let {
                    this.core.enqueueCapturedPicture(params, request, result, processingId, it)
                } ?: run {
                    Log.e(this.TAG, "onSubPictureFrameBundleCaptured() - No sub-frame for unprocessed picture")
                    return OperationResult.FAILED
                }
            }
        }

        // prepare picture processing parameters
        val processingParams = if (isFirstBundle) {
            // Processing parameters exist only for the first bundle, and a null value later tells
            // the posted work to skip createProcessing. A bundle with no frame at all fails.
            subFrameMap.firstOrNull { it != null }?.let {
                // add processing ID
                captureInfo.pendingProcessingId.add(processingId)

                // prepare parameters for core
                val processingParams = Bundle()
                // The core fills the common parameters from the first non-null frame, then
                // onPreparePictureProcessingParams adds the Bokeh ones. The ID is already pending,
                // so it is still cancelled on release if either step fails.
                if (!(this.core as OPCameraCore).preparePictureProcessingParams(params, pictureIndex, processingId, it, processingParams)) {
                    Log.e(this.TAG, "onSubPictureFrameBundleCaptured() - Failed to prepare picture processing parameters")
                    return OperationResult.FAILED
                }

                // prepare parameters
                if (this.onPreparePictureProcessingParams(params, pictureIndex, processingId, subFrameMap, processingParams) != OperationResult.SUCCEEDED) {
                    Log.e(this.TAG, "onSubPictureFrameBundleCaptured() - Failed to prepare picture processing parameters")
                    return OperationResult.FAILED
                }
                processingParams
            } ?: run {
                Log.e(this.TAG, "onSubPictureFrameBundleCaptured() - No sub-frame found")
                return OperationResult.FAILED
            }
        } else {
            null
        }

        // add processing ID
        if (isLastBundle) {
            // The ID moves from pending to active once its last bundle is dispatched; only active
            // IDs receive processed pictures here.
            captureInfo.activeProcessingId.add(processingId)
            captureInfo.pendingProcessingId.remove(processingId)
        }

        // share sub-frame for cross thread
        val subFrameArray = arrayOfNulls<Image?>(subFrameMap.size)
        // Each non-null frame gets an extra share for the processing thread, because
        // consumeSubPictureFrameBundles releases the originals after this returns; the posted work
        // releases these shares on every path.
        for (index in subFrameArray.indices)
            subFrameArray[index] = subFrameMap[index]?.shareOwnership()

        // post to process sub-frame
        val postResult = this.pictureProcessingServiceThread.dispatcher.post {
            var captureResultBuffer: NativeCameraMetadata? = null
            try {
                // create processing (first bundle only)
                if (processingParams != null) {
                    try {
                        Log.d(TAG, "onSubPictureFrameBundleCaptured() - Create processing [$processingId]")
                        // A null service and a false result both count as failure.
                        if (this.pictureProcessingService?.createProcessing(processingId, processingParams) != true) {
                            Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to create picture processing [$processingId]")
                            for (sharedFrame in subFrameArray)
                                sharedFrame?.release()
                            this.dispatcher.post(DispatcherPriority.SEND, CameraCore.FLAG_FAILED, captureInfo.subFrameCapturingHandle::close)
                            return@post
                        }
                    } catch (ex: Throwable) {
                        Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to create picture processing [$processingId]", ex)
                        for (sharedFrame in subFrameArray)
                            sharedFrame?.release()
                        this.dispatcher.post(DispatcherPriority.SEND, CameraCore.FLAG_FAILED, captureInfo.subFrameCapturingHandle::close)
                        return@post
                    }
                }

                // dump capture result buffer
                if (BokehCamera.FEATURE_DUMP_PICTURE_CAPTURE_RESULT.isTrue)
                    result.dump("$processingId[${result.frameNumber}]", 1)

                // copy capture result buffer
                captureResultBuffer = try {
                    // The copied metadata is attached as CaptureResult to every role frame of the
                    // bundle and released on every later path.
                    result.copyNativeCameraMetadata()
                } catch (ex: Throwable) {
                    Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to copy capture result buffer")
                    for (sharedFrame in subFrameArray)
                        sharedFrame?.release()
                    this.dispatcher.post(DispatcherPriority.SEND, CameraCore.FLAG_FAILED, captureInfo.subFrameCapturingHandle::close)
                    return@post
                }

                // add frame
                for (roleIndex in subFrameArray.indices) {
                    // Null roles are skipped, so a bundle missing a role adds fewer frames.
                    val sharedFrame = subFrameArray[roleIndex] ?: continue
                    try {
                        Log.d(TAG, "onSubPictureFrameBundleCaptured() - Add role frame [$roleIndex] for bundle $bundleIndex")

                        // set result
                        val extras = Bundle()
                        extras.putParcelable("CaptureResult", captureResultBuffer)
                        // Roles 0 to 2 are tagged with their index; a higher role is logged and
                        // sent without a Role entry.
                        if (roleIndex == 0)
                            extras.putInt("Role", 0)
                        else if (roleIndex == 1)
                            extras.putInt("Role", 1)
                        else if (roleIndex == 2)
                            extras.putInt("Role", 2)
                        else {
                            Log.e(TAG, "onSubPictureFrameBundleCaptured() - Undefined role for sub-frame [$roleIndex]")
                        }

                        // add frame
                        var cloneSharedFrame: SharedMemoryImage
                        // With the conversion feature on, a YUV_420_888 frame is copied into a new
                        // NV21 shared-memory image; otherwise the frame is wrapped in a
                        // SharedMemoryImage. Either clone is released after the add attempt.
                        if (OPCamera2CoreImpl.FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING.isTrue && sharedFrame.format == ImageFormat.YUV_420_888) {
                            cloneSharedFrame = SharedMemoryImage(ImageFormat.NV21, sharedFrame.width, sharedFrame.height, sharedFrame.timestamp)
                            Log.v(TAG, "onSubPictureFrameBundleCaptured() - Convert sub-frame [$roleIndex] to NV21 for bundle $bundleIndex")
                            if (!sharedFrame.tryConvertToNV21(cloneSharedFrame)) {
                                cloneSharedFrame.release()
                                Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to convert sub-frame [$roleIndex] to NV21 for bundle $bundleIndex")
                                captureResultBuffer?.release()
                                for (subFrame in subFrameArray)
                                    subFrame?.release()
                                this.dispatcher.post(DispatcherPriority.SEND, CameraCore.FLAG_FAILED, captureInfo.subFrameCapturingHandle::close)
                                return@post
                            }
                        } else {
                            cloneSharedFrame = SharedMemoryImage(sharedFrame)
                        }
                        val isFrameAdded = try {
                            // A null service or a false return counts as not added; the finally
                            // block releases the clone whether adding succeeds, fails or throws.
                            if (this.pictureProcessingService?.addInputFrame(processingId, cloneSharedFrame, extras) == true) {
                                // dump NV21 data
                                if (BokehCamera.FEATURE_DUMP_BOKEH_PICTURE_YUV_DATA.isTrue) {
                                    // The optional dump writes plane 0 of an NV21 conversion under
                                    // DCIM/Camera, naming the file by capture time, role, bundle
                                    // and size.
                                    val fileName = params.captureTime.let {
                                        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(it)
                                    }
                                    val filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath + "/Camera/NV21_$fileName-role[$roleIndex]-bundle[$bundleIndex]-${cloneSharedFrame.width}x${cloneSharedFrame.height}.yuv"
                                    val file = File(filePath)
                                    Log.d(TAG, "onSubPictureFrameBundleCaptured() - Dump yuv data to $file")
                                    FileOutputStream(file).use {
                                        cloneSharedFrame.tryConvertToNV21()?.let { nv21Image ->
                                            it.write(nv21Image.planes[0].buffer.toByteArray())
                                        }
                                    }
                                }
                                true
                            } else {
                                Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to add sub-frame [$roleIndex] for bundle $bundleIndex")
                                false
                            }
                        } finally {
                            cloneSharedFrame.release()
                        }
                        // A failure on one role aborts the whole bundle and releases every share,
                        // including those for roles already added.
                        if (!isFrameAdded) {
                            captureResultBuffer?.release()
                            for (subFrame in subFrameArray)
                                subFrame?.release()
                            this.dispatcher.post(DispatcherPriority.SEND, CameraCore.FLAG_FAILED, captureInfo.subFrameCapturingHandle::close)
                            return@post
                        }
                    } catch (ex: Throwable) {
                        Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to add sub-frame [$roleIndex] for bundle $bundleIndex", ex)
                        captureResultBuffer?.release()
                        for (subFrame in subFrameArray)
                            subFrame?.release()
                        this.dispatcher.post(DispatcherPriority.SEND, CameraCore.FLAG_FAILED, captureInfo.subFrameCapturingHandle::close)
                        return@post
                    }
                }

                // start processing
                if (isLastBundle) {
                    // The input-frame action is closed before processing starts, by a post with
                    // flags 0 to the dependency thread.
                    this.dispatcher.post(DispatcherPriority.SEND, 0, captureInfo.addProcessingInputFrameHandle::close)
                    try {
                        Log.w(TAG, "onSubPictureFrameBundleCaptured() - Processing frames")
                        // A null service and a false result both count as failure to start
                        // processing.
                        if (this.pictureProcessingService?.processInputFrames(processingId, Bundle.EMPTY) != true) {
                            Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to start processing frames")
                            captureResultBuffer?.release()
                            for (sharedFrame in subFrameArray)
                                sharedFrame?.release()
                            this.dispatcher.post(DispatcherPriority.SEND, CameraCore.FLAG_FAILED, captureInfo.subFrameCapturingHandle::close)
                            return@post
                        }
                    } catch (ex:Throwable) {
                        Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to start processing frames", ex)
                        captureResultBuffer?.release()
                        for (sharedFrame in subFrameArray)
                            sharedFrame?.release()
                        this.dispatcher.post(DispatcherPriority.SEND, CameraCore.FLAG_FAILED, captureInfo.subFrameCapturingHandle::close)
                        return@post
                    }
                }

                // release result buffer and shared frame
                captureResultBuffer?.release()
                for (sharedFrame in subFrameArray)
                    sharedFrame?.release()
            } catch (ex: Throwable) {
                // An unexpected throw is cleaned up the same way as the handled failures and then
                // rethrown on the processing thread.
                captureResultBuffer?.release()
                for (sharedFrame in subFrameArray)
                    sharedFrame?.release()
                this.dispatcher.post(DispatcherPriority.SEND, CameraCore.FLAG_FAILED, captureInfo.subFrameCapturingHandle::close)
                throw ex
            }
        }
        // A post result of 0 means the work was not queued. The shares are released here because
        // no lambda will release them, and the FAILED result makes consumeSubPictureFrameBundles
        // close the sub-frame action.
        if (postResult == 0L) {
            Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to post picture processing action")
            for (sharedFrame in subFrameArray)
                sharedFrame?.release()
            return OperationResult.FAILED
        }
        Log.d(TAG, "onSubPictureFrameBundleCaptured() - Picture processing action posted")
        // When its feature is on, memory diagnosis runs once per picture, after the last bundle is
        // posted.
        if (isLastBundle && FEATURE_DIAGNOSE_MEMORY_USAGE.isTrue)
            diagnoseMemoryUsage(this.onePlusCamera.context, "Diagnose memory usage after receiving last Bokeh sub frame bundle.")
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to request verifying processed picture.
     */
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, picture: Image?, extras: Bundle): OperationResult {
        // check capture info
        val captureInfo = captureParams.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE

        // check processing ID
        if (captureInfo.syncAppPictureProcessingHandle.isInvalid)
            // Same ownership test as onProcessedPictureReceived: sync processing must have been
            // requested and the ID must be active; other pictures get NONE.
            return OperationResult.NONE
        if (!captureInfo.activeProcessingId.contains(processingId))
            return OperationResult.NONE

        // enable core processing
        return OperationResult.SUCCEEDED
    }

    /**
     * Set value to property.
     */
    @Suppress("UNCHECKED_CAST")
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // A mode change also manages multi-picture capture: turning Bokeh on disables it in the
        // core, and turning it off releases that hold.
        if (key == BokehCamera.PROP_MODE) {
            this.verifyAccess()
            val oldMode: BokehCamera.Mode? = this[BokehCamera.PROP_MODE] as BokehCamera.Mode?
            val mode = value as BokehCamera.Mode
            // Setting the current mode again returns false and changes nothing.
            if (oldMode == mode)
                return false
            if (mode == BokehCamera.Mode.OFF) {
                // The value returned by close is stored back, so a later ON takes a new hold; the
                // Bokeh state is reset to NO_DEPTH_EFFECT.
                this.multiPictureCaptureDisablingHandle = this.multiPictureCaptureDisablingHandle.close()
                this.setReadOnly(BokehCamera.PROP_STATE, BokehCamera.State.NO_DEPTH_EFFECT)
            } else if (this.multiPictureCaptureDisablingHandle.isInvalid) {
                // Only one disabling hold is taken at a time, so a non-OFF mode set while a hold
                // exists takes no new one.
                this.multiPictureCaptureDisablingHandle = this.core.disableMultiPictureCapture()
            }
            return super.set(key, value)
        } else if (key == BokehCamera.PROP_FACE_BEAUTY_STEP) {
            // Beauty steps are range-checked before the base stores them.
            return this.setFaceBeautyStepProp(value as BokehCamera.BeautyLevel)
        } else {
            return super.set(key, value)
        }
    }

    /**
     * Set face beauty step property.
     */
    @AccessOnDependencyThread
    private fun setFaceBeautyStepProp(faceBeautyStep: BokehCamera.BeautyLevel): Boolean {
        this.verifyAccess()
        // Accepted steps run from 0 to maxFaceBeautyStep inclusive. With a max of 5, step 5 is
        // stored, while 6 or -1 returns false without any preview update.
        if (faceBeautyStep.level > this.maxFaceBeautyStep.level || faceBeautyStep.level < 0) {
            Log.e(this.TAG, "setFaceBeautyStepProp() - Face beauty step out of range, step : $faceBeautyStep, max : ${this.maxFaceBeautyStep}")
            return false
        }

        // request update preview
        this.core.requestSendPreviewRequest(this)

        return super.set(BokehCamera.PROP_FACE_BEAUTY_STEP, faceBeautyStep)
    }

    /**
     * Select one sub-frame for Bokeh unprocessed picture.
     *
     * @param params Parameters of ongoing capture.
     * @param pictureIndex Index of captured picture.
     * @param bundleIndex Index of captured sub-frame bundle.
     * @param request Last capture request.
     * @param result Last capture result.
     * @param subFrameMap Array of captured sub-frames.
     * @return Selected sub-frame.
     */
    @AccessOnDependencyThread
    protected open fun onSelectSubFrameForUnprocessedPicture(params: Camera.CaptureParams, pictureIndex: Int, bundleIndex: Int, request: CaptureRequest,
                                                             result: TotalCaptureResult, subFrameMap: Array<Image?>): Image? {
        // select first frame
        for (frame in subFrameMap) {
            // Picks the first non-null frame in role order, for example role 1 when role 0 is
            // null, and returns null for an all-null bundle.
            if (frame != null)
                return frame
        }
        return null
    }
}
