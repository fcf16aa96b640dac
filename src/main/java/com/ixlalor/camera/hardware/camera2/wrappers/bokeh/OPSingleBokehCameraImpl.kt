/*
 * Adds a single-camera bokeh mode to a Camera2 camera by implementing the wrapper's stream,
 * preview, capture, picture-processing and GL filter callbacks. Setting the mode to ON through
 * set() disables conflicting features, enables MFNR and registers this object as a GL preview
 * filter. Starting the filter creates an STBlurPreview engine and two scratch textures, and each
 * preview texture is then passed through that engine. YUV preview frames are queued by
 * onPreviewFrameReceived and drained on the image handler thread by handlePreviewFrame, which
 * feeds the newest frame to the engine as NV21 under SYNC_ST_BLUR_PREVIEW. For still captures, the
 * face beauty level goes into each request, and a CaptureInfo in the capture extras carries it
 * forward to picture processing.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.TotalCaptureResult
import android.opengl.GLES20
import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Device
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.R
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.hardware.camera2.wrappers.OPCamera2Wrapper
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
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
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewFrameHandler
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFaceBeautySupported
import com.ixlalor.camera.next.hardware.faceBeautyStep
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.gl.Texture2D
import com.ixlalor.gl.release
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.toByteArray
import com.beldatec.blur.STBlurPreview
import com.beldatec.faceapi.LicenseHelper
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * isPictureProcessEnabled gates the app-side still path: when it is false, onPrepareCapturing and
 * onSelectCaptureStreams return NONE. In that case no postview-as-picture handle or CaptureInfo is
 * created, and onPreparePictureProcessing fails if face beauty is supported.
 */
internal class OPSingleBokehCameraImpl(
    private val camera: Camera2,
    private val isPictureProcessEnabled: Boolean = false
) : OPCamera2Wrapper(camera), AppPictureProcessingCaptureHandler, BokehCamera, CaptureDecisionHandler,
    CaptureHandler, GLPreviewFilter, PreviewCaptureHandler, PreviewFrameHandler<Camera2>, StreamConfigSelector {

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



    /**
     * Kept false together with an empty supportedDiscreteZoomFactors, so no discrete zoom is
     * offered while previewing in this mode.
     */
    @ThreadSafe
    override val canSetDiscreteZoomWhenPreviewActive = false

    // Internal types.
    private class CaptureInfo(params: Camera.CaptureParams) : OPInternalCaptureInfo(params, null) {
        /**
         * Filled in by onPrepareCaptureRequest only when app picture processing is enabled. It is
         * read by onPreparePictureProcessing to decide on the FaceBeauty unit, and otherwise stays
         * 0.
         */
        var faceBeautyLevel: Int = 0
    }
    

    // Companion objects.
    companion object {

        // Private constants.
        private val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create<CaptureInfo>("OPSingleBokehCameraImpl.CaptureInfo")
        /**
         * The characteristic name depends on the platform: SM8250 and later read
         * DefaultBokehFaceBeautyLevel, and earlier platforms read BokehFaceBeautyLevel, both under
         * the OPCameraMetadata characteristics prefix.
         */
        private val KEY_BOKEH_FACE_BEAUTY_DEFAULT_LEVEL =
            if (HardwarePlatform.current >= HardwarePlatform.SM8250) {
                newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "DefaultBokehFaceBeautyLevel")
            } else {
                newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "BokehFaceBeautyLevel")
            }
        private val KEY_BOKEH_FACE_BEAUTY_MAX_VALUE =
            newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "MaxBokehFaceBeautyLevel")
        /**
         * Request key written into both preview and still requests; the preview request gets 0
         * whenever bokeh is disabled.
         */
        private val KEY_BOKEH_FACE_BEAUTY_LEVEL =
            newCaptureRequestKey<Int>(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "BokehFaceBeautyLevel")
        /**
         * When this feature is true, the FaceBeauty unit is added during picture processing even
         * if the recorded level is 0.
         */
        private val FEATURE_ALWAYS_APPLY_FACE_BEAUTY = Feature.create("OPFaceBeautyCamera.AlwaysApplyingFaceBeauty")
        private val FEATURE_DEBUG_MASK = Feature.create("OPSingleBokehCamera.DebugMask")

        private val EMPTY_CAMERA_EXTRAS = Camera.Extras()

        // Private static fields.
        private val ENABLE_DEBUG_MASK = "1" == Device.getSystemProperty("persist.vendor.camera.bokeh.front.debugmask")
        /**
         * Held in the companion, so one lock is shared by every instance. It orders
         * handlePreviewFrame's use of stBlurPreview against onStopPreviewFilter destroying and
         * nulling it.
         */
        private val SYNC_ST_BLUR_PREVIEW = Object()
    }


    // Private fields.
    private var disableCameraHandles: HandleSet? = null
    private var hasDefaultPreviewStream = false
    private var isPreviewFilterLicenseReady = false
    private var mfnrCameraEnabledHandle: Handle? = null
    private var previewFilterHandle: Handle? = null
    /**
     * Holds the NV21 conversion target between frames; handlePreviewFrame replaces it only when
     * the frame size changes.
     */
    private var reusablePreviewFrameBuffer: ByteBuffer? = null
    private var stBlurPreview: STBlurPreview? = null
    private var tempTexture1: Texture2D? = null
    private var tempTexture2: Texture2D? = null
    /**
     * Resolved lazily through asInterface on first use; it is null when the wrapped camera does
     * not expose face detection.
     */
    private val faceCamera: FaceDetectionCamera? by lazy { this.asInterface(FaceDetectionCamera::class.java) }
    private val mfnrCamera: MfnrCamera? by lazy { this.asInterface(MfnrCamera::class.java) }
    /**
     * Obtained in onPrepareCapturing and closed in onReleaseCaptureResources; close() returns the
     * value that is stored back.
     */
    private var postviewAsPictureHandle = Handle.INVALID
    /**
     * Newest-wins queue: onPreviewFrameReceived appends at the tail, and handlePreviewFrame takes
     * the tail, then releases everything left.
     */
    private val previewFrameQueue by lazy { ConcurrentLinkedDeque<Image>() }
    /**
     * Scheduled from onPreviewFrameReceived to run handlePreviewFrame on core.imageHandlerThread.
     * Because each run drains the whole queue, a single run serves every frame queued before it.
     */
    private val uniqueDispatcherOperation by lazy { UniqueDispatcherOperation(core.imageHandlerThread, this::handlePreviewFrame) }

    @ThreadSafe
    override val defaultFaceBeautyStep: BokehCamera.BeautyLevel
    @ThreadSafe
    override val defaultStrength = 1
    @ThreadSafe
    override val maxFaceBeautyStep: BokehCamera.BeautyLevel
    @ThreadSafe
    override val maxStrength = 1
    @ThreadSafe
    override val supportedHdrModes = setOf(HdrCamera.Mode.OFF)
    @ThreadSafe
    override val supportedDiscreteZoomFactors = emptyList<Float>()
    @ThreadSafe
    override val supportedModes = setOf(BokehCamera.Mode.ON, BokehCamera.Mode.OFF)


    // Initializer.
    init {
        // If a characteristic is absent, the default step falls back to 1 and the max step to 0.
        defaultFaceBeautyStep = BokehCamera.BeautyLevel(characteristics.get(KEY_BOKEH_FACE_BEAUTY_DEFAULT_LEVEL, 1))
        maxFaceBeautyStep = BokehCamera.BeautyLevel(characteristics.get(KEY_BOKEH_FACE_BEAUTY_MAX_VALUE, 0))
        Log.d(TAG, "init() - Max face beauty value : $maxFaceBeautyStep")
    }


    // Handle preview frame.
    @AccessOnWorkerThread
    fun handlePreviewFrame() {
        // check state
        if (previewFrameQueue.isEmpty())
            // The queue can be empty here when an earlier run has already drained the frames this
            // run was scheduled for.
            return

        // get last frame and skip older frames
        val image = this.previewFrameQueue.removeLast()

        // convert and pass to ST
        synchronized(SYNC_ST_BLUR_PREVIEW) {
            // The buffer is sized for NV21 at 12 bits per pixel: a 1920x1080 frame needs
            // 1920*1080*3/2 = 3110400 bytes. It is reallocated only when that size differs from
            // the current capacity.
            var buffer = this.reusablePreviewFrameBuffer
            val dataSize = image.width * image.height * 3 / 2
            if (buffer === null || dataSize != buffer.capacity()) {
                buffer = ByteBuffer.allocate(dataSize)!!
                this.reusablePreviewFrameBuffer = buffer
            }
            // If conversion fails, the frame is dropped without notice. Inside the lock,
            // stBlurPreview is either live or already null after onStopPreviewFilter, so a
            // destroyed engine is never fed.
            if (image.tryConvertToNV21(buffer))
                this.stBlurPreview?.onPreviewCallback(buffer.toByteArray(), image.width, image.height, true, this.sensorOrientation)
        }

        // release frame
        image.release()

        // discard older frames
        while (this.previewFrameQueue.isNotEmpty())
            // Every frame still queued is released, including frames that arrived while the one
            // above was being converted. The next run therefore only sees frames queued after this
            // loop.
            this.previewFrameQueue.removeFirst()?.release()
    }


    // [GLPreviewFilter] Process preview texture.
    @AccessOnWorkerThread
    override fun onFilterPreview(input: Texture2D, output: Texture2D): OperationResult {
        // get blur preview instance
        val preview = this.stBlurPreview
        // With no engine, because the filter was never started or has been stopped, nothing is
        // copied to output and SUCCEEDED is still returned.
        if (preview != null) {
            // Both scratch textures are created in onStartPreviewFilter together with the engine,
            // so they are normally present whenever stBlurPreview is.
            val temp1 = this.tempTexture1 ?: return OperationResult.FAILED
            val temp2 = this.tempTexture2 ?: return OperationResult.FAILED

            // copy input texture
            input.copyTo(temp1, 0.0f, true, false)

            // process frame
            GLES20.glDisable(GLES20.GL_BLEND)
            // Blending is switched off for the engine's own drawing and switched on afterwards, so
            // GL_BLEND is left enabled whatever its state was before.
            val result = preview.processTexture(temp1.objectId, intArrayOf(temp2.objectId), false)
            GLES20.glEnable(GLES20.GL_BLEND)

            // copy output texture
            temp2.copyTo(output, 0.0f, true, false)

            // check result
            if (result != 0) {
                // temp2 has already been copied to output by this point, so a failed call still
                // writes whatever temp2 holds into the output.
                Log.e(TAG, "onFilterPreview() - Fail to process blur preview, result code : $result")
                return OperationResult.FAILED
            }
        }

        return OperationResult.SUCCEEDED
    }


    // [CaptureHandler] Check preparation for capturing.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check state
        if (!this.isEnabled || !this.isPictureProcessEnabled)
            return OperationResult.NONE
        
        // request postview as picture
        this.postviewAsPictureHandle = (this.core as OPCameraCore).requestPostviewAsPicture()

        // put capture info
        params.extras[EXTRA_CAPTURE_INFO] = CaptureInfo(params)

        return super.onPrepareCapturing(handle, device, previewParams, params)
    }


    // [CaptureDecisionHandler] Check preparation for capture decision processing.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        if (!this.isEnabled)
            return OperationResult.NONE
        // The unit names are plain strings for the processing side. Here FaceBeauty is added
        // whenever it is supported, without checking the level, unlike onPreparePictureProcessing.
        selectedUnit.add("Bokeh")
        if (this.isFaceBeautySupported)
            selectedUnit.add("FaceBeauty")
        processingParams.putString("CaptureMode", "Bokeh")
        return OperationResult.SUCCEEDED
    }


    // [PreviewCaptureHandler] Prepare capture request for preview capture.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // When bokeh is off, the preview request still gets level 0 and the method reports
        // SUCCEEDED rather than NONE.
        if (!this.isEnabled) {
            // disable face beauty
            captureRequestBuilder.set(KEY_BOKEH_FACE_BEAUTY_LEVEL, 0)
            return OperationResult.SUCCEEDED
        }

        if (this.isFaceBeautySupported) {
            // apply face beauty
            captureRequestBuilder.set(KEY_BOKEH_FACE_BEAUTY_LEVEL, this.faceBeautyStep.level)
            // The level comes from the property stored by setFaceBeautyProp, which also asks for
            // the preview request to be resent.
            Log.d(TAG, "onPreparePreviewCaptureRequest() - Face beauty step : ${this.faceBeautyStep}")
        }

        return OperationResult.SUCCEEDED
    }


    // [CaptureHandler] Prepare capture request.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // check state
        if (!this.isEnabled)
            return OperationResult.NONE

        if (this.isFaceBeautySupported) {
            // get capture info
            if (this.isAppPictureProcessingEnabled) {
                // This CaptureInfo exists only if onPrepareCapturing ran with
                // isPictureProcessEnabled true. Without it the capture request fails instead of
                // going ahead without a recorded level.
                val info = params.extras[EXTRA_CAPTURE_INFO]
                if (info == null) {
                    Log.e(TAG, "onPrepareCaptureRequest() - No capture info")
                    return OperationResult.FAILED
                }
                // The level is recorded per capture, so later picture processing sees the value
                // used for this request even if the property changes afterwards.
                info.faceBeautyLevel = this.faceBeautyStep.level
            }
		    
            // apply face beauty
            captureRequestBuilder.set(KEY_BOKEH_FACE_BEAUTY_LEVEL, this.faceBeautyStep.level)
            Log.d(TAG, "onPrepareCaptureRequest() - Face beauty step : ${this.faceBeautyStep}")
        }

        return OperationResult.SUCCEEDED
    }


    // [AppPictureProcessingCaptureHandler] Check preparation for picture processing.
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        if (!this.isEnabled)
            return OperationResult.NONE
        processingUnit.add("Bokeh")
        if (this.isFaceBeautySupported) {
            val captureInfo = captureParams.extras[EXTRA_CAPTURE_INFO]
            if (captureInfo == null) {
                Log.e(TAG, "onPreparePictureProcessing() - No capture info")
                return OperationResult.FAILED
            }
            // Level 0 drops the FaceBeauty unit unless FEATURE_ALWAYS_APPLY_FACE_BEAUTY forces it.
            if (FEATURE_ALWAYS_APPLY_FACE_BEAUTY.isTrue || captureInfo.faceBeautyLevel != 0)
                processingUnit.add("FaceBeauty")
        }
        return OperationResult.SUCCEEDED
    }


    // [StreamConfigSelector] Called to prepare streams.
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef: Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult {
        // check state
        if (!this.isEnabled)
            return OperationResult.NONE

        // check output stream
        if (!outputStreams.any { it.isYuvPreview })
            // This only warns and leaves the stream list unchanged, so without a YUV preview
            // stream handlePreviewFrame may never receive frames.
            Log.w(TAG, "onPrepareStreams() - Preview call-back is not supported")

        return OperationResult.SUCCEEDED
    }


    // [PreviewFrameHandler] Handle preview frame.
    @AccessOnWorkerThread
    override fun onPreviewFrameReceived(frame: Image, state: Camera.Extras) {
        // check ST preview
        if (this.stBlurPreview == null)
            // Frames are queued only while the filter is running, since stBlurPreview is set in
            // onStartPreviewFilter and cleared in onStopPreviewFilter.
            return

        // skip frame if no face for front camera 
        if (this.lensFacing == CameraInfo.LensFacing.FRONT) {
            // A null face list, such as when there is no FaceDetectionCamera, does not skip the
            // frame; only a list known to be empty does.
            val faces = this.faceCamera?.get(FaceDetectionCamera.PROP_FACES)
            if (faces != null && faces.isEmpty())
                return
        }

        // The queued image is the shareOwnership result, and handlePreviewFrame releases every
        // image it removes from the queue.
        this.previewFrameQueue.add(frame.shareOwnership())
        this.uniqueDispatcherOperation.schedule()
    }


    // [CaptureHandler] Release resources which are used by capturing.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // Closing here pairs with the request made in onPrepareCapturing, and the returned value
        // replaces the stored handle.
        this.postviewAsPictureHandle = this.postviewAsPictureHandle.close()
    }


    // [PreviewCaptureHandler] Release resources which are used by previewing.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // Cleared on each preview release.
        this.hasDefaultPreviewStream = false
    }


    // [CaptureHandler] Select required capture streams.
    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        if (!this.isEnabled)
            return OperationResult.NONE
        // Both checks must pass before the base class selects streams for app-side processing.
        if (!this.isPictureProcessEnabled)
            return OperationResult.NONE
        return super.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)
    }


    // [GLPreviewFilter] Called to start preview filter.
    @AccessOnWorkerThread
    override fun onStartPreviewFilter(previewParams: Camera.PreviewParams, width: Int, height: Int): OperationResult {
        // initialize license
        if (!this.isPreviewFilterLicenseReady) {
            // The license is read from a raw resource at most once per instance. On failure,
            // FAILED is returned before any engine is created, and the next start retries.
            this.context.resources.openRawResource(R.raw.oneplus_release_license).use {
                val licenseContent = String(it.readBytes())
                val ret = LicenseHelper.initLicense(licenseContent)
                if (ret != 0) {
                    Log.e(TAG, "onStartPreviewFilter() - Fail to init front bokeh license : $ret")
                    return OperationResult.FAILED
                }
            }
            this.isPreviewFilterLicenseReady = true
        }

        // initialize ST blur engine
        Log.d(TAG, "onStartPreviewFilter() - Init ST blur preview, preview size : ${width}x$height")
        // Debug masking is on if the system property equals "1" or the feature flag is true, and
        // the same flag goes to both setDebug and setDebugMask.
        val debugMask = ENABLE_DEBUG_MASK || FEATURE_DEBUG_MASK.getBoolean()
        STBlurPreview.setDebug(debugMask)
        val stBlurPreivew = STBlurPreview(CameraApp.current(), true, null)
        stBlurPreivew.setParam(4097, 0.8f)
        // If render init fails, FAILED is returned before stBlurPreview is assigned, so the other
        // callbacks keep treating the filter as not running.
        if (stBlurPreivew.initRender(width, height) != 0) {
            Log.e(TAG, "onStartPreviewFilter() - Fail to initialize render")
            return OperationResult.FAILED
        }
        stBlurPreivew.setDebugMask(debugMask)
        this.stBlurPreview = stBlurPreivew

        // start temp textures
        if (this.sensorOrientation == 90 || this.sensorOrientation == 270) {
            // For sensor orientation 90 or 270 the dimensions are swapped: a 1920x1080 preview
            // gets 1080x1920 scratch textures.
            this.tempTexture1 = Texture2D(Texture2D.Format.RGBA_8888, height, width)
            this.tempTexture2 = Texture2D(Texture2D.Format.RGBA_8888, height, width)
        }
        else {
            this.tempTexture1 = Texture2D(Texture2D.Format.RGBA_8888, width, height)
            this.tempTexture2 = Texture2D(Texture2D.Format.RGBA_8888, width, height)
        }

        return OperationResult.SUCCEEDED
    }


    // [GLPreviewFilter] Called to stop preview filter.
    @AccessOnWorkerThread
    override fun onStopPreviewFilter(): OperationResult {
        // Safe to call when the filter was never started or has already stopped.
        if (this.stBlurPreview == null)
            return OperationResult.SUCCEEDED

        // stop ST blur engine
        synchronized(SYNC_ST_BLUR_PREVIEW) {
            this.stBlurPreview?.let {
                Log.d(TAG, "onStopPreviewFilter() - Release ST blur preview")
                // destroyRender runs before destroy; each failure is only logged, and teardown
                // carries on regardless.
                var result = it.destroyRender()
                if (result != 0)
                    Log.e(TAG, "onStopPreviewFilter() - Fail to destroy render, result code : $result")
                result = it.destroy()
                if (result != 0)
                    Log.e(TAG, "onStopPreviewFilter() - Fail to destroy, result code : $result")
            }

            // stop temp textures
            this.tempTexture1?.let { it.release() }
            this.tempTexture2?.let { it.release() }
            this.tempTexture1 = null
            this.tempTexture2 = null
            // Nulling inside the lock means a handlePreviewFrame waiting on the lock sees null and
            // skips the engine call.
            this.stBlurPreview = null
        }

        return OperationResult.SUCCEEDED
    }


    // Set property.
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Only mode and face beauty step are handled here; every other key goes to the base class.
        return when (key) {
            BokehCamera.PROP_MODE -> this.setModeProp(value as BokehCamera.Mode)
            BokehCamera.PROP_FACE_BEAUTY_STEP -> this.setFaceBeautyProp(value as BokehCamera.BeautyLevel)
            else -> super.set(key, value)
        }
    }

    
    // Set face beauty level.
    @AccessOnDependencyThread
    private fun setFaceBeautyProp(value: BokehCamera.BeautyLevel): Boolean {
        // check state
        this.verifyAccess()
		
        // apply face beauty on preview
        this.core.requestSendPreviewRequest(this)

        // The core is asked to resend the preview request so onPreparePreviewCaptureRequest writes
        // the level. The value itself is stored by the base set call.
        return super.set(BokehCamera.PROP_FACE_BEAUTY_STEP, value)
    }
    
	
    // Setup Bokeh.
    @AccessOnDependencyThread
    private fun setModeProp(mode: BokehCamera.Mode): Boolean {
        // check state
        this.verifyAccess()
        // Changing the mode while preview is active throws, and setting the current mode again
        // returns false without any side effects.
        if (this.isPreviewActive)
            throw IllegalArgumentException("Invalid preview state to set Bokeh mode")
        if (this.mode == mode)
            return false

        // enable or disable
        if (mode == BokehCamera.Mode.OFF) {
            // Closing these releases the feature disables, the MFNR enable and the preview filter
            // request taken when the mode was turned on.
            this.disableCameraHandles.close()
            this.mfnrCameraEnabledHandle.close()
            this.previewFilterHandle.close()
        } else {
            // disable unsupported cameras on preview
            this.disableCameraHandles = HandleSet().also { set ->
                set.addHandle(this.core.disableMultiPictureCapture())
                // Each optional interface is disabled only if the wrapped camera exposes it, and
                // only the handles actually returned are collected into the set.
                this.camera.asInterface(FlashCamera::class.java)?.disable()?.let { handle -> set.addHandle(handle) }
                this.camera.asInterface(ScreenFlashCamera::class.java)?.disable()?.let { handle -> set.addHandle(handle) }
                this.camera.asInterface(ZoomCamera::class.java)?.disable()?.let { handle -> set.addHandle(handle) }
                this.camera.asInterface(FaceBeautyCamera::class.java)?.disable()?.let { handle -> set.addHandle(handle) }
            }

            // enable MFNR camera
            this.mfnrCameraEnabledHandle = this.faceCamera.let {
                this.mfnrCamera?.enable()
            }

            // enable preview filter
            this.previewFilterHandle = this.core.requestPreviewFilter(this)
        }

        // The base set stores the new mode after all handles have been taken or released.
        return super.set(BokehCamera.PROP_MODE, mode)
    }
}
