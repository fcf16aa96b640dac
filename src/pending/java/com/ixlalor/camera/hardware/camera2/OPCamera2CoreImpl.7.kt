package com.ixlalor.camera.hardware.camera2

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.SessionConfiguration
import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.isAdvancedServiceMode
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.getTag
import com.ixlalor.camera.next.hardware.camera2.isStandard
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.util.Feature

open class OPCamera2CoreImpl : Camera2CoreImpl(), OPCameraCore {
    companion object {
        // Features
        private val FEATURE_DUMP_VENDOR_TAG_MAP: Feature = Feature.create("Dump.OPCamera2Core.VendorTagMap")

        // Capture request keys
        private val KEY_BRACKET_MODE: CaptureRequest.Key<Int> = newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}BracketMode", Int::class.javaObjectType)
        private val KEY_GYROSCOPE_VALUE: CaptureRequest.Key<Float> = newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}gyroFromAP", Float::class.javaObjectType)
        private val KEY_IS_BURST_CAPTURE: CaptureRequest.Key<Int> = newCaptureRequestKey("org.quic.camera.BurstFPS.burstfps", Int::class.javaObjectType)
        private val KEY_SCENE_MODE: CaptureRequest.Key<Int> = newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}SceneMode", Int::class.javaObjectType)
        private val KEY_STREAM_MAP: CaptureRequest.Key<IntArray> = newCaptureRequestKey("org.codeaurora.qcamera3.sessionParameters.availableStreamMap", IntArray::class.java)
        private val KEY_MULTI_SHOT_COUNT: CaptureRequest.Key<Int> = newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}MultiShotCount", Int::class.javaObjectType)
        private val KEY_LIVE_PREVIEW_ENABLE: CaptureRequest.Key<Int> = newCaptureRequestKey("com.qti.chi.livePreview.enable", Int::class.javaObjectType)

        // Extra keys
        private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureDecision", CaptureDecision::class.java)
        private val EXTRA_CAPTURE_SESSION_CONFIG = Camera.ExtraKey.create("OPCaptureSession.SessionConfiguration", SessionConfiguration::class.java)
        internal val EXTRA_PIC_PROC_INFO = Camera.ExtraKey.create("OPCamera2CoreImpl.PictureProcessingInfo", PictureProcessingInfo::class.java)
        private val EXTRA_USE_SERVICE_MODE_FOR_CAPTURE_DECISION = Camera.ExtraKey.create("OPCamera2CoreImpl.UseServiceModeForCaptureDecision", Boolean::class.javaObjectType)
    }

    /**
     * Nothing in this class sets this to true.
     */
    private var useAsyncPictureProcessing = false

    @AccessOnDependencyThread
    protected open fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // check camera service mode before capture decision
        val useDecisionInAdvMode = isServiceMode(onePlusCamera) && !isAdvancedServiceMode(onePlusCamera)
        // set camera ID
        val cameraId = rawId?.toIntOrNull() ?: 0
        processingParams.putInt("CameraID", cameraId)
        // A null lens count counts as a single lens, so PhysicalCameraID is only set for back
        // cameras with more than one lens.
        if ((lensCount ?: 0) > 1) {
            if (lensFacing == CameraInfo.LensFacing.BACK) {
                processingParams.putInt("PhysicalCameraID", 0)
            }
        }

        // set capture session config
        previewParams.extras.get(EXTRA_CAPTURE_SESSION_CONFIG)?.apply {
            processingParams.putInt("OperationMode", sessionType)
        }

        // put capture decision parameters
        previewParams.extras.set(EXTRA_USE_SERVICE_MODE_FOR_CAPTURE_DECISION, useDecisionInAdvMode)

        // put vendor tags
        val vendorTagList = ArrayList<String>()
        val vendorTags = HashMap<String, Long>()
        for (key in characteristics.keys) {
            if (key.isStandard)
                continue
            characteristics.getTag(key)?.let { tag ->
                vendorTags[key.name] = tag
            }
        }
        // Result keys are merged after characteristics keys, so a result key with the same name
        // replaces the characteristics entry.
        for (key in previewResult.keys) {
            if (key.isStandard)
                continue
            previewResult.getTag(key)?.let { tag ->
                vendorTags[key.name] = tag
            }
        }
        if (FEATURE_DUMP_VENDOR_TAG_MAP.isTrue) {
            Log.d(TAG, "[Dump] Vendor tags:")
        }
        for ((name, tag) in vendorTags) {
            if (FEATURE_DUMP_VENDOR_TAG_MAP.isTrue) {
                // Each tag is logged as a zero-padded 8-digit hex value, e.g. a tag of 0x80010002
                // prints as [0x80010002].
                Log.d(TAG, String.format("  [Dump] %s [0x%08x]", name, tag))
            }
            // The list is flat name/value pairs, so it always has an even size and each tag count
            // is size / 2; the tag number is sent as a decimal string.
            vendorTagList.add(name)
            vendorTagList.add(tag.toString())
        }
        Log.d(TAG, "createCaptureDecisionProcessing() - Prepare ${vendorTagList.size / 2} vendor tag(s)")
        processingParams.putStringArrayList("ApsCameraVendorTags", vendorTagList)

        // select capture decision unit and prepare distortion correction decision
        selectedUnit.add("CaptureParamsDecision")
        prepareDistortionCorrectionDecision(processingParams, selectedUnit)

        // prepare processing with wrappers
        var result: OperationResult = OperationResult.NONE
        // Any wrapper result other than NONE or SUCCEEDED stops the iteration, so later wrappers
        // are not asked to prepare.
        forEachWrapper(CaptureDecisionHandler::class.java) { item ->
            when (item.onPrepareCaptureDecisionProcessing(previewParams, previewResult, processingParams, selectedUnit)) {
                OperationResult.NONE,
                OperationResult.SUCCEEDED -> {
                    // do nothing
                }
                else -> {
                    Log.e(TAG, "onPrepareCaptureDecisionProcessing() - Failed by $item")
                    result = OperationResult.FAILED
                    return@forEachWrapper false
                }
            }
            return@forEachWrapper true
        }
        // On failure no CaptureDecision is stored in the preview extras, so
        // onPrepareCaptureRequest later sets no bracket or scene mode.
        if (result === OperationResult.FAILED)
            return OperationResult.FAILED

        // create capture decision for processing
        previewParams.extras.set(EXTRA_CAPTURE_DECISION, CaptureDecision())
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    protected override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // Any base result other than SUCCEEDED, including NONE, is reported as FAILED.
        if (super.onPrepareCaptureRequest(device, params, captureRequestBuilder) != OperationResult.SUCCEEDED)
            return OperationResult.FAILED

        // prepare capture parameters
        if (params.isMultiPictureShot) {
            // On SM8150 and older platforms, multi-picture shots are requested through the
            // standard sports scene mode.
            if (HardwarePlatform.current <= HardwarePlatform.SM8150) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE)
                captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_SPORTS)
            }
        }
        // The shot count is always set, including single shots.
        captureRequestBuilder.set(KEY_MULTI_SHOT_COUNT, params.targetPictureCount)

        // set stream map
        if (HardwarePlatform.current >= HardwarePlatform.SM8250) {
            captureRequestBuilder.set(KEY_STREAM_MAP, prepareStreamMap(outputStreams, true))
        }

        // prepare capture decision parameters
        params.extras.get(EXTRA_CAPTURE_DECISION)?.let { decision ->
            Log.v(TAG, "onPrepareCaptureRequest() - Bracket mode: ${decision.bracketMode}")
            captureRequestBuilder.set(KEY_BRACKET_MODE, decision.bracketMode)
            Log.v(TAG, "onPrepareCaptureRequest() - Scene mode: ${decision.sceneMode}")
            captureRequestBuilder.set(KEY_SCENE_MODE, decision.sceneMode)
        }

        // prepare gyroscope value
        averageGyroscopeValueXY.let { value ->
            if (value.isNaN())
                Log.w(TAG, "onPrepareCaptureRequest() - No gyroscope data")
            else {
                Log.d(TAG, "onPrepareCaptureRequest() - Average gyroscope value: $value")
                captureRequestBuilder.set(KEY_GYROSCOPE_VALUE, value)
            }
        }

        // prepare burst capture parameters
        if (params.isMultiPictureShot) {
            captureRequestBuilder.set(KEY_IS_BURST_CAPTURE, 1)
        } else {
            captureRequestBuilder.set(KEY_IS_BURST_CAPTURE, 0)
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    protected override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, inputStream: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult {
        // stream map
        if (HardwarePlatform.current >= HardwarePlatform.SM8250) {
            paramsBuilder.set(KEY_STREAM_MAP, prepareStreamMap(outputStreams, true))
        }

        // live preview for physical cameras
        if (lensType != CameraInfo.LensType.MULTIPLE) {
            paramsBuilder.set(KEY_LIVE_PREVIEW_ENABLE, 1)
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    protected override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        super.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

        // check picture processing
        if (params.extras.get(EXTRA_PIC_PROC_INFO) != null && this.isAppPictureProcessingEnabled && useAsyncPictureProcessing) {
            summaryBuilder[Camera.SUMMARY_HAS_OFFLINE_PROCESSING] = true
        }
    }
}
