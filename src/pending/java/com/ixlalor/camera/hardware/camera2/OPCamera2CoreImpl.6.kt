package com.ixlalor.camera.hardware.camera2

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.os.SystemClock

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.hardware.camera2.wrappers.OPTorchCameraImpl
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.generatePictureId
import com.ixlalor.camera.next.hardware.generatePostviewId
import com.ixlalor.camera.next.media.AnonymousNativeImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.util.Feature
import java.util.HashSet

/**
 * OPCamera2Core implementation.
 */
open class OPCamera2CoreImpl : Camera2CoreImpl(), OPCameraCore {
    // Constants.
    companion object {

        // Feature flags.
        /**
         * Feature flag to use FLASH camera as TORCH camera.
         */
        private val FEATURE_USE_FLASH_AS_TORCH = Feature.create("OPCamera2Core.UseFlashAsTorch")
        /**
         * Feature flag for enable estimating last picture frame capture start time by default.
         */
        private val FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START = Feature
                .create("OPCamera2Core.EstimateLastPictureFrameCaptureStart.EnableByDefault")
        /**
         * Feature value for initial interval (milliseconds) between two picture frame captures
         * before first time calling of onPictureFrameCaptureStartEnqueued().
         */
        private val FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_DEFAULT_INTERVAL = Feature
                .create("OPCamera2Core.EstimateLastPictureFrameCaptureStart.DefaultFrameInterval")
        /**
         * Feature value for last picture frame capture start time padding (milliseconds).
         */
        private val FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_PADDING = Feature
                .create("OPCamera2Core.EstimateLastPictureFrameCaptureStart.Padding")

        // Extra keys.
        /**
         * Extra key for capture request time.
         */
        private val EXTRA_CAPTURE_TIME = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureTime", Long::class.javaObjectType)
        /**
         * Extra key for last picture frame capture start time (valid in multi-frame capture only).
         */
        private val EXTRA_ESTIMATED_MULTI_FRAME_LAST_CAPTURE_START_TIME = Camera.ExtraKey
                .create("OPCamera2CoreImpl.EstimatedLastPictureFrameCaptureStartTime", Long::class.javaObjectType)
        /**
         * Extra key for number of captured multi-frame picture. (Valid when requesting multi-frame capture only)
         */
        private val EXTRA_MULTI_FRAME_COUNT = Camera.ExtraKey
                .create("OPCamera2CoreImpl.MultiFrameCount", Int::class.javaObjectType)
        /**
         * Extra key for first picture frame capture start time (valid in multi-frame capture only).
         */
        private val EXTRA_MULTI_FRAME_FIRST_CAPTURE_START_TIME = Camera.ExtraKey
                .create("OPCamera2CoreImpl.MultiFrameFirstCaptureStartTime", Long::class.javaObjectType)
        /**
         * Extra key for latest preview frame which can be extra postview.
         */
        private val EXTRA_LATEST_PREVIEW_FRAME = Camera.ExtraKey
                .create("OPCamera2CoreImpl.LatestPreviewFrame", Image::class.java)
        /**
         * Extra key for application side picture processing info.
         */
        internal val EXTRA_PIC_PROC_INFO = Camera.ExtraKey
                .create("OPCamera2CoreImpl.PictureProcessingInfo", PictureProcessingInfo::class.java)
        /**
         * Extra key for capture request of postview.
         */
        private val EXTRA_POSTVIEW_CAPTURE_REQUEST = Camera.ExtraKey
                .create("OPCamera2CoreImpl.PostviewCaptureRequest", CaptureRequest::class.java)
        /**
         * Extra key for capture result of postview.
         */
        private val EXTRA_POSTVIEW_CAPTURE_RESULT = Camera.ExtraKey
                .create("OPCamera2CoreImpl.PostviewCaptureResult", TotalCaptureResult::class.java)
        /**
         * Extra key for postview frame.
         */
        private val EXTRA_POSTVIEW_FRAME = Camera.ExtraKey
                .create("OPCamera2CoreImpl.PostviewFrame", Image::class.java)
        /**
         * Extra key for whether use service mode for capture decision.
         */
        private val EXTRA_USE_SERVICE_MODE_FOR_CAPTURE_DECISION = Camera.ExtraKey
                .create("OPCamera2CoreImpl.UseServiceModeForCaptureDecision", Boolean::class.javaObjectType)

        /**
         * Camera interface builders
         */
        private val OP_CAMERA_INTERFACE_BUILDERS = arrayOf(
                LowLightCameraImpl.Builder(),
                SuperMacroCameraImpl.Builder())
        /**
         * Standard camera interfaces which should be removed.
         */
        private val REMOVING_STANDARD_CAMERA_INTERFACES = arrayOf<Class<*>>(
                EdofCamera::class.java,
                NormalCaptureCamera::class.java,
                ControlledHandEraseCamera::class.java,
                HdrCamera::class.java,
                HdrPlusCamera::class.java,
                MotionPhotoCapturer::class.java,
                Bokeh.RefocusableCamera::class.java,
                TimeWarpMotionShootCamera::class.java,
                WideSelfieCamera::class.java,
                RearMacroCamera::class.java,
                FaceBeautyCamera::class.java,
                LowLightCamera::class.java,
                FrontMirrorCamera::class.java,
                QuadrantCamera::class.java,
                SuperNightCamera::class.java,
                ZoomCamera::class.java)

    }

    // Private members.
    private val disableEstimatingLastPicFrameCaptureStartHandles = HashSet<Handle>()
    /**
     * While this set is non-empty, the first postview of a single-shot capture is also enqueued as
     * the captured picture.
     */
    private val postviewAsPictureRequestingHandles = HashSet<Handle>()
    /**
     * Postview-as-picture is used only when this is true.
     */
    private var useAsyncPictureProcessing: Boolean = false


    /**
     * Called when enqueuing single frame capture start in processing thread.
     * @param params CaptureParams.
     * @param index index of requesting.
     * @param localIndex local index of requesting.
     * @param request CaptureRequest.
     * @param timestamp Timestamp.
     * @param flags Flags.
     * @return Operation result.
     * Valid return values are only [OperationResult.NONE], [OperationResult.SUCCEEDED] and [OperationResult.FAILED].
     */
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, localIndex: Int,
                                                    request: CaptureRequest, timestamp: Long, flags: Int): OperationResult {
        // call super
        val result = super.onPictureFrameCaptureStartEnqueued(params, index, localIndex, request, timestamp, flags)
        // A failed base result ends the call before any shutter estimation. The NONE and SUCCEEDED
        // results still fall through and are returned unchanged.
        if (result == OperationResult.FAILED)
            return OperationResult.FAILED

        // notify shutter state
        run {
            // Params without a frame count are treated as single-frame. This fails the
            // multiFrameCount > 1 check below and skips estimation.
            val multiFrameCount = params.extras.get(EXTRA_MULTI_FRAME_COUNT) ?: 1
            // enable estimating last picture frame capture start time by default
            if (FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START.isTrue && this.isCaptureStartCallbackEstimationEnabled
                    && this.disableEstimatingLastPicFrameCaptureStartHandles.isEmpty() && params.isSingleShot
                    && multiFrameCount > 1 && (flags and Camera2Core.FRAME_FLAG_LAST) == 0) {
                // get first picture frame capture start time
                val firstCaptureStartTime: Long
                if ((flags and Camera2Core.FRAME_FLAG_FIRST) == 0) {
                    // A non-first frame reads the start time stored by the first frame. A value of
                    // 0 means no first frame was seen, which inflates the computed interval.
                    firstCaptureStartTime = params.extras.get(EXTRA_MULTI_FRAME_FIRST_CAPTURE_START_TIME) ?: 0L
                } else {
                    // The first frame records its own start time, so later frames of the same
                    // params can measure elapsed time from it.
                    firstCaptureStartTime = SystemClock.elapsedRealtime()
                    params.extras.set(EXTRA_MULTI_FRAME_FIRST_CAPTURE_START_TIME, firstCaptureStartTime)
                }
                // estimate last picture frame capture start time
                if (localIndex == 0)
                    Log.d(TAG, "onPictureFrameCaptureStartEnqueued() - First capture start for multi-frame capture")
                val currentTime = SystemClock.elapsedRealtime()
                // When no capture time was stored, 0 is used, which puts both estimates near zero
                // on this clock. Only a very large padding would then hold the shutter open.
                val captureTime = params.extras.get(EXTRA_CAPTURE_TIME) ?: 0L
                val averageInterval: Long
                if (localIndex > 0)
                    // Measured mean spacing between frame starts so far. For example, if the first
                    // frame started at 1000 ms and the third (localIndex 2) starts at 1240 ms, the
                    // interval is (1240 - 1000) / 2 = 120 ms. Since localIndex > 0, this never
                    // divides by zero.
                    averageInterval = (currentTime - firstCaptureStartTime) / localIndex.toLong()
                else
                    averageInterval = FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_DEFAULT_INTERVAL.getLong()
                var lastFrameCaptureStartTime: Long
                if (localIndex > 0)
                    // From the second frame on, this reuses the estimate stored by an earlier
                    // frame. If none was stored, MAX_VALUE keeps the shutter open, because the
                    // current time can never reach it.
                    lastFrameCaptureStartTime = params.extras.get(EXTRA_ESTIMATED_MULTI_FRAME_LAST_CAPTURE_START_TIME) ?: java.lang.Long.MAX_VALUE
                else if (averageInterval > 0)
                    // Projected end of the burst, set only on the first frame (localIndex 0):
                    // frame count times the interval, plus the capture time and the feature
                    // padding. For example, with a 100 ms interval, 5 frames, captureTime T and 50
                    // ms padding, the value is T + 550.
                    lastFrameCaptureStartTime = averageInterval * multiFrameCount + captureTime + FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_PADDING.getLong()
                else
                    lastFrameCaptureStartTime = java.lang.Long.MAX_VALUE
                // Once the projected start of the last frame has passed, the shutter is reported
                // closed early, before the frame flagged as last arrives.
                if (currentTime >= lastFrameCaptureStartTime) {
                    Log.w(TAG, "onPictureFrameCaptureStartEnqueued() - Estimated last capture start time reached")
                    this.notifyShutterStateChanged(params, Camera.ShutterState.CLOSED)
                } else if (averageInterval > 0) {
                    // Time from the capture request to the last frame start, which is (count - 1)
                    // intervals plus padding. It is clamped at zero so that a negative padding
                    // cannot move the estimate before captureTime. For example, 5 frames at 120 ms
                    // with 50 ms padding gives 530 ms.
                    val estimatedDuration = Math.max(0L, (multiFrameCount - 1) * averageInterval + FEATURE_ESTIMATE_LAST_PICTURE_FRAME_CAPTURE_START_PADDING.getLong())
                    Log.d(TAG, "onPictureFrameCaptureStartEnqueued() - Average interval : " + averageInterval + ", estimated total duration : " + estimatedDuration)
                    // The stored estimate is replaced on every frame with a positive interval, so
                    // it tracks the latest measured spacing instead of the default interval.
                    lastFrameCaptureStartTime = captureTime + estimatedDuration
                    params.extras.set(EXTRA_ESTIMATED_MULTI_FRAME_LAST_CAPTURE_START_TIME, lastFrameCaptureStartTime)
                }
            }
        }

        // complete
        return result
    }


    /**
     * Called when application side picture processing completed in processing thread.
     * @param captureParams Capture parameters.
     * @param processingId Application-defined picture processing ID.
     * @param result Processing result. Zero if no error occurred.
     * @param extras Extra data.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String,
                                                    result: Int, extras: Bundle): OperationResult {
        var opResult = OperationResult.NONE

        // notify wrappers
        this.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) {
            // Wrappers are visited in turn until one returns something other than NONE or
            // SUCCEEDED. Returning false stops the iteration.
            val handlerResult = it.onPictureProcessingCompleted(captureParams, processingId, result, extras)
            when (handlerResult) {
                OperationResult.NONE, OperationResult.SUCCEEDED -> return@forEachWrapper true
                else -> {
                    Log.e(TAG, "onPictureProcessingCompleted() - Failed by " + it)
                    opResult = OperationResult.FAILED
                    return@forEachWrapper false
                }
            }
        }
        // Any wrapper failure overrides the processing result, even when the result is 0.
        if (opResult === OperationResult.FAILED)
            return OperationResult.FAILED

        // check state (0: succeeded, 1: cancelled)
        when (result) {
            0 -> return OperationResult.SUCCEEDED
            // A cancellation still counts as success, so the capture is not failed. It is only
            // logged.
            1 -> {
                Log.e(TAG, "onPictureProcessingCompleted() - Processing cancelled during capturing")
                return OperationResult.SUCCEEDED
            }
            else -> {
                // Any code other than 0 or 1 fails the capture.
                Log.e(TAG, "onPictureProcessingCompleted() - Processing failed during capturing")
                return OperationResult.FAILED
            }
        }
    }

    /**
     * Consume postview as captured picture.
     * @param params Capture parameters.
     */
    @AccessOnDependencyThread
    private fun consumePostviewAsPicture(params: Camera.CaptureParams) {
        // check state
        val captureRequest = params.extras.get(EXTRA_POSTVIEW_CAPTURE_REQUEST) ?: return
        // Nothing is enqueued unless the request, the result and the frame are all present.
        val captureResult = params.extras.get(EXTRA_POSTVIEW_CAPTURE_RESULT) ?: return
        val postview = params.extras.get(EXTRA_POSTVIEW_FRAME) ?: return
        val pi = params.extras.get(EXTRA_PIC_PROC_INFO)
        var pictureId: String
        if (pi != null) {
            // An empty picture ID is replaced with a new one. That ID is also added to the pending
            // processing IDs, so the processing info tracks the enqueued postview.
            if (pi.pictureId.isEmpty()) {
                pictureId = generatePictureId(this)
                pi.pictureId = pictureId
                pi.pendingProcessingId.add(pictureId)
            } else
                pictureId = pi.pictureId
            if (pictureId == null)
                pictureId = generatePictureId(this)
        } else
            pictureId = generatePictureId(this)

        // enqueue captured picture
        Log.w(TAG, "consumePostviewAsPicture() - Enqueue postview as captured picture : " + pictureId)
        try {
            this.enqueueCapturedPicture(params, captureRequest, captureResult, pictureId, postview)
        } finally {
            // The stored frame is released even when enqueueing throws. The extra still refers to
            // it afterwards.
            postview?.release()
        }
    }

    /**
     * Called when postview captured.
     * @param params Capture parameters.
     * @param index Postview index.
     * @param request CaptureRequest.
     * @param postviewId Postview ID.
     * @param postview Postview image.
     */
    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image) {
        // call super
        super.onPostviewCaptured(params, index, request, postviewId, postview)

        // check whether need to use as picture or not
        if (!this.postviewAsPictureRequestingHandles.isEmpty() && params.isSingleShot && index == 0) {
            // Using the postview as the picture needs asynchronous application processing.
            // Otherwise the postview frame is kept and nothing is enqueued.
            if (!this.useAsyncPictureProcessing) {
                Log.w(TAG, "onPostviewCaptured() - Cannot use postview as picture when using synchronous application picture processing")
                return
            }
            Log.w(TAG, "onPostviewCaptured() - Fill postview capture request and postview frame")
            params.extras.set(EXTRA_POSTVIEW_CAPTURE_REQUEST, request)
            // release current postview frame
            val curPostviewFrame = params.extras.get(EXTRA_POSTVIEW_FRAME)
            // Any frame stored by an earlier call is released before being replaced, so that
            // frame's buffer is not leaked.
            curPostviewFrame?.release()
            // fill new postview frame
            params.extras.set(EXTRA_POSTVIEW_FRAME, makeOwnershipShareable(AnonymousNativeImage(postview,
                    Camera.PREVIEW_FRAME_ANONYMOUS_NATIVE_BUFFER_POOL)))
            // enqueue as picture
            this.consumePostviewAsPicture(params)
        }
    }

    /**
     * Called when postview frame captured.
     * @param params Capture parameters.
     * @param index Postview index.
     * @param request CaptureRequest.
     * @param frame Captured frame.
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, frame: Image) {
        // get latest preview frame
        val previewFrame = params.extras.get(EXTRA_LATEST_PREVIEW_FRAME)
        // When a latest preview frame exists, it was already enqueued as the postview at capture
        // start, so the real frame is not passed to super.
        if (previewFrame != null) {
            Log.w(TAG, "onPostviewFrameCaptured() - Use latest preview frame as postview")
            return
        }
        // call super
        super.onPostviewFrameCaptured(params, index, request, frame)
    }

    /**
     * Called when enqueuing postview frame capture start in processing thread.
     * @param params CaptureParams.
     * @param index index of requesting.
     * @param request CaptureRequest.
     * @param timestamp Timestamp.
     * @return Operation result.
     * Valid return values are only [OperationResult.NONE], [OperationResult.SUCCEEDED] and [OperationResult.FAILED].
     */
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, index: Int, request: CaptureRequest,
                                                     timestamp: Long): OperationResult {
        // enqueue latest preview frame as postview
        val previewFrame = params.extras.get(EXTRA_LATEST_PREVIEW_FRAME)
        // Only postview index 0 is replaced with the preview frame. Other indices go through the
        // normal path.
        if (previewFrame != null && index == 0) {
            Log.w(TAG, "onPostviewFrameCaptureStartEnqueued() - Use latest preview frame as postview")
            enqueueCapturedPostview(params, request, generatePostviewId(this), previewFrame)
        }
        // call super
        return super.onPostviewFrameCaptureStartEnqueued(params, index, request, timestamp)
    }

    /**
     * Called in processing thread before filling camera interface builders to make core understandable of supported camera interfaces.
     * @param builders Set to fill camera interface builders. All added builders must be thread-safe.
     */
    @AccessOnDependencyThread
    override fun onPrepareCameraInterfaceBuilders(builders: MutableSet<CameraInterfaceBuilder<*>>) {
        // call super
        super.onPrepareCameraInterfaceBuilders(builders)
        // check whether FLASH should be used as TORCH or not
        val useFlashAsTorch = FEATURE_USE_FLASH_AS_TORCH.isTrue
        // remove standard camera interfaces
        var builderIterator: MutableIterator<CameraInterfaceBuilder<*>> = builders.iterator()
        while (builderIterator.hasNext()) {
            val cameraClass = builderIterator.next().getCameraClass()
            for (i in REMOVING_STANDARD_CAMERA_INTERFACES.indices) {
                // The loop does not stop after a match. If a class matched two entries, remove()
                // would be called twice on the same element, and the second call throws
                // IllegalStateException.
                if (REMOVING_STANDARD_CAMERA_INTERFACES[i].isAssignableFrom(cameraClass))
                    builderIterator.remove()
            }
            // FLASH builders are removed only when the flag is on, and in that case the TORCH
            // builder is added below in their place.
            if (useFlashAsTorch && FlashCamera::class.java.isAssignableFrom(cameraClass))
                builderIterator.remove()
        }
        // add additional camera interfaces
        if (useFlashAsTorch)
            // This is added only when FLASH builders were stripped above, so the set has one
            // torch-capable builder.
            builders.add(OPTorchCameraImpl.Builder())
        // The OP builders are added after the removal pass, so the pass cannot remove them even if
        // they implement a removed interface.
        builders.addAll(OP_CAMERA_INTERFACE_BUILDERS)
    }


    /**
     * Called when preparing capture decision in processing thread.
     * @param previewParams PreviewParams.
     * @param previewCaptureResult Capture result of preview.
     * @param decisionParams Bundle to fill decision parameters for wrappers.
     * @param tag User data.
     * @return Operation result.
     * Valid return values are only [OperationResult.NONE], [OperationResult.SUCCEEDED] and [OperationResult.FAILED].
     */
    @AccessOnDependencyThread
    protected open fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams,
                                                previewCaptureResult: TotalCaptureResult,
                                                decisionParams: Bundle, tag: Bundle): OperationResult {
        // fill capture session type
        val captureSessionType = this.captureSessionType
        if (captureSessionType != null)
            // This key is set only when a session type exists. Wrappers must handle its absence.
            decisionParams.putInt("CaptureSessionType", captureSessionType)

        // fill gyroscope data
        val avgGyroXY = this.averageGyroscopeValueXY
        // A NaN average means no gyroscope data, so the key is omitted instead of passing NaN to
        // wrappers.
        if (!java.lang.Float.isNaN(avgGyroXY))
            decisionParams.putFloat("AverageGyroscopeValue", avgGyroXY)

        // fill other parameters
        val isServiceMode = previewParams.extras.get(EXTRA_USE_SERVICE_MODE_FOR_CAPTURE_DECISION) ?: false
        // This key is always written, and it defaults to false when the preview params do not set
        // it.
        decisionParams.putBoolean("IsServiceMode", isServiceMode)
        // notify wrappers
        var result = OperationResult.NONE
        this.forEachWrapper(CaptureDecisionHandler::class.java) {
            // Every wrapper sees the same decisionParams bundle, so later wrappers see what
            // earlier ones added.
            val handlerResult = it.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)
            when (handlerResult) {
                OperationResult.NONE, OperationResult.SUCCEEDED -> return@forEachWrapper true
                else -> {
                    Log.e(TAG, "onPrepareCaptureDecision() - Failed by " + it)
                    result = OperationResult.FAILED
                    return@forEachWrapper false
                }
            }
        }
        // One failing wrapper fails the whole decision. Otherwise the result is SUCCEEDED even if
        // no wrapper did anything.
        if (result === OperationResult.FAILED)
            return OperationResult.FAILED

        // complete
        return OperationResult.SUCCEEDED
    }
}
