/*
 * Stamps a prerendered watermark onto single-frame YUV or NV21 pictures and postviews for a
 * Camera2 camera. prepareWatermark keys each watermark by picture size, rotation, slogan flag,
 * custom-name hash and minute-rounded time. It caches a WatermarkInfo with image-space bounds and
 * posts rendering of the raw watermark file to the picture processing service thread.
 * onPictureCaptured and onPostviewCaptured look that info up, share the frame and post work to the
 * same thread. That work converts the frame to NV21, calls native applyWatermark and enqueues the
 * result, or the untouched frame on failure, then closes a capture action. Changing a watermark
 * property clears the cache and schedules deletion of the raw files.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.watermark

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.loadNativeLibraries
import com.ixlalor.camera.drawable.WatermarkDrawable
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.hardware.camera2.wrappers.OPSimpleFeatureCamera
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.WatermarkCamera
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.media.AnonymousNativeImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.createNativeImageHandle
import com.ixlalor.camera.next.media.isNv21Format
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.camera.next.hardware.displayLensCounts
import com.ixlalor.camera.next.hardware.customNameText
import com.ixlalor.camera.next.hardware.isDateTimeEnabled
import com.ixlalor.camera.next.hardware.isSloganEnabled
import com.ixlalor.interop.NativeMemory
import com.ixlalor.media.ImageUtils
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.MutableSize

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.TimeZone

import kotlin.io.deleteRecursively
import kotlin.io.readBytes

/**
 * Camera2 implementation of [WatermarkCamera].
 */
open class OPWatermarkCameraImpl : OPSimpleFeatureCamera, AppPictureProcessingCaptureHandler, CaptureDecisionHandler, CaptureHandler, PreviewStateReceiver<Camera2>, WatermarkCamera {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Adds nothing to the OPSimpleFeatureCamera unbind; the watermark cache, drawable and raw
        // files are not touched here.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Forwards to OPSimpleFeatureCamera; native libraries are loaded later, in
        // onPreviewStateChanged, not at bind time.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }


    /**
     * Created lazily by prepareWatermark on first use and reused for every later watermark; its
     * date, name, slogan and date-time settings are overwritten before each render.
     */
    private var watermarkDrawable: WatermarkDrawable? = null

    /**
     * Scratch buffer shared by all preparations and touched only inside work posted to the picture
     * processing service thread; prepareWatermark reallocates it only when the required size
     * changes.
     */
    private var nv21aBuffer = ByteArray(0)

    /**
     * Cache from watermark ID to bounds and raw file, read and written on the dependency thread.
     * An entry is added before its raw file exists, so rawWatermarkFile can still be null when a
     * capture looks it up; set() clears the whole map.
     */
    private val preparedWatermarkInfos: MutableMap<String, WatermarkInfo> = LinkedHashMap<String, WatermarkInfo>()

    // Deletes the raw watermark files of this camera on the picture processing service thread
    private val resetWatermarkOperation = UniqueDispatcherOperation {
        // The deletion is posted to the same dispatcher that writes raw files, and
        // prepareWatermark triggers this operation before it posts any new write.
        pictureProcessingServiceThread.dispatcher.post {
            // Casts the camera context to BaseActivity; any other context type throws
            // ClassCastException here.
            val activity = onePlusCamera.context as BaseActivity
            // Removes every raw watermark file of this camera at once by deleting the per-camera
            // directory named from rawId; getDir creates it again on the next write.
            activity.getDir("watermark_$rawId", Context.MODE_PRIVATE).deleteRecursively()
        }
    }

    /**
     * The extra keys live in each capture's params.extras, so whether a picture or postview was
     * already watermarked travels with that capture rather than with this camera.
     */
    companion object{
        /**
         * Leading component of every watermark ID, as in "v3_..."; changing it makes every ID
         * differ from those of files written before.
         */
        private const val VERSION = 3
        /**
         * Set true by onPictureCaptured before it posts work, so later pictures of the same
         * capture skip watermarking even if that first attempt fails.
         */
        private val EXTRA_IS_WATERMARK_APPLIED_ON_PICTURE = Camera.ExtraKey.create("OPWatermarkCameraImpl.IsWatermarkAppliedOnPicture", Boolean::class.javaObjectType)
        /**
         * When true, onPostviewCaptured returns SUCCEEDED without enqueuing the postview.
         */
        private val EXTRA_IS_WATERMARK_APPLYING_ON_POSTVIEW = Camera.ExtraKey.create("OPWatermarkCameraImpl.IsWatermarkApplyingOnPostview", Boolean::class.javaObjectType)
        /**
         * Set true after a postview is watermarked; later postviews of the same capture then
         * return NONE and are not stamped.
         */
        private val EXTRA_IS_WATERMARK_APPLIED_ON_POSTVIEW = Camera.ExtraKey.create("OPWatermarkCameraImpl.IsWatermarkApplIEDOnPostview", Boolean::class.javaObjectType)
        /**
         * Native routine taking a native image handle, a locked watermark buffer and bounds in
         * image pixels and reporting success; callers treat false as failure and enqueue the same
         * image afterwards. Its library is loaded by loadNativeLibraries in onPreviewStateChanged.
         */
        @JvmStatic
        private external fun applyWatermark(pictureHandle: Long, watermark: Long, left: Int, top: Int, right: Int, bottom: Int): Boolean
    }
    /**
     * Watermark information.
     * @property bounds Watermark layout bounds.
     * @property rawWatermarkFile Raw watermark file in NV21a format.
     */
    class WatermarkInfo(val bounds: Rect) {
        /**
         * Written on the picture processing service thread once the raw file is saved, read by
         * capture work; null until then, which capture work treats as a missing file.
         */
        @Volatile
        var rawWatermarkFile: File? = null
    }
    /**
     * Registers the feature under the name "Watermark", the same string added to the processing
     * unit sets below.
     */
    constructor(camera: Camera2):super(camera, "Watermark"){}

//==================================
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, index: Int, count: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // Like the other plain overrides down to onVerifyProcessedPicture, this adds no behaviour;
        // the super<...> qualifier picks which inherited interface implementation runs.
        return super<CaptureHandler>.onBuildCaptureRequests(device, params, index, count, captureRequestBuilder, captureRequests)
    }

    @AccessOnDependencyThread
    override fun onBuildReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequestRef: Ref<CaptureRequest>): OperationResult {
        return super<CaptureHandler>.onBuildReprocessCaptureRequest(device, params, captureRequestBuilder, captureRequestRef)
    }

    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        return super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)
    }

    @AccessOnDependencyThread
    override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        super<CaptureHandler>.onCaptureCompleted(params, result)
    }

    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        return super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, data, tag)
    }

    @ThreadSafe
    override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult {
        return super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)
    }
    
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onEstimatePictureProcessingMemoryUsage(params, availableStreams, estimatedBytesRef)
    }
    
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, sessionIndex: Int, captureRequestIndex: Int, result: TotalCaptureResult, extraMinDuration: Int): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, sessionIndex, captureRequestIndex, result, extraMinDuration)
    }
    
    @AccessOnDependencyThread
    override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, sessionIndex: Int, captureRequestIndex: Int, request: CaptureRequest, timestamp: Long, extraMinDuration: Int): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, sessionIndex, captureRequestIndex, request, timestamp, extraMinDuration)
    }

    @AccessOnDependencyThread
    override fun onPictureFrameCaptured(params: Camera.CaptureParams, sessionIndex: Int, captureRequestIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, extraMinDuration: Int): OperationResult {
        return super<CaptureHandler>.onPictureFrameCaptured(params, sessionIndex, captureRequestIndex, request, result, frame, extraMinDuration)
    }
    
    @AccessOnDependencyThread
    override fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, displayRotation: Int, extras: Bundle): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onPictureProcessingCompleted(captureParams, processingId, displayRotation, extras)
    }
    
    @AccessOnDependencyThread
    override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult {
        return super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)
    }
    
    @AccessOnDependencyThread
    override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, captureRequestIndex: Int, request: CaptureRequest, timestamp: Long): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, captureRequestIndex, request, timestamp)
    }

    @AccessOnDependencyThread
    override fun onPostviewFrameCaptured(params: Camera.CaptureParams, captureRequestIndex: Int, request: CaptureRequest, frame: Image): OperationResult {
        return super<CaptureHandler>.onPostviewFrameCaptured(params, captureRequestIndex, request, frame)
    }
    
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        return super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)
    }
    
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<CaptureHandler>.onPrepareCaptureRequest(device, params, captureRequestBuilder)
    }
    
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)
    }
    
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        return super<CaptureHandler>.onPrepareCapturing(handle, device, previewParams, params)
    }

    @AccessOnDependencyThread
    override fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, captureMode: Int, processingId: String, processingParams: Bundle): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onPrepareProcessingInputFrames(captureParams, captureMode, processingId, processingParams)
    }

    @AccessOnDependencyThread
    override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)
    }

    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, image, extras)
    }
    
    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {
        super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)
    }

    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        super<CaptureHandler>.onReleaseCaptureResources(params)
    }

    @AccessOnDependencyThread
    override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult {
        return super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)
    }

    @AccessOnDependencyThread
    override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult {
        return super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)
    }

    @AccessOnDependencyThread
    override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super<CaptureHandler>.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)
    }

    @AccessOnDependencyThread
    override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, captureMode: Int, frameCountRef: Ref<Int>): OperationResult {
        return super<CaptureHandler>.onSelectPictureFrameCount(device, params, captureMode, frameCountRef)
    }

    @AccessOnDependencyThread
    override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)
    }

    @AccessOnCameraDeviceThread
    override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult {
        return super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)
    }

    @AccessOnCameraDeviceThread
    override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult {
        return super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)
    }
    
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, image, extras)
    }
    
    /**
     * Generate watermark ID.
     * @param width Picture width.
     * @param height Picture height.
     * @param orientation Orientation degrees.
     * @param sloganEnable Whether slogan is enabled.
     * @param customText Hash code of custom name text.
     * @param dateTime Milliseconds in minutes.
     * @return Watermark ID.
     */
    @AccessOnDependencyThread
    private fun generateWatermarkId(width: Int, height: Int, orientation: Int, sloganEnable: Boolean, customText: Int, dateTime: Long): String {
        // Joins the inputs with underscores after the version, e.g. 4000, 3000, 90, true, 0, 0
        // gives "v3_4000_3000_90_true_0_0"; equal inputs always give the same ID, which lets
        // prepareWatermark reuse cached entries.
        val result = "v${VERSION}_$width" + "_$height" + "_$orientation" + "_$sloganEnable" + "_$customText" + "_$dateTime"
        Log.d(TAG, "generateWatermarkId() - markId: " + result)
        return result
    }

    @AccessOnDependencyThread
    override fun onPostviewCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult {
        // if apply watermark is already on the way, just consume all the other postviews
        if (params.extras.get(EXTRA_IS_WATERMARK_APPLYING_ON_POSTVIEW) == true) {
            // Returns SUCCEEDED without enqueuing this postview, so it is swallowed while the flag
            // is set.
            Log.v(TAG, "onPostviewCaptured() - Applying watermark, consume all the other postviews")
            return OperationResult.SUCCEEDED
        }
        // if apply watermark is already done on previous captures, don't do it
        else if (params.extras.get(EXTRA_IS_WATERMARK_APPLIED_ON_POSTVIEW) == true) {
            // The flag is per capture, so only the first qualifying postview of a capture is
            // stamped.
            Log.v(TAG, "onPostviewCaptured() - Watermark applied on postview")
            return OperationResult.NONE
        }
        // check watermark availability
        else if (isDisabled || params.isMultiPictureShot
            || (postview.format != ImageFormat.YUV_420_888 && !postview.isNv21Format)) {
            // A disabled feature, multi-picture shots and formats other than YUV_420_888 or NV21
            // are skipped with NONE, the value returned on every path that does not take over the
            // postview.
            return OperationResult.NONE
        }
        // calculate orientation degrees
        val captureRotationValue = this.get(Camera.PROP_CAPTURE_ROTATION)
        // Postview rotation comes from the live PROP_CAPTURE_ROTATION through
        // calculateOrientationDiff, 0 when unset, while onPictureCaptured uses the summary
        // orientation; if the two differ, separate watermarks are prepared.
        val rotationDegrees = if (captureRotationValue != null) { calculateOrientationDiff(captureRotationValue) } else { 0 }
        // find watermark info
        val watermarkId = prepareWatermark(postview.width, postview.height, rotationDegrees, params.captureTime)
        // prepareWatermark returns "" on failure and every stored ID starts with "v3_", so a
        // failed preparation shows up here as null.
        val watermarkInfo = preparedWatermarkInfos[watermarkId]
        if (watermarkInfo == null) {
            Log.e(TAG, "onPostviewCaptured() - No watermark info for size: ${postview.width}x${postview.height}, orientation: $rotationDegrees")
            return OperationResult.NONE
        }
        // post to start applying watermark
        Log.d(TAG, "onPostviewCaptured() - Start applying watermark")
        // The handle is closed by the posted work through the dispatcher, or directly in the else
        // branch below if posting fails.
        val actionHandle = core.performCaptureAction("ApplyingWatermark")
        if (actionHandle.isInvalid) {
            Log.e(TAG, "onPostviewCaptured() - Failed to perform action for applying watermark")
            return OperationResult.NONE
        }
        // Shared ownership keeps the postview alive after this method returns; the posted work
        // releases it in its finally block, and the else branch below releases it if the work
        // never runs.
        val sharePostview = postview.shareOwnership()
        val postUnit: ()->Unit = {
            try {
                // A null file, meaning the raw watermark is not yet written or its write failed,
                // becomes FileNotFoundException so it takes the pass-through path that closes with
                // flag 0.
                var rawWatermarkFile = requireNotNull(watermarkInfo.rawWatermarkFile) { throw FileNotFoundException("No raw watermark file to apply") }
                // The whole raw file is read into memory on each capture; this array is what gets
                // locked for the native call.
                var watermarkBytes = rawWatermarkFile.readBytes()
                val watermarkBounds = watermarkInfo.bounds
                // Fresh NV21 image sized width*height*3/2, e.g. 18000000 bytes for 4000x3000; the
                // watermark is stamped into this copy, so the shared postview stays unmarked for
                // the fallback paths.
                val result = AnonymousNativeImage(ImageFormat.NV21, sharePostview.width, sharePostview.height, sharePostview.timestamp, sharePostview.width * sharePostview.height * 3 / 2).makeOwnershipShareable()
                var resultHandle = result
                try {
                    // Conversion writes into result; false goes to the generic failure path, which
                    // enqueues the original postview.
                    if (!sharePostview.tryConvertToNV21(result)) {
                        throw RuntimeException("Failed to convert to NV21")
                    }
                    val nativeImageHandle = resultHandle.createNativeImageHandle()
                    var handled = if (nativeImageHandle != null && nativeImageHandle.isValid) {
                        // The watermark array is locked into native memory only for the call and
                        // unlocked in finally with ABORT; a null or invalid image handle or a zero
                        // lock handle counts as not handled.
                        val watermarkHandle = NativeMemory.lockArray(watermarkBytes)
                        if (watermarkHandle != 0L) try { applyWatermark(nativeImageHandle.handle, watermarkHandle, watermarkBounds.left, watermarkBounds.top, watermarkBounds.right, watermarkBounds.bottom) } finally { NativeMemory.unlockArray(watermarkBytes, watermarkHandle, NativeMemory.UnlockArrayAction.ABORT) }
                        else false
                    } else {
                        false
                    }
                    Log.d(TAG, "onPostviewCaptured() - Apply watermark [end]")
                    if (!handled) {
                        throw RuntimeException("Failed to apply watermark")
                    }
                    // The flags go on the capture's own extras, so later postviews of this capture
                    // see APPLIED and are not stamped again.
                    params.extras.set(EXTRA_IS_WATERMARK_APPLYING_ON_POSTVIEW, false)
                    params.extras.set(EXTRA_IS_WATERMARK_APPLIED_ON_POSTVIEW, true)
                    // The watermarked copy is enqueued; this method's own reference to result is
                    // dropped in the finally right after.
                    core.enqueueCapturedPostview(params, request, postviewId, result)
                    // Closing goes back through this camera's dispatcher with flag 0, while the
                    // generic failure path below passes CameraCore.FLAG_FAILED.
                    dispatcher.post(0, actionHandle::close)
                } finally {
                    result.release()
                }
            } catch (e: FileNotFoundException) {
                Log.w(TAG, "onPostviewCaptured() - Watermark file: ${watermarkInfo.rawWatermarkFile} doesn't exist", e)
                // A missing raw file does not fail the capture: the original postview is enqueued
                // and the action closed with flag 0.
                core.enqueueCapturedPostview(params, request, postviewId, sharePostview)
                dispatcher.post(0, actionHandle::close)
            } catch (ex: Throwable) {
                Log.e(TAG, "onPostviewCaptured() - Failed to apply watermark", ex)
                core.enqueueCapturedPostview(params, request, postviewId, sharePostview)
                // Any other failure still delivers the original postview, but closes the action
                // with FLAG_FAILED.
                dispatcher.post(CameraCore.FLAG_FAILED, actionHandle::close)
            } finally {
                // Releases the share taken before posting; runs on every exit from the posted
                // work.
                sharePostview.release()
            }
        }
        // A zero return from post means the work was not queued and will never run, so its share
        // and action handle are released here.
        if (pictureProcessingServiceThread.dispatcher.post(postUnit) != 0L) {
            return OperationResult.SUCCEEDED
        } else {
            sharePostview.release()
            actionHandle.close()
            Log.e(TAG, "onPostviewCaptured() - Failed to post to start applying watermark")
            return OperationResult.NONE
        }
    }

    /**
     * Apply watermark on a captured picture.
     * @param pictureId ID for the picture.
     * @param picture Picture needs to be processed.
     * @return Result.
     */
    @AccessOnDependencyThread
    override fun onPictureCaptured(params: Camera.CaptureParams, index: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
        // Pictures need asynchronous app picture processing in addition to an enabled feature and
        // a single-picture capture.
        if (isDisabled || params.isMultiPictureShot || !this.isAsyncAppPictureProcessingEnabled)
            return OperationResult.NONE

        // check picture format
        if (picture.format != ImageFormat.YUV_420_888 && !picture.isNv21Format)
            return OperationResult.NONE
        // Only the first qualifying picture of a capture is stamped; the flag is set before any
        // work is posted, so a later failure does not cause a retry on the next picture.
        if (params.extras.get(EXTRA_IS_WATERMARK_APPLIED_ON_PICTURE) == true) {
            Log.v(TAG, "onPictureCaptured() - Watermark applied")
            return OperationResult.NONE
        }
        params.extras.set(EXTRA_IS_WATERMARK_APPLIED_ON_PICTURE, true)

        // find watermark info
        val rotationDegrees = summary?.get(Camera.SUMMARY_ORIENTATION) ?: 0
        // Rotation here is the capture summary's SUMMARY_ORIENTATION, or 0 when there is no
        // summary.
        val watermarkId = prepareWatermark(picture.width, picture.height, rotationDegrees, params.captureTime)
        val watermarkInfo = preparedWatermarkInfos[watermarkId]
        if (watermarkInfo == null) {
            Log.e(TAG, "onPictureCaptured() - No watermark info for size: ${picture.width}x${picture.height}, orientation: $rotationDegrees")
            return OperationResult.NONE
        }

        // post to start applying watermark
        Log.d(TAG, "onPictureCaptured() - Start applying watermark")
        val actionHandle = core.performCaptureAction("ApplyingWatermark")
        if (actionHandle.isInvalid) {
            Log.e(TAG, "onPictureCaptured() - Failed to perform action for applying watermark")
            return OperationResult.NONE
        }
        // Same ownership rule as the postview path: the work releases sharePic in finally, and the
        // else branch below releases it when posting fails.
        val sharePic = picture.shareOwnership()
        val postUnit : ()->Unit = {
            val picture = sharePic
            try {
                // A null rawWatermarkFile throws FileNotFoundException, which enqueues the
                // unmarked picture and closes with flag 0.
                val watermarkBytes = requireNotNull(watermarkInfo.rawWatermarkFile) { throw FileNotFoundException("No raw watermark file to apply") }.readBytes()
                val watermarkBounds = watermarkInfo.bounds
                // Stamping is done on an NV21 copy so the shared picture stays unmarked for the
                // fallback paths that enqueue it.
                val nv21Picture = AnonymousNativeImage(ImageFormat.NV21, picture.width, picture.height, picture.timestamp, picture.width * picture.height * 3 / 2).makeOwnershipShareable()
                try {
                    Log.d(TAG, "onPictureCaptured() - Apply watermark [start]")

                    // convert to NV21
                    if (!picture.tryConvertToNV21(nv21Picture))
                        throw RuntimeException("Failed to convert to NV21")

                    // apply watermark
                    val pictureHandle = nv21Picture.createNativeImageHandle()
                    val handled = if (pictureHandle != null && pictureHandle.isValid) {
                        val watermarkHandle = NativeMemory.lockArray(watermarkBytes)
                        if (watermarkHandle != 0L)
                            try { applyWatermark(pictureHandle.handle, watermarkHandle, watermarkBounds.left, watermarkBounds.top, watermarkBounds.right, watermarkBounds.bottom) } finally { NativeMemory.unlockArray(watermarkBytes, watermarkHandle, NativeMemory.UnlockArrayAction.ABORT) }
                        else
                            false
                    } else {
                        false
                    }
                    Log.d(TAG, "onPictureCaptured() - Apply watermark [end]")
                    if (!handled)
                        throw RuntimeException("Failed to apply watermark")

                    // enqueue watermarked picture
                    core.enqueueCapturedPicture(params, request, result, pictureId, nv21Picture)
                    // Success closes with flag 0 after the watermarked copy is enqueued with the
                    // original result and pictureId.
                    dispatcher.post(0, actionHandle::close)
                } finally {
                    nv21Picture.release()
                }
            } catch (e: FileNotFoundException) {
                Log.w(TAG, "onPictureCaptured() - Watermark file: ${watermarkInfo.rawWatermarkFile} doesn't exist", e)
                // Both fallbacks enqueue the original picture with the same result and pictureId,
                // differing only in the close flag.
                core.enqueueCapturedPicture(params, request, result, pictureId, picture)
                dispatcher.post(0, actionHandle::close)
            } catch (ex: Throwable) {
                Log.e(TAG, "onPictureCaptured() - Failed to apply watermark", ex)
                core.enqueueCapturedPicture(params, request, result, pictureId, picture)
                dispatcher.post(CameraCore.FLAG_FAILED, actionHandle::close)
            } finally {
                sharePic.release()
            }
        }
        // A zero return means the work was not queued, so the share and action handle are released
        // here instead.
        if (pictureProcessingServiceThread.dispatcher.post(postUnit) != 0L) {
            return OperationResult.SUCCEEDED
        } else {
            sharePic.release()
            actionHandle.close()
            Log.e(TAG, "onPictureCaptured() - Failed to post to start applying watermark")
            return OperationResult.NONE
        }
    }

    /**
     * Prepare processing for capture decision.
     * @param previewParams Parameters for capturing preview.
     * @param previewResult Preview capture result.
     * @param processingParams Parameters for processing.
     * @param selectedUnit Set of selected processing units.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // enqueue watermark processing
        selectedUnit.add("Watermark")
        // Adding "Watermark" only names the processing unit for the capture decision; no watermark
        // is prepared here.
        return super<CaptureDecisionHandler>.onPrepareCaptureDecisionProcessing(previewParams, previewResult, processingParams, selectedUnit)
    }

    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // check state
        if (isDisabled)
            // A disabled feature leaves the processing parameters untouched.
            return OperationResult.NONE

        // check whether multiple frames will be shot or not
        if (captureParams.isMultiPictureShot)
            return OperationResult.NONE

        // calculate orientation degrees
        val captureRotationValue = get(Camera.PROP_CAPTURE_ROTATION)
        // Rotation follows the same PROP_CAPTURE_ROTATION rule as postviews, 0 when unset.
        val rotationDegrees = if (captureRotationValue != null) calculateOrientationDiff(captureRotationValue) else 0

        // determine picture sizes for preparing watermark
        val pictureSizeSet = HashSet<Size>().also { set ->
            set.add(Size(frame.width, frame.height))
            // Besides the frame's own size, each picture, real-time, YUV preview and YUV postview
            // stream size is prepared, so later frames of any of these sizes find a cached entry;
            // the set drops duplicate sizes.
            outputStreams.forEach {
                if (it.isPicture || it.isRealTime || it.isYuvPreview || it.isYuvPostview)
                    set.add(Size(it.width, it.height))
            }
        }

        // prepare watermarks
        val pictureSizeList = ArrayList<MutableSize>()
        val watermarkIdList = ArrayList<String>()
        val watermarkBoundsList = ArrayList<Rect>()
        pictureSizeSet.forEach {
            // prepare watermark
            val watermarkId = prepareWatermark(it.width, it.height, rotationDegrees, captureParams.captureTime)
            // An empty ID means app picture processing is off or the bitmap could not be rendered;
            // that size is skipped and the others continue.
            if (watermarkId.isEmpty()) {
                Log.e(TAG, "onPreparePictureProcessing() - Failed to prepare watermark for picture size $it")
                return@forEach
            }

            // add to list
            val watermarkInfo = preparedWatermarkInfos[watermarkId]
            // The three lists are appended together only when an entry exists, so index i in each
            // refers to the same watermark.
            if (watermarkInfo != null) {
                pictureSizeList.add(MutableSize(it))
                watermarkIdList.add(watermarkId)
                watermarkBoundsList.add(watermarkInfo.bounds)
            } else
                Log.e(TAG, "onPreparePictureProcessing() - No watermark info for '$watermarkId'")
        }

        // enqueue watermark processing
        processingUnit.add("Watermark")
        // The unit and lists are attached even if every size failed, in which case the lists are
        // empty.
        processingParams.putParcelableArrayList("WatermarkPictureSizeList", pictureSizeList)
        processingParams.putStringArrayList("WatermarkIdLIST", watermarkIdList)
        processingParams.putParcelableArrayList("WatermarkBoundsList", watermarkBoundsList)

        // complete
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        // Native libraries, which applyWatermark needs, are loaded each time preview starts while
        // the feature is enabled.
        if (newState == OperationState.STARTED && isEnabled)
            loadNativeLibraries()
    }

    /**
     * Prepare watermark for given picture size.
     * @param imageWidth Picture width.
     * @param imageHeight Picture height.
     * @param rotationDegrees Rotation degrees (Clock-wise).
     * @param captureTime Capture time in milliseconds.
     * @return Watermark ID (Empty means no watermark or failed to prepare watermark).
     */
    @AccessOnDependencyThread
    private fun prepareWatermark(imageWidth: Int, imageHeight: Int, rotationDegrees: Int, captureTime: Long = 0): String {
        // check state
        if (!isAppPictureProcessingEnabled)
            // Without app picture processing nothing is prepared and callers see "" as failure;
            // otherwise any scheduled raw-file deletion is triggered next, before new files are
            // posted.
            return ""

        // Reset watermark.
        resetWatermarkOperation.invokeIfScheduled()

        // check watermark ID
        val dateTime = if (isDateTimeEnabled) { TimeZone.getDefault().run { (rawOffset + captureTime).div(60000) * 60000 } } else { 0L } // Round down to minutes
        // dateTime above is local time rounded down to the minute: rawOffset 3600000 and
        // captureTime 125000 give 3725000 / 60000 = 62, times 60000 = 3720000, so captures within
        // one minute share an ID; with date-time off it is 0. The custom name enters the ID only
        // as its hash code, 0 when unset.
        val customId = this.get(WatermarkCamera.PROP_CUSTOM_NAME_TEXT)?.hashCode() ?: 0
        val watermarkId = generateWatermarkId(imageWidth, imageHeight, rotationDegrees, isSloganEnabled, customId, dateTime)
        // A cached ID is returned at once, even if its raw file is still being written.
        if (preparedWatermarkInfos.containsKey(watermarkId))
            return watermarkId
        // create watermark drawable
        var watermarkDrawable = this.watermarkDrawable
        if (watermarkDrawable == null ) {
            watermarkDrawable = WatermarkDrawable.createDrawable(onePlusCamera.context, displayLensCounts) as WatermarkDrawable
            this.watermarkDrawable = watermarkDrawable
        }
        // The drawable gets the exact captureTime, while the ID uses the offset, minute-rounded
        // value.
        watermarkDrawable.dateTime = captureTime
        watermarkDrawable.customName = customNameText?.toString()
        watermarkDrawable.isSloganEnabled = isSloganEnabled
        watermarkDrawable.isDateTimeEnable = isDateTimeEnabled

        // calculate bounds
        val watermarkWidth = if (rotationDegrees % 180 == 0) imageWidth else imageHeight
        val watermarkHeight = if (rotationDegrees % 180 == 0) imageHeight else imageWidth
        val watermarkBounds = watermarkDrawable.calculateWatermarkBounds(watermarkWidth, watermarkHeight)
        // Maps the layout bounds back into image pixels. At 90 degrees on 4000x3000, (100, 3800,
        // 600, 3900) becomes (3800, 3000-600, 3900, 3000-100) = (3800, 2400, 3900, 2900); at 180
        // degrees, (100, 2800, 600, 2900) becomes (3400, 100, 3900, 200). Any other value,
        // including 0, keeps the bounds as they are.
        val watermarkBounds2 = when(rotationDegrees) {
            90 -> { Rect(watermarkBounds.top, imageHeight - watermarkBounds.right, watermarkBounds.bottom, imageHeight - watermarkBounds.left) }
            180 -> { Rect(imageWidth - watermarkBounds.right, imageHeight - watermarkBounds.bottom, imageWidth - watermarkBounds.left, imageHeight - watermarkBounds.top) }
            270 -> { Rect(imageWidth - watermarkBounds.bottom, watermarkBounds.left, imageWidth - watermarkBounds.top, watermarkBounds.right) }
            else -> { watermarkBounds }
        }
        // create watermark info
        val watermarkInfo = WatermarkInfo(watermarkBounds2)
        // The entry is stored before the bitmap is rendered and before its raw file exists; it is
        // removed again below only if rendering the bitmap fails.
        preparedWatermarkInfos[watermarkId] = watermarkInfo
        // create watermark
        val watermarkBitmap = watermarkDrawable.createWatermarkBitmap(watermarkWidth, watermarkHeight)
        // call watermark sevice to create watermark
        if (watermarkBitmap != null) {
            // Rotation, encoding and file writes run on the picture processing service thread;
            // without a pictureProcessingService the work just returns, leaving rawWatermarkFile
            // null so captures pass through unmarked.
            pictureProcessingServiceThread.dispatcher.post {
                // create watermark
                val watermarkIntfc = pictureProcessingService ?: return@post
                // The layout bitmap is rotated by the negative of rotationDegrees to match the
                // image-space bounds computed above.
                val bitmap2 = if (rotationDegrees != 0) {
                    val matrix = Matrix()
                    matrix.postRotate(-(rotationDegrees.toFloat()))
                    Bitmap.createBitmap(watermarkBitmap, 0, 0, watermarkBitmap.width, watermarkBitmap.height, matrix, true)
                } else {
                    watermarkBitmap
                }
                try{
                    // Any service-side watermark with this ID is deleted first; a failure is only
                    // logged and creation is still attempted.
                    watermarkIntfc.deleteWatermark(watermarkId)
                }catch (e: Throwable) {
                    Log.e(TAG, "prepareWatermark() - Error occurred while deleting [$watermarkId]")
                }
                try {
                    // A null descriptor from createWatermark is logged as a failure; use closes
                    // the descriptor afterwards.
                    watermarkIntfc.createWatermark(watermarkId, Bundle.EMPTY)?.use { watermarkPfd ->
                        val watermarkBufferSize = watermarkBounds.width() * watermarkBounds.height() * 3
                        // Buffer size is three bytes per pixel of the unrotated layout bounds,
                        // e.g. 1000x200 bounds need 600000 bytes.
                        FileOutputStream(watermarkPfd.fileDescriptor).use { out ->
                            if (nv21aBuffer.size != watermarkBufferSize)
                                nv21aBuffer = ByteArray(watermarkBufferSize)
                            // bitmapToNV21 fills nv21aBuffer from the rotated bitmap; the same
                            // bytes go to the service descriptor and then to the private file.
                            ImageUtils.bitmapToNV21(bitmap2, nv21aBuffer)
                            out.write(nv21aBuffer)
                        }
                        // A second copy goes into the per-camera private directory, named by the
                        // watermark ID, because capture work reads the watermark from this file.
                        File((onePlusCamera.context as BaseActivity).getDir("watermark_$rawId", Context.MODE_PRIVATE), watermarkId).also { file ->
                            FileOutputStream(file).use { out->
                                out.write(nv21aBuffer.copyOfRange(0, watermarkBufferSize))
                            }
                            // The file is published only after it is fully written, so capture
                            // work sees either a complete file or null.
                            watermarkInfo.rawWatermarkFile = file
                        }
                    }?: Log.e(TAG, "prepareWatermark() - Failed to create watermark [$watermarkId]")
                } catch (e: Throwable) {
                    // Any failure while creating or writing leaves rawWatermarkFile null while the
                    // entry stays cached, so captures with this ID pass through unmarked until
                    // set() clears the cache.
                    Log.e(TAG, "prepareWatermark() - Error occurred while creating [$watermarkId]")

                }
            }
        }
        else {
            // Without a bitmap the just-added entry is removed so a later call retries, and ""
            // reports failure.
            Log.e(TAG, "prepareWatermark() - Failed to create watermark bitmap for [$watermarkId]")
            preparedWatermarkInfos.remove(watermarkId)
            return ""
        }
        // return result
        return watermarkId
    }

    /**
     * Set property value.
     * @param key Property key.
     * @param value New value.
     * @return Whether value was updated successfully or not.
     */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // These four properties change the rendered watermark; a successful change schedules
        // raw-file deletion and drops every cached entry, while a rejected change leaves both
        // alone.
        if (key == WatermarkCamera.PROP_DATE_TIME_ENABLED || key == WatermarkCamera.PROP_SLOGAN_ENABLED
            || key == WatermarkCamera.PROP_CUSTOM_NAME_TEXT || key == WatermarkCamera.PROP_DISPLAY_LENS_COUNTS) {
            // call super class first
            return if (super.set(key, value)) {
                // Deletion is only scheduled here; prepareWatermark triggers it through
                // invokeIfScheduled before posting any new raw file.
                resetWatermarkOperation.schedule()
                preparedWatermarkInfos.clear()
                true
            } else {
                false
            }
        }
        // Other keys go straight to the base implementation with no watermark side effects.
        return super.set(key, value)
    }

    @AccessOnDependencyThread
    override fun onCheckSupportingState():Boolean{
        // Always reports support; whether watermarking runs is decided per capture by isDisabled
        // and the other checks above.
        return true
    }


}
