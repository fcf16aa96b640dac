/*
 * Wraps a Camera2 zoom camera so that the zoom and zoom-related values read from camera
 * characteristics reach vendor capture-request keys, and publishes the digital and optical zoom
 * ranges as read-only properties. The Builder reads the maximum and minimum digital zoom, caching
 * them, and rejects cameras that fail its checks. At each preview start a CaptureDecision is put
 * in the preview extras, and decision completion fills its zoomFeature. Capture preparation then
 * snapshots that decision together with the live zoom into a CaptureInfo in the capture extras,
 * which onPrepareCaptureRequest turns into request keys. Handles taken while preparing a capture
 * are closed in onReleaseCaptureResources, while open continuous-zoom handles decide the preview
 * zoom-mode key.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.util.Range
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureDecision
import com.ixlalor.camera.hardware.camera2.OPInternalCaptureInfo
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.camera2.wrappers.ZoomCameraImpl
import java.util.HashSet
import kotlin.jvm.Volatile
import kotlin.math.abs

/**
 * OnePlus zoom camera
 */
class OPZoomCameraImpl private constructor(camera: Camera2, minDigitalZoom: Float, maxDigitalZoom: Float)
    : ZoomCameraImpl(camera, maxDigitalZoom), CaptureDecisionHandler, CaptureHandler, StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super picks the ZoomCameraImpl implementation out of the several
        // supertypes this class inherits from.
        super<ZoomCameraImpl>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<ZoomCameraImpl>.onBind(wrappedCamera)
    }


    // Internal capture decision.
    private class CaptureDecision(params: Camera.PreviewParams, var zoomFeature: Int = 0) : OPInternalCaptureDecision(params)


    // Internal capture information.
    private class CaptureInfo(params: Camera.CaptureParams, captureDecision: CaptureDecision?, zoom: Float) : OPInternalCaptureInfo(params, captureDecision) {
        /**
         * Both fields are fixed at capture preparation, so later changes to PROP_ZOOM do not alter
         * a capture already prepared.
         */
        @Volatile
        var zoom = 0f
        @Volatile
        var zoomFeature = 0

        init {
            this.zoom = zoom
            // Without a decision the feature falls back to 0, which onPrepareCaptureRequest maps
            // to in-sensor zoom 0.
            this.zoomFeature = captureDecision?.zoomFeature ?: 0
        }
    }

    companion object {

        // Constants
        private const val CACHE_MULTIPLE_ZOOM_TELE = "OPZoomCameraImpl.MultipleZoomTele"
        /**
         * Cache keys for persistentCache; a cached value is used in preference to reading the
         * camera characteristics.
         */
        private const val CACHE_MAX_DIGITAL_ZOOM = "OPZoomCameraImpl.MaxDigitalZoom"
        private const val CACHE_MIN_DIGITAL_ZOOM = "OPZoomCameraImpl.MinDigitalZoom"

        // Extras
        private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create<CaptureDecision>("OPZoomCameraImpl.CaptureDecision", CaptureDecision::class.java)
        /**
         * The decision travels in preview params extras and the per-capture snapshot in capture
         * params extras.
         */
        private val EXTRA_CAPTURE_INFO: Camera.ExtraKey<CaptureInfo> = Camera.ExtraKey.create("OPZoomCameraImpl.CaptureInfo", CaptureInfo::class.java)

        // Camera characteristic keys
        private val KEY_MIN_DIGITAL_ZOOM = newCameraCharacteristicsKey("${OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS}availableMinDigitalZoom", Float::class.javaObjectType)
        /**
         * Vendor keys are built by appending a name to the OPCameraMetadata prefix; javaObjectType
         * gives the boxed Float class these keys need.
         */
        private val KEY_MULTIPLE_ZOOM_TELE = newCameraCharacteristicsKey("${OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS}MultiJpegZoomTele", Float::class.javaObjectType)

        // Capture request keys
        private val KEY_F_SCALE = newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}fScale", Float::class.javaObjectType)
        /**
         * Both Int request keys are only ever set to 0 or 1 below.
         */
        private val KEY_IS_IN_SENSOR_ZOOM_REQUIRED = newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}IZOOMsnapshot", Int::class.javaObjectType)
        private val KEY_IS_CHANGING_ZOOM_CONTINUOUSLY = newCaptureRequestKey("${OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST}ZoomMode", Int::class.javaObjectType)
    }


    // Builder of camera instance.
    class Builder: AbstractCameraInterfaceBuilder<OPZoomCameraImpl>(OPZoomCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {

        // Build new instance.
        override fun build(camera: Camera): OPZoomCameraImpl? {
            // check parameters
            if (camera !is Camera2 || camera !is OPCameraCore)
                // No wrapper is made unless the camera is both Camera2 and OPCameraCore; init also
                // casts core and camera to OPCameraCore.
                return null

            // get maximum digital zoom
            val maxDigitalZoom = camera.persistentCache.getFloat(CACHE_MAX_DIGITAL_ZOOM)
                    ?: camera.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?.also {
                // The value is cached only when characteristics supply it; if neither source has
                // one, 1f is used and then rejected by the range check.
                camera.persistentCache.set(CACHE_MAX_DIGITAL_ZOOM, it)
            } ?: 1f

            // check zoom range
            if (abs(maxDigitalZoom - 1) < 0.01)
                // For example, a maximum of 1.005 gives a difference of 0.005, below 0.01, so no
                // wrapper is built; a maximum of 4 proceeds.
                return null

            // get minimum digital zoom
            val minDigitalZoom = camera.persistentCache.getFloat(CACHE_MIN_DIGITAL_ZOOM)
                    ?: camera.characteristics.get(KEY_MIN_DIGITAL_ZOOM, 1f).also {
                // The default of 1f is cached as well when the key is absent, so later builds skip
                // the characteristics lookup.
                camera.persistentCache.set(CACHE_MIN_DIGITAL_ZOOM, it)
            }

            // dump characteristics for OnePlus tags
            if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue)
                // Only runs when the dump feature flag is true.
                camera.characteristics.dump(camera.rawId, KEY_MIN_DIGITAL_ZOOM)

            // create instance
            return OPZoomCameraImpl(camera, minDigitalZoom, maxDigitalZoom)
        }
    }


    // Inner classes
    private inner class RequestContinuousChangingZoomHandle: Handle("RequestContinuousChangingZoomHandle") {
        override fun onClose(flags: Int) {
            // remove handle
            if (!requestContinuousChangingZoomHandles.remove(this))
                // remove returns false for a handle already taken out, so closing the same handle
                // twice has no further effect.
                return

            // log
            Log.d(TAG, "onClose() - Size of requesting handles : ${requestContinuousChangingZoomHandles.size} ")

            // send preview request
            if (requestContinuousChangingZoomHandles.isEmpty())
                // Only the last open handle resends the preview request, which lets
                // onPreparePreviewCaptureRequest set the zoom-mode key back to 0.
                core.requestSendPreviewRequest(this@OPZoomCameraImpl)
        }
    }


    // Private fields
    private var multiPictureCaptureDisablingHandle: Handle = Handle.INVALID
    /**
     * These three handles start INVALID and are reassigned to whatever close() returns when
     * released.
     */
    private var requestPreviewFrameAsPostviewHandle: Handle = Handle.INVALID
    private var requestPostviewAsPictureHandle: Handle = Handle.INVALID
    /**
     * Holds every open continuous-zoom handle; an empty set means zoom mode 0 in preview requests.
     */
    @ThreadSafe
    private val requestContinuousChangingZoomHandles = HashSet<Handle>()

    init {
        // update properties
        setReadOnly(ZoomCamera.PROP_ZOOM_RANGE, Range(minDigitalZoom, maxDigitalZoom))

        // get maximum optical zoom value (only provided for logical lenses 32 and 240)
        val logicalLenses = (core as OPCameraCore).logicalLenses
        // The tele value is only looked up when logicalLenses is 32 or 240; otherwise it is NaN.
        val multipleZoomTele = if (logicalLenses == 32
                || logicalLenses == 240) {
            // dump characteristics for OnePlus tags
            if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue)
                characteristics.dump(rawId, KEY_MULTIPLE_ZOOM_TELE)

            // get value from cache
            val cachedValue = (camera as OPCameraCore).persistentCache.getFloat(CACHE_MULTIPLE_ZOOM_TELE)
            if (cachedValue != null)
                cachedValue
            else {
                // get from camera characteristics
                val newValue = characteristics.get(KEY_MULTIPLE_ZOOM_TELE, Float.NaN)
                // NaN is cached too when the key is missing, so a later build yields NaN again and
                // the optical maximum becomes 1.
                camera.persistentCache.set(CACHE_MULTIPLE_ZOOM_TELE, newValue)
                newValue
            }
        } else
            Float.NaN

        val minOpticalZoom: Float
        val maxOpticalZoom: Float
        // A null lens count counts as one lens.
        val lensCount = camera.lensCount ?: 1
        when (HardwarePlatform.current) {
            // On this platform the optical range ignores characteristics: 1 to 2 with more than
            // one lens, else 1 to 1.
            HardwarePlatform.SDM845 -> {
                minOpticalZoom = 1f
                maxOpticalZoom = if (lensCount > 1) 2f else 1f
            }
            else -> {
                // setup supported ranges
                minOpticalZoom = when {
                    // A minimum digital zoom below 0.99, e.g. 0.6, becomes the optical minimum;
                    // anything else gives 1.
                    minDigitalZoom < 0.99 -> minDigitalZoom
                    else -> 1f
                }
                maxOpticalZoom = when {
                    multipleZoomTele.isNaN() -> 1f
                    else -> multipleZoomTele
                }
            }
        }
        // For example, a minimum digital zoom of 0.6 and a tele value of 2 give Range(0.6, 2).
        val opticalZoomRange = Range(minOpticalZoom, maxOpticalZoom)
        Log.d(TAG, "Optical zoom range: $opticalZoomRange")
        setReadOnly(ZoomCamera.PROP_OPTICAL_ZOOM_RANGE, opticalZoomRange)
    }


    // Complete capture decision.
    @AccessOnDependencyThread
    override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        // A failure from the handler's default step is returned before the disabled check.
        if(super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, data, tag) == OperationResult.FAILED)
            return OperationResult.FAILED
        if (this.isDisabled)
            return OperationResult.NONE
        // The feature comes from the "ZoomFeature" int in the result bundle, default 0; NONE is
        // returned when onPrepareStartingPreview did not store a decision.
        return (previewParams.extras[EXTRA_CAPTURE_DECISION]?.let {
            it.zoomFeature = data.getInt("ZoomFeature", 0)
            OperationResult.SUCCEEDED
        } ?: OperationResult.NONE)
    }


    // Prepare for capture decision.
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        if (this.isDisabled)
            return OperationResult.NONE
        // The live zoom is handed to the decision step under the "Zoom" key.
        decisionParams.putFloat("Zoom", this.zoom)
        return OperationResult.SUCCEEDED
    }


    // Prepare for capture.
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        if (this.isDisabled)
            return OperationResult.NONE

        // check capture info
        val captureDecision = previewParams.extras[EXTRA_CAPTURE_DECISION]
        // The snapshot takes the live zoom now; without a decision its zoomFeature is 0.
        val zoom = if (captureDecision != null)
            CaptureInfo(params, captureDecision, this.zoom)
        else
            CaptureInfo(params, null, this.zoom)
        params.extras[EXTRA_CAPTURE_INFO] = zoom

        // request preview frame as postview if needed
        if (zoom.zoomFeature == 0x4)
            requestPreviewFrameAsPostviewHandle = (core as OPCameraCore).requestPreviewFrameAsPostview()

        // request postview as picture
        if (!this.zoom.isCloseTo(1f, 0.001f)
                && this.zoom < 1
                && this[Camera.PROP_DISTORTION_CORRECTION_MODE] != CameraInfo.DistortionCorrectionMode.OFF)
            requestPostviewAsPictureHandle = (core as OPCameraCore).requestPostviewAsPicture()

        // complete
        return OperationResult.SUCCEEDED
    }


    // Prepare capture request.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // The base zoom preparation runs first and its failure is returned as is.
        if (super<ZoomCameraImpl>.onPrepareCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
            return OperationResult.FAILED
        var captureInfo = params.extras[EXTRA_CAPTURE_INFO]
        if (captureInfo != null) {
            when (captureInfo.zoomFeature) {
                // In-sensor zoom is 1 only for zoomFeature 0x04; fScale uses the snapshot zoom,
                // not the live one.
                0x04 -> captureRequestBuilder.set(KEY_IS_IN_SENSOR_ZOOM_REQUIRED, Int::class.javaObjectType, 1)
                else -> captureRequestBuilder.set(KEY_IS_IN_SENSOR_ZOOM_REQUIRED, Int::class.javaObjectType, 0)
            }
            captureRequestBuilder.set(KEY_F_SCALE, Float::class.javaObjectType, captureInfo.zoom)
        }
        return OperationResult.SUCCEEDED
    }


    // Prepare preview capture request.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // Preview requests carry the live zoom and the continuous-change flag on every send.
        if (super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
            return OperationResult.FAILED
        if (this.isDisabled)
            return OperationResult.NONE

        captureRequestBuilder.set(KEY_F_SCALE, Float::class.javaObjectType, this.zoom)
        when (this.requestContinuousChangingZoomHandles.isEmpty()) {
            true -> captureRequestBuilder.set(KEY_IS_CHANGING_ZOOM_CONTINUOUSLY, Int::class.javaObjectType, 0)
            // Mode is 1 while any continuous-zoom handle is open.
            false -> captureRequestBuilder.set(KEY_IS_CHANGING_ZOOM_CONTINUOUSLY, Int::class.javaObjectType, 1)
        }
        return OperationResult.SUCCEEDED
    }


    // Prepare for starting preview processing.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // A fresh decision is stored on every preview start, so zoomFeature stays 0 until a
        // decision completes.
        params.extras.set(EXTRA_CAPTURE_DECISION, CaptureDecision(params))
        return OperationResult.SUCCEEDED
    }


    // Release capture resources.
    @AccessOnDependencyThread
    override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // Both capture-time handles are closed before the base release runs.
        requestPreviewFrameAsPostviewHandle = requestPreviewFrameAsPostviewHandle.close()
        requestPostviewAsPictureHandle = requestPostviewAsPictureHandle.close()
        super<ZoomCameraImpl>.onReleaseCaptureResources(params)
    }


    // Request changing zoom continuously.
    @AccessOnDependencyThread
    override fun requestContinuousZoomChange(flags: Int): Handle {
        // The preview request is resent at once so mode 1 takes effect; closing the returned
        // handle ends the request.
        RequestContinuousChangingZoomHandle().let {
            requestContinuousChangingZoomHandles.add(it)
            Log.d(TAG, "requestContinuousZoomChange() - Size of requesting handles : ${requestContinuousChangingZoomHandles.size} ")
            core.requestSendPreviewRequest(this)
            return it
        }
    }


    // Set property.
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        if (key == ZoomCamera.PROP_ZOOM) {
            // The value is cast to Float; anything else throws ClassCastException.
            value as Float
            if (super.set(key, value)) {
                // At zoom 1 or above the multi-picture disabling handle is closed; below 1 capture
                // is disabled only when no valid handle is held, so repeated zooms below 1 do not
                // stack handles.
                if (value >= 1)
                    multiPictureCaptureDisablingHandle = multiPictureCaptureDisablingHandle.close()
                else if (multiPictureCaptureDisablingHandle.isInvalid)
                    multiPictureCaptureDisablingHandle = (this.core as Camera2Core).disableMultiPictureCapture()
                // The active picture size is invalidated after each accepted zoom change.
                core.invalidateActivePictureSize()
                return true
            }
            // A rejected zoom leaves the disabling handle unchanged.
            return false
        }
        // Every other key goes straight to the base setter.
        return super.set(key, value)
    }
}
