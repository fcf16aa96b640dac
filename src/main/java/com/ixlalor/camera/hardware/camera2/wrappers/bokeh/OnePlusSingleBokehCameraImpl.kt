/*
 * Applies single-camera bokeh on a Camera2 device. A person-segmentation model blurs the live
 * preview on the GPU, while the capture and picture-processing hooks carry a face-beauty level and
 * tag the bokeh processing units. Setting the mode to ON disables the flash, screen flash, zoom
 * and face-beauty wrappers, enables multi-frame noise reduction, subscribes to face updates and
 * requests a preview filter; setting it to OFF closes those handles. Preview frames go from
 * onPreviewFrameReceived into a deque and are drained on the image handler thread by
 * handlePreviewFrame, which writes a 224×224 mask into a shared buffer; onFilterPreview reads that
 * mask under the same lock to render the blur. A gyroscope listener sets isShaking, which stops
 * frame segmentation and swaps in an all-foreground mask. onStartPreviewFilter has to run before
 * any frame is segmented, because it copies the model file and creates the textures that
 * onStopPreviewFilter later frees.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.opengl.GLES20
import android.os.Bundle
import android.os.SystemClock
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.blur.OnePlusBlurPreview
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.hardware.camera2.wrappers.OPCamera2Wrapper
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.FaceBeautyCamera
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.faceBeautyStep
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFaceBeautySupported
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.wrappers.PreviewFrameHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.gl.Texture2D
import com.ixlalor.gl.release
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import com.ixlalor.util.toByteArray
import com.beldatec.faceapi.model.FaceOrientation
import com.beldatec.faceapi.utils.AccelerometerManager
import java.io.File
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.math.pow
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.Extras
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * Bokeh capture implementation for OnePlus device
 */
class OnePlusSingleBokehCameraImpl(private val camera: Camera2,
                                   private val isPictureProcessEnabled: Boolean = false)
    : OPCamera2Wrapper(camera), BokehCamera, CaptureHandler, PreviewCaptureHandler, StreamConfigSelector,
        PreviewFrameHandler<Camera2>, GLPreviewFilter, CaptureDecisionHandler, AppPictureProcessingCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Only forwards to OPCamera2Wrapper. The handles opened in setModeProp are closed by
        // setModeProp with OFF, not here.
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Only forwards to OPCamera2Wrapper. Feature setup happens when the mode is set to ON, not
        // at bind time.
        super<OPCamera2Wrapper>.onBind(wrappedCamera)
    }


    // Constants
    companion object {

        /**
         * Key for getting default face beauty level.
         */
        private val KEY_BOKEH_FACE_BEAUTY_DEFAULT_LEVEL = if (HardwarePlatform.current >= HardwarePlatform.SM8250) {
            // On platforms at or above HardwarePlatform.SM8250 the default level is read from a
            // differently named characteristic than on older ones. Either way it is an Int key,
            // read once when defaultFaceBeautyStep is built.
            newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "DefaultBokehFaceBeautyLevel", Int::class.javaObjectType)
        } else {
            newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "BokehFaceBeautyLevel", Int::class.javaObjectType)
        }

        /**
         * Key for getting max face beauty level.
         */
        private val KEY_BOKEH_FACE_BEAUTY_MAX_VALUE = newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "MaxBokehFaceBeautyLevel", Int::class.javaObjectType)

        /**
         * Key for setting Bokeh face beauty level.
         */
        private val KEY_BOKEH_FACE_BEAUTY_LEVEL = newCaptureRequestKey<Int>(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "BokehFaceBeautyLevel", Int::class.javaObjectType)

        // Private extra keys
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create("OnePlusSingleBokehCamera.CaptureInfo", CaptureInfo::class.java)

        /**
         * [Boolean] Whether to always apply face beauty to pictures processed
         * by application or not.
         */
        private val FEATURE_ALWAYS_APPLY_FACE_BEAUTY = Feature.create("OPFaceBeautyCamera.AlwaysApplyingFaceBeauty")

        /**
         * [Boolean] Debug mode of blur preview.
         */
        private val FEATURE_BLUR_PREVIEW_DEBUG_MODE: Feature = Feature.create("OnePlusSingleBokehCamera.BlurPreviewDebugMode")

        /**
         * [Float] Blur strength of preview for OnePlus.
         */
        private val FEATURE_BLUR_PREVIEW_STRENGTH: Feature = Feature.create("OnePlusSingleBokehCamera.BlurPreviewStrength")

        /** 缓慢晃动手机的阈值  */
        private const val SHAKING_THRESHOLD = 0.08f

        // Static fields
        private val EMPTY_SEGMENT = ByteArray(224 * 224) { 0xFF.toByte() } //与已经初始化为全0相反：分割后为全前景

        /**
         * Minimum gap, in milliseconds, between gyroscope samples that onGyroDataUpdated
         * evaluates. It is compared against differences of SystemClock.elapsedRealtime.
         */
        private const val GYRO_UPDATE_INTERVAL = 20.toLong()
        /**
         * Lock shared by handlePreviewFrame, onFilterPreview and onStopPreviewFilter, so
         * segmentation, texture rendering and teardown of oneplusBlurPreview never overlap. It
         * lives in the companion, so every instance shares one lock.
         */
        private val SYNC_ONEPLUS_BLUR_PREVIEW = object {}
    }

    // OP capture information
    private inner class CaptureInfo(params: CaptureParams)
        : OPInternalCaptureInfo(params, null)
    {
        // Properties
        var faceBeautyLevel = 0
    }

    /**
     * Collects the disable handles for multi-picture capture, flash, screen flash, zoom and face
     * beauty, gathered in setModeProp with ON and closed in setModeProp with OFF.
     */
    private var disableCameraHandles: HandleSet? = null
    /**
     * Resolved on first use and may be null. When it is null, the empty-face gating in
     * onPreviewFrameReceived and onFilterPreview is skipped.
     */
    private val faceCamera by lazy {
        asInterface(FaceDetectionCamera::class.java)
    }
    /**
     * Reset to false in onReleasePreviewResources.
     */
    private var hasDefaultPreviewStream = false
    /**
     * Becomes true once onStartPreviewFilter has copied the model into the cache file. Until then,
     * onPreviewFrameReceived drops every frame.
     */
    private var isPreviewModelLoaded = false;

    /**
     * Together with the empty supportedDiscreteZoomFactors, this reports no discrete zoom.
     * setModeProp with ON also disables ZoomCamera.
     */
    override val canSetDiscreteZoomWhenPreviewActive = false

    /**
     * Handle returned by mfnrCamera.enable() in setModeProp with ON; it is null when no MfnrCamera
     * interface is available.
     */
    private var mfnrCameraEnabledHandle: Handle? = null
    private val mfnrCamera by lazy {
        asInterface(MfnrCamera::class.java)
    }

    //预览使用模型抠图
    private val oneplusBlurPreview by lazy { OnePlusBlurPreview() }
    /**
     * Handle for the preview filter requested in setModeProp with ON and closed in setModeProp
     * with OFF.
     */
    private var previewFilterHandle: Handle? = null
    //图像处理缓冲区
    private var reusablePreviewFrameBuffer: ByteBuffer? = null
    //图像出参缓冲区
    private var reusableSegmentOutputBuffer: ByteBuffer? = null
    /**
     * RGBA textures sized to the preview, created in onStartPreviewFilter and released in
     * onStopPreviewFilter. tempTexture1 holds the copied input and tempTexture2 receives the
     * blurred result; onFilterPreview returns FAILED while either is null.
     */
    private var tempTexture1: Texture2D? = null
    private var tempTexture2: Texture2D? = null

    /**
     * Time of the last evaluated gyroscope sample. Starting at 0 means the first event always
     * passes the interval check.
     */
    private var lastGyroDetectTime: Long = 0
    /**
     * Written by onGyroDataUpdated. While true, onPreviewFrameReceived skips frames and
     * onFilterPreview uses EMPTY_SEGMENT.
     */
    private var isShaking: Boolean = false
    /**
     * Previous gyroscope reading. Because it starts at zero, the first delta equals the raw
     * reading.
     */
    private val lastGyroValues = floatArrayOf(0f, 0f, 0f)

    /**
     * Falls back to level 1 when the characteristic is missing; maxFaceBeautyStep below falls back
     * to 0.
     */
    override val defaultFaceBeautyStep: BokehCamera.BeautyLevel = BokehCamera.BeautyLevel(characteristics.get(KEY_BOKEH_FACE_BEAUTY_DEFAULT_LEVEL, 1))
    override val defaultStrength: Int = 1
    override val maxFaceBeautyStep: BokehCamera.BeautyLevel = BokehCamera.BeautyLevel(characteristics.get(KEY_BOKEH_FACE_BEAUTY_MAX_VALUE, 0))
    override val maxStrength: Int = 1
    override val supportedDiscreteZoomFactors: List<Float> = emptyList()
    /**
     * Bokeh offers only HDR OFF, while supportedModes lists both ON and OFF.
     */
    override val supportedHdrModes = setOf<HdrCamera.Mode>(HdrCamera.Mode.OFF)
    override val supportedModes = setOf<BokehCamera.Mode>(BokehCamera.Mode.ON, BokehCamera.Mode.OFF)

    /**
     * Created on first use in onStartPreviewFilter.
     */
    private val sensorManager by lazy { context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }

    /**
     * Ignores null events and passes each non-null gyroscope event to onGyroDataUpdated, on the
     * handler given at registration.
     */
    private val sensorEventListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        override fun onSensorChanged(event: SensorEvent?) {
            if (event != null) {
                onGyroDataUpdated(event)
            }
        }
    }
    // Segment model
    private val segmentModel: File = File(context.cacheDir, "personseg.dlc")
    /**
     * Holds the handle from requestPostviewAsPicture between onPrepareCapturing and
     * onReleaseCaptureResources.
     */
    private var postviewAsPictureHandle = Handle.INVALID
    /**
     * Frames shared from onPreviewFrameReceived. handlePreviewFrame takes the newest and releases
     * the rest, and onStopPreviewFilter releases any that remain. The concurrent deque lets frames
     * be added while the image thread drains it, without an extra lock.
     */
    private val previewFrameQueue by lazy { ConcurrentLinkedDeque<Image>() }

    // Face
    private val reusableFaceList = ArrayList<FaceDetectionCamera.Face>()
    /**
     * Copies each new face list into reusableFaceList under that list's own lock, so
     * handlePreviewFrame reads a stable snapshot while face detection updates it. It is added and
     * removed in setModeProp.
     */
    private val facesChangedCB = PropertyChangedCallback<List<FaceDetectionCamera.Face>> { _, _, args ->
            synchronized(reusableFaceList) {
                reusableFaceList.clear()
                reusableFaceList.addAll(args.newValue)
            }
        }

    /**
     * Runs handlePreviewFrame on the core's image handler thread when scheduled from
     * onPreviewFrameReceived; onStopPreviewFilter cancels it.
     */
    private val uniqueDispatcherOperation by lazy { UniqueDispatcherOperation(this.core.imageHandlerThread) { this.handlePreviewFrame() }}

    // Initialization
    init {
        Log.d(TAG, "init() - Max face beauty value : $maxFaceBeautyStep")
    }

    /**
     * Converts the newest queued frame to NV21 and passes it, with face rectangles and an
     * orientation, to the segmentation model. The model writes its mask into
     * reusableSegmentOutputBuffer for onFilterPreview. The method returns at once if the queue is
     * empty.
     */
    @AccessOnWorkerThread
    internal fun handlePreviewFrame() {
        if (previewFrameQueue.isEmpty()) return
        // removeLast takes the most recent frame so the mask follows the latest preview; older
        // frames are released after processing.
        val previewFrame = previewFrameQueue.removeLast()

        // Create segment handler
        synchronized(SYNC_ONEPLUS_BLUR_PREVIEW) {
            oneplusBlurPreview.apply {
                // initSegment is called with each frame's size. If it fails, this frame is
                // released and no mask is produced.
                if (!initSegment(context.applicationInfo.nativeLibraryDir, segmentModel.absolutePath, previewFrame.width, previewFrame.height)) {
                    previewFrame.release()
                    return
                }
            }

            // Convert to NV21
            var inputBuffer = reusablePreviewFrameBuffer
            // NV21 holds a full-resolution Y plane plus interleaved VU at quarter resolution, so
            // it needs width*height*3/2 bytes; for example, 1440x1080 gives 2,332,800. The buffer
            // is reused and reallocated only when the frame size changes.
            if (inputBuffer == null || (previewFrame.width * previewFrame.height * 3 / 2) != inputBuffer.capacity()) {
                inputBuffer = ByteBuffer.allocate(previewFrame.width * previewFrame.height * 3 / 2)
                reusablePreviewFrameBuffer = inputBuffer
            }

            // If the conversion fails, no segmentation runs and the buffer keeps the previous
            // mask.
            if (previewFrame.tryConvertToNV21(inputBuffer!!)) {
                // create segment output buffer
                var segmentBuffer = reusableSegmentOutputBuffer
                // The mask is 224×224 bytes (50,176). The buffer is recreated whenever
                // onFilterPreview has set it to null during shaking or an empty face list.
                if (segmentBuffer == null || segmentBuffer.capacity() != 224 * 224) {
                    segmentBuffer = ByteBuffer.allocate(224 * 224)
                    reusableSegmentOutputBuffer = segmentBuffer
                }

                // AccelerometerManager is started in onStartPreviewFilter, and the orientation it
                // reports is passed on as the face orientation.
                var faceOrientation = AccelerometerManager.getFaceOrientation(isFrontCamera)
                // For a front camera with a sensor orientation of 90, the orientation is inverted:
                // UP and DOWN swap, LEFT and RIGHT swap, and any other value becomes UNKNOWN.
                if (isFrontCamera && sensorOrientation == 90) {
                    faceOrientation = when(faceOrientation) {
                        FaceOrientation.UP -> FaceOrientation.DOWN
                        FaceOrientation.DOWN -> FaceOrientation.UP
                        FaceOrientation.LEFT -> FaceOrientation.RIGHT
                        FaceOrientation.RIGHT -> FaceOrientation.LEFT
                        else -> FaceOrientation.UNKNOWN
                    }
                }

                var faceIDArr: IntArray
                var faceLeftArr: IntArray
                var faceTopArr: IntArray
                var faceWidthArr: IntArray
                var faceHeightArr: IntArray

                // synchronize face info
                synchronized(reusableFaceList) {

                    // The arrays are sized inside the lock, so their length always matches the
                    // list being iterated.
                    faceIDArr = IntArray(reusableFaceList.size)
                    faceLeftArr = IntArray(reusableFaceList.size)
                    faceTopArr = IntArray(reusableFaceList.size)
                    faceWidthArr = IntArray(reusableFaceList.size)
                    faceHeightArr = IntArray(reusableFaceList.size)

                    var i = 0
                    for (face in reusableFaceList) {
                        faceIDArr[i] = face.id.toInt()
                        // Face bounds are treated as fractions of the frame and scaled to pixels,
                        // with toInt truncating. For example, on a 1440-wide frame, left 0.25 and
                        // right 0.5 give x 360 and width 360.
                        faceLeftArr[i] = (previewFrame.width * face.bounds.left).toInt()
                        faceTopArr[i] = (previewFrame.height * face.bounds.top).toInt()
                        faceWidthArr[i] = (previewFrame.width * (face.bounds.right - face.bounds.left)).toInt()
                        faceHeightArr[i] = (previewFrame.height * (face.bounds.bottom - face.bounds.top)).toInt()
                        i++
                    }
                }

                // process segment
                segmentBuffer!!.rewind()
                // processSegment gets the NV21 bytes and the backing array of segmentBuffer as its
                // output, so the mask lands in the buffer that onFilterPreview later reads.
                oneplusBlurPreview.processSegment(inputBuffer!!.toByteArray(),
                    faceOrientation.value, faceIDArr, faceLeftArr, faceTopArr,
                    faceWidthArr, faceHeightArr, segmentBuffer!!.array())
            }
        }
        // The processed frame is released after the lock. Frames queued in the meantime are
        // released unprocessed, so each run segments only one frame.
        previewFrame.release()
        while (!previewFrameQueue.isEmpty()) {
            previewFrameQueue.removeFirst()?.release()
        }
    }

    /**
     * Forwards unchanged to CaptureHandler's implementation. The overrides that follow, down to
     * onStoppingPreview, likewise only pick which supertype's implementation runs.
     */
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: CaptureParams, index: Int, count: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildCaptureRequests(device, params, index, count, captureRequestBuilder, captureRequests)

    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult = super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)

    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult = super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)

    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult = super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)

    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: CaptureParams, result: OperationResult) = super<CaptureHandler>.onCaptureCompleted(params, result)

    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult = super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, data, tag)

    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams): OperationResult = super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)

    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult = super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)

    @AccessOnDependencyThread
    override fun onPictureCaptured(params: CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult = super<CaptureHandler>.onPictureCaptured(params, index, request, result, pictureId, picture, summary)

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: CaptureParams, index: Int, total: Int, result: TotalCaptureResult, id: Int): OperationResult = super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, index, total, result, id)

    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: CaptureParams, index: Int, total: Int, request: CaptureRequest, timestamp: Long, id: Int): OperationResult = super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, index, total, request, timestamp, id)

    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: CaptureParams, index: Int, total: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, id: Int): OperationResult = super<CaptureHandler>.onPictureFrameCaptured(params, index, total, request, result, frame, id)

    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult = super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)

    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult = super<CaptureHandler>.onPostviewCaptured(params, index, request, postviewId, postview)

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: CaptureParams, index: Int, request: CaptureRequest, timestamp: Long): OperationResult = super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, index, request, timestamp)

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: CaptureParams, index: Int, request: CaptureRequest, frame: Image): OperationResult = super<CaptureHandler>.onPostviewFrameCaptured(params, index, request, frame)

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult = super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)

    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: PreviewParams, info: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult = super<StreamConfigSelector>.onPrepareCaptureSessionParams(device, params, info, outputStreams, paramsBuilder)

    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) = super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)

    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: PreviewParams): OperationResult = super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params)

    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Extras) = super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)

    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: PreviewParams) = super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)

    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult = super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)

    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: CaptureParams, templateRef: Ref<Int>): OperationResult = super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)

    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: PreviewParams, sessionTypeRef: Ref<Int>): OperationResult = super<StreamConfigSelector>.onSelectCaptureSessionType(device, params, sessionTypeRef)

    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: CaptureParams, index: Int, frameCountRef: Ref<Int>): OperationResult = super<CaptureHandler>.onSelectPictureFrameCount(device, params, index, frameCountRef)

    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: PreviewParams, formatRef: Ref<Int>): OperationResult = super<StreamConfigSelector>.onSelectPictureStreamFormat(device, params, formatRef)

    @AccessOnDependencyThread
    override fun onSelectPreviewBufferSize(device: CameraDevice, params: PreviewParams, selectedSize: MutableSize): OperationResult = super<StreamConfigSelector>.onSelectPreviewBufferSize(device, params, selectedSize)

    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: PreviewParams, templateRef: Ref<Int>): OperationResult = super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)

    @AccessOnDependencyThread
    override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: PreviewParams, selectedSize: MutableSize): OperationResult = super<StreamConfigSelector>.onSelectPreviewFrameCallbackSize(device, params, selectedSize)

    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)

    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, repeating: Boolean): OperationResult = super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, repeating)

    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)

    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: CaptureParams): OperationResult = super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)

    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: PreviewParams) = super<PreviewCaptureHandler>.onStoppingPreview(params)

    /**
     * Copies input into tempTexture1, has the native renderer blur it into tempTexture2 using the
     * current mask, and copies the result to output. Returns NONE while no mask buffer exists, and
     * FAILED when the textures are gone (after onStopPreviewFilter) or the renderer reports
     * failure.
     */
    @AccessOnWorkerThread
    override fun onFilterPreview(input: Texture2D, output: Texture2D): OperationResult {
        val byteArr: ByteArray

        val segmentBuffer = reusableSegmentOutputBuffer ?: return OperationResult.NONE
        val tempTexture1 = tempTexture1 ?: return OperationResult.FAILED
        val tempTexture2 = tempTexture2 ?: return OperationResult.FAILED

        // copy preview to temporary texture
        input.copyTo(tempTexture1, 0f, true, false)

        // Blending is turned off for the native render, so its writes replace texels instead of
        // mixing with them, and it is turned back on afterwards.
        GLES20.glDisable(GLES20.GL_BLEND)
        val processTexture = synchronized(SYNC_ONEPLUS_BLUR_PREVIEW) {
            // Shaking, or a face list that is non-null but empty, selects the all-foreground
            // EMPTY_SEGMENT and drops the mask buffer. Later calls then return NONE until
            // handlePreviewFrame allocates a new buffer. A null face list, or no face interface at
            // all, uses the latest mask.
            byteArr = if (isShaking) {
                reusableSegmentOutputBuffer = null
                EMPTY_SEGMENT
            } else if (faceCamera != null) {
                val faces = faceCamera?.get(FaceDetectionCamera.PROP_FACES)
                if (faces != null && faces.isEmpty()) {
                    reusableSegmentOutputBuffer = null
                    EMPTY_SEGMENT
                } else {
                    // convert to byte array
                    segmentBuffer.toByteArray()
                }
            } else {
                segmentBuffer.toByteArray()
            }
            // The boolean result is checked only after output has been written.
            oneplusBlurPreview.processTexture(tempTexture1.objectId, intArrayOf(tempTexture2.objectId), byteArr)
        }
        GLES20.glEnable(GLES20.GL_BLEND)

        // This copy runs even when processing failed, so output then holds whatever tempTexture2
        // contains.
        tempTexture2.copyTo(output, 0f, true, false)

        if (!processTexture) {
            Log.e(TAG, "onFilterPreview() - Fail to process blur preview")
            return OperationResult.FAILED
        }
        return OperationResult.SUCCEEDED
    }

    /**
     * Runs on the image handler thread given to registerListener. It estimates how quickly the
     * angular-rate reading changes: the size of the change from the previous sample divided by the
     * elapsed milliseconds. For example, deltas of 0.6, 0.8 and 0 over 20 ms give 1.0/20 = 0.05,
     * below 0.08, so the device is not shaking; a delta of 2.0 over 20 ms gives 0.1 and sets
     * isShaking.
     */
    @AccessOnWorkerThread
    fun onGyroDataUpdated(event: SensorEvent) {
        val currentTime = SystemClock.elapsedRealtime()
        val interval = currentTime - lastGyroDetectTime

        // Samples less than 20 ms after the last evaluated one are ignored and do not update
        // lastGyroValues, so the next delta spans the skipped samples.
        if (interval < GYRO_UPDATE_INTERVAL) {
            return
        }

        lastGyroDetectTime = currentTime
        val deltaX = event.values[0] - lastGyroValues[0]
        val deltaY = event.values[1] - lastGyroValues[1]
        val deltaZ = event.values[2] - lastGyroValues[2]

        lastGyroValues[0] = event.values[0]
        lastGyroValues[1] = event.values[1]
        lastGyroValues[2] = event.values[2]

        val sqrt = (deltaX.toDouble().pow(2.0).toFloat() + deltaY.toDouble().pow(2.0).toFloat() + deltaZ.toDouble().pow(2.0).toFloat())
        val accelerationSquareRoot = Math.sqrt(sqrt.toDouble()).toFloat()
        // interval is at least 20 here, so the division is never by zero.
        val speed: Float = accelerationSquareRoot / interval

        isShaking = speed > SHAKING_THRESHOLD
    }

    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult = super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)

    /**
     * Acts only when bokeh is enabled and the instance was built with isPictureProcessEnabled. It
     * then asks the core for postview as picture, attaches a new CaptureInfo to params.extras and
     * runs CaptureHandler's default preparation. Otherwise it returns NONE and attaches no
     * CaptureInfo, which onPrepareCaptureRequest and onPreparePictureProcessing treat as a failure
     * when they need it.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: PreviewParams, params: CaptureParams): OperationResult
    {
        // enable postview capture
        if (!isEnabled || !isPictureProcessEnabled) {
            return OperationResult.NONE
        }
        // The cast throws ClassCastException if core is not an OPCameraCore. The handle is closed
        // in onReleaseCaptureResources.
        postviewAsPictureHandle = (this.core as OPCameraCore).requestPostviewAsPicture()

        // create capture information
        params.extras[EXTRA_CAPTURE_INFO] = CaptureInfo(params)

        // prepare for capture
        return super<CaptureHandler>.onPrepareCapturing(handle, device, previewParams, params)
    }

    /**
     * When enabled, selects the Bokeh unit, plus FaceBeauty when supported, and tags the
     * processing parameters with the Bokeh capture mode. Returns NONE when disabled.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult
    {
        // check state
        if (!this.isEnabled) {
            return OperationResult.NONE
        }

        // select units
        selectedUnit.add("Bokeh")
        if (isFaceBeautySupported) {
            selectedUnit.add("FaceBeauty")
        }

        // update processing parameters
        processingParams.putString("CaptureMode", "Bokeh")

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * When bokeh is off, every preview request carries face beauty level 0. When it is on and face
     * beauty is supported, the request carries the current faceBeautyStep level, which
     * setFaceBeautyProp refreshes by asking the core to send a new preview request.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
    {
        // disabled
        if (!isEnabled) {
            captureRequestBuilder.set(KEY_BOKEH_FACE_BEAUTY_LEVEL, Int::class.javaObjectType, 0)
            return OperationResult.SUCCEEDED
        }

        // prepare face beauty
        if (this.isFaceBeautySupported) {
            captureRequestBuilder.set(KEY_BOKEH_FACE_BEAUTY_LEVEL, Int::class.javaObjectType, faceBeautyStep.level)
            Log.d(TAG, "onPreparePreviewCaptureRequest() - Face beauty step : $faceBeautyStep")
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Sets the same level on still-capture requests. When app picture processing is enabled, it
     * also records the level in CaptureInfo so that onPreparePictureProcessing can decide on
     * FaceBeauty; a missing CaptureInfo then fails the request. When disabled it returns NONE and,
     * unlike the preview path, sets no key.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
    {
        // check state
        if (!this.isEnabled) {
            return OperationResult.NONE
        }

        // prepare face beauty
        if (this.isFaceBeautySupported) {
            if (this.isAppPictureProcessingEnabled)
            {
                val info = params.extras[EXTRA_CAPTURE_INFO]
                if (info == null) {
                    Log.e(TAG, "onPrepareCaptureRequest() - No capture info")
                    return OperationResult.FAILED
                }
                info.faceBeautyLevel = faceBeautyStep.level
            }
            captureRequestBuilder.set(KEY_BOKEH_FACE_BEAUTY_LEVEL, Int::class.javaObjectType, faceBeautyStep.level)
            Log.d(TAG, "onPrepareCaptureRequest() - Face beauty step : $faceBeautyStep")
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * When enabled, always adds Bokeh. FaceBeauty is added if the feature flag forces it or the
     * recorded level is non-zero; for example, level 0 with the flag off yields only Bokeh. If
     * face beauty is supported and CaptureInfo is missing, it returns FAILED after Bokeh is
     * already in the set.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>) : OperationResult
    {
        // check state
        if (!this.isEnabled) {
            return OperationResult.NONE
        }

        // select unit
        processingUnit.add("Bokeh")
        if (this.isFaceBeautySupported) {
            val info = captureParams.extras[EXTRA_CAPTURE_INFO]
            if (info == null) {
                Log.e(TAG, "onPreparePictureProcessing() - No capture info")
                return OperationResult.FAILED
            }
            if (FEATURE_ALWAYS_APPLY_FACE_BEAUTY.isTrue || info.faceBeautyLevel != 0) {
                processingUnit.add("FaceBeauty")
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Only checks whether a YUV preview stream, which the log message calls the preview call-back,
     * is among the outputs. Without one it logs a warning but still succeeds.
     */
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult
    {
        // check state
        if (!this.isEnabled) {
            return OperationResult.NONE
        }

        // check preview callback
        var hasPreviewCallback = false
        outputStreams.forEach { streamInfo ->
            if (streamInfo.isYuvPreview) {
                hasPreviewCallback = true
                // return@forEach ends only the current lambda call, so the loop keeps checking the
                // remaining streams; the resulting flag is the same.
                return@forEach
            }
        }
        if (!hasPreviewCallback) {
            Log.w(TAG, "onPrepareStreams() - Preview call-back is not supported")
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Nothing is queued while disabled, before the model is loaded, while shaking, or for a front
     * camera whose face detection reports an empty list. Each accepted frame is queued through
     * shareOwnership(), and every queued entry is later released by handlePreviewFrame or
     * onStopPreviewFilter.
     */
    @AccessOnWorkerThread
    override fun onPreviewFrameReceived(frame: Image, state: Extras)
    {
        // check state
        if (!this.isEnabled) {
            return
        }
        if (!isPreviewModelLoaded) return
        if (isShaking) return
        if (lensFacing == CameraInfo.LensFacing.FRONT) {
            if (faceCamera != null) {
                val faces = faceCamera?.get(FaceDetectionCamera.PROP_FACES)
                if (faces != null && faces.isEmpty()) {
                    return
                }
            }
        }

        // add to queue
        previewFrameQueue.add(frame.shareOwnership())
        uniqueDispatcherOperation.schedule()
    }

    /**
     * Closes the postview-as-picture handle from onPrepareCapturing and stores the value close()
     * returns back in the field.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: CaptureParams)
    {
        // close handle
        postviewAsPictureHandle = postviewAsPictureHandle.close()
    }

    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: PreviewParams)
    {
        // release resources
        hasDefaultPreviewStream = false
    }

    /**
     * Uses CaptureHandler's stream selection only under the same two conditions as
     * onPrepareCapturing; otherwise it returns NONE.
     */
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult
    {
        // check state
        if (!this.isEnabled) {
            return OperationResult.NONE
        }
        if (!isPictureProcessEnabled) {
            return OperationResult.NONE
        }

        return super<CaptureHandler>.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)
    }

    /**
     * Intercepts the mode and face-beauty step keys; every other key goes to the base class. The
     * casts rely on each key's declared value type.
     */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // set mode
        if (key == BokehCamera.PROP_MODE) {
            return setModeProp((value as BokehCamera.Mode))
        }

        // set facebeauty step
        if (key == BokehCamera.PROP_FACE_BEAUTY_STEP) {
            return setFaceBeautyProp((value as BokehCamera.BeautyLevel))
        }

        // base
        return super.set(key, value)
    }

    /**
     * Asks the core to resend the preview request, so that onPreparePreviewCaptureRequest applies
     * the new level, then stores the value and returns the base set result.
     */
    @AccessOnDependencyThread
    private fun setFaceBeautyProp(value: BokehCamera.BeautyLevel) : Boolean {

        verifyAccess()

        this.core.requestSendPreviewRequest(this)

        return super.set(BokehCamera.PROP_FACE_BEAUTY_STEP, value)
    }

    /**
     * Throws IllegalArgumentException if preview is active, and returns false without side effects
     * when the mode is unchanged. ON disables multi-picture capture, flash, screen flash, zoom and
     * face beauty, keeps their handles, subscribes to face updates, enables MFNR and requests the
     * preview filter. OFF closes those handles and removes the face callback.
     */
    @AccessOnDependencyThread
    private fun setModeProp(mode: BokehCamera.Mode): Boolean {
        verifyAccess()

        // check state
        if (this.isPreviewActive) {
            throw IllegalArgumentException("Invalid preview state to set Bokeh mode")
        }
        if (this.mode == mode) {
            return false
        }

        // disable/enable related functions
        if (mode == BokehCamera.Mode.OFF) {

            disableCameraHandles.close()
            mfnrCameraEnabledHandle.close()

            previewFilterHandle.close()

            faceCamera?.removeCallback(FaceDetectionCamera.PROP_FACES, facesChangedCB)
        } else {
            var handles = HandleSet()

            // The cast throws ClassCastException if core is not a Camera2Core.
            handles.addHandle((this.core as Camera2Core).disableMultiPictureCapture())
            (this.camera as? Camera)?.asInterface(FlashCamera::class.java)?.let { flashCamera ->
                flashCamera.disable()?.let {
                    handles.addHandle(it)
                }
            }
            (this.camera as? Camera)?.asInterface(ScreenFlashCamera::class.java)?.let { screenCamera ->
                screenCamera.disable()?.let {
                    handles.addHandle(it)
                }
            }
            (this.camera as? Camera)?.asInterface(ZoomCamera::class.java)?.let { zoomCamera ->
                zoomCamera.disable()?.let {
                    handles.addHandle(it)
                }
            }
            (this.camera as? Camera)?.asInterface(FaceBeautyCamera::class.java)?.let { faceBeautyCamera ->
                faceBeautyCamera.disable()?.let {
                    handles.addHandle(it)
                }
            }
            disableCameraHandles = handles

            // face camera
            faceCamera?.addCallback(FaceDetectionCamera.PROP_FACES, facesChangedCB)

            // multi-frame noise reduction
            mfnrCameraEnabledHandle = mfnrCamera?.enable()

            // oneplus preview
            previewFilterHandle = core.requestPreviewFilter(this)
        }

        return super.set(BokehCamera.PROP_MODE, mode)
    }

    /**
     * On the first call, copies the raw model into segmentModel in the cache directory, in 4 KB
     * chunks, so handlePreviewFrame can pass its path to initSegment. It then initializes the
     * renderer at the preview size using the debug and strength feature values, creates both
     * textures, and registers the gyroscope at SENSOR_DELAY_GAME on the image handler thread.
     * Finally it starts AccelerometerManager, which handlePreviewFrame uses for face orientation.
     */
    @AccessOnWorkerThread
    override fun onStartPreviewFilter(previewParams: PreviewParams, width: Int, height: Int): OperationResult
    {
        if (!isPreviewModelLoaded) {
            context.resources.openRawResource(com.ixlalor.camera.R.raw.personseg).use { targetInput ->
                segmentModel.outputStream().use { targetOutput ->
                    targetInput.copyTo(targetOutput, 1024 * 4)
                }
            }
            // Not reset in onStopPreviewFilter, so later starts reuse the copied file.
            isPreviewModelLoaded = true
            Log.d(TAG, "onStartPreviewFilter() - Load preview model successfully")
        }

        Log.d(TAG, "onStartPreviewFilter() - Init OnePlus blur preview, preview size : ${width}x$height")
        // init render
        oneplusBlurPreview.apply {

            initRender(width, height)

            setDebug(FEATURE_BLUR_PREVIEW_DEBUG_MODE.getBoolean())

            setBlurStrength(FEATURE_BLUR_PREVIEW_STRENGTH.getFloat())
        }

        tempTexture1 = Texture2D(Texture2D.Format.RGBA_8888,  width, height)
        tempTexture2 = Texture2D(Texture2D.Format.RGBA_8888, width, height)

        // add sensor event listener
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_GAME, this.core.imageHandlerThread.dispatcher.handler)

        // start accelerometer detection
        AccelerometerManager.start(context)

        return OperationResult.SUCCEEDED
    }

    /**
     * Everything happens under the shared lock, so no segmentation or render is in progress. It
     * destroys the renderer and segmenter, releases and clears both textures (onFilterPreview then
     * returns FAILED), cancels the pending handlePreviewFrame, releases queued frames, unregisters
     * the gyroscope listener and stops AccelerometerManager.
     */
    @AccessOnWorkerThread
    override fun onStopPreviewFilter(): OperationResult
    {
        synchronized(SYNC_ONEPLUS_BLUR_PREVIEW) {
            oneplusBlurPreview.apply {

                destroyRender()

                destroySegment()
            }

            tempTexture1?.release()
            tempTexture2?.release()
            tempTexture1 = null
            tempTexture2 = null

            uniqueDispatcherOperation.cancel()
            // Frames still queued for segmentation are released here.
            while (!previewFrameQueue.isEmpty()) {
                previewFrameQueue.pollFirst()?.release()
            }


            // remove sensor event listener
            sensorManager.unregisterListener(sensorEventListener)

            // stop accelerometer detection
            AccelerometerManager.stop()

            return OperationResult.SUCCEEDED
        }
    }

    /**
     * Forwards to AppPictureProcessingCaptureHandler's implementation, as
     * onProcessedPictureReceived below also does.
     */
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, image, extras)

    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult = super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, image, extras)


}
