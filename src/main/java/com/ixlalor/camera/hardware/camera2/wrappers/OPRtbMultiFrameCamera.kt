/*
 * Collects sub-frames from several camera roles for each capture, groups them into bundles, and
 * feeds each bundle to an application-side picture processing service. onPrepareCapturing stores a
 * CaptureInfo in the capture params' extras, and every other hook acts only when that extra is
 * present. onSelectPictureFrameCount stores the bundle count the subclass picks. Capture-start
 * requests, capture results and per-role images then arrive in separate queues, and
 * consumeSubPictureFrameBundles pops them together and hands each set to
 * onSubPictureFrameBundleCaptured. That method sends the data to the processing service on the
 * service thread and starts processing after the last bundle. All CaptureInfo state is touched on
 * the dependency thread, and onReleaseCaptureResources frees leftover frames and cancels
 * processing that is unfinished or marked for cancelling.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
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
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.RtbCamera
import com.ixlalor.camera.hardware.camera2.OPCamera2CoreImpl
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.NativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.copyNativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.generatePictureId
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.shutterState
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.SharedMemoryImage
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.threading.DispatcherPriority.SEND
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import com.ixlalor.util.toByteArray
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Locale
import com.ixlalor.camera.next.hardware.Camera.ShutterState
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * Base camera implementation for RTB multi-frame feature.
 */
abstract class OPRtbMultiFrameCamera protected constructor(camera: Camera2, private val featureName: String, private val roleCount: Int, private val subFrameCount: Int) : OPSimpleFeatureCamera(camera, featureName), AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler, RtbCamera, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only delegates to the OPSimpleFeatureCamera implementation; this class sets up no extra
        // state of its own when unbinding.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Only delegates to the OPSimpleFeatureCamera implementation; per-capture state is created
        // later, in onPrepareCapturing, rather than at bind time.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    /**
     * Holder for keeping capture state.
     */
    internal inner class CaptureInfo(params: CaptureParams) : com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo(params, null) {

        /**
         * Get list of active processing IDs.
         */
        val activeProcessingId = HashSet<String>()

        /**
         * Handle of call to add processing input frames.
         */
        var addProcessingInputFrameHandle: Handle = Handle.INVALID

        /**
         * Get or set whether cancelling active processing is needed or not.
         */
        var isCancellingAllProcessingNeeded: Boolean = false

        /**
         * List of death notifiers.
         */
        val deathNotifiers = HashSet<Binder>()

        /**
         * Index of next bundle to be consumed.
         */
        var nextBundleIndex = 0

        /**
         * List of processing ID which are created but not activated by the last bundle yet.
         */
        val pendingProcessingId = HashSet<String>()

        /**
         * Get or set picture ID.
         */
        var pictureId = generatePictureId()

        /**
         * Queue of completed sub-frame capture.
         */
        val subFrameCaptureCompleteQueue = ArrayDeque<TotalCaptureResult>()

        /**
         * Queue of started sub-frame capture.
         */
        val subFrameCaptureStartQueue = ArrayDeque<CaptureRequest>()

        /**
         * Handle of sub-frame capturing action.
         */
        var subFrameCapturingHandle: Handle = Handle.INVALID

        /**
         * Queue of sub-frame buffer.
         */
        val subFrameQueues = Array<ArrayDeque<Image>>(roleCount, { _ -> ArrayDeque() })

        /**
         * Get or set target number of RTB bundle to be captured.
         */
        var targetBundleCount = 1
    }

    /**
     * Shared keys, feature switches and the invoke timeout used by every instance.
     * EXTRA_CAPTURE_INFO and EXTRA_POSTVIEW_IMAGE tie per-capture state to the CaptureParams
     * object itself, so state from an older capture cannot be mixed with the current one.
     * KEY_RTB_STATE picks its key prefix by comparing the current hardware platform level.
     */
    companion object {

        /**
         * Key of RTB related state.
         */
        val KEY_RTB_STATE: CaptureResult.Key<Byte>? = newCaptureResultKey((if (HardwarePlatform.current >= HardwarePlatform.SM8250) OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST else "com.qti.chi.multicameraoutputmetadata.") + "OutputMetadataRtbMsg", Byte::class.java)

        /**
         * Capture info.
         */
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create("OPRtbMultiFrameCamera.CaptureInfo", CaptureInfo::class.java)

        /**
         * Post-view image.
         */
        private val EXTRA_POSTVIEW_IMAGE = Camera.ExtraKey.create("OPRtbMultiFrameCamera.PostviewImage", Image::class.java)

        /**
         * Feature to dump captured sub-frame as YUV data.
         */
        private val FEATURE_DUMP_MULTI_PICTURE_YUV_DATA = Feature.create("Dump.OPRtbMultiFrameCamera.MultiPictureYuvData")

        /**
         * Feature to dump captured picture's result data.
         */
        private val FEATURE_DUMP_PICTURE_CAPTURE_RESULT = Feature.create("Dump.OPRtbMultiFrameCamera.PictureCaptureResult")

        /**
         * Timeout for pending actions.
         */
        private const val TIMEOUT_INVOKE_ACTION = 5000L
    }

    /**
     * Get supported zoom ratios for discrete zoom feature.
     */
    @ThreadSafe
    open protected val supportedDiscreteZoomFactors: List<Float> = listOf()

    // Initialization
    init {
        // A multi-frame bundle needs at least two sub-frames, so a subclass passing 1 or less
        // fails at construction instead of producing bundles that never fill.
        if (subFrameCount <= 1)
            throw IllegalArgumentException("Invalid sub-frame count: $subFrameCount")

        // Turns on logging of changes to the RTB state property for this camera.
        this.enablePropertyLogs(RtbCamera.PROP_STATE, 1)
    }

    /**
     * Consume all sub-frame bundles and process them.
     */
    @AccessOnDependencyThread
    private fun consumeSubPictureFrameBundles(captureInfo: CaptureInfo) {
        // Loops so that one call can drain several complete bundles when the queues have built up.
        // It stops as soon as any one source is short.
        while (true) {
            // check queue state
            if (captureInfo.subFrameCaptureStartQueue.isEmpty())
                break
            if (captureInfo.subFrameCaptureCompleteQueue.isEmpty())
                break
            // Counts how many role queues hold at least one image, not how many images there are
            // in total. For example, with roleCount 3 and subFrameCount 2, a bundle is taken once
            // two roles have a frame; the third role's slot in subFrameMap is then null, because
            // pollFirst returns null on an empty queue.
            if (captureInfo.subFrameQueues.filter { it.isNotEmpty() }.count() < this.subFrameCount)
                break

            // pop buffers
            val capturingRequest = captureInfo.subFrameCaptureStartQueue.removeFirst()
            // The start request and the result are paired by FIFO order, so the Nth start matches
            // the Nth result and the Nth image of each role.
            val captureResult = captureInfo.subFrameCaptureCompleteQueue.removeFirst()
            // Builds one slot per role by index, so slot i always holds role i's image or null.
            val subFrameMap = Array<Image?>(this.roleCount, { index -> captureInfo.subFrameQueues[index].pollFirst() })

            // check bundle index
            val bundleIndex = captureInfo.nextBundleIndex++
            if (bundleIndex >= captureInfo.targetBundleCount) {
                // Bundles beyond targetBundleCount are not processed. Their images are released
                // here because this loop took them out of the queues.
                Log.e(TAG, "consumeSubPictureFrameBundles() - Unexpected bundle [$bundleIndex]")
                subFrameMap.forEach { it?.release() }
                continue
            }
            // The handling is posted rather than run inline, so the enqueue call that triggered
            // consumption returns first. The capture may be replaced before the posted block runs,
            // which is why it checks the params again.
            Log.d(TAG, "consumeSubPictureFrameBundles() - Consume bundle [$bundleIndex]")

            // process buffers
            dispatcher.post(SEND) {
                // check the capture state
                if (!core.isCurrentCaptureParams(captureInfo.params)) {
                    // The capture params are no longer current, so the bundle is dropped and the
                    // images popped for it are released.
                    Log.w(TAG, "consumeSubPictureFrameBundles() - Drop bundle [$bundleIndex]")
                    subFrameMap.forEach { it?.release() }
                    return@post
                }

                // notify bundle captured
                Log.d(TAG, "consumeSubPictureFrameBundles() - Handle bundle [$bundleIndex]")
                // The picture index is always 0, because onPrepareCapturing rejects multi-picture
                // shots. On failure, the sub-frame capture action is closed with FLAG_FAILED so
                // the capture flow ends as failed.
                if (this@OPRtbMultiFrameCamera.onSubPictureFrameBundleCaptured(captureInfo.params, 0, bundleIndex, capturingRequest, captureResult, subFrameMap) != OperationResult.SUCCEEDED) {
                    Log.e(TAG, "consumeSubPictureFrameBundles() - Failed to handle bundle [$bundleIndex]")
                    captureInfo.subFrameCapturingHandle.close(CameraCore.FLAG_FAILED)
                }
                // Releases this loop's image references on both the success and the failure path.
                // onSubPictureFrameBundleCaptured takes its own shared references for any work
                // that outlives this call.
                subFrameMap.forEach { it?.release() }

                // notify capturing complete
                if (bundleIndex == captureInfo.targetBundleCount - 1) {
                    // With targetBundleCount 3, bundle index 2 ends the sub-frame capture action
                    // normally. Earlier bundles leave the action open.
                    Log.w(TAG, "consumeSubPictureFrameBundles() - Last bundle")
                    captureInfo.subFrameCapturingHandle.close()
                }
            }
        }
    }

    /**
     * Enqueue captured sub-frame.
     */
    @ThreadSafe
    internal fun enqueueCapturedSubPictureFrame(params: CaptureParams, subFrameRole: Int, subFrame: Image): Boolean {
        // check thread
        if (!this.isDependencyThread) {
            // When called from another thread, the work is re-run synchronously on the dependency
            // thread with a 5000 ms timeout. The returned value stays false unless the invoked
            // block ran and set it.
            val result = SimpleRef(false)
            this.dispatcher.invoke(SEND, TIMEOUT_INVOKE_ACTION) {
                result.set(this.enqueueCapturedSubPictureFrame(params, subFrameRole, subFrame))
            }
            return result.get()
        }

        // check capture params
        if (!this.core.isCurrentCaptureParams(params)) {
            // Late frames from a capture that is no longer current are refused. The caller keeps
            // ownership of the image in that case.
            Log.w(TAG, "enqueueCapturedSubPictureFrame() - Not current capture")
            return false
        }

        // get capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
        if (captureInfo == null) {
            Log.e(TAG, "enqueueCapturedSubPictureFrame() - No capture info")
            return false
        }

        // queue sub-frame
        if (subFrameRole < 0 || subFrameRole > this.roleCount - 1) {
            Log.e(TAG, "enqueueCapturedSubPictureFrame() - Invalid sub-frame role: $subFrameRole")
            return false
        }
        // Valid roles are 0 to roleCount - 1; with roleCount 2, role 2 or role -1 is refused
        // above.
        val queue = captureInfo.subFrameQueues[subFrameRole]
        // A role queue may not get ahead of the start queue. For example, with 2 starts queued and
        // role 1 already holding 2 images, a third role-1 image is refused. Consumption pops both
        // queues together, so the limit moves as bundles are taken.
        if (queue.size >= captureInfo.subFrameCaptureStartQueue.size) {
            Log.e(TAG, "enqueueCapturedSubPictureFrame() - No enough capture start")
            return false
        }
        Log.d(TAG, "enqueueCapturedSubPictureFrame() - Sub-frame role: $subFrameRole")
        // Queues a shared reference to the image; it is released later by
        // consumeSubPictureFrameBundles or onReleaseCaptureResources.
        queue.addLast(subFrame.shareOwnership())
        // A new image may complete a bundle, so consumption is tried right away.
        this.consumeSubPictureFrameBundles(captureInfo)
        return true
    }

    /**
     * Enqueue captured multi-frame capture result for later processing.
     */
    @ThreadSafe
    internal fun enqueueSubPictureFrameCaptureComplete(params: CaptureParams, result: TotalCaptureResult): Boolean {
        // check thread
        if (!this.isDependencyThread) {
            // Same hand-off to the dependency thread as for sub-frames; the result stays false if
            // the invoked block does not run.
            val enqueueResult = SimpleRef(false)
            this.dispatcher.invoke(SEND, TIMEOUT_INVOKE_ACTION) {
                enqueueResult.set(this.enqueueSubPictureFrameCaptureComplete(params, result))
            }
            return enqueueResult.get()
        }

        // check capture params
        if (!this.core.isCurrentCaptureParams(params)) {
            Log.w(TAG, "enqueueSubPictureFrameCaptureComplete() - Not current capture")
            return false
        }

        // get capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
        if (captureInfo == null) {
            Log.e(TAG, "enqueueSubPictureFrameCaptureComplete() - No capture info")
            return false
        }

        // queue capture result
        if (captureInfo.subFrameCaptureCompleteQueue.size >= captureInfo.subFrameCaptureStartQueue.size) {
            // A capture result is accepted only when there is a queued start for it to pair with.
            Log.e(TAG, "enqueueSubPictureFrameCaptureComplete() - No enough capture start")
            return false
        }
        Log.d(TAG, "enqueueSubPictureFrameCaptureComplete()")
        captureInfo.subFrameCaptureCompleteQueue.addLast(result)
        // The new result may be the last missing piece of a bundle.
        this.consumeSubPictureFrameBundles(captureInfo)
        return true
    }

    /**
     * Enqueue multi-frame capture start for later processing.
     */
    @ThreadSafe
    internal fun enqueueSubPictureFrameCaptureStart(params: CaptureParams, request: CaptureRequest, timestamp: Long): Boolean {
        // check thread
        if (!this.isDependencyThread) {
            val enqueueResult = SimpleRef(false)
            this.dispatcher.invoke(SEND, TIMEOUT_INVOKE_ACTION) {
                enqueueResult.set(this.enqueueSubPictureFrameCaptureStart(params, request, timestamp))
            }
            return enqueueResult.get()
        }

        // check capture params
        if (!this.core.isCurrentCaptureParams(params)) {
            Log.w(TAG, "enqueueSubPictureFrameCaptureStart() - Not current capture")
            return false
        }

        // get capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
        if (captureInfo == null) {
            Log.e(TAG, "enqueueSubPictureFrameCaptureStart() - No capture info")
            return false
        }

        // queue capture start
        Log.d(TAG, "enqueueSubPictureFrameCaptureStart()")
        // Adding a start never completes a bundle on its own, because results and images must
        // follow it, so no consumption is tried here. The timestamp is not stored.
        captureInfo.subFrameCaptureStartQueue.addLast(request)
        return true
    }

    /**
     * Find picture index with given zoom ratio.
     */
    @AccessOnDependencyThread
    protected fun findPictureIndexByZoom(zoom: Float): Int {
        // With a non-empty list, an exact-enough match returns its index, otherwise -1. For
        // example, with [1.0, 2.0], zoom 2.0 gives 1 and zoom 1.5 gives -1. An empty list means
        // discrete zoom is not used, so index 0 is returned.
        if (this.supportedDiscreteZoomFactors.isNotEmpty()) {
            for (i in this.supportedDiscreteZoomFactors.indices) {
                if (this.supportedDiscreteZoomFactors[i].isCloseTo(zoom, 0.0001f)) {
                    Log.d(TAG, "findPictureIndexByZoom() - Zoom: $zoom, zoom index: $i")
                    return i
                }
            }
            Log.e(TAG, "findPictureIndexByZoom() - Unsupported zoom: $zoom, supported zoom: $supportedDiscreteZoomFactors")
            return -1
        }
        Log.d(TAG, "findPictureIndexByZoom() - Zoom: $zoom, zoom index: 0")
        return 0
    }

    /**
     * Called just before run capture.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        // Runs on the camera device thread but posts to the dependency thread, where all other
        // CaptureInfo fields are written. The handle is closed later by the last bundle, by a
        // failed bundle, by abort, or by onStopCapturing.
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
        if (captureInfo != null) {
            this.dispatcher.post(SEND) {
                // start sub-frame capturing action
                captureInfo.subFrameCapturingHandle = (this.core as Camera2Core).performCaptureAction("Capture sub-frames")
            }
        }
        // NONE lets the base flow issue the capture requests unchanged.
        return OperationResult.NONE
    }

    /**
     * Called when capture complete.
     */
    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: CaptureParams, result: OperationResult) {
        // Any non-successful capture marks already-created processing for cancelling;
        // onReleaseCaptureResources acts on the flag.
        if (result != OperationResult.SUCCEEDED) {
            (params.extras[EXTRA_CAPTURE_INFO])?.let { captureInfo ->
                captureInfo.isCancellingAllProcessingNeeded = true
            }
        }
        super.onCaptureCompleted(params, result)
    }

    /**
     * Called when sub-frame capture complete.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: CaptureParams, index: Int, localIndex: Int, result: TotalCaptureResult, flags: Int): OperationResult {
        // The frame indexes and flags are ignored, because pairing relies only on queue order.
        if (params.extras.contains(EXTRA_CAPTURE_INFO))
            this.enqueueSubPictureFrameCaptureComplete(params, result)
        return OperationResult.NONE
    }

    /**
     * Called when sub-frame capture start.
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: CaptureParams, index: Int, localIndex: Int, request: CaptureRequest, timestamp: Long, flags: Int): OperationResult {
        if (params.extras.contains(EXTRA_CAPTURE_INFO))
            this.enqueueSubPictureFrameCaptureStart(params, request, timestamp)
        return OperationResult.NONE
    }

    /**
     * Called when post-view image captured.
     */
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        // Only captures prepared by this class keep a postview.
        if (!params.extras.contains(EXTRA_CAPTURE_INFO))
            return OperationResult.NONE

        // replace post-view image
        params.extras[EXTRA_POSTVIEW_IMAGE]?.release()
        // A newer postview replaces the older one, and the older reference is released first. The
        // kept image is preferred as the unprocessed picture for the first bundle.
        params.extras[EXTRA_POSTVIEW_IMAGE] = postview.shareOwnership()
        return OperationResult.NONE
    }

    /**
     * Called to prepare for capture decision processing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // check state
        if (!this.isEnabled)
            // When this feature camera is not enabled, NONE leaves the decision processing
            // untouched.
            return OperationResult.NONE

        // prepare
        processingParams.putInt("MultiCameraMode", 0x1)

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to prepare for capturing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult {
        // check state
        if (!this.isEnabled)
            // NONE tells the capture flow this feature does not take part, so no CaptureInfo is
            // created and the other hooks stay inactive.
            return OperationResult.NONE

        // check picture count
        if (params.isMultiPictureShot) {
            // Bundle handling assumes a single picture at index 0, so multi-picture shots are
            // refused.
            Log.e(TAG, "onPrepareCapturing() - Cannot take multi-pictures")
            return OperationResult.FAILED
        }

        // check application processing
        if (!this.isAppPictureProcessingEnabled) {
            // Bundles can only be delivered through the application picture processing service.
            Log.e(TAG, "onPrepareCapturing() - Application picture processing is unavailable")
            return OperationResult.FAILED
        }

        // create info
        params.extras[EXTRA_CAPTURE_INFO] = CaptureInfo(params)
        // The presence of this extra is what turns on every other hook in this class for the
        // capture.
        return OperationResult.SUCCEEDED
    }

    /**
     * Called prepare parameters for application picture processing.
     */
    @AccessOnDependencyThread
    protected open fun onPreparePictureProcessingParams(params: CaptureParams, pictureIndex: Int, processingId: String, firstSubFrames: Array<Image?>, processingParams: Bundle): OperationResult {
        // get capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO]
        // Called from onSubPictureFrameBundleCaptured for the first bundle, after the core has
        // filled the base parameters into processingParams.
        if (captureInfo == null) {
            Log.e(TAG, "onPreparePictureProcessingParams() - No capture info")
            return OperationResult.FAILED
        }

        // parent processing
        val captureDecisionProcessingId = this.captureDecisionProcessingId
        // New processing is linked to the current capture-decision processing. Without one,
        // preparation fails.
        if (captureDecisionProcessingId != null)
            processingParams.putString("ParentPictureProcessing", captureDecisionProcessingId)
        else {
            Log.e(TAG, "onPreparePictureProcessingParams() - No capture decision processing")
            return OperationResult.FAILED
        }

        // select processing units
        val selectedUnitList = HashSet<String>().apply {
            // Starts from the unit list already in the bundle, lets subclasses edit it, and then
            // writes the result back under the same key.
            processingParams.getStringArrayList("PictureProcessingUnitList")?.let { unitList ->
                addAll(unitList)
            }
        }
        if (this.onSelectPictureProcessingUnits(params, selectedUnitList) != OperationResult.SUCCEEDED) {
            Log.e(TAG, "onPreparePictureProcessingParams() - Failed to select processing units")
            return OperationResult.FAILED
        }

        // death notifier
        val binder = Binder()
        // The binder is kept in deathNotifiers for the rest of the capture and passed along with
        // the parameters.
        captureInfo.deathNotifiers.add(binder)
        processingParams.putBinder("DeathNotifier", binder)

        // processing units
        processingParams.putStringArrayList("PictureProcessingUnitList", ArrayList<String>(selectedUnitList))

        // input frame size
        firstSubFrames.forEachIndexed { index, image ->
            if (image != null) {
                // Only roles 0, 1 and 2 get a size key, and null slots are skipped; a role 3 frame
                // would add no size entry.
                val s = MutableSize(image.width, image.height)
                when (index) {
                    0 -> processingParams.putParcelable("InputFrameSize", s)
                    1 -> processingParams.putParcelable("SecondaryInputFrameSize", s)
                    2 -> processingParams.putParcelable("TertiaryInputFrameSize", s)
                }
            }
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to release additional resources for capturing.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams) {
        // Does nothing for captures this class did not prepare, apart from releasing the postview
        // and calling super.
        params.extras[EXTRA_CAPTURE_INFO]?.let { captureInfo ->
            // release sub-frames
            for (i in 0 until captureInfo.subFrameQueues.size) {
                captureInfo.subFrameQueues[i].let { queue ->
                    if (queue.isNotEmpty()) {
                        // Images still queued belong to bundles that never completed, so each one
                        // is released here.
                        Log.w(TAG, "onReleaseCaptureResources() - Drop ${queue.size} sub-frame(s) for sub index $i")
                        queue.forEach { it.release() }
                    }
                }
            }

            // check active processing
            val processingIdToCancel = HashSet<String>(captureInfo.pendingProcessingId)
            // Processing created but not yet given its last bundle is always cancelled. Fully fed
            // processing is cancelled only after a failed capture, as marked in
            // onCaptureCompleted.
            if (captureInfo.isCancellingAllProcessingNeeded)
                processingIdToCancel.addAll(captureInfo.activeProcessingId)
            if (processingIdToCancel.isNotEmpty()) {
                // Cancellation runs on the processing service thread, the same thread that created
                // the processing. Each cancellation is tried separately, so one failure does not
                // stop the rest.
                this.pictureProcessingServiceThread.dispatcher.post {
                    // cancel processing
                    for (processingId in processingIdToCancel) {
                        try {
                            this.pictureProcessingService?.cancelProcessing(processingId)
                        } catch (ex: Throwable) {
                            Log.e(TAG, "onReleaseCaptureResources() - Failed to cancel processing [$processingId]", ex)
                        }
                    }
                }
            }
        }
        // Releases the postview kept by onPostviewCaptured, whether or not a CaptureInfo was
        // present.
        params.extras[EXTRA_POSTVIEW_IMAGE]?.release()
        super.onReleaseCaptureResources(params)
    }

    /**
     * Called to select picture frame count.
     */
    @AccessOnDependencyThread
    final override fun onSelectPictureFrameCount(device: CameraDevice, params: CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        // check state
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.NONE

        // select bundle count
        val bundleCountRef = SimpleRef<Int>()
        // Each picture frame of the capture stands for one bundle, so the bundle count becomes the
        // frame count. For example, a subclass returning 3 sets targetBundleCount to 3 and asks
        // for 3 frames.
        if (this.onSelectSubPictureFrameBundleCount(device, params, index, bundleCountRef) != OperationResult.SUCCEEDED) {
            Log.e(TAG, "onSelectPictureFrameCount() - Failed to select bundle count")
            return OperationResult.FAILED
        }
        val bundleCount = bundleCountRef.get()
        // A missing count or a count of 0 or less fails the capture, because
        // consumeSubPictureFrameBundles would otherwise treat every bundle as unexpected.
        if (bundleCount == null) {
            Log.e(TAG, "onSelectPictureFrameCount() - No bundle count selected")
            return OperationResult.FAILED
        } else if (bundleCount <= 0) {
            Log.e(TAG, "onSelectPictureFrameCount() - Invalid bundle count: $bundleCount")
            return OperationResult.FAILED
        }
        captureInfo.targetBundleCount = bundleCount
        frameCountRef.set(bundleCount)
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to select bundle count for the multi-frame.
     */
    @AccessOnDependencyThread
    protected open fun onSelectSubPictureFrameBundleCount(device: CameraDevice, params: CaptureParams, pictureIndex: Int, bundleCountRef: Ref<Int>): OperationResult {
        // only 1 bundle is needed by default
        bundleCountRef.set(1)
        // Subclasses override this to capture several bundles; whatever they set goes through the
        // checks in onSelectPictureFrameCount.
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to select picture processing units.
     */
    @AccessOnDependencyThread
    protected open fun onSelectPictureProcessingUnits(params: CaptureParams, selectedUnits: MutableSet<String>): OperationResult {
        // No-op by default, which keeps the unit list unchanged; a non-SUCCEEDED result fails
        // preparation of the processing parameters.
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when stopping capturing.
     */
    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams): OperationResult {
        // call super
        val result = super.onStopCapturing(handle, device, captureSession, params)

        // close sub-frame capturing
        params.extras[EXTRA_CAPTURE_INFO]?.let { captureInfo ->
            if (this.shutterState == ShutterState.CAPTURING) {
                // While the shutter still reports CAPTURING, both capture actions are closed on
                // the dependency thread so the stop is not blocked by bundles that will never
                // come. Otherwise the last bundle closes them.
                Log.w(TAG, "onStopCapturing() - Close related capture actions")
                this.dispatcher.post(SEND) {
                    captureInfo.subFrameCapturingHandle.close()
                    captureInfo.addProcessingInputFrameHandle.close()
                }
            } else
                Log.w(TAG, "onStopCapturing() - Wait for capture flow to complete")
        }

        // complete
        return result
    }

    /**
     * Called when the whole RTB multi-frame bundle captured.
     */
    @AccessOnDependencyThread
    protected open fun onSubPictureFrameBundleCaptured(params: CaptureParams, pictureIndex: Int, bundleIndex: Int, request: CaptureRequest, result: TotalCaptureResult, subFrameMap: Array<Image?>): OperationResult {
        // get capture info
        val captureInfo = params.extras[EXTRA_CAPTURE_INFO] ?: return OperationResult.FAILED

        // check state
        val pictureId = captureInfo.pictureId
        // The ID read here is used for the whole picture. With targetBundleCount 1, the only
        // bundle is both first and last.
        val isFirstBundle = (bundleIndex == 0)
        val isLastBundle = (bundleIndex == captureInfo.targetBundleCount - 1)

        // generate next ID
        if (isLastBundle)
            // Regenerated only after the old value was read above, so this bundle keeps its ID
            // while the next picture gets a fresh one.
            captureInfo.pictureId = generatePictureId()

        // notify presenter for unprocessed picture
        Log.v(TAG, "onSubPictureFrameBundleCaptured() - Bundle [$bundleIndex] captured")
        var unprocessedSubFrame: Image? = null
        if (isFirstBundle) {
            // Opened on the first bundle and closed after the last bundle's frames have been added
            // to the processing, or by onStopCapturing.
            captureInfo.addProcessingInputFrameHandle = (this.core as Camera2Core).performCaptureAction("Add multi input frames")
            // The postview is preferred, then the subclass hook's choice.
            unprocessedSubFrame = if (params.extras[EXTRA_POSTVIEW_IMAGE] != null) {
                Log.d(TAG, "onSubPictureFrameBundleCaptured() - Use postview for unprocessed picture")
                params.extras[EXTRA_POSTVIEW_IMAGE]
            } else {
                this.onSelectSubFrameForUnprocessedPicture(params, pictureIndex, bundleIndex, request, result, subFrameMap)
            }
            if (unprocessedSubFrame != null) {
                this.core.enqueueCapturedPicture(params, request, result, pictureId, unprocessedSubFrame)
            } else if (isLastBundle) {
                Log.w(TAG, "onSubPictureFrameBundleCaptured() - Force select one sub frame as unprocessed picture")
                unprocessedSubFrame = subFrameMap.filterNotNull().firstOrNull()
                if (unprocessedSubFrame == null) {
                    Log.e(TAG, "onSubPictureFrameBundleCaptured() - No sub-frame for unprocessed picture")
                    return OperationResult.FAILED
                }
                this.core.enqueueCapturedPicture(params, request, result, pictureId, unprocessedSubFrame)
            }
        }

        // prepare processing parameters
        val processingParams = if (isFirstBundle) {
            // Processing is created once per picture, on the first bundle; later bundles only add
            // input frames to it.
            val subFrame = subFrameMap.filterNotNull().firstOrNull()
            if (subFrame == null) {
                Log.e(TAG, "onSubPictureFrameBundleCaptured() - No sub-frame found")
                return OperationResult.FAILED
            }
            // Recorded as pending before any step that can fail, so onReleaseCaptureResources can
            // cancel a half-created processing.
            captureInfo.pendingProcessingId.add(pictureId)
            val processingParams = Bundle()
            if (!(this.core as OPCameraCore).preparePictureProcessingParams(params, pictureIndex, pictureId, subFrame, processingParams)) {
                Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to prepare picture processing parameters")
                return OperationResult.FAILED
            }
            if (this.onPreparePictureProcessingParams(params, pictureIndex, pictureId, subFrameMap, processingParams) != OperationResult.SUCCEEDED) {
                Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to prepare picture processing parameters")
                return OperationResult.FAILED
            }
            processingParams
        } else
            null

        // bind life cycle
        if (isLastBundle) {
            // After the last bundle the ID moves from pending to active. From then on it is
            // cancelled only when the capture fails.
            captureInfo.activeProcessingId.add(pictureId)
            captureInfo.pendingProcessingId.remove(pictureId)
        }

        // start picture processing
        val copiedSubFrameMap = Array<Image?>(subFrameMap.size, { index ->
            subFrameMap[index]?.shareOwnership()
        })
        if (this.pictureProcessingServiceThread.dispatcher.post {
            var copiedResult: NativeCameraMetadata? = null

            // abort processing
            fun abort() {
                // Frees everything this block owns and fails the sub-frame capture action on the
                // dependency thread. The handle is read at abort time, not when the bundle was
                // posted.
                copiedResult?.release()
                copiedSubFrameMap.forEach { it?.release() }
                val subFrameCapturingHandle = captureInfo.subFrameCapturingHandle
                this@OPRtbMultiFrameCamera.dispatcher.post(SEND, CameraCore.FLAG_FAILED) { flags: Int -> subFrameCapturingHandle.close(flags) }
            }

            // create processing
            if (processingParams != null) {
                try {
                    Log.d(TAG, "onSubPictureFrameBundleCaptured() - Create processing [$pictureId]")
                    // A null service or a false result both count as failure.
                    if (this.pictureProcessingService?.createProcessing(pictureId, processingParams) != true) {
                        Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to create picture processing [$pictureId]")
                        abort()
                        return@post
                    }
                } catch (ex: Throwable) {
                    Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to create picture processing [$pictureId]", ex)
                    abort()
                    return@post
                }
            }

            // dump result
            if (FEATURE_DUMP_PICTURE_CAPTURE_RESULT.isTrue) {
                result.dump("$pictureId[${result.frameNumber}]", 1)
            }

            // copy capture result
            try {
                // The result is copied into native metadata so it can be sent with each input
                // frame. The copy is released when the block ends or aborts.
                copiedResult = result.copyNativeCameraMetadata()
            } catch (ex: Throwable) {
                Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to copy capture result buffer")
                abort()
                return@post
            }

            // add sub-frames
            for (i in copiedSubFrameMap.indices) {
                // Null slots are skipped, so a bundle adds one input frame for each role that
                // delivered an image.
                copiedSubFrameMap[i]?.let { subFrame ->
                    var copiedSubFrame: SharedMemoryImage? = null
                    val processingInputFrameAdded: Boolean
                    try {
                        Log.d(TAG, "onSubPictureFrameBundleCaptured() - Add role frame [$i] for bundle $bundleIndex")

                        // generate input frame params
                        val inputFrameParams = Bundle()
                        inputFrameParams.putParcelable("CaptureResult", copiedResult)
                        when (i) {
                            // Only roles 0 to 2 get a Role entry; a higher index is logged and
                            // sent without one.
                            0,1,2 -> inputFrameParams.putInt("Role", i)
                            else -> Log.e(TAG, "onSubPictureFrameBundleCaptured() - Undefined role for sub-frame [$i]")
                        }

                        // copy sub-frame
                        copiedSubFrame = if (OPCamera2CoreImpl.FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING.isTrue && subFrame.format == ImageFormat.YUV_420_888) {
                            val convertedSubFrame = SharedMemoryImage(ImageFormat.NV21, subFrame.width, subFrame.height, subFrame.timestamp)
                            Log.v(TAG, "onSubPictureFrameBundleCaptured() - Convert sub-frame [$i] to NV21 for bundle $bundleIndex")
                            if (!subFrame.tryConvertToNV21(convertedSubFrame)) {
                                convertedSubFrame.release()
                                Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to convert sub-frame [$i] to NV21 for bundle $bundleIndex")
                                abort()
                                return@post
                            }
                            convertedSubFrame
                        } else
                            SharedMemoryImage(subFrame)

                        // add input frame
                        processingInputFrameAdded = this.pictureProcessingService?.addInputFrame(pictureId, copiedSubFrame, inputFrameParams) == true

                        // dump YUV data
                        if (processingInputFrameAdded && FEATURE_DUMP_MULTI_PICTURE_YUV_DATA.isTrue) {
                            // Debug dump under DCIM/Camera, named from the capture time, role,
                            // bundle index and frame size, so frames of one capture do not
                            // overwrite each other.
                            val fileName = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath}/Camera/NV21_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(params.captureTime)}-role[$i]-bundle[$bundleIndex]-${copiedSubFrame.width}x${copiedSubFrame.height}.yuv"
                            Log.d(TAG, "onSubPictureFrameBundleCaptured() - Dump yuv data to ${File(fileName)}")
                            FileOutputStream(File(fileName)).use { stream ->
                                copiedSubFrame.tryConvertToNV21()?.let { nv21 ->
                                    stream.write(nv21.planes[0].buffer.toByteArray())
                                }
                            }
                        }
                    } catch (ex: Throwable) {
                        Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to add sub-frame [$i] for bundle $bundleIndex", ex)
                        copiedSubFrame?.release()
                        abort()
                        return@post
                    }
                    // The shared-memory copy is released after the service call whether or not the
                    // frame was added.
                    copiedSubFrame?.release()
                    if (!processingInputFrameAdded) {
                        Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to add sub-frame [$i] for bundle $bundleIndex")
                        abort()
                        return@post
                    }
                }
            }

            // Only the last bundle ends input-frame adding and starts processing. The handle is
            // closed on the dependency thread with flags 0.
            if (isLastBundle) {
                // close add processing input frame
                val addProcessingInputFrameHandle = captureInfo.addProcessingInputFrameHandle
                this@OPRtbMultiFrameCamera.dispatcher.post(SEND, 0) { flags: Int -> addProcessingInputFrameHandle.close(flags) }

                // start processing
                try {
                    Log.w(TAG, "onSubPictureFrameBundleCaptured() - Processing frames")
                    // An empty Bundle is sent as parameters; a false or null result aborts and
                    // fails the capture action.
                    if (this.pictureProcessingService?.processInputFrames(pictureId, Bundle.EMPTY) != true) {
                        Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to start processing frames")
                        abort()
                        return@post
                    }
                } catch (ex: Throwable) {
                    Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to start processing frames", ex)
                    abort()
                    return@post
                }
            }

            // release resources
            copiedResult?.release()
            // Normal end of the block: releases the metadata copy and the shared image references.
            copiedSubFrameMap.forEach { it?.release() }
        } == 0L) {
            // A post result of 0 means the block was not queued, so the copies are released here
            // and FAILED makes consumeSubPictureFrameBundles fail the capture action.
            Log.e(TAG, "onSubPictureFrameBundleCaptured() - Failed to post picture processing action")
            copiedSubFrameMap.forEach { it?.release() }
            return OperationResult.FAILED
        } else
            Log.d(TAG, "onSubPictureFrameBundleCaptured() - Picture processing action posted")
        // SUCCEEDED means only that the work was queued. Later failures on the service thread are
        // reported through abort.
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to select sub-frame for unprocessed picture.
     */
    @AccessOnDependencyThread
    protected open fun onSelectSubFrameForUnprocessedPicture(params: CaptureParams, pictureIndex: Int, bundleIndex: Int, request: CaptureRequest, result: TotalCaptureResult, subFrameMap: Array<Image?>): Image? {
        // select first non-null sub-frame
        return subFrameMap.filterNotNull().firstOrNull()
    }
}
