/*
 * Adds a colour-temperature white balance mode on top of WhiteBalanceControlCameraImpl for cameras
 * that are both Camera2 and OPCameraCore. The Builder creates an instance only when the camera
 * reports at least one AWB mode, and the constructor adds COLOR_TEMPERATURE to the supported modes
 * when a camera characteristic says it is supported. Both lookups go through the camera's
 * persistent cache. While COLOR_TEMPERATURE is the active mode, preview and capture requests carry
 * requestedColorTemperature in a custom request key, and the AWB mode is set to OFF or AUTO.
 * onSelectCaptureSessionType also claims a platform-specific session type in that mode. Each
 * preview result updates the read-only active colour temperature property.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.FullPictureSizeCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera.Companion.PROP_ACTIVE_COLOR_TEMPERATURE
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera.Companion.PROP_REQUESTED_COLOR_TEMPERATURE
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera.Companion.PROP_WHITE_BALANCE_MODE
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.InputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.camera2.wrappers.WhiteBalanceControlCameraImpl
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.camera.next.hardware.whiteBalanceMode
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.util.MutableSize
import com.ixlalor.camera.next.hardware.WhiteBalanceControlCamera.WhiteBalanceMode
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.Extras
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * Implementation to control camera white balance operation.
 */
internal class OPWhiteBalanceControlCameraImpl private constructor(camera: Camera2, awbModes: IntArray)
    : WhiteBalanceControlCameraImpl(camera, awbModes), PreviewCaptureHandler, CaptureHandler, StreamConfigSelector {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super picks the base class implementation, because the class also inherits
        // from several handler interfaces. onBind below follows the same pattern.
        super<WhiteBalanceControlCameraImpl>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<WhiteBalanceControlCameraImpl>.onBind(wrappedCamera)
    }


    /**
     * Builder to create instance of [OPWhiteBalanceControlCameraImpl].
     */
    class Builder: AbstractCameraInterfaceBuilder<OPWhiteBalanceControlCameraImpl>(
        OPWhiteBalanceControlCameraImpl::class.java,
        CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW
    ) {
        // Override methods
        override fun build(camera: Camera): OPWhiteBalanceControlCameraImpl? =
            if (camera !is Camera2 || camera !is OPCameraCore) null
            else {
                // The cache is read first. Characteristics are queried only on a miss, and a
                // non-null result is stored so later builds skip the query. A null result is not
                // cached, so it is queried again next time.
                var availableAwbModes = camera.persistentCache.getIntArray(CACHE_AWB_AVAILABLE_MODES)
                if (availableAwbModes === null) {
                    availableAwbModes = camera.characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)
                    if ((availableAwbModes !== null))
                        camera.persistentCache.set(CACHE_AWB_AVAILABLE_MODES, availableAwbModes)
                }
                // A missing or empty mode list yields no instance. build also returns null when
                // the camera is not both Camera2 and OPCameraCore.
                if (availableAwbModes === null || availableAwbModes.isEmpty())
                    null
                else
                    OPWhiteBalanceControlCameraImpl(camera, availableAwbModes)
            }
    }


    // Private Constants
    companion object {
        /**
         * The cache keys are prefixed with the class name so they do not collide with other
         * entries in the shared persistent cache.
         */
        private const val CACHE_AWB_AVAILABLE_MODES = "OPWhiteBalanceControlCameraImpl.AwbAvailableModes"
        private const val CACHE_IS_COLOR_TEMPERATURE_SUPPORTED = "OPWhiteBalanceControlCameraImpl.IsColorTemperatureSupported"
        /**
         * A Byte characteristic where any non-zero value means colour temperature is supported.
         * The constructor reads it with a default of 0, so a missing key counts as unsupported.
         */
        @JvmStatic
        private val KEY_IS_COLOR_TEMPERATURE_SUPPORTED = newCameraCharacteristicsKey<Byte>(
            OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "ColorTemperature")
        /**
         * A request key holding the requested temperature as an Int. It is written only while the
         * mode is COLOR_TEMPERATURE.
         */
        @JvmStatic
        private val KEY_CONTROL_COLOR_TEMPERATURE = newCaptureRequestKey<Int>("com.qti.stats.awbwrapper.AWBCCT")
        /**
         * A result key read on every preview result. When it is absent, the value falls back to 0.
         */
        @JvmStatic
        private val KEY_ACTIVE_COLOR_TEMPERATURE = newCaptureResultKey<Int>("com.qti.stats_control.ColorTemperatureValue")
        /**
         * The session type claimed in colour temperature mode. It is chosen once with a >=
         * comparison, so SM8250 and every later platform get the first value and earlier ones get
         * the second.
         */
        @JvmStatic
        private val STREAM_CONFIG_MODE_MANUAL_MODE = run {
            if (HardwarePlatform.current >= HardwarePlatform.SM8250)
                40962
            else
                32770
        }
    }


    // Private fields
    private var activeColorTemperature = 0
    /**
     * Starts at 0. It is changed only by setRequestedColorTemperatureProp, which restores the old
     * value if the preview request cannot be sent. activeColorTemperature above is overwritten
     * from each preview result.
     */
    private var requestedColorTemperature = 0

    // Available/supported white balance modes.
    @ThreadSafe
    override val supportedWhiteBalanceModes: Set<WhiteBalanceMode>

    // Full picture size camera.
    private val fullPictureSizeCamera by lazy {
        // Resolved on first access in onSelectCaptureSessionType. It may be null when the camera
        // has no FullPictureSizeCamera interface.
        this.asInterface<FullPictureSizeCamera>()
    }


    // Constructor
    init {
        // setup supported white balance modes
        supportedWhiteBalanceModes = super.supportedWhiteBalanceModes.toMutableSet().apply {
            ((camera as OPCameraCore).let { core -> core.persistentCache.getBoolean(CACHE_IS_COLOR_TEMPERATURE_SUPPORTED)
                ?: (camera.characteristics.get(KEY_IS_COLOR_TEMPERATURE_SUPPORTED, 0.toByte()) != 0.toByte()).also {
                // The support flag comes from the cache if present. Otherwise it is computed from
                // the characteristic and stored here, and a true result adds COLOR_TEMPERATURE to
                // a copy of the base class's modes. The final set is made read-only with toSet.
                core.persistentCache[CACHE_IS_COLOR_TEMPERATURE_SUPPORTED] = it
            } }).also { if (it) add(WhiteBalanceMode.COLOR_TEMPERATURE) }
        }.toSet()
        Log.d(TAG, "Supported white balance modes : $supportedWhiteBalanceModes")

        // enable property logs
        enablePropertyLogs(PROP_REQUESTED_COLOR_TEMPERATURE, 1)
    }


    // Called to prepare camera capture session parameters.
    @AccessOnDependencyThread
    override fun onPrepareCaptureSessionParams(device: CameraDevice,
                                               params: PreviewParams,
                                               inputStream: InputStreamInfo?,
                                               outputStreams: MutableList<OutputStreamInfo>,
                                               paramsBuilder: CaptureRequestBuilder
                                               ) = super.onPrepareCaptureSessionParams(device, params, inputStream, outputStreams, paramsBuilder)


    // Called to prepare or adjust active camera streams to be used in current session.
    @AccessOnDependencyThread
    override fun onPrepareStreams(device: CameraDevice,
                                  params: PreviewParams,
                                  inputStreamRef: Ref<InputStreamInfo>,
                                  outputStreams: MutableList<OutputStreamInfo>
                                  ) = super.onPrepareStreams(device, params, inputStreamRef, outputStreams)


    // Called to select format for picture stream.
    @AccessOnDependencyThread
    override fun onSelectPictureStreamFormat(device: CameraDevice,
                                             params: PreviewParams,
                                             formatRef: Ref<Int>) = super.onSelectPictureStreamFormat(device, params, formatRef)


    // Called to select size of buffer for preview.
    @AccessOnDependencyThread
    override fun onSelectPreviewBufferSize(device: CameraDevice,
                                           params: PreviewParams,
                                           selectedSize: MutableSize
                                           ) = super.onSelectPreviewBufferSize(device, params, selectedSize)


    // Called to select size of buffer for preview frame callback.
    @AccessOnDependencyThread
    override fun onSelectPreviewFrameCallbackSize(device: CameraDevice,
                                                  params: PreviewParams,
                                                  selectedSize: MutableSize
                                                  ) = super.onSelectPreviewFrameCallbackSize(device, params, selectedSize)


    // Convert white balance mode to value of CaptureRequest.CONTROL_AWB_MODE.
    @AccessOnDependencyThread
    override fun convert(mode: WhiteBalanceMode): Int = if (mode == WhiteBalanceMode.COLOR_TEMPERATURE) {
        // map to CONTROL_AWB_MODE_OFF (0) to disable auto white balance algorithm
        0
    } else super.convert(mode)


    // Called to prepare CaptureRequest before capture an image.
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult = super<WhiteBalanceControlCameraImpl>.onPrepareCaptureRequest(device, params, captureRequestBuilder).let {
        // A base failure is passed through unchanged and no white balance keys are written.
        if (it == OperationResult.FAILED)
            return@let OperationResult.FAILED
        // In colour temperature mode the result is always SUCCEEDED, even when the base returned
        // another non-failed value such as NONE.
        if (whiteBalanceMode == WhiteBalanceMode.COLOR_TEMPERATURE) {
            // setup color temperature
            captureRequestBuilder[KEY_CONTROL_COLOR_TEMPERATURE] = requestedColorTemperature

            // setup AWB mode
            PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue.let { defaultTemperature ->
                if (defaultTemperature === null || requestedColorTemperature != defaultTemperature)
                    // AWB is turned off whenever no default exists or the request differs from it.
                    // For example, if the default were 5000, a request of 5000 gives AUTO and a
                    // request of 4000 gives OFF. convert likewise maps COLOR_TEMPERATURE to AWB
                    // mode 0.
                    captureRequestBuilder[CaptureRequest.CONTROL_AWB_MODE] = CaptureRequest.CONTROL_AWB_MODE_OFF
                else
                    captureRequestBuilder[CaptureRequest.CONTROL_AWB_MODE] = CaptureRequest.CONTROL_AWB_MODE_AUTO
            }
            OperationResult.SUCCEEDED
        } else {
            // In other modes a single-shot capture sets CONTROL_AWB_LOCK so auto white balance
            // stays fixed for that shot. The base result is then returned as is.
            if (params.isSingleShot) {
                // lock white balance adjustment for single shot
                captureRequestBuilder[CaptureRequest.CONTROL_AWB_LOCK] = true
            }
            it
        }
    }


    // Called to prepare CaptureRequest before changing camera preview.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult =
            if (super<WhiteBalanceControlCameraImpl>.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
                /**
                 * Unlike onPrepareCaptureRequest, both non-failed branches return SUCCEEDED rather
                 * than the base result, and no AWB lock is applied.
                 */
                OperationResult.FAILED
            else if (whiteBalanceMode == WhiteBalanceMode.COLOR_TEMPERATURE) {
                // setup color temperature
                captureRequestBuilder[KEY_CONTROL_COLOR_TEMPERATURE] = requestedColorTemperature
                // requestedColorTemperature is read here when the request is built. This is why
                // setRequestedColorTemperatureProp assigns it before asking for a new preview
                // request.
                Log.d(TAG, "onPreparePreviewCaptureRequest() - Apply color temperature : $requestedColorTemperature")

                // setup AWB mode
                PROP_REQUESTED_COLOR_TEMPERATURE.defaultValue.let { defaultTemperature ->
                    if (defaultTemperature === null || requestedColorTemperature != defaultTemperature)
                        captureRequestBuilder[CaptureRequest.CONTROL_AWB_MODE] = CaptureRequest.CONTROL_AWB_MODE_OFF
                    else
                        captureRequestBuilder[CaptureRequest.CONTROL_AWB_MODE] = CaptureRequest.CONTROL_AWB_MODE_AUTO
                }
                OperationResult.SUCCEEDED
            } else OperationResult.SUCCEEDED


    // Called when CaptureResult received for change camera preview.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Extras) {
        // The base handler runs first. The active temperature is then published as a read-only
        // property, and results without the key publish 0.
        super<WhiteBalanceControlCameraImpl>.onPreviewCaptureCompleted(params, request, result, state)
        activeColorTemperature = result.get(KEY_ACTIVE_COLOR_TEMPERATURE, 0)
        setReadOnly(PROP_ACTIVE_COLOR_TEMPERATURE, activeColorTemperature)
    }


    // Called to select capture session type.
    @AccessOnDependencyThread
    override fun onSelectCaptureSessionType(device: CameraDevice, params: PreviewParams, sessionTypeRef: Ref<Int>): OperationResult {
        // NONE leaves the session type to other handlers. This happens when the mode is not
        // COLOR_TEMPERATURE or when a FullPictureSizeCamera interface is enabled.
        if (whiteBalanceMode !== WhiteBalanceMode.COLOR_TEMPERATURE)
            return OperationResult.NONE
        fullPictureSizeCamera?.also {
            if (it.isEnabled)
                return OperationResult.NONE
        }
        // There are three cases. If no type has been chosen yet, the manual type is claimed. If
        // the same type is already set, it is accepted. If another handler chose a different type,
        // the two conflict and FAILED is returned.
        return sessionTypeRef.get().let {
            if (it === null) {
                sessionTypeRef.set(STREAM_CONFIG_MODE_MANUAL_MODE)
                OperationResult.SUCCEEDED
            }
            else if (it == STREAM_CONFIG_MODE_MANUAL_MODE)
                OperationResult.SUCCEEDED
            else {
                Log.e(TAG, "onSelectCaptureSessionType() - Session type has been set to $it")
                OperationResult.FAILED
            }
        }
    }


    /**
     * Set property value.
     */
    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Only these two keys are intercepted, and every other key goes straight to the base set.
        // The casts assume the value matches the key's type.
        when (key) {
            PROP_REQUESTED_COLOR_TEMPERATURE -> return setRequestedColorTemperatureProp(value as Int)
            PROP_WHITE_BALANCE_MODE -> return setWhiteBalanceModeProp(value as WhiteBalanceMode)
        }
        return super.set(key, value)
    }


    // Set PROP_REQUESTED_COLOR_TEMPERATURE
    @AccessOnDependencyThread
    private fun setRequestedColorTemperatureProp(colorTemperature: Int): Boolean {
        // verifyAccess is called before any state changes, in keeping with the dependency-thread
        // access rule on this method.
        verifyAccess()

        // change requested color temperature
        val oldValue = requestedColorTemperature
        requestedColorTemperature = colorTemperature
        // While preview runs, a new preview request is needed for the value to take effect. If it
        // cannot be sent, the field is rolled back and the property stays unchanged. With preview
        // inactive, the value is only stored and is applied when preview requests are next
        // prepared.
        if (isPreviewActive && !core.requestSendPreviewRequest(this)) {
            Log.e(TAG, "setRequestedColorTemperature() - Fail to apply requested color temperature")
            requestedColorTemperature = oldValue
            return false
        }
        // The property is stored through the base set only after the field is updated, so the
        // field and the property stay in step.
        return super.set(PROP_REQUESTED_COLOR_TEMPERATURE, colorTemperature)
    }


    // Set PROP_WHITE_BALANCE_MODE
    @AccessOnDependencyThread
    private fun setWhiteBalanceModeProp(mode: WhiteBalanceMode): Boolean {
        verifyAccess()
        // A change into or out of COLOR_TEMPERATURE is refused while preview is active, because
        // onSelectCaptureSessionType decides the session type from this mode. Changes between
        // other modes always pass through.
        if ((mode === WhiteBalanceMode.COLOR_TEMPERATURE) || (get(PROP_WHITE_BALANCE_MODE) === WhiteBalanceMode.COLOR_TEMPERATURE)) {
            if (isPreviewActive) {
                Log.w(TAG, "setWhiteBalanceModeProp() - Cannot change color temperature mode when preview active")
                return false
            }
        }
        // The base set stores the mode, whether or not preview is active at this point.
        return super.set(PROP_WHITE_BALANCE_MODE, mode)
    }
}
