/*
 * Adapts a Camera2 device to dual-frame Bokeh capture on SM8250 and carries per-shot decisions
 * from preview analysis into still capture. The hooks must run in a set order.
 * onPrepareCaptureDecision supplies the HDR mode. onPrepareCaptureDecisionProcessing attaches an
 * empty CaptureDecision to the preview extras, and onCaptureDecisionCompleted fills it from the
 * result bundle. onPrepareCapturing then copies it into a CaptureInfo on the capture extras, which
 * request building, processing-unit selection, bundle count and memory estimation read. Mode and
 * zoom writes go through private setters that disable other camera features, validate zoom and
 * invalidate picture sizes; the capture session type is chosen from the zoom.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import android.graphics.Rect
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.camera2.calculateScalerCropRegion
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.util.MutableSize

/**
 * Base class of Bokeh camera subclasses works on Qualcomm's SM8250 platform.
 */
abstract class SM8250BokehCamera protected constructor(camera:Camera2, roleCount:Int):OPDualFrameBokehCamera(camera, roleCount), StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super call names OPDualFrameBokehCamera explicitly, so that supertype's
        // unbind runs for this class, which also implements StreamConfigSelector.
        super<OPDualFrameBokehCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Binding likewise goes explicitly to OPDualFrameBokehCamera; nothing else is added on
        // bind.
        super<OPDualFrameBokehCamera>.onBind(wrappedCamera)
    }

    /**
     * Information for capture.
     */
    class CaptureInfo(params:Camera.CaptureParams, captureDecision:CaptureDecision): OPInternalCaptureInfo(params, captureDecision) {
        // Public variables.
        var isBlurlessNeeded = captureDecision.isBlurlessNeeded
        /**
         * The three flags are copied by value when the CaptureInfo is built, so later changes to
         * the CaptureDecision do not reach a CaptureInfo that already exists.
         */
        var isHdrNeeded = captureDecision.isHdrNeeded
        var isMfnrNeeded = captureDecision.isMfnrNeeded
    }

    /**
     * Information for capture decision.
     */
    class CaptureDecision(params:Camera.PreviewParams): OPInternalCaptureDecision(params) {
        // Public variables.
        var isBlurlessNeeded = false
        /**
         * All suggestions start false until onCaptureDecisionCompleted overwrites them from the
         * decision result bundle.
         */
        var isHdrNeeded = false
        var isMfnrNeeded = false
    }


    // Constants.
    companion object {
        /**
         * Stream configuration mode of full Bokeh
         */
        const val STREAM_CONFIG_MODE_FULL_BOKEH = 0xA00A

        /**
         * Stream configuration mode of half Bokeh
         */
        const val STREAM_CONFIG_MODE_HALF_BOKEH = 0xA011

        /**
         * Key to store and get [CaptureDecision] from [Camera.PreviewParams.extras].
         */
        val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create("SM8250BokehCamera.CaptureDecision", CaptureDecision::class.java)

        /**
         * Key to store and get [CaptureInfo] from [Camera.CaptureParams.extras].
         */
        val EXTRA_CAPTURE_INFO = Camera.ExtraKey.create("SM8250BokehCamera.CaptureInfo", CaptureInfo::class.java)
    }


    // Private variables.
    private var disableCameraHandles = Handle.INVALID


    // Override properties.
    @ThreadSafe
    override val supportedDiscreteZoomFactors: List<Float> = listOf(1.0f, 2.0f)
    /**
     * Only AUTO and OFF are offered; onPrepareCaptureDecision passes AUTO as 1 and every other
     * mode as 0.
     */
    @ThreadSafe
    override val supportedHdrModes = setOf(HdrCamera.Mode.AUTO, HdrCamera.Mode.OFF)


    // Override StreamConfigSelector methods.
    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice, params: Camera.PreviewParams, info: InputStreamInfo?, outputStreams: MutableList<OutputStreamInfo>, paramsBuilder: CaptureRequestBuilder): OperationResult = super<StreamConfigSelector>.onPrepareCaptureSessionParams(device, params, info, outputStreams, paramsBuilder)
    /**
     * These StreamConfigSelector overrides, like the session-params one just above, only forward
     * to the interface's own implementations through qualified super calls.
     */
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice, params: Camera.PreviewParams, inputStreamRef:Ref<InputStreamInfo>, outputStreams: MutableList<OutputStreamInfo>): OperationResult = super<StreamConfigSelector>.onPrepareStreams(device, params, inputStreamRef, outputStreams)
    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice, params: Camera.PreviewParams, formatRef: Ref<Int>): OperationResult = super<StreamConfigSelector>.onSelectPictureStreamFormat(device, params, formatRef)
    @AccessOnDependencyThread
    override fun onSelectPreviewBufferSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize:MutableSize):OperationResult = super<StreamConfigSelector>.onSelectPreviewBufferSize(device, params, selectedSize)
    @AccessOnDependencyThread
    override fun onSelectPreviewFrameCallbackSize(device: CameraDevice, params: Camera.PreviewParams, selectedSize:MutableSize):OperationResult = super<StreamConfigSelector>.onSelectPreviewFrameCallbackSize(device, params, selectedSize)


    // Apply scaler crop region for current zoom factor.
    @AccessOnDependencyThread
    private fun applyScalerCropRegion(captureRequestBuilder:CaptureRequestBuilder, digitalZoom:Float) {
        // The crop rectangle comes from the active sensor size and the given zoom, and is written
        // into the builder. Preview and still requests both call this, so they get the same crop
        // for the same zoom.
        captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, Rect::class.java, (this as Camera2).calculateScalerCropRegion(this.core.get(Camera.PROP_ACTIVE_SENSOR_SIZE), digitalZoom))
    }


    // Find picture index according to current zoom.
    @AccessOnDependencyThread
    protected fun findPictureIndexByZoom(): Int {
        // check zoom
        val zoom = (this as BokehCamera).zoom
        // The current zoom is matched against the discrete factors with a 0.0001 tolerance, and
        // the matching position is returned. With factors [1.0, 2.0], zoom 2.0 gives index 1 and
        // zoom 1.5 gives -1.
        val zoomFactors = this.supportedDiscreteZoomFactors
        var index = 0
        // If the factor list is empty, the search is skipped and index 0 is returned.
        if (!zoomFactors.isEmpty()) {
            while (index < zoomFactors.size) {
                if (zoomFactors[index].isCloseTo(zoom, 0.0001f))
                    break
                ++index
            }
            // The loop ran past the last factor without a match, so the zoom is not one of the
            // supported factors.
            if (index >= zoomFactors.size) {
                Log.e(TAG, "findPictureIndexByZoom() - Unsupported zoom: $zoom, supported zoom: $zoomFactors")
                return -1
            }
        }
        Log.d(TAG, "findPictureIndexByZoom() - Zoom: $zoom, zoom index: $index")

        // complete
        return index
    }


    // Build capture requests.
    @AccessOnDependencyThread
    override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, index: Int, frameCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // get capture info
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO)

        // check capture mode
        if(captureInfo == null) {
            // Without a CaptureInfo from onPrepareCapturing, no requests are added and NONE is
            // returned.
            return OperationResult.NONE
        }
        // do nothing for 1 frame capture
        if(captureInfo.targetFrameCount == 1) {
            // A single-frame capture adds no requests here.
            return OperationResult.NONE
        }
        // get exposure compensation list
        val exposureCompensationList = captureInfo.exposureCompensationList
        // save() and restore() bracket the loop, so the per-frame exposure compensation does not
        // stay in the builder afterwards. Frames beyond the list get 0. For example, list [-2, 0,
        // 2] with frameCount 4 yields -2, 0, 2, 0, with a warning logged for the fourth frame.
        captureRequestBuilder.apply {
            //save parameters
            save()
            // build capture requests
            for (i in 0..<frameCount) {

                //set exposure compensation
                val ec = if (i < exposureCompensationList.size) {
                    exposureCompensationList[i].also {
                        Log.d(TAG, "onBuildCaptureRequests() - Exposure compensation [$i] = $it")
                    }
                } else {
                    0.also {
                        Log.w(TAG, "onBuildCaptureRequests() - Exposure compensation [$i] = $it (out of list)")
                    }
                }
                set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, Int::class.javaObjectType, ec)
                // Each build() happens right after its exposure compensation is set, so every
                // request carries its own frame's value.
                captureRequests.add(build())
            }
            // restore parameters
            restore()
        }
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // get capture decision
        val captureDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
        // NONE is returned if onPrepareCaptureDecisionProcessing did not attach a decision to
        // these preview params.
        if(captureDecision == null) {
            return OperationResult.NONE
        }
        // The decision is filled from the result bundle. A missing step list falls back to
        // EMPTY_EXPOSURE_COMPENSATION, missing flags default to false, and any nonzero
        // HdrSuggestion counts as HDR needed.
        captureDecision.apply {
            // output parameters
            exposureCompensationList = data.getIntArray("ExposureCompensationStepList") ?:OPInternalCaptureDecision.EMPTY_EXPOSURE_COMPENSATION
            isBlurlessNeeded = data.getBoolean("IsBlurlessSuggested", false)
            isHdrNeeded = (data.getInt("HdrSuggestion", 0) != 0)
            isMfnrNeeded = data.getBoolean("IsMfnrSuggested", false)

            // output frame count
            if(!isMfnrNeeded) {
                // FrameCount from the bundle (default 1) is used only when MFNR is not suggested;
                // with MFNR the target is forced to 1. For example, FrameCount 3 with
                // IsMfnrSuggested true gives 1.
                targetFrameCount = data.getInt("FrameCount", 1)
            } else {
                targetFrameCount = 1
            }
        }
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(
        params: Camera.CaptureParams,
        availableStreams: MutableList<OutputStreamInfo>,
        estimatedBytesRef: Ref<Long>
    ): OperationResult {
        // get capture info
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO)
        // Here a missing CaptureInfo is FAILED, unlike onBuildCaptureRequests, which returns NONE
        // in the same case.
        if(captureInfo == null) {
            return OperationResult.FAILED
        }
        // estimate memory usage
        val pictureProcessingMemorySizes = mutableListOf<Long>()
        // Each picture stream is estimated separately, using the frame count chosen for this
        // capture.
        for(i in availableStreams.indices) {
            if (availableStreams[i].isPicture) {
                pictureProcessingMemorySizes.add(
                    (this.core as OPCameraCore).estimatePictureProcessingMemoryUsage(
                        availableStreams[i],
                        captureInfo.targetFrameCount
                    )
                )
            }
        }
        // collect memory usage of 2 biggest picture streams
        return if (pictureProcessingMemorySizes.size >= 2) {
            // Only the two largest estimates are summed. Sizes 30, 50 and 20 sort to 50, 30, 20
            // and give 80. With fewer than two picture streams, the result is 0 bytes and FAILED.
            pictureProcessingMemorySizes.sortDescending()
            val maxMem = pictureProcessingMemorySizes[0] + pictureProcessingMemorySizes[1]
            estimatedBytesRef.set(maxMem)
            OperationResult.SUCCEEDED
        } else {
            Log.e(TAG, "onEstimatePictureProcessingMemoryUsage() - Bokeh picture stream error, picture stream size: ${pictureProcessingMemorySizes.size}")
            estimatedBytesRef.set(0L)
            OperationResult.FAILED
        }
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(
        previewParams: Camera.PreviewParams,
        previewCaptureResult: TotalCaptureResult,
        decisionParams: Bundle,
        tag: Bundle
    ): OperationResult {
        // get current state
        val bokehCamera = this as BokehCamera
        // When Bokeh is disabled, no HdrMode is put into the decision parameters.
        if (!bokehCamera.isEnabled) {
            return OperationResult.NONE
        }

        // set HDR mode
        decisionParams.putInt("HdrMode", when(get(BokehCamera.PROP_HDR_MODE)) {
            // AUTO maps to 1; OFF or any other value maps to 0.
            HdrCamera.Mode.AUTO->1
            else->0
        })
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(
        previewParams: Camera.PreviewParams,
        previewResult: TotalCaptureResult,
        processingParams: Bundle,
        selectedUnit: MutableSet<String>
    ): OperationResult {
        // Only NONE from the base stops here; any other base result goes on to attach a decision
        // and return SUCCEEDED.
        val ret = super.onPrepareCaptureDecisionProcessing(
            previewParams,
            previewResult,
            processingParams,
            selectedUnit
        )
        if (ret == OperationResult.NONE) {
            return OperationResult.NONE
        }

        // set capture decision to input parameters
        previewParams.extras.set(EXTRA_CAPTURE_DECISION, CaptureDecision(previewParams))
        // A new empty CaptureDecision replaces any earlier one in the preview extras, ready for
        // onCaptureDecisionCompleted to fill. The processing parameters also get MultiCameraMode
        // 1.
        processingParams.putInt("MultiCameraMode", 1)

        return OperationResult.SUCCEEDED
    }


    // Prepare capture requests.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // get current state
        val bokehCamera = this as BokehCamera
        // The request is left alone unless Bokeh is enabled and app picture processing is on.
        if (!bokehCamera.isEnabled || !this.isAppPictureProcessingEnabled) {
            return OperationResult.NONE
        }

        // prepare capture request
        if(super.onPrepareCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED) {
            return OperationResult.FAILED
        }

        // apply scaler crop region for current zoom
        this.applyScalerCropRegion(captureRequestBuilder, bokehCamera.zoom)
        // Only FAILED from the base aborts. A base NONE still leads to the crop being applied and
        // SUCCEEDED returned. The crop is written after the base call, so it is the value the
        // builder holds on return.
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // get current state
        val bokehCamera = this as BokehCamera
        // The same two guards as the still request apply, so preview and still frames are cropped
        // under the same conditions.
        if (!bokehCamera.isEnabled || !this.isAppPictureProcessingEnabled) {
            return OperationResult.NONE
        }

        // prepare preview capture request
        if (super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED) {
            return OperationResult.FAILED
        }

        // apply scaler crop region for current zoom
        this.applyScalerCropRegion(captureRequestBuilder, bokehCamera.zoom)
        return OperationResult.SUCCEEDED
    }


    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // The base prepares first. NONE passes through, SUCCEEDED attaches a CaptureInfo, and any
        // other result becomes FAILED.
        val ret = super.onPrepareCapturing(handle, device, previewParams, params)
        return when(ret) {
            OperationResult.NONE -> OperationResult.NONE
            OperationResult.SUCCEEDED -> {
                // get capture decision
                val captureDecision = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
                // A SUCCEEDED base with no decision in the preview extras means
                // onPrepareCaptureDecisionProcessing did not attach one. The capture fails instead
                // of running without a CaptureInfo.
                if(captureDecision == null) {
                    Log.e(TAG, "onPrepareCapturing() - No capture decision")
                    return OperationResult.FAILED
                }
                // set capture info
                params.extras.set(EXTRA_CAPTURE_INFO, CaptureInfo(params, captureDecision))
                OperationResult.SUCCEEDED
            }
            else -> OperationResult.FAILED
        }
    }


    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(
        device: CameraDevice,
        params: Camera.PreviewParams,
        sessionTypeRef: Ref<Int>
    ): OperationResult {
        // get current state
        val bokehCamera = this as BokehCamera
        // Returns NONE when Bokeh is disabled, leaving the session type for others to choose.
        if (!bokehCamera.isEnabled) {
            return OperationResult.NONE
        }
        // select session type according to zoom
        val newSessionType =
            if (bokehCamera.zoom.isCloseTo(1.0f, 0.0001f)) {
                // Zoom 1.0 (within 0.0001) selects the full-Bokeh session type; any other zoom,
                // such as 2.0, selects the half-Bokeh type.
                STREAM_CONFIG_MODE_FULL_BOKEH
            } else {
                STREAM_CONFIG_MODE_HALF_BOKEH
            }
        //transfer boxed integer to int
        val selectedSessionType = sessionTypeRef.get()
        // If a session type was already chosen, this hook only checks it: SUCCEEDED if it matches
        // the zoom's type, FAILED otherwise. It never overwrites it.
        if (selectedSessionType != null) {
            val intSelectedSessionType = selectedSessionType.toInt()
            return if(intSelectedSessionType == newSessionType) {
                OperationResult.SUCCEEDED
            } else {
                Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $intSelectedSessionType")
                OperationResult.FAILED
            }
        }
        // No type was chosen yet, so the one matching the current zoom is stored.
        sessionTypeRef.set(newSessionType)
        return OperationResult.SUCCEEDED
    }


    @AccessOnDependencyThread
    override fun onSelectPictureProcessingUnits(params: Camera.CaptureParams, selectedUnits: MutableSet<String>): OperationResult {
        // get capture info
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO)
        // A CaptureInfo is required, and the base selection must succeed. Blurless is added to the
        // units only when the decision suggested it.
        if(captureInfo == null) {
            return OperationResult.FAILED
        }
        if(super.onSelectPictureProcessingUnits(params, selectedUnits) != OperationResult.SUCCEEDED) {
            return OperationResult.FAILED
        }
        // set blurless processing unit according to suggestion
        if (captureInfo.isBlurlessNeeded) {
            selectedUnits.add("Blurless")
        }
        // complete
        return OperationResult.SUCCEEDED
    }


    @AccessOnDependencyThread
    override fun onSelectSubPictureFrameBundleCount(device: CameraDevice, params: Camera.CaptureParams, pictureIndex: Int, bundleCountRef: Ref<Int?>): OperationResult {
        // get capture info
        val captureInfo = params.extras.get(EXTRA_CAPTURE_INFO)
        if(captureInfo == null) {
            return OperationResult.FAILED
        }
        // One bundle holds the decision's target frame count; for example, a capture with MFNR
        // suggested gives a count of 1.
        bundleCountRef.set(captureInfo.targetFrameCount)
        return OperationResult.SUCCEEDED
    }


    // Set property.
    @AccessOnDependencyThread
    override fun <TValue> set(key:PropertyKey<TValue>, value:TValue):Boolean = when {
        // Mode and zoom writes go to the private setters below; every other key goes to the base.
        // The value is cast to the type each setter expects.
        key == BokehCamera.PROP_MODE -> this.setModeProperty(value as BokehCamera.Mode)
        key == BokehCamera.PROP_ZOOM -> this.setZoomProperty(value as Float)
        else -> super.set(key, value)
    }


    // Set Bokeh mode.
    @AccessOnDependencyThread
    private fun setModeProperty(mode: BokehCamera.Mode): Boolean {
        // verifyAccess() is called before any state is read or changed.
        this.verifyAccess()

        // check current state
        val camera = (this as Camera)
        // Changing the mode while preview runs throws, whereas a rejected zoom change only returns
        // false.
        if (camera.isPreviewActive) {
            throw IllegalStateException("Invalid preview state to set Bokeh mode")
        }
        // Setting the mode it already has changes nothing and returns false.
        if ((this as BokehCamera).mode == mode) {
            return false
        }

        // disable cameras
        if (mode == BokehCamera.Mode.OFF)
            // Switching to OFF closes the handles collected by the last switch to a non-OFF mode.
            this.disableCameraHandles.close()
        else {
            // Flash, zoom and HDR are each disabled through their interface if the camera exposes
            // it, and each non-null handle is collected. The new set is fully built before the old
            // one is closed and replaced.
            val disableHandles = HandleSet()
            var handle: Handle
            camera.asInterface(FlashCamera::class.java)?.disable()?.let { handle = it; disableHandles.addHandle(handle) }
            camera.asInterface(ZoomCamera::class.java)?.disable()?.let { handle = it; disableHandles.addHandle(handle) }
            camera.asInterface(HdrCamera::class.java)?.disable()?.let { handle = it; disableHandles.addHandle(handle) }
            // The previous handle set is closed before being replaced when switching between two
            // non-OFF modes.
            this.disableCameraHandles.close()
            this.disableCameraHandles = disableHandles
        }

        // set state to initializing
        if (mode != BokehCamera.Mode.OFF)
            // For any mode other than OFF, the state is set to INITIALIZING before the mode is
            // written through the base.
            this.setReadOnly(BokehCamera.PROP_STATE, BokehCamera.State.INITIALIZING)

        // change mode
        return if(super.set(BokehCamera.PROP_MODE, mode)) {
            //update picture size
            this.core.invalidatePictureSizes()
            // Picture sizes are invalidated only when the base accepted the new mode.
            return true
        } else {
            return false
        }

    }


    // Set Bokeh zoom.
    @AccessOnDependencyThread
    private fun setZoomProperty(zoom: Float): Boolean {
        // verifyAccess() runs first. A zoom exactly equal to the current one returns false with no
        // other checks.
        this.verifyAccess()
        //check state
        if ((this as BokehCamera).zoom == zoom) {
            return false
        }
        // While preview is active, the zoom can change only if canSetDiscreteZoomWhenPreviewActive
        // allows it.
        if (!this.canSetDiscreteZoomWhenPreviewActive && (this as Camera).isPreviewActive) {
            Log.e(TAG, "setZoomProperty() - Cannot change zoom when preview is active")
            return false
        }
        // The requested value is snapped to a supported factor within 0.0001. For example, 2.00001
        // becomes 2.0, while 1.5 matches nothing and is rejected.
        val newZoom = this.supportedDiscreteZoomFactors.firstOrNull { it.isCloseTo(zoom, 0.0001f) }
        if (newZoom == null) {
            Log.e(TAG, "setZoomProperty() - Unsupported zoom: $zoom, supported zoom: ${this.supportedDiscreteZoomFactors}")
            return false
        }
        //update zoom
        return if(super.set(BokehCamera.PROP_ZOOM, newZoom)) {
            // Picture sizes are invalidated only after the base accepts the snapped zoom.
            this.core.invalidatePictureSizes()
            true
        } else {
            false
        }
    }
}
