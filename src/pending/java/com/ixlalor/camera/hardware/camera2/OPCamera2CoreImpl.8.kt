package com.ixlalor.camera.hardware.camera2

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.SimpleRef
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.wrappers.AppPictureProcessingCaptureHandler
import com.ixlalor.camera.hardware.camera2.wrappers.AppPreviewProcessingHandler
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.io.FileUtils
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize

open class OPCamera2CoreImpl : Camera2CoreImpl(), OPCameraCore
{
	companion object {
		/**
		 * Feature switch to enable converting YUV_420_888 frames to NV21 for picture processing.
		 */
		private val FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING = Feature.create("OPCamera2Core.ConvertToNv21ForPictureProcessing")
		/**
		 * Vendor capture request key for the available stream map.
		 */
		private val KEY_STREAM_MAP = newCaptureRequestKey("org.codeaurora.qcamera3.sessionParameters.availableStreamMap", IntArray::class.java)
		/**
		 * Camera.ExtraKey used saving capture decision for processing request.
		 */
		private val EXTRA_CAPTURE_DECISION: Camera.ExtraKey<CaptureDecision> = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureDecision", CaptureDecision::class.java)
		/**
		 * Camera.ExtraKey used to indicate if gyroscope is enabled or not.
		 */
		val EXTRA_IS_GYROSCOPE_ENABLED = Camera.ExtraKey.create("OPCamera2CoreImpl.IsGyroscopeEnabled", Boolean::class.javaObjectType);
		/**
		 * Camera.ExtraKey for passing latest preview frame for using as postview.
		 */
		private val EXTRA_LATEST_PREVIEW_FRAME = Camera.ExtraKey.create("OPCamera2CoreImpl.LatestPreviewFrame", Image::class.java)
		/**
		 * Camera.ExtraKey for passing picture processing information.
		 */
		val EXTRA_PIC_PROC_INFO: Camera.ExtraKey<PictureProcessingInfo> = Camera.ExtraKey.create("OPCamera2CoreImpl.PictureProcessingInfo", PictureProcessingInfo::class.java)
		/**
		 * Camera.ExtraKey for passing extras of processed picture.
		 */
		private val EXTRA_PROCESSED_PICTURE_EXTRAS = Camera.ExtraKey.create("OPCamera2CoreImpl.ProcessedPictureExtras", Bundle::class.java)
		/**
		 * Camera.ExtraKey for passing handle of postview as picture request.
		 */
		private val EXTRA_REQUEST_POSTVIEW_AS_PICTURE_HANDLE = Camera.ExtraKey.create("OPCamera2CoreImpl.RequestPostviewAsPicture", Handle::class.java)
	}
    // Private fields.
    var previewParams: Camera.PreviewParams? = null
    private var useAppPictureProcessing = false
    private var useAsyncPictureProcessing = false
	/**
	 * Handles requesting preview frame as postview.
	 */
	private val previewFrameAsPostviewRequestingHandles = HashSet<Handle>()

    @AccessOnDependencyThread
    override fun onPrepareCapturing(preparationHandle: Handle, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult
	{
        // call super
        val result: OperationResult = super.onPrepareCapturing(preparationHandle, previewParams, params)
        if (result == OperationResult.FAILED)
            return OperationResult.FAILED

		// The memory check is skipped for multi-picture shots. Wrapper estimators are asked first,
		// and only when none of them handles it (NONE) does the built-in estimate run; any result
		// other than NONE or SUCCEEDED fails preparation.
		if (this.useAppPictureProcessing && !params.isMultiPictureShot)
		{
			val estimateBytesRef = SimpleRef<Long>()
			val estimateResult = this.onEstimatePictureProcessingMemoryUsageByWrappers(params, estimateBytesRef)
			when(estimateResult)
			{
				OperationResult.NONE -> {
					if (this.onEstimatePictureProcessingMemoryUsage(params, estimateBytesRef) != OperationResult.SUCCEEDED)
					{
						Log.e(TAG, "onPrepareCapturing() - Failed to estimate picture processing memory usage")
						return OperationResult.FAILED
					}
				}
				OperationResult.SUCCEEDED -> {

				}
				else -> {
					Log.e(TAG, "onPrepareCapturing() - Failed to estimate picture processing memory usage")
					return OperationResult.FAILED
				}
			}
			// An estimator can return SUCCEEDED without filling the reference, so an empty value
			// is treated as a failure instead of letting the capture go ahead unchecked.
			val estimateBytesVal = estimateBytesRef.get()
			if (estimateBytesVal == null)
			{
				Log.e(TAG, "onPrepareCapturing() - No picture processing memory usage estimated")
				return OperationResult.FAILED
			}
			// check estimated memory usage
			val estimateBytes = estimateBytesVal.toLong()
			// A zero or negative estimate fails preparation, because comparing it against free
			// memory would always pass.
			if (estimateBytes <= 0)
			{
				Log.e(TAG, "onPrepareCapturing() - Estimate wrong memory bytes $estimateBytes")
				return OperationResult.FAILED
			}
			// get service
			val service = this.pictureProcessingService
			// A missing service is reported to listeners as a background service error before
			// failing, so the user sees why capture did not start.
			if (service == null)
			{
				Log.e(TAG, "onPrepareCapturing() - Get free memory usage bytes failed.")
				this.notifyCaptureError(params, Camera.CaptureError.BACKGROUND_SERVICE_ERROR)
				return OperationResult.FAILED
			}
			// get free memory from picture processing service
			val freeMemoryUsageBytes = service.getFreeMemoryUsageBytes()
			// Fails when the service has less free memory than this capture needs. For example,
			// 100 MB free against a 120 MB estimate rejects the shot with
			// BACKGROUND_SERVICE_MEMORY_FULL.
			if (freeMemoryUsageBytes < estimateBytes)
			{
				Log.e(TAG, "onPrepareCapturing() - Only ${FileUtils.getFileSizeDescription(freeMemoryUsageBytes)} free memory for image processing " +
						"${FileUtils.getFileSizeDescription(estimateBytes)} not enough")
				this.notifyCaptureError(params, Camera.CaptureError.BACKGROUND_SERVICE_MEMORY_FULL)
				return OperationResult.FAILED
			}
		}

        // copy and save capture decision
        val previewDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
        if (previewDecision != null)
            // The decision is copied so that changes made while processing this capture do not
            // change the preview's shared decision object.
            params.extras.set(EXTRA_CAPTURE_DECISION, previewDecision.copy())

        // check picture processing
		val picProcInfo: PictureProcessingInfo
		// App-side processing always gets info whose first flag is false. Otherwise only
		// single-picture captures get info with the flag set, and all other captures return early,
		// skipping the postview and postview-as-picture steps below.
		if (this.useAppPictureProcessing)
			picProcInfo = PictureProcessingInfo(false, OPCameraCore.FEATURE_BYPASS_PICTURE_PROCESSING.isTrue)
		else if (params.targetPictureCount == 1)
			picProcInfo = PictureProcessingInfo(true, OPCameraCore.FEATURE_BYPASS_PICTURE_PROCESSING.isTrue)
        else
        {
            Log.v(TAG, "onPrepareCapturing() - Ignore picture processing")
            return result
        }
		// capture time is recorded in capture parameters
		picProcInfo.captureTime = params.captureTime
		picProcInfo.let {
			// set info
			params.extras.set(EXTRA_PIC_PROC_INFO, it)
		}

		// make copy of latest preview frame
		if (this.previewFrameAsPostviewRequestingHandles.isNotEmpty()
				&& params.isSingleShot)
		{
			// The copy is made here, before capture starts, so the postview matches the preview
			// the user saw at shutter time. Ownership is made shareable because the frame is
			// handed on through the capture extras.
			val frame = this.copyLatestPreviewFrame()
			if (frame != null)
			{
				Log.w(TAG, "onPrepareCapturing() - Use latest preview frame as postview")
				params.extras.set(EXTRA_LATEST_PREVIEW_FRAME, frame.makeOwnershipShareable())
			}
			else
				Log.w(TAG, "onPrepareCapturing() - No latest preview frame to be treated as postview")
		}

		// check whether request postview as picture or not
		if (this.useAsyncPictureProcessing
				&& params.isSingleShot
				&& this.get(Camera.PROP_DISTORTION_CORRECTION_MODE) != CameraInfo.DistortionCorrectionMode.OFF
				&& this.lensType == CameraInfo.LensType.WIDE)
			// Postview-as-picture is requested only for asynchronous single shots on the wide lens
			// while distortion correction is on.
			params.extras.set(EXTRA_REQUEST_POSTVIEW_AS_PICTURE_HANDLE, this.requestPostviewAsPicture())

        // set capture params to Picture processing callback
        this.picProcCallback.setCaptureParams(params)

        // complete
        return result
    }

	// called before processing image
	@AccessOnDependencyThread
	protected fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: Set<String>): OperationResult
	{
		// check capture decision
		val captureDecisionId = this.captureDecisionProcessingId
		// Picture processing is attached to the capture decision processing as its parent, so it
		// cannot go ahead without one.
		if (captureDecisionId == null)
		{
			Log.e(TAG, "onPreparePictureProcessing() - No capture decision processing")
			return OperationResult.FAILED
		}

		// check picture processing info
		captureParams.extras.get(EXTRA_PIC_PROC_INFO)?.let {
			// set parent processing ID
			processingParams.putString("ParentPictureProcessing", captureDecisionId)

			// set capture time
			processingParams.putLong("CaptureTime", it.captureTime)
		} ?: return OperationResult.FAILED

		// get input image information
		val inputFormat = if (FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING.isTrue && frame.format == ImageFormat.YUV_420_888)
			ImageFormat.NV21
		else
			frame.format
		val inputWidth = frame.width
		val inputHeight = frame.height

		// set input image information
		processingParams.putInt("InputFormat", inputFormat)
		processingParams.putParcelable("InputFrameSize", MutableSize(inputWidth, inputHeight))

		// set location
		captureParams.location?.let {
			processingParams.putParcelable("Location", it)
		}

		// apply LDC parameters
		this.prepareDistortionCorrectionDecision(processingParams, processingUnit)

		// prepare other wrappers
		var wrapperResult = OperationResult.NONE
		// Wrappers run in order, and the first one that fails stops the loop by returning false;
		// NONE counts as success.
		this.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) {
			when(it.onPreparePictureProcessing(captureParams, index, processingId, frame, processingParams, processingUnit))
			{
				OperationResult.NONE,
				OperationResult.SUCCEEDED -> true
				else -> {
					Log.e(TAG, "onPreparePictureProcessing() - Failed by $it")
					wrapperResult = OperationResult.FAILED
					return@forEachWrapper false
				}
			}
		}
		if (wrapperResult == OperationResult.FAILED)
			return OperationResult.FAILED

		// complete
		return OperationResult.SUCCEEDED
	}

    // Called before configuring capture request builder to capture preview frame.
	@AccessOnDependencyThread
	override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, wrappersResult: OperationResult, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
        // call super
        if (super.onPreparePreviewCaptureRequest(device, params, wrappersResult, captureRequestBuilder) != OperationResult.SUCCEEDED)
            return OperationResult.FAILED

        // set input stream map
        if (HardwarePlatform.getCurrent() >= HardwarePlatform.SM8250)
        {
			// The vendor stream map session parameter is set only on SM8250 and later platforms.
			val streamMap = this.prepareStreamMap(this.outputStreams)
            captureRequestBuilder.set(KEY_STREAM_MAP, IntArray::class.java, streamMap)
        }

		// complete
		return OperationResult.SUCCEEDED
    }

	// Called before processing preview frame.
	@AccessOnDependencyThread
	private fun onPreparePreviewPreprocessing(params: Camera.PreviewParams, captureResult: TotalCaptureResult, processingParams: Bundle): OperationResult
	{
		// prepare other wrappers
		var wrapperResult = OperationResult.NONE
		// Same rule as for picture wrappers: the first failing wrapper stops the loop and fails
		// the whole step.
		this.forEachWrapper(AppPreviewProcessingHandler::class.java) {
			when(it.onPreparePreviewPreprocessing(params, captureResult, processingParams))
			{
				OperationResult.NONE,
				OperationResult.SUCCEEDED -> true
				else -> {
					Log.e(TAG, "onPreparePreviewPreprocessing() - Failed by $it")
					wrapperResult = OperationResult.FAILED
					return@forEachWrapper false
				}
			}
		}
		if (wrapperResult == OperationResult.FAILED)
			return OperationResult.FAILED

		// complete
		return OperationResult.SUCCEEDED
	}

	@AccessOnDependencyThread
	protected fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, index: Int, processingId: String, processingParams: Bundle): OperationResult
	{
		// prepare other wrappers
		var wrapperResult = OperationResult.NONE
		this.forEachWrapper(AppPictureProcessingCaptureHandler::class.java) {
			when(it.onPrepareProcessingInputFrames(captureParams, index, processingId, processingParams))
			{
				OperationResult.NONE,
				OperationResult.SUCCEEDED -> true
				else -> {
					Log.e(TAG, "onPrepareProcessingInputFrames() - Failed by $it")
					wrapperResult = OperationResult.FAILED
					return@forEachWrapper false
				}
			}
		}
		if (wrapperResult == OperationResult.FAILED)
			return OperationResult.FAILED

		// complete
		return OperationResult.SUCCEEDED
	}

    // Called before configuring capture request builder to capture reprocessed frame
	@AccessOnDependencyThread
	override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
        // call super
        if (super.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
            // Only FAILED from super aborts here, whereas the preview path requires SUCCEEDED.
            return OperationResult.FAILED

        // change crop region
        params.extras.get(EXTRA_PROCESSED_PICTURE_EXTRAS)?.let {
            // A crop region from the processed picture extras replaces the request crop, so the
            // reprocess output keeps the framing of the processed picture.
            it.getParcelable<Rect>("CropRegion")?.let { cropRegion ->
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, Rect::class.java, cropRegion)
            }
        }
		
        return OperationResult.SUCCEEDED;
    }


    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(params: Camera.PreviewParams): OperationResult
	{
        // Kept so later capture preparation can read preview state.
        this.previewParams = params
        return super.onPrepareStartingPreview(params)
    }

    @AccessOnDependencyThread
    override fun onPreparingStoppingPreview(params: Camera.PreviewParams)
	{
        // disable gyroscope
		if (params.extras.get(EXTRA_IS_GYROSCOPE_ENABLED) == true)
        {
            Log.d(TAG, "onPreparingStoppingPreview() - Disable gyroscope")
			params.extras.set(EXTRA_IS_GYROSCOPE_ENABLED, false)
            this.sensorThread.dispatcher.post(params) {
                p ->
                this.disableGyroscope(p)
            }
        }
        // call super
        super.onPreparingStoppingPreview(params)
    }

}
