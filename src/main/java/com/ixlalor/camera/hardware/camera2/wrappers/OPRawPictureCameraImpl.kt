/*
 * Adds a custom RAW size path to RawPictureCameraImpl. The Builder makes an instance only for a
 * Camera2 that is also an OPCameraCore and lists the RAW capability. The capability and raw size
 * arrays are cached in the camera's persistentCache, so later instances skip reading
 * characteristics. When a RAW size is picked, a loaded custom size wins; a QCFA sensor otherwise
 * gets half its QCFA dimension, and other sensors fall back to the superclass.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.emptyIntArray
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.RawPictureCameraImpl
import com.ixlalor.util.MutableSize

/**
 * [RawPictureCamera] implementation for OnePlus Camera2 devices.
 */
class OPRawPictureCameraImpl private constructor(camera: Camera2)
    : RawPictureCameraImpl(camera) {

    // Builder
    class Builder : AbstractCameraInterfaceBuilder<OPRawPictureCameraImpl> (OPRawPictureCameraImpl::class.java) {
        // Build instance
        override fun build(camera: Camera) =
            if (camera is Camera2 && camera is OPCameraCore) {
                // The cache is read first; only on a miss are the characteristics queried, and a
                // non-null result is stored for next time. If both give null,
                // availableCapabilities stays null.
                val availableCapabilities = camera.persistentCache.getIntArray("OPCameraCore.AvailableCapabilities")
                    ?: camera.characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.also {
                        camera.persistentCache.set("OPCameraCore.AvailableCapabilities", it)
                    }
                // Without the RAW capability the builder yields null, so no wrapper is made for
                // that camera.
                if(availableCapabilities != null && availableCapabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW)){
                    OPRawPictureCameraImpl(camera)
                }
                else{
                    null
                }
            }
            else {
                // Cameras that are not both Camera2 and OPCameraCore never get this wrapper.
                null
            }
    }


    // Constants
    companion object {
        /** Key for RAW picture sizes */
        private val KEY_RAW_PICTURE_SIZES =
            newCameraCharacteristicsKey<IntArray>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "ProFullInfo")
        /** Cache key for RAW picture sizes */
        private const val CACHE_KEY_RAW_PICTURE_SIZES = "OPRawPictureCameraImpl.RawPictureSizes"

        /** RAW size Key - QCFA sensor flag*/
        private val KEY_IS_QCFA_SENSOR = newCameraCharacteristicsKey<Byte>("org.codeaurora.qcamera3.quadra_cfa.is_qcfa_sensor")
        /** RAW size Key - QCFA dimension*/
        private val KEY_QCFA_DIMENSION = newCameraCharacteristicsKey<IntArray>("org.codeaurora.qcamera3.quadra_cfa.qcfa_dimension")

        /** Capture request key - RAW capture realtime */
        private val KEY_RAW_CAPTURE_REALTIME =
            newCaptureRequestKey<Long>(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "RawCaptureRealTime")
    }


    // Private fields
    private val rawPictureSize = MutableSize()


    // Initialize.
    init {
        // dump
        if (OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue)
            characteristics.dump(rawId, KEY_RAW_PICTURE_SIZES)
        // Load and set RAW picture size
        val thisCamera = camera as OPCameraCore
        // A missing characteristic defaults to an empty array, which is cached as well, so later
        // instances remember the absence without another read.
        val rawPictureSize = thisCamera.persistentCache.getIntArray(CACHE_KEY_RAW_PICTURE_SIZES)
            ?: characteristics.get(KEY_RAW_PICTURE_SIZES, emptyIntArray()).also {
                thisCamera.persistentCache.set(CACHE_KEY_RAW_PICTURE_SIZES, it)
            }
        // Only elements 1 and 2 are used, as width and height, and a zero element 0 means no
        // custom size: [1, 4000, 3000] sets 4000x3000, [0, 4000, 3000] leaves the field empty, and
        // a two-element array only logs a warning.
        if (rawPictureSize.isEmpty())
            Log.d(TAG, "No custom RAW size defined")
        else if (rawPictureSize.size < 3)
            Log.w(TAG, "Invalid RAW picture size: ${rawPictureSize.contentToString()}")
        else if (rawPictureSize[0] == 0)
            Log.d(TAG, "No custom RAW size defined")
        else {
            this.rawPictureSize.set(rawPictureSize[1], rawPictureSize[2])
            Log.d(TAG, "RAW picture size: ${this.rawPictureSize}")
        }
    }


    // Called to prepare capture request.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // A superclass failure is returned at once; its SUCCEEDED or NONE is not passed on,
        // because this method reports its own result below.
        val result = super.onPrepareCaptureRequest(device, params, captureRequestBuilder)
        if (result == OperationResult.FAILED) {
            return OperationResult.FAILED
        }
        // Only an enabled, single-picture shot gets the capture realtime written into the request;
        // multi-picture shots and a disabled interface give NONE.
        if (isDisabled == false && !params.isMultiPictureShot) {
            captureRequestBuilder.set(KEY_RAW_CAPTURE_REALTIME, params.captureRealTime)
            return OperationResult.SUCCEEDED
        }
        return OperationResult.NONE
    }


    // Called to select RAW picture size.
    @AccessOnDependencyThread
    override fun onSelectRawPictureSize(params: Camera.PreviewParams, selectedSize: Ref<Size?>): OperationResult {
        if(rawPictureSize.isEmpty()) {
            val dimension: IntArray
            // A missing QCFA flag defaults to 0, which sends the call to the superclass.
            if(characteristics.get(KEY_IS_QCFA_SENSOR, 0) != 0.toByte()) {
                dimension = characteristics.get(
                    KEY_QCFA_DIMENSION, emptyIntArray())
                // The QCFA dimension must hold exactly two values, otherwise selection fails.
                if (dimension.isEmpty() || dimension.size != 2) {
                    Log.e(TAG, "onSelectRawPictureSize() - Get QCFA dimension failed, size: ${dimension.size}")
                    return OperationResult.FAILED
                } else {
                    // Both sides are halved, so a QCFA dimension of 8000x6000 gives 4000x3000;
                    // keeping it in the field makes later calls take the else branch and reuse it.
                    rawPictureSize.set(dimension[0] / 2, dimension[1] / 2)
                    selectedSize.set(rawPictureSize.toSize())
                    Log.w(TAG, "onSelectRawPictureSize() - QCFA Camera Raw size: $rawPictureSize")
                    return OperationResult.SUCCEEDED
                }
            }else{
                return super.onSelectRawPictureSize(params, selectedSize)
            }
        }else{
            // A size set by init or by an earlier QCFA call is returned without querying
            // characteristics.
            selectedSize.set(this.rawPictureSize.toSize())
            return OperationResult.SUCCEEDED
        }
    }
}
