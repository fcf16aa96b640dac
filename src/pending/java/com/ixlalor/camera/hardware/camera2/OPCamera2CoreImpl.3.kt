package com.ixlalor.camera.hardware.camera2

import android.content.Context
import android.hardware.camera2.TotalCaptureResult
import android.os.Binder
import android.os.SystemClock
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.NativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.accessNativeCameraMetadata
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService
import com.ixlalor.camera.previewprocessing.IPreviewProcessingService
import com.ixlalor.util.CircularQueue
import com.ixlalor.util.Feature
import kotlin.jvm.internal.Ref
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

open class OPCamera2CoreImpl
/**
 * Initialize new OPCamera2CoreImpl instance.
 * @param camera Owner camera.
 */
    (camera: OnePlusCamera) : Camera2CoreImpl(camera), OPCameraCore {

    // Picture processing service binder.
    internal inner class PicProcServiceBinder
    (
        /**
         * Context.
         */
        context: Context

    ) : ServiceBinder<IPictureProcessingService>(context, IPictureProcessingService::class.java, AppConstants.INTENT_ACTION_BIND_PICTURE_PROCESSING_SERVICE) {

        /**
         * Invoked when new service is connected.
         * @param service New service.
         */
        @AccessOnDependencyThread
        override fun onConnected(service: IPictureProcessingService?) {
            isWaitingForConnectingPicProcService = false
            checkAppPicProcState()
            if (useAppPictureProcessing) {
                // Registering the unit is posted to the service thread before activation is
                // requested on this thread, so both reach the service through the same ordered
                // dispatcher.
                pictureProcessingServiceThread.dispatcher.post { registerHalPictureProcessingUnit("ZslInsert") }
                activatePicProcService()
            }
        }

        /**
         * Invoked when service is disconnected.
         */
        @AccessOnDependencyThread
        override fun onDisconnected() {
            isWaitingForConnectingPicProcService = false
            // Deactivation comes before the state check, so checkAppPicProcState sees a null
            // activation token and does not keep application processing on.
            deactivatePicProcService()
            checkAppPicProcState()
            if (!useAppPictureProcessing) {
                unregisterHalPictureProcessingUnit("ZslInsert")
            }
        }
    }

    /**
     * Preview processing service binder
     */
    internal inner class PreviewProcServiceBinder
    (
        /**
         * Context
         */
        context: Context

    ) : ServiceBinder<IPreviewProcessingService>(context, IPreviewProcessingService::class.java, AppConstants.INTENT_ACTION_BIND_PREVIEW_PROCESSING_SERVICE) {

        /**
         * Invoked when new service is connected.
         * @param service New service.
         */
        @AccessOnDependencyThread
        override fun onConnected(service: IPreviewProcessingService?) {
            isWaitingForConnectingPreviewProcService = false
            checkAppPreviewProcState()
        }

        /**
         * Invoked when service is disconnected.
         */
        @AccessOnDependencyThread
        override fun onDisconnected() {
            isWaitingForConnectingPreviewProcService = false
            checkAppPreviewProcState()
        }
    }

    // Handle for disabling capture decision.
    internal inner class DisableCaptureDecisionHandle
    (
        /**
         * Owner
         */
        private val owner: OPCamera2CoreImpl, disableUser: String, name: String

    ) : Handle(name) {

        /**
         * Close handle.
         */
        @AccessOnDependencyThread
        override fun onClose(flags: Int) {
            owner.disableCaptureDecisionHandles.remove(this)
        }
    }

    /**
     * Get capture decision processing ID when taking picture.
     */
    final override val captureDecisionProcessingId: String?
        get() = internalCaptureDecisionProcessingId

    // This is written on the dependency thread but read through captureDecisionProcessingId,
    // possibly from other threads, so it is volatile.
    @Volatile
    private var internalCaptureDecisionProcessingId: String? = null

    private var picProcServiceActivationToken: String? = null
    private var useAppPictureProcessing: Boolean = false
    private var useAppPreviewPreprocessing: Boolean = false
    private var useAsyncPictureProcessing: Boolean = false

    // Private members
    internal val disableCaptureDecisionHandles = HashSet<Handle>()
    private val disableEstimatingLastPicFrameCaptureStartHandles = HashSet<Handle>()
    // Gyroscope data
    private lateinit var gyroscopeDataQueue: CircularQueue<FloatArray>
    private var isWaitingForConnectingPicProcService: Boolean = false
    private var isWaitingForConnectingPreviewProcService: Boolean = false
    internal var picProcServiceActivationId: Int = 0

    internal val picProcDeathNotifier = HashMap<String, Binder>()
    private val syncAppPicProcRequestHandles = HashSet<Handle>()

    internal lateinit var picProcServiceBinder: PicProcServiceBinder
    internal lateinit var previewProcServiceBinder: PreviewProcServiceBinder
    
    /**
     * Acquire access token.
     * @param timeoutMillis Access timeout in milliseconds.
     * @param callback Callback when state of access token changed.
     * @return Access token.
     */
    @AccessOnDependencyThread
    override fun acquireAccessToken(timeoutMillis: Long, callback: (Handle, String, Boolean) -> Unit): Handle {
        // A token is acquired first. Service connection is attempted only when the token is valid,
        // and an invalid token is mapped to Handle.INVALID.
        val handle = super.acquireAccessToken(timeoutMillis, callback)
        if (handle.isInvalid)
            return Handle.INVALID

        // connect preview processing service if needed
        if (FEATURE_DISABLE_APP_PREVIEW_PROCESSING.isFalse) {
            val serviceBinder = previewProcServiceBinder
            // Connecting starts only when the binder is neither connected nor already connecting,
            // so repeated token acquisitions do not start duplicate binds.
            if (!serviceBinder.isConnected && !serviceBinder.isConnecting) {
                var packageExists = false
                try {
                    serviceBinder.context.packageManager.getPackageInfo("com.ixlalor.camera", 0)
                    packageExists = true
                } catch (ex: Throwable) {}

                // Without the service package there is nothing to wait for, so the waiting flag is
                // cleared and the state is rechecked right away, which turns preview processing
                // off.
                if (packageExists) {
                    // connect to preview processing service
                    Log.w(TAG, "acquireAccessToken() - Start connecting to preview processing service")
                    if (!serviceBinder.connect()) {
                        Log.e(TAG, "acquireAccessToken() - Failed to connect to preview processing service")
                    }
                } else {
                    isWaitingForConnectingPreviewProcService = false
                    checkAppPreviewProcState()
                }
            }
        }

        // connect picture processing service
        val serviceBinder = picProcServiceBinder
        if (!serviceBinder.isConnected && !serviceBinder.isConnecting) {
            var packageExists = false
            try {
                serviceBinder.context.packageManager.getPackageInfo("com.ixlalor.camera.pictureprocessing", 0)
                packageExists = true
            } catch (ex: Throwable) {}

            // Same check as for preview processing: a missing package disables application picture
            // processing immediately rather than leaving it waiting.
            if (packageExists) {
                // connect to service
                Log.w(TAG, "acquireAccessToken() - Start connecting to picture processing service")
                if (!serviceBinder.connect()) {
                    Log.e(TAG, "acquireAccessToken() - Failed to connect to picture processing service")
                }
            } else {
                isWaitingForConnectingPicProcService = false
                checkAppPicProcState()
            }
        }

        // prepare picture processing service thread
        val picProcServiceThread = pictureProcessingServiceThread

        return handle
    }
    
    /**
     * Activate picture processing service.
     */
    @AccessOnDependencyThread
    private fun activatePicProcService() {
        if (!picProcServiceBinder.isConnected) {
            if (picProcServiceBinder.isConnecting) {
                Log.w(TAG, "activatePicProcService() - Connecting to service")
            } else {
                Log.e(TAG, "activatePicProcService() - Service disconnected")
            }
            // Clearing the token when the service is not connected means a later connect will run
            // a full activation instead of assuming the old one is still valid.
            picProcServiceActivationToken = null
            return
        }
        // A non-null activation token means the service is already activated, so a second call
        // must not post another activation.
        if (picProcServiceActivationToken != null)
            return
        Log.d(TAG, "activatePicProcService()")
        // The activation ID is incremented before posting, so each activation action carries a
        // fresh token. Deactivation increments it again, which lets the service thread tell a
        // stale activation apart from the current one.
        val token = ++picProcServiceActivationId
        val deathNotifier = Binder()
        // The empty-string key holds the death notifier for the activation itself; per-processing
        // notifiers are keyed by processing ID, so the two never collide. deactivatePicProcService
        // removes this entry.
        picProcDeathNotifier[""] = deathNotifier
        
        val picProcServiceThread = pictureProcessingServiceThread
        picProcServiceThread.dispatcher.post(ActivatePicProcServiceAction(this, deathNotifier, token))
    }
    
    /**
     * Get average value of gyroscope data.
     * @return Average value of gyroscope data.
     */
    override fun getAverageGyroscopeValue(): Float {
        verifyAccess()
        // This returns the mean magnitude of the 3-axis gyroscope samples. For example, samples
        // (3,4,0) and (0,0,2) average (5+2)/2 = 3.5. An empty queue gives NaN instead of dividing
        // by zero.
        val valueCount = this.gyroscopeDataQueue.size()
        if (valueCount > 0) {
            var gyrovalueSum = 0.0f
            for (values in this.gyroscopeDataQueue) {
                val gyrovalue = Math.sqrt((values[0] * values[0] + values[1] * values[1] + values[2] * values[2]).toDouble()).toFloat()
                gyrovalueSum += gyrovalue
            }
            return gyrovalueSum / valueCount
        }
        return java.lang.Float.NaN
    }

    /**
     * Get average value of gyroscope data in x-y plane.
     * @return Average value of gyroscope data in x-y plane.
     */
    override fun getAverageGyroscopeValueXY(): Float {
        verifyAccess()
        // Same as getAverageGyroscopeValue but ignores the z axis: (3,4,9) contributes 5.
        val gyrovalueXYCount = this.gyroscopeDataQueue.size()
        if (gyrovalueXYCount > 0) {
            var gyrovalueXYSum = 0.0f
            for (gyrovalueXYValues in this.gyroscopeDataQueue) {
                val gyrovalueXY = Math.sqrt((gyrovalueXYValues[0] * gyrovalueXYValues[0] + gyrovalueXYValues[1] * gyrovalueXYValues[1]).toDouble()).toFloat()
                gyrovalueXYSum += gyrovalueXY
            }
            return gyrovalueXYSum / gyrovalueXYCount
        }
        return java.lang.Float.NaN
    }

    /**
     * Check whether application picture processing should be used or not.
     */
    @AccessOnDependencyThread
    private fun checkAppPicProcState() {
        // The decision is frozen while preview is active, so a connect or disconnect during
        // preview only takes effect the next time this check runs with preview stopped.
        if (isPreviewActive) {
            // do not disturb when preview is active
            return
        }

        if (FEATURE_ALWAYS_USING_APP_PICTURE_PROCESSING.isTrue) {
            // enable application picture processing forcefully
            Log.w(TAG, "checkAppPicProcState() - Enable application picture processing without checking")
            useAppPictureProcessing = true
        } else if (picProcServiceBinder.isConnected) {
            var useApp = false
            // check service version
            if (picProcServiceActivationToken != null) {
                try {
                    if (FEATURE_DISABLE_APP_PICTURE_PROCESSING.isTrue) {
                        Log.w(TAG, "checkAppPicProcState() - Disable picture processing")
                    } else if (FEATURE_USE_APP_PICTURE_PROCESSING_FOR_SERVICE_MODE.isFalse && onePlusCamera.isServiceMode) { // Disable picture processing in service mode
                        Log.w(TAG, "checkAppPicProcState() - Disable picture processing in service mode")
                    } else {
                        val serviceVersion = pictureProcessingService?.version ?: -1
                        Log.v(TAG, "checkAppPicProcState() - Service version: $serviceVersion")
                        useApp = serviceVersion >= 1
                    }
                } catch (ex: Throwable) {
                    Log.e(TAG, "checkAppPicProcState() - Service invoke failed", ex)
                }

            } else {
                // picture processing service is not activated
                Log.w(TAG, "checkAppPicProcState() - Service is not activated yet")
            }
            useAppPictureProcessing = useApp
        } else if (isWaitingForConnectingPicProcService) {
            Log.w(TAG, "checkAppPicProcState() - Waiting for service connection")
            useAppPictureProcessing = false
        } else {
            Log.w(TAG, "checkAppPicProcState() - Service is unavailable")
            useAppPictureProcessing = false
        }
        checkAsyncAppPicProcState()
    }
    
    /**
     * Check whether application preview pre-processing should be used or not.
     */
    @AccessOnDependencyThread
    private fun checkAppPreviewProcState() {
        if (isPreviewActive) {
            // do not disturb when preview is active
            return
        }
        // The preview service counts as usable only when connected and reporting version 1 or
        // higher; otherwise preprocessing stays off.
        this.useAppPreviewPreprocessing = if (FEATURE_DISABLE_APP_PREVIEW_PROCESSING.isTrue) {
            false
        } else if (previewProcServiceBinder.isConnected) {
            // check service version
            val serviceVersion = previewProcessingService?.version ?: -1
            Log.v(TAG, "checkAppPreviewProcState() - Service version: $serviceVersion")
            serviceVersion >= 1
        } else {
            if (isWaitingForConnectingPreviewProcService) {
                Log.w(TAG, "checkAppPreviewProcState() - Waiting for service connection")
            } else {
                Log.w(TAG, "checkAppPreviewProcState() - Service is unavailable")
            }
            false
        }
    }
    
    /**
     * Check whether using asynchronous picture processing or not.
     */
    @AccessOnDependencyThread
    private fun checkAsyncAppPicProcState() {
        val state = captureState
        when (state) {
            // The asynchronous flag is left untouched while a capture is running or stopping, so
            // an in-flight capture keeps the mode it started with.
            Camera.CaptureState.CAPTURING, Camera.CaptureState.STOPPING -> {
            }
            else -> {
                useAsyncPictureProcessing = if (!useAppPictureProcessing) {
                    false
                } else if (onePlusCamera.isServiceMode) {
                    Log.w(TAG, "checkAsyncAppPicProcState() - Disable asynchronous picture processing in service mode")
                    false
                } else if (FEATURE_FORCE_USING_SYNC_PICTURE_PROCESSING.isTrue) {
                    Log.w(TAG, "checkAsyncAppPicProcState() - Force use synchronous picture processing")
                    false
                } else if (syncAppPicProcRequestHandles.isEmpty()) {
                    Log.v(TAG, "checkAsyncAppPicProcState() - Use asynchronous picture processing")
                    true
                } else {
                    Log.w(TAG, "checkAsyncAppPicProcState() - Request using synchronous picture processing")
                    false
                }
            }
        }
    }

    /**
     * Create capture request with preview parameters.
     * @return [CaptureRequestBuilder] object.
     */
    @AccessOnDependencyThread
    override fun createPreviewCaptureRequest(): CaptureRequestBuilder? {
        val captureRequestBuilder = super.createPreviewCaptureRequest()

        if (captureRequestBuilder != null) {
            // The stream map session parameter is set only on SM8250 and later platforms; earlier
            // platforms never receive this vendor key.
            if (HardwarePlatform.current >= HardwarePlatform.SM8250) {

                captureRequestBuilder.set(KEY_STREAM_MAP, IntArray::class.java, prepareStreamMap(outputStreams))
            }
            return captureRequestBuilder
        }
        return null
    }
    // Create capture decision processing
    @AccessOnDependencyThread
    private fun createCaptureDecisionProcessing(params: Camera.PreviewParams, result: TotalCaptureResult): Boolean {
        if (!useAppPictureProcessing)
            return false
        // A capture decision processing that already exists is reused. The ID is set only after
        // the creation action has been posted successfully.
        if (captureDecisionProcessingId != null)
            return true
        
        // create processing ID
        val id = this.id + "-" + hashCode() + "-" + SystemClock.elapsedRealtime()
        Log.v(TAG, "createCaptureDecisionProcessing() - Generated capture decision processing ID: $id")
        
        // get combined metadata
        val combinedMetadataRef = Ref.ObjectRef<NativeCameraMetadata?>()
        combinedMetadataRef.element = null
        characteristics.accessNativeCameraMetadata(CombineMetadata(this, result, combinedMetadataRef))
        // The combined metadata is filled in by the callback passed to accessNativeCameraMetadata;
        // if it is still null afterwards, combining failed and no processing is created.
        if (combinedMetadataRef.element == null) {
            Log.e(TAG, "createCaptureDecisionProcessing() - Failed to combine metadata")
            notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
            return false
        }
        
        // create processing parameters
        val processingParams = obtainBundle()
        val selectedUnit = HashSet<String>()
        if (onPrepareCaptureDecisionProcessing(params, result, processingParams, selectedUnit) != OperationResult.SUCCEEDED) {
            Log.e(TAG, "createCaptureDecisionProcessing() - Failed to prepare capture decision processing")
            notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
            return false
        }
        
        // create processing in service
        Log.w(TAG, "createCaptureDecisionProcessing() - Start creating capture decision processing '$id'")
        val deathNotifier = Binder()
        // The death notifier is registered under the processing ID before the service call is
        // made. Every failure path posts its removal back to the dependency thread, because the
        // map belongs to that thread.
        picProcDeathNotifier[id] = deathNotifier
        processingParams.putBinder("DeathNotifier", deathNotifier)

        // This runs on the picture processing service thread. On every path it recycles the bundle
        // and releases the combined metadata, and it releases them exactly once.
        val action: () -> Unit = action@{
            Log.v(TAG, "createCaptureDecisionProcessing() - Register call-back")
            try {
                pictureProcessingService?.registerCallback(picProcCallback)
            } catch (ex: Throwable) {
                Log.e(TAG, "createCaptureDecisionProcessing() - Failed to register call-back", ex)
                recycleBundle(processingParams)
                combinedMetadataRef.element?.release()
                dispatcher.post(id, picProcDeathNotifier::remove)
                notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
                return@action
            }

            processingParams.putParcelable("CameraCharacteristics", combinedMetadataRef.element)
            var processingCreated = false
            try {
                if (pictureProcessingService?.createProcessing(id, processingParams) == true) {
                    processingCreated = true
                } else {
                    Log.e(TAG, "createCaptureDecisionProcessing() - Failed to create processing")
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "createCaptureDecisionProcessing() - Failed to create processing", ex)
            }
            if (!processingCreated) {
                dispatcher.post(id, picProcDeathNotifier::remove)
                notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
            }
            // recycle created objects
            recycleBundle(processingParams)
            combinedMetadataRef.element?.release()
        }
        // The unit list is added after the action is built but before it is posted, so the bundle
        // is complete by the time the service thread reads it.
        processingParams.putStringArrayList("PictureProcessingUnitList", ArrayList(selectedUnit))
        picProcCallback.previewParams = params
        // A zero return means the post failed; the action never runs, so the bundle and metadata
        // are released here instead.
        if (pictureProcessingServiceThread.dispatcher.post(action) != 0L) {
            internalCaptureDecisionProcessingId = id
            return true
        }
        Log.e(TAG, "createCaptureDecisionProcessing() - Failed to start creating capture decision processing")
        recycleBundle(processingParams)
        combinedMetadataRef.element?.release()
        return false
    }
    
    /**
     * Deactivate picture processing service.
     */
    @AccessOnDependencyThread
    private fun deactivatePicProcService() {
        // Returns immediately when the service was never activated, so repeated deactivation is
        // harmless. The token is captured before it is cleared so the posted action still knows
        // what to deactivate.
        val token = picProcServiceActivationToken ?: return
        picProcServiceActivationToken = null
        picProcServiceActivationId++
        picProcDeathNotifier.remove("")
        Log.d(TAG, "deactivatePicProcService()")
        
        val picProcServiceThread = pictureProcessingServiceThread
        // Deactivation runs on the picture processing service thread, and any failure is ignored
        // because the service may already be gone.
        picProcServiceThread.dispatcher.post {
            try {
                Log.w(TAG, "deactivatePicProcService() - Deactivate service")
                pictureProcessingService?.deactivate(token)
            } catch (ex: Throwable) {
            }
        }
    }
    
    /**
     * Disable capture decision.
     * @param disableUser Name of user
     * @param flags Flags
     * @return Handle to enable capture decision.
     */
    @AccessOnDependencyThread
    override fun disableCaptureDecision(disableUser: String, flags: Int): Handle {
        verifyAccess()
        Log.d(TAG, "disableCaptureDecision() - Disable capture decision by $disableUser")
        val handle = DisableCaptureDecisionHandle(this, disableUser, "DisableCaptureDecisionBy$disableUser")
        // Capture decision stays disabled while any handle from this set is open; closing a handle
        // removes it from the set.
        disableCaptureDecisionHandles.add(handle)
        return handle
    }

    @AccessOnDependencyThread
    override fun disableLastPictureFrameCaptureStartEstimation(flags: Int): Handle {
        verifyAccess()
        // The handle removes itself from the set when it is closed, so estimation is disabled
        // exactly while at least one handle stays open.
        val handle = SimpleHandle("DisableLastPictureFrameCaptureStartEstimation", { disableEstimatingLastPicFrameCaptureStartHandles.remove(it) })
        disableEstimatingLastPicFrameCaptureStartHandles.add(handle)
        return handle
    }

    companion object {

        // App feature IDs.
        private val FEATURE_ALWAYS_USING_APP_PICTURE_PROCESSING = Feature.create("OPCamera2Core.AlwaysUsingAppPictureProcessing")
        private val FEATURE_DISABLE_APP_PICTURE_PROCESSING = Feature.create("OPCamera2Core.DisableAppPictureProcessing")
        private val FEATURE_DISABLE_APP_PREVIEW_PROCESSING = Feature.create("OPCamera2Core.DisableAppPreviewProcessing")

        private val FEATURE_FORCE_USING_SYNC_PICTURE_PROCESSING = Feature.create("OPCamera2Core.ForceUsingSynchronousPictureProcessing")
        private val FEATURE_USE_APP_PICTURE_PROCESSING_FOR_SERVICE_MODE = Feature.create("OPCamera2Core.UseAppPictureProcessingForServiceMode")

        // Stream map session parameter, set on SM8250 and later platforms
        private val KEY_STREAM_MAP = newCaptureRequestKey("org.codeaurora.qcamera3.sessionParameters.availableStreamMap", IntArray::class.java)
    }
}
