/*
 * Adds a pet-tracking quick snapshot feature to a back multi-lens Camera2 device by plugging into
 * its preview, capture-decision, capture-request and picture-processing hooks. On a worker thread,
 * preview frames are filtered by lens, zoom, detected cat or dog scenes and motion, then queued.
 * On the image handler thread they are converted to NV21 and passed to PetDetector, whose results
 * become normalized ROIs, AF/AE metering regions and the PROP_FACES property. A capture decision
 * travels through the extras: onCaptureDecisionCompleted stores anti-banding and deflicker
 * suggestions in an InternalPreviewInfo, onPrepareCapturing turns that into an
 * InternalCaptureInfo, and the later capture hooks read it to pick the frame count, estimate
 * memory, set per-frame exposure compensation and choose processing units. Shared detection state
 * crosses threads under locks and is cleared by resetStates or when preview resources are
 * released.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.Rect
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.os.Bundle
import android.os.SystemClock
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.estimatePictureProcessingMemoryUsage
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectDetectionCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.camera2.findFirstPostviewStreamIndex
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewFrameHandler
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.frameSize
import com.ixlalor.camera.next.hardware.focusMode
import com.ixlalor.camera.next.hardware.objects
import com.ixlalor.camera.next.hardware.scenes
import com.ixlalor.camera.next.hardware.targetCoordinate
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.hasOpticalZoom
import com.ixlalor.camera.next.hardware.opticalZoomRange
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.toMeteringRectangles
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.quicksnapshotlib.PetDetector
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.toByteArray

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class OPQuickSnapshotCameraImpl : OPSimpleFeatureCamera,
    AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler, PreviewCaptureHandler,
    PreviewFrameHandler<Camera2>, PreviewStateReceiver<Camera2>, QuickSnapshotCamera, StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    /**
     * Latest AF ROIs from pet detection. It is written on the image handler thread in
     * handlePreviewFrame and read on the dependency thread, so every access locks on the list
     * itself and readers take a copy.
     */
    private val afRoiList = ArrayList<NormalizedROI>()

    // That these objects are lazily loaded or created.
    private val faceDetectionCamera by lazy { asInterface(FaceDetectionCamera::class.java) }
    private val focusControlCamera by lazy { asInterface(FocusControlCamera::class.java) }
    private val objectDetectionCamera by lazy { asInterface(ObjectDetectionCamera::class.java) }
    private val sceneDetectionCamera by lazy { asInterface(SceneDetectionCamera::class.java) }
    private val zoomCamera by lazy { asInterface(ZoomCamera::class.java) }
    /**
     * Runs handlePreviewFrame on the image handler thread when onPreviewFrameReceived schedules
     * it; onReleasePreviewResources cancels it.
     */
    private val handlePreviewFrameOperation by lazy { UniqueDispatcherOperation(core.imageHandlerThread, this::handlePreviewFrame) }
    /**
     * Created on first use; init is called for each processed frame with that frame's size, and
     * deinit is called when preview resources are released.
     */
    private val petDetector by lazy { PetDetector() }
    /**
     * Concurrent deque because frames are added on the worker thread and drained on the image
     * handler thread; each entry holds shared ownership that must be released.
     */
    private val previewFrameQueue by lazy { ConcurrentLinkedDeque<Image>() }

    /**
     * Private so that instances come only from Builder, which checks camera type, lens and feature
     * flag first.
     */
    private constructor(camera: Camera2) : super(camera, "Quick Snapshot") {}

    @AccessOnDependencyThread
    override fun onCheckSupportingState() = true
    /**
     * Returning NONE means no flicker handling was suggested, so normal request building is left
     * to other handlers.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // get internal capture info
        val info = params.extras.get(EXTRA_INTERNAL_CAPTURE_INFO)
            ?: return OperationResult.NONE
        if (!info.isAntiBandingSuggested && !info.isDeflickerSuggested) {
            return OperationResult.NONE
        }

        // In this mode every frame carries its own EV and the stream list is left untouched, so
        // the HAL decides which frame feeds the postview.
        if (FEATURE_CONTROL_POSTVIEW_EV_FROM_HAL.isTrue) {
            Log.d(TAG, "onBuildCaptureRequests() - Control postview ev from HAL")
            captureRequestBuilder.save()
            for (i in 0 until frameCount) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, info.exposureCompensationAt(i))
                captureRequests.add(captureRequestBuilder.build())
            }
            captureRequestBuilder.restore()
            return OperationResult.SUCCEEDED
        }

        // find postview stream index in output streams
        val postviewStreamIndex = captureRequestBuilder.streams.findFirstPostviewStreamIndex()

        // find postview frame index, first frame if no frame has zero EV
        val postviewStream = if (postviewStreamIndex >= 0) captureRequestBuilder.streams[postviewStreamIndex] else null
        // Picks the first frame with zero EV compensation to carry the postview stream. Example:
        // frameCount 3 with EVs [-2, 0, 2] gives index 1; with EVs [-2, 2, 4] no frame is zero, so
        // index 0 is used.
        val postviewFrameIndex = if (postviewStreamIndex >= 0) {
            var index = 0
            while (index < frameCount) {
                if (info.exposureCompensationAt(index) == 0) {
                    Log.v(TAG, "onBuildCaptureRequests() - Postview frame index: $index")
                    break
                }
                ++index
            }
            if (index < frameCount) index else 0
        } else 0

        // prepare normal frames
        captureRequestBuilder.save()
        if (postviewStreamIndex >= 0) {
            // Frames before the postview frame are built without the postview stream.
            captureRequestBuilder.streams.removeAt(postviewStreamIndex)
        }
        for (i in 0 until postviewFrameIndex) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, info.exposureCompensationAt(i))
            captureRequests.add(captureRequestBuilder.build())
        }

        // prepare postview frame
        if (postviewStream != null) {
            // Put back at its original position, so only the postview frame's request targets that
            // stream. With EVs [-2, 0, 2] the requests are: frame 0 without postview, frame 1 with
            // it, frame 2 without.
            captureRequestBuilder.streams.add(postviewStreamIndex, postviewStream)
        }
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, info.exposureCompensationAt(postviewFrameIndex))
        captureRequests.add(captureRequestBuilder.build())
        // Removed again so the remaining frames after the postview frame leave out the postview
        // stream.
        if (postviewStreamIndex >= 0) {
            captureRequestBuilder.streams.removeAt(postviewStreamIndex)
        }

        // prepare normal frames
        for (i in postviewFrameIndex + 1 until frameCount) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, info.exposureCompensationAt(i))
            captureRequests.add(captureRequestBuilder.build())
        }
        captureRequestBuilder.restore()
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        if (isDisabled)
            return OperationResult.NONE
        // The preview info is created on first use and kept in the preview extras, so later
        // decisions update the same object that onPrepareCapturing reads.
        var info = (previewParams.extras as Camera.Extras).get(EXTRA_INTERNAL_PREVIEW_INFO)
        if (info == null) {
            info = InternalPreviewInfo(previewParams)
            previewParams.extras.set(EXTRA_INTERNAL_PREVIEW_INFO, info)
        }
        info.isAntiBandingSuggested = data.getBoolean("IsAntiBandingSuggested")
        info.isDeflickerSuggested = data.getBoolean("IsDeflickerSuggested")
        // When neither correction is suggested, the EV list is empty and the target frame count is
        // 1, so the capture hooks fall back to a single normal frame.
        info.exposureCompensationList = if (info.isAntiBandingSuggested || info.isDeflickerSuggested)
            data.getIntArray("ExposureCompensationStepList") ?: OPInternalCaptureDecision.EMPTY_EXPOSURE_COMPENSATION
        else OPInternalCaptureDecision.EMPTY_EXPOSURE_COMPENSATION
        info.targetFrameCount = if (info.isAntiBandingSuggested || info.isDeflickerSuggested)
            // If the decision carries no FrameCount, 1 is used.
            data.getInt("FrameCount", 1) else 1
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // Each result is added to enablingResources so that the base class can release them when
        // the feature is disabled; a null interface adds null.
        enablingResources += faceDetectionCamera?.enable()
        enablingResources += focusControlCamera?.lockFocus()
        enablingResources += objectDetectionCamera?.enable()
        // teleZoom is the upper end of the optical zoom range, or 2.0 when the camera has no
        // optical zoom, no upper bound, or an upper bound of about 1.0 (within 1e-8). Preview
        // frames are only analysed below this zoom.
        zoomCamera?.let { camera ->
            teleZoom = if (camera.hasOpticalZoom) {
                camera.opticalZoomRange.upper?.let {
                    if (it.isCloseTo(1.0f, 1e-8f)) 2.0f else it
                } ?: 2.0f
            } else {
                2.0f
            }
        }
        // resolve scene detection camera in advance
        sceneDetectionCamera
        return super.onEnabling()
    }

    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        if (isDisabled)
            return OperationResult.NONE
        val info = (params.extras as Camera.Extras).get(EXTRA_INTERNAL_CAPTURE_INFO)
        if (info != null) {
            if (!info.isAntiBandingSuggested && !info.isDeflickerSuggested) {
                return OperationResult.NONE
            }
            // The estimate is scaled by the planned number of frames, which matches what
            // onSelectPictureFrameCount requests.
            estimatedBytesRef.set((core as OPCameraCore).estimatePictureProcessingMemoryUsage(info.targetFrameCount))
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        if (isDisabled)
            return OperationResult.NONE
        // The copy is taken under the list lock, so the decision gets a snapshot that the image
        // handler thread cannot change underneath it.
        decisionParams.putParcelableArrayList("QuickSnapshotRoiList", synchronized(afRoiList) { ArrayList(afRoiList) })
        decisionParams.putInt("QuickSnapshotMode", 1)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        if (isDisabled)
            return OperationResult.NONE
        processingParams.putInt("QuickSnapshotMode", 1)
        // Both units are always requested for the decision; whether each was actually suggested
        // comes back in onCaptureDecisionCompleted.
        selectedUnit.add("AntiBanding")
        selectedUnit.add("Deflicker")
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (isDisabled)
            return OperationResult.NONE
        val focusMode = focusControlCamera?.focusMode
        // AF regions, and AE regions when the feature flag is set, are only applied in continuous
        // focus, so a user-locked focus point is not overridden.
        if (focusMode == FocusControlCamera.FocusMode.CONTINUOUS) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions)
            if (FEATURE_APPLY_AE_REGIONS.isTrue) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, afRegions)
            }
        }
        // The tracking flag is 1 when the first AF region differs from the empty rectangle, that
        // is, when a pet ROI is being followed.
        captureRequestBuilder.set(KEY_IS_QS_TRACKING, if (afRegions[0] != EMPTY_AF_METERING_RECT) 1 else 0)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        if (isDisabled)
            return OperationResult.NONE
        // Stores null when no decision has arrived for this preview, which makes the later capture
        // hooks return NONE.
        params.extras.set(EXTRA_INTERNAL_CAPTURE_INFO, (previewParams.extras.get(EXTRA_INTERNAL_PREVIEW_INFO))?.let { InternalCaptureInfo(params, it) })
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        if (isDisabled)
            return OperationResult.NONE

        val info = (captureParams.extras as Camera.Extras).get(EXTRA_INTERNAL_CAPTURE_INFO)
        if (info != null) {
            processingParams.putParcelableArrayList("QuickSnapshotRoiList", synchronized(afRoiList) { ArrayList(afRoiList) })
            processingParams.putInt("QuickSnapshotMode", 1)
            // Both branches put the same EV list under the same key, so one copy is enough when
            // both corrections are active; each branch only adds its own unit.
            if (info.isAntiBandingSuggested) {
                processingParams.putIntArray("ExposureCompensationStepList", info.exposureCompensationList)
                processingUnit.add("AntiBanding")
            }
            if (info.isDeflickerSuggested) {
                processingParams.putIntArray("ExposureCompensationStepList", info.exposureCompensationList)
                processingUnit.add("Deflicker")
            }
            return OperationResult.SUCCEEDED
        }

        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (isDisabled)
            return OperationResult.NONE
        val focusMode = focusControlCamera?.focusMode
        if (focusMode == FocusControlCamera.FocusMode.CONTINUOUS) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, afRegions)
            if (FEATURE_APPLY_AE_REGIONS.isTrue) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, afRegions)
            }
        }
        // Same rules as onPrepareCaptureRequest so preview and capture requests agree on regions
        // and the tracking flag.
        captureRequestBuilder.set(KEY_IS_QS_TRACKING, if (afRegions[0] != EMPTY_AF_METERING_RECT) 1 else 0)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // A missing motion result counts as motion, so detection then runs on every qualifying
        // frame instead of being throttled.
        val motionDetected = result.get(KEY_MOTION_DETECTED)
        hasMotion = motionDetected == null || motionDetected != 0
        super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)
    }

    @AccessOnWorkerThread
    override fun onPreviewFrameReceived(frame: Image, state: Camera.Extras) {
        if (isDisabled)
            return

        if (lensFacing != CameraInfo.LensFacing.BACK) {
            return
        }

        val cameraZoomCamera = zoomCamera ?: return
        val zoom = cameraZoomCamera.zoom
        // Outside the range [1, teleZoom) any earlier results are cleared, so the UI shows no
        // stale pet boxes. Example: with teleZoom 2.0, zoom 1.5 is analysed but zoom 2.0 resets.
        if (zoom < 1 || zoom >= teleZoom) {
            resetStates()
            return
        }


        val cameraSceneDetectionCamera = sceneDetectionCamera ?: return
        val scenes = cameraSceneDetectionCamera.scenes ?: return
        var needDetect = false
        // Detection only runs when scene detection currently reports a cat or a dog.
        scenes.forEach {
            if (it.type == SceneDetectionCamera.SceneType.CAT || it.type == SceneDetectionCamera.SceneType.DOG) {
                needDetect = true
            }
        }
        if (!needDetect) {
            resetStates();
            return;
        }

        // Without motion, frames are throttled to one per SLOW_DETECTION_INTERVAL ms. Example:
        // last detection at 1000, frame at 1150 is dropped, frame at 1210 is queued and becomes
        // the new reference. With motion every frame is queued and the timestamp is not updated.
        if (!hasMotion) {
            val current = SystemClock.elapsedRealtime()
            if (current - lastDetectionTime < SLOW_DETECTION_INTERVAL) {
                return
            }
            lastDetectionTime = current
        }
        // Shared ownership keeps the frame alive after this callback returns; handlePreviewFrame
        // or onReleasePreviewResources releases it.
        previewFrameQueue.add(frame.shareOwnership())
        handlePreviewFrameOperation.schedule()

        // Until the posted size update runs, frameSize is null or stale, and handleByDetection
        // produces no ROIs for frames of the new size.
        val frameSize = frameSize
        if(frameSize != null && frameSize.width == frame.width && frameSize.height == frame.height) {
            return
        }

        dispatcher.post {
            Log.d(TAG, "onPreviewFrameReceived() - Preview callback frame size : ${frame.width}x${frame.height}")
            // afRefRect is the reference rectangle that detected pixel rects are normalized
            // against, so it must match the frame size given to the detector.
            afRefRect.set(0, 0, frame.width, frame.height)
            setReadOnly(QuickSnapshotCamera.PROP_FRAME_SIZE, Size(frame.width, frame.height))
        }
    }

    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        if (newState == OperationState.STARTED) {
            // The flag is set after the first attempt whether or not loading succeeded, so loading
            // is tried only once per instance.
            if (!isNativeLibraryLoaded) {
                try {
                    System.loadLibrary("QuickSnapshot")
                } catch (err: Throwable) {
                    Log.e(TAG, "Fail to load native library: ", err)
                }
                isNativeLibraryLoaded = true
            }
        }
    }

    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        if (isDisabled)
            return
        // SEND priority is used so cleanup on the image handler thread runs ahead of normal work:
        // the detector is deinitialized, pending callbacks are dropped and every queued frame is
        // released.
        core.imageHandlerThread.dispatcher.post(DispatcherPriority.SEND) {
            petDetector.deinit()
            core.imageHandlerThread.dispatcher.handler.removeCallbacksAndMessages(null)
            previewFrameQueue.forEach {
                it.release()
            }
            previewFrameQueue.clear()
        }
        // Cancelling here keeps a scheduled handlePreviewFrame from picking up frames after
        // release.
        handlePreviewFrameOperation.cancel()
        resetStates()
        super<PreviewCaptureHandler>.onReleasePreviewResources(params)
    }

    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult {
        if (isDisabled) {
            return OperationResult.NONE
        }

        // Only multi-picture shots need the fixed template. If another handler already chose a
        // different template, the shot fails instead of mixing templates; if none is set, this one
        // claims it.
        if (params.isMultiPictureShot) {
            // quick snapshot mode requires exact capture request template
            val exactTemplate = 5
            val template = templateRef.get()
            return if (template != null) {
                if (template == exactTemplate) OperationResult.SUCCEEDED
                else OperationResult.FAILED.also { Log.e(TAG, "onSelectCaptureRequestTemplate() - Template is occupied by $template") }
            } else {
                templateRef.set(exactTemplate)
                OperationResult.SUCCEEDED
            }
        } else {
            return OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult {
        if (isDisabled)
            return OperationResult.NONE

        // get internal capture info
        val info = (params.extras as Camera.Extras).get(EXTRA_INTERNAL_CAPTURE_INFO)
        if (info != null) {
            // Leaving the count unset when no correction is suggested lets other handlers or the
            // default decide.
            if (!info.isAntiBandingSuggested && !info.isDeflickerSuggested) {
                return OperationResult.NONE
            }
            frameCountRef.set(info.targetFrameCount)
            return OperationResult.SUCCEEDED
        }

        return OperationResult.NONE
    }

    /**
     * Set read-only property; also used by the helper classes of this package.
     */
    @AccessOnDependencyThread
    public override fun <TValue> setReadOnly(key: PropertyKey<TValue>, value: TValue): Boolean = super.setReadOnly(key, value)

    /**
     * Writes run on a two-thread pool created on first use, so the preview thread never blocks on
     * file I/O; errors while scheduling are only logged.
     */
    private fun dumpDebugInfo(data: ByteArray, fileName: String) {
        try {
            val executor = frameSaveExecutor ?: Executors.newFixedThreadPool(2).also { frameSaveExecutor = it }
            executor.execute {
                // The directory is created on demand inside the task; if it can't be created the
                // data is dropped with an error log.
                if ((debugDir.exists() && debugDir.isDirectory) || debugDir.mkdirs()) {
                    FileOutputStream(File(debugDir, fileName)).use { it.write(data) }
                } else {
                    Log.e(TAG, "dumpDebugInfo() - Fail to create debug directory")
                }
            }
        } catch (err: Throwable) {
            Log.e(TAG, "dumpDebugInfo() - Fail to dump debug info: ", err)
        }
    }

    /**
     * Fills objectRois with one normalized ROI per detected pet and afRois with at most one ROI
     * for autofocus. Both stay empty when the frame size is unknown or the detector reports
     * failure.
     */
    private fun handleByDetection(nv21Data: ByteArray, objectRois: MutableList<NormalizedROI>, afRois: MutableList<NormalizedROI>) {
        val frameSize = frameSize
        if (frameSize != null) {
            val width = frameSize.width
            val height = frameSize.height

            val dataList = ArrayList<PetDetector.FaceData>()
            // The device rotation is passed so the detector can orient the frame; the last flag
            // turns on detector debug logging.
            if (!petDetector.detect(nv21Data, onePlusCamera.get(OnePlusCamera.PROP_ROTATION), dataList, QuickSnapshotCamera.FEATURE_DUMP_DEBUG_LOG.isTrue)) {
                return
            }

            // largest detected area first
            dataList.sortWith(Comparator { lhs, rhs ->
                (rhs.right - rhs.left) * (rhs.bottom - rhs.top) - (lhs.right - lhs.left) * (lhs.bottom - lhs.top)
            })

            var hasRectArea = false
            for (i in dataList.indices) {
                val c = dataList[i]
                val rect = Rect(c.left, c.top, c.right, c.bottom)
                // Each box is clamped to the frame and shrunk before normalization, so focus sits
                // on the centre of the animal rather than its edges.
                adjustRoiBounds(rect, width, height, ROI_SHRINK_RATIO)
                val nRoi = NormalizedROI(afRefRect, rect)
                objectRois.add(nRoi)

                // Only the largest pet is used for AF, and only when face detection reports an
                // empty face list; a null list or any detected face leaves AF to other handling.
                if (i == 0) {
                    val facesData = faceDetectionCamera?.get(FaceDetectionCamera.PROP_FACES)
                    if (facesData != null && facesData.isEmpty()) {
                        afRois.add(nRoi)
                    }
                }

                // hasRectArea records whether any pet ROI strictly contains the current target
                // coordinate.
                if (!hasRectArea) {
                    val x = targetCoordinate.x
                    val y = targetCoordinate.y
                    if (nRoi.left < x && nRoi.right > x &&
                        nRoi.top < y && nRoi.bottom > y) {
                        hasRectArea = true
                    }
                }
            }

            val continuousMode = focusControlCamera?.focusMode == FocusControlCamera.FocusMode.CONTINUOUS
            // Outside continuous focus no boxes are published. The AF ROI is kept only if the
            // target point lies inside a detected pet box or inside a cat or dog from object
            // detection; otherwise it is cleared.
            if (!continuousMode) {
                objectRois.clear()
                if (!hasRectArea) {
                    var objDetect = false
                    val objectList = objectDetectionCamera?.objects ?: ArrayList<ObjectDetectionCamera.Object>()
                    objectList.forEach {
                        // return@forEach only skips to the next item, so once a match is found the
                        // remaining objects are passed over without checks.
                        if (objDetect) {
                            return@forEach
                        }
                        if ((it.type == ObjectDetectionCamera.ObjectType.CAT
                                    || it.type == ObjectDetectionCamera.ObjectType.DOG)
                            && it.roi.left < targetCoordinate.x && it.roi.right > targetCoordinate.x
                            && it.roi.top < targetCoordinate.y && it.roi.bottom > targetCoordinate.y
                        ) {
                            objDetect = true
                        }
                    }
                    if (!objDetect) {
                        afRois.clear()
                    }
                }
            }
        }
    }

    /**
     * Clamps roi to [0, maxWidth] x [0, maxHeight], then shrinks it about its centre so about
     * shrinkRatio of its area remains. Each side moves in by size*(1-sqrt(ratio))/2. Example with
     * 0.5: a 200x100 rect loses 29 px left and right and 14 px top and bottom, giving 142x72,
     * about 51% of the area. Ratios outside [0, 1] only clamp.
     */
    private fun adjustRoiBounds(roi: Rect, maxWidth: Int, maxHeight: Int, shrinkRatio: Float) {
        if (roi.left < 0) {
            roi.left = 0
        }
        if (roi.top < 0) {
            roi.top = 0
        }
        if (roi.right > maxWidth) {
            roi.right = maxWidth
        }
        if (roi.bottom > maxHeight) {
            roi.bottom = maxHeight
        }
        if (shrinkRatio >= 0 && shrinkRatio <= 1) {
            val dw = roi.width() * (1 - Math.sqrt(shrinkRatio.toDouble()).toFloat()) / 2
            val dh = roi.height() * (1 - Math.sqrt(shrinkRatio.toDouble()).toFloat()) / 2
            roi.left += dw.toInt()
            roi.top += dh.toInt()
            roi.right -= dw.toInt()
            roi.bottom -= dh.toInt()
        }
    }

    /**
     * Processes only the newest queued frame; the finally block releases the rest, so a slow
     * detector skips stale frames instead of falling behind.
     */
    internal fun handlePreviewFrame() {
        if (previewFrameQueue.isEmpty()) {
            return
        }

        var input: Image? = null
        try {
            input = previewFrameQueue.removeLast()
            val width = input!!.width
            val height = input.height

            // Init is called per frame with the frame's size; failure is thrown so the catch logs
            // it and the finally still releases the frames.
            if (!petDetector.init(width, height)) {
                throw IllegalStateException("Pet detector is unavailable")
            }

            // The lock lives in the companion object, so all instances share it while they convert
            // and detect.
            synchronized(SYNC_PROCESS_PREVIEW_FRAME) {
                var buffer = reusablePreviewFrameBuffer
                // NV21 needs a full luma plane plus half as much for chroma. Example: 1440x1080
                // gives 1,555,200 + 777,600 = 2,332,800 bytes. The buffer is only reallocated when
                // this size changes.
                val size = width * height * 3 / 2

                if (buffer == null || size != buffer.capacity()) {
                    buffer = ByteBuffer.allocate(size)!!
                    reusablePreviewFrameBuffer = buffer
                }
                // If conversion fails, the previous ROIs and regions are kept as they were.
                if (input!!.tryConvertToNV21(buffer)) {
                    val objectRois = ArrayList<NormalizedROI>()
                    val afRois = ArrayList<NormalizedROI>()
                    handleByDetection(buffer.toByteArray(), objectRois, afRois)
                    synchronized(afRoiList) {
                        afRoiList.clear()
                        afRoiList.addAll(afRois)
                    }
                    // Zoom below 1 is treated as 1 when mapping ROIs to sensor coordinates, which
                    // keeps the metering regions inside the active sensor area.
                    var zoom = zoomCamera?.zoom ?: 1.0f
                    if (zoom < 1) zoom = 1.0f
                    afRegions = afRois.toMeteringRectangles(activeSensorSize, zoom)
                    // The property is set on the camera dispatcher, because setReadOnly is marked
                    // for the dependency thread.
                    dispatcher.post {
                        setReadOnly(QuickSnapshotCamera.PROP_FACES, objectRois)
                    }
                    if (QuickSnapshotCamera.FEATURE_DUMP_FRAME.isTrue) {
                        val fileName = "IMAG_" + System.currentTimeMillis() + "_" + width + "x" + height + ".yuv"
                        dumpDebugInfo(reusablePreviewFrameBuffer!!.toByteArray(), fileName)
                    }
                }
            }
        } catch (err: Exception) {
            Log.e(TAG, "handlePreviewFrame() - Fail to handle preview frame: ", err)
        } finally {
            input?.release()
            previewFrameQueue.forEach {
                it.release()
            }
            previewFrameQueue.clear()
        }
    }

    /**
     * Per-capture copy of the decision flags, made in onPrepareCapturing. The flags are volatile
     * because the capture hooks may read them on other threads; a null decision leaves both false.
     */
    private class InternalCaptureInfo : OPInternalCaptureInfo {
        @Volatile
        var isAntiBandingSuggested = false
        @Volatile
        var isDeflickerSuggested = false
        constructor(params: Camera.CaptureParams, captureDecision: InternalPreviewInfo?) : super(params, captureDecision) {
            isAntiBandingSuggested = captureDecision?.isAntiBandingSuggested ?: false
            isDeflickerSuggested = captureDecision?.isDeflickerSuggested ?: false
        }
    }

    /**
     * Per-preview result of the latest capture decision, updated in place by
     * onCaptureDecisionCompleted.
     */
    private class InternalPreviewInfo : OPInternalCaptureDecision {
        var isAntiBandingSuggested = false
        var isDeflickerSuggested = false
        constructor(params: Camera.PreviewParams) : super(params) {}
    }

    /**
     * Yields an instance only for a Camera2 back camera of multiple lens type with the feature
     * enabled, and null in every other case; it is created before preview starts so the preview
     * hooks are in place.
     */
    class Builder : AbstractCameraInterfaceBuilder<OPQuickSnapshotCameraImpl>(OPQuickSnapshotCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {
        override fun build(camera: Camera) = when {
            camera !is Camera2 -> null
            !camera.isBackCamera -> null
            camera.lensType != CameraInfo.LensType.MULTIPLE -> null
            QuickSnapshotCamera.FEATURE_IS_ENABLED.isFalse -> null
            else -> OPQuickSnapshotCameraImpl(camera)
        }
    }

    companion object {
        /**
         * Ratio of area kept when shrinking a detected ROI.
         */
        private const val ROI_SHRINK_RATIO = 0.5f
        /**
         * Minimum gap in elapsedRealtime milliseconds between detections while no motion is
         * reported.
         */
        private const val SLOW_DETECTION_INTERVAL = 200L
        /** Control the postview EV control from hal */
        private val FEATURE_CONTROL_POSTVIEW_EV_FROM_HAL = Feature.create("OPHdrCamera.ControlPostviewEVFromHAL")
        /** Control to apply ae region or not */
        private val FEATURE_APPLY_AE_REGIONS = Feature.create("OPQuickSnapshotCameraImpl.ApplyAERegions")
        /**
         * Request key set on preview and still captures: 1 while a pet ROI drives the AF regions,
         * 0 otherwise.
         */
        private val KEY_IS_QS_TRACKING = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "isQSTracking", Int::class.javaObjectType)
        /**
         * Result key read in onPreviewCaptureCompleted to decide whether detection is throttled.
         */
        private val KEY_MOTION_DETECTED = newCaptureResultKey("com.qti.stats_control.motion_detected", Int::class.javaObjectType)
        /** Empty metering rectangle for AF region */
        private val EMPTY_AF_METERING_RECT = MeteringRectangle(0, 0, 0, 0, 0)
        /** Empty array metering rectangles for AF region */
        private val EMPTY_AF_REGIONS = arrayOf(EMPTY_AF_METERING_RECT)
        /**
         * Extras keys that carry the decision from preview params to capture params and on to the
         * capture hooks.
         */
        private val EXTRA_INTERNAL_CAPTURE_INFO = Camera.ExtraKey.create("OPQuickSnapshotCameraImpl.InternalCaptureInfo", InternalCaptureInfo::class.java)
        private val EXTRA_INTERNAL_PREVIEW_INFO = Camera.ExtraKey.create("OPQuickSnapshotCameraImpl.InternalPreviewInfo", InternalPreviewInfo::class.java)
        private const val STREAM_CONFIG_MODE_QUICK_SNAP_MODE = 0xa013
        /**
         * Lock object guarding conversion into reusablePreviewFrameBuffer and the detection that
         * follows.
         */
        private val SYNC_PROCESS_PREVIEW_FRAME = Any()
    }

    private var isNativeLibraryLoaded = false
    /** Root directory of debug output */
    private val debugDir = File(context.getExternalFilesDir(null), "OnePlusQuickSnapshot")
    /** Executor for saving debug frames */
    private var frameSaveExecutor: Executor? = null
    /**
     * Replaced as a whole on the image handler thread and read when building preview and capture
     * requests; EMPTY_AF_REGIONS means no pet is tracked.
     */
    private var afRegions: Array<MeteringRectangle> = EMPTY_AF_REGIONS
    /**
     * Reused between frames so a buffer of a few megabytes is not allocated for every preview
     * frame.
     */
    private var reusablePreviewFrameBuffer: ByteBuffer? = null
    private var lastDetectionTime = 0L
    /**
     * Upper bound, set in onEnabling, of the zoom range in which preview frames are analysed.
     */
    private var teleZoom = 2.0f
    private var hasMotion = false

    /**
     * Holds the current preview frame bounds; updated on the dispatcher thread when the frame size
     * changes.
     */
    private val afRefRect = Rect()

    // clears the faces property
    private val resetFacesOperation = UniqueDispatcherOperation(dispatcher) {
        setReadOnly(QuickSnapshotCamera.PROP_FACES, emptyList())
    }

    /**
     * Clears the regions and ROI list at once, while PROP_FACES is cleared later on the
     * dispatcher, so this can be called from the worker thread.
     */
    private fun resetStates() {
        afRegions = EMPTY_AF_REGIONS
        synchronized(afRoiList) { afRoiList.clear() }
        resetFacesOperation.schedule()
    }

}
