/*
 * Adds an adjustable face beauty level to a front Camera2 device and feeds it into the preview
 * capture request and into app-side picture processing. Callers set the level through the
 * PROP_LEVEL property. The value is range-checked against a maximum read from camera
 * characteristics and kept as a requested level; updateLevel then copies it into the effective
 * current level and asks the core to resend the preview request. Other components can disable face
 * beauty by taking DisablingHandle objects, and while any are held the effective level is forced
 * to 0. Closing the last handle schedules updateLevel, which restores the requested level. Handles
 * with the lowest flag bit set are preemptible: a nonzero level set by the camera user closes them
 * all and re-enables the effect.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isReleased
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCamera2Info
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.EnablingState
import com.ixlalor.camera.next.hardware.FaceBeautyCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.beautyLevel
import com.ixlalor.camera.next.hardware.enablingState
import com.ixlalor.camera.next.hardware.isNotFrontCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.dump
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.media.Image
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

/**
 * Combines the FaceBeautyCamera property surface with three handler roles: preview request
 * preparation, capture decision and app picture processing. Most handler callbacks below simply
 * forward to the interface defaults.
 */
class OPFaceBeautyCameraImpl(camera: Camera2) : OPCamera2Wrapper(camera), FaceBeautyCamera, AppPictureProcessingCaptureHandler, CaptureDecisionHandler, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // Adds nothing to the base unbinding, so disabling handles and levels are left as they
        // were.
        super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Adds nothing to the base binding; levels are initialised in init, not here.
        super<OPCamera2Wrapper>.onBind(wrappedCamera)
    }


    /**
     * Builder to build [OPFaceBeautyCameraImpl] instance.
     */
    class Builder : AbstractCameraInterfaceBuilder<OPFaceBeautyCameraImpl>(OPFaceBeautyCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {

        // Implementations.
        override fun build(camera: Camera) =
            if (camera is Camera2 && camera is OPCameraCore
                && !camera.isNotFrontCamera
                && (!camera.onePlusCamera.isServiceMode || !FEATURE_DISABLE_IN_SERVICE_MODE.isTrue))
                    /**
                     * Built only for front cameras that are both Camera2 and OPCameraCore. In
                     * service mode, a true FEATURE_DISABLE_IN_SERVICE_MODE makes build return null
                     * instead.
                     */
                    OPFaceBeautyCameraImpl(camera)
            else
                null
    }


    // Handle for disabling face beauty.
    private inner class DisablingHandle(flags : Int):Handle("DisableFaceBeauty"){
        // lowest flag bit marks a preemptible disabling
        private val isPreemptible : Boolean = (flags and 1) != 0
        /**
         * Closes the handle from inside this class; updateLevel uses it to end all held handles
         * when the user overrides a preemptible disabling.
         */
        fun complete(){
            this.closeDirectly()
        }
        /**
         * Read by disable and enable to decide between PREEMPTIBLE_DISABLED and DISABLED.
         */
        fun isPreemptible() : Boolean {return this.isPreemptible}
        /**
         * When the handle closes, enable runs with it, which removes it from disablingHandles and
         * re-enables face beauty once none remain.
         */
        override fun onClose(flags: Int) {
            this@OPFaceBeautyCameraImpl.enable(this)
        }
    };

    companion object {
        /**
         * When true, the FaceBeauty picture processing unit is requested even at level 0, as long
         * as face beauty is enabled.
         */
        private val FEATURE_ALWAYS_APPLY_FACE_BEAUTY = Feature.create("OPFaceBeautyCamera.AlwaysApplyingFaceBeauty")
        /**
         * Checked in Builder.build: when true, no instance is created while the camera is in
         * service mode.
         */
        private val FEATURE_DISABLE_IN_SERVICE_MODE = Feature.create("OPFaceBeautyCamera.DisableInServiceMode")

        // Image processing name for applying face beauty on the picture.
        private val IMAGE_PROCESSING_FACE_BEAUTY = "FaceBeauty"

        /**
         * Semantics => The face beauty level from 0 to the maximum face beauty level, 0 turns face beauty off and
         * the maximum level gives the strongest face beauty effect
         * Range =>	{0,1,2,...,n} n=get(KEY_FACE_BEAUTY_MAX_LEVEL)
         */
        private val KEY_FACE_BEAUTY_LEVEL = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "FaceBeautyLevel", Int::class.javaObjectType)

        /**
         * Semantics => The maximum face beauty level
         * Range => Integer value corresponding to the face beauty level
         */
        private val KEY_FACE_BEAUTY_MAX_LEVEL = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "MaxFaceBeautyLevel", Int::class.javaObjectType)

        /**
         * Semantics => The default face beauty level
         * Range => Integer value corresponding to the face beauty level
         */
        private val KEY_FACE_BEAUTY_DEFAULT_LEVEL = newCameraCharacteristicsKey(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "DefaultFaceBeautyLevel", Int::class.javaObjectType)
    }

    // Fields
    private val disablingHandles : HashSet<OPFaceBeautyCameraImpl.DisablingHandle> = HashSet() ;
    /**
     * Read once at construction from camera characteristics, with 1 passed to get as the fallback.
     * It bounds the levels accepted by set and the supported mode list.
     */
    @ThreadSafe
    override val maxBeautyLevel : FaceBeautyCamera.BeautyLevel = FaceBeautyCamera.BeautyLevel(characteristics.get(KEY_FACE_BEAUTY_MAX_LEVEL, 1))
    /**
     * Evaluated lazily on first access, again with 1 passed as the fallback.
     */
    override val defaultBeautyLevel : FaceBeautyCamera.BeautyLevel by lazy { FaceBeautyCamera.BeautyLevel(characteristics.get(KEY_FACE_BEAUTY_DEFAULT_LEVEL, 1)) }
    /**
     * Effective level that is written into preview requests and returned for PROP_LEVEL; it is
     * forced to 0 while face beauty is disabled.
     */
    private var currentLevel = FaceBeautyCamera.BeautyLevel(0)
    /**
     * Level last accepted by set. It is kept across disabling so it can be restored when the last
     * handle closes; it starts equal to currentLevel, 0.
     */
    private var requestedLevel = this.currentLevel
    /**
     * Deferred form of updateLevel(false): enable schedules it after the last handle closes,
     * disable invokes it, and set cancels it before updating directly.
     */
    private val updateLevelOperation = UniqueDispatcherOperation(this) { updateLevel(false) }

    init{
        // dump
        if(OPCamera2Info.FEATURE_DUMP_CHARACTERISTICS_ONEPLUS_TAGS.isTrue) {
            // Dumps both OnePlus characteristics keys for this camera id when the dump feature is
            // on.
            characteristics.dump(rawId, KEY_FACE_BEAUTY_MAX_LEVEL)
            characteristics.dump(rawId, KEY_FACE_BEAUTY_DEFAULT_LEVEL)
        }

        // initial state
        this.setReadOnly(FaceBeautyCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)

        // initialize beauty level and supported modes
        val supportedModes = HashSet<FaceBeautyCamera.BeautyLevel>()
        // Every integer from 0 to maxBeautyLevel inclusive is a supported mode; a maximum of 3
        // gives the four levels 0, 1, 2 and 3.
        for(i in 0 .. this.maxBeautyLevel.level)
            supportedModes.add(FaceBeautyCamera.BeautyLevel(i))
        this.setReadOnly(FaceBeautyCamera.PROP_SUPPORTED_MODES, supportedModes)

        // enable property log
        enablePropertyLogs(FaceBeautyCamera.PROP_LEVEL, 1)
    }

    // Method to cancel disabling face beauty.
    @AccessOnDependencyThread
    private fun enable(handle: DisablingHandle) {
        // check thread
        this.verifyAccess()

        // enable face beauty value
        if (!this.disablingHandles.remove(handle))
            // Unknown or already removed handles are ignored, so a second close of the same handle
            // has no further effect.
            return
        if (this.disablingHandles.isEmpty()) {
            // With the last handle gone, the level is restored only if ENABLED actually sticks.
            // The restore is scheduled through the dispatcher instead of being called inline.
            if (this.setReadOnlyAndCheckFinalValue(FaceBeautyCamera.PROP_ENABLING_STATE, EnablingState.ENABLED))
                this.updateLevelOperation.schedule(DispatcherPriority.SEND)
        } else if (this.enablingState == EnablingState.DISABLED) {
            // change state to preemptible if no any un-preemptible handles
            var hasUnpreemptibleHandles = true
            // The loop clears the flag at the first handle without the preemptible bit, so the
            // state moves to PREEMPTIBLE_DISABLED only when every remaining handle is preemptible.
            // For example, two preemptible handles switch it, while one preemptible and one not
            // leave it DISABLED.
            for (h in disablingHandles) {
                if (!h.isPreemptible()) {
                    hasUnpreemptibleHandles = false
                    break
                }
            }
            if (hasUnpreemptibleHandles)
                this.setReadOnly(FaceBeautyCamera.PROP_ENABLING_STATE, EnablingState.PREEMPTIBLE_DISABLED)
        }
    }

    /**
     * Returns a handle whose closing undoes this disabling, with bit 0 of flags making it
     * preemptible. After release it returns null and records nothing.
     */
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle? {
        // check thread
        this.verifyAccess()

        // check state
        if (this.isReleased)
            return null

        // disable face beauty
        val handle = DisablingHandle(flags)
        // Every handle is tracked, even when face beauty is already disabled, so it stays off
        // until each handle is closed.
        this.disablingHandles.add(handle)
        when (this.enablingState) {

            EnablingState.DISABLED -> { }
            // A non-preemptible handle turns a preemptible disabling into a hard one, so a later
            // user level can no longer override it.
            EnablingState.PREEMPTIBLE_DISABLED -> {
                if (!handle.isPreemptible())
                    this.setReadOnly(FaceBeautyCamera.PROP_ENABLING_STATE, EnablingState.DISABLED)
            }
            else -> {
                // From ENABLED the new handle alone decides the state. If the state becomes
                // disabled, updateLevel(false) drops the effective level to 0 but keeps
                // requestedLevel.
                this.setReadOnly(FaceBeautyCamera.PROP_ENABLING_STATE, if (handle.isPreemptible())
                    EnablingState.PREEMPTIBLE_DISABLED
                else
                    EnablingState.DISABLED)
                // Checks the resulting state instead of assuming the write took effect.
                if (this.enablingState.isDisabled)
                    this.updateLevelOperation.invoke()
            }
        }

        // complete
        return handle
    }

    @AccessOnDependencyThread
    override fun <TValue> get(key: PropertyKey<TValue>): TValue {
        // PROP_LEVEL is not read from stored properties. It always returns the effective
        // currentLevel, which can be 0 while requestedLevel is not.
        if (key == FaceBeautyCamera.PROP_LEVEL)
            return this.currentLevel as TValue
        return super.get(key)
    }

    @AccessOnCameraDeviceThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // check state
        if (this.enablingState.isEnabled)
            // Any disabled state sends 0 whatever the current level is, so the preview loses the
            // effect even before updateLevel has run.
            captureRequestBuilder.set(OPFaceBeautyCameraImpl.KEY_FACE_BEAUTY_LEVEL, Int::class.javaObjectType, this.get(FaceBeautyCamera.PROP_LEVEL).level)
        else
            captureRequestBuilder.set(OPFaceBeautyCameraImpl.KEY_FACE_BEAUTY_LEVEL, Int::class.javaObjectType, 0)
        // complete
        return OperationResult.SUCCEEDED
    }


    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // check key
        if (key == FaceBeautyCamera.PROP_LEVEL) {
            this.verifyAccess()
            val level = value as FaceBeautyCamera.BeautyLevel
            // validate level
            if (level.level > this.maxBeautyLevel.level || level.level < 0) {
                // Values outside 0 to maxBeautyLevel are rejected. With a maximum of 5, a level of
                // 6 or -1 logs an error and returns false, leaving requestedLevel unchanged.
                Log.e(TAG, "setFaceBeautyValue() - Face beauty value out of range, step : $value, max : ${this.maxBeautyLevel}")
                return false
            }
            // update
            val oldLevel = this.currentLevel
            this.requestedLevel = level
            // Cancels a pending scheduled update, because updateLevel runs here directly with
            // fromProperty set to true.
            this.updateLevelOperation.cancel()
            this.updateLevel(true)
            // Returns true only when the effective level changed. A request stored while
            // hard-disabled returns false, because currentLevel stays 0.
            return oldLevel != this.currentLevel
        }
        // default
        return super.set(key, value)
    }

    /**
     * Update face beauty level.
     */
    @AccessOnDependencyThread
    private fun updateLevel(fromProperty : Boolean){

        // check state
        val oldLevel = this.currentLevel
        // The requested level applies when face beauty is enabled, or when it is preemptibly
        // disabled and the call comes from set; otherwise the level is 0. For example,
        // PREEMPTIBLE_DISABLED with requestedLevel 3 gives 3 from set but 0 from the scheduled
        // operation.
        val level = if (!this.enablingState.isEnabled && (!this.enablingState.isPreemptible || !fromProperty)) {
            FaceBeautyCamera.BeautyLevel(0)
        } else
            this.requestedLevel
        // An unchanged effective level means no preview resend and no change notification.
        if (oldLevel == level)
            return

        // enable face beauty directly if given by camera user
        if (this.enablingState == EnablingState.PREEMPTIBLE_DISABLED && level != FaceBeautyCamera.BeautyLevel(0)) {
            // A nonzero level from the user overrides a preemptible disabling: each held handle is
            // completed and the set is cleared before the state goes back to ENABLED.
            Log.w(TAG, "updateLevel() - Enable face beauty directly")
            for (handle in this.disablingHandles)
                handle.complete()
            this.disablingHandles.clear()
            // If ENABLED does not stick, the level stays unchanged and no request or notification
            // is sent.
            if (!this.setReadOnlyAndCheckFinalValue(FaceBeautyCamera.PROP_ENABLING_STATE, EnablingState.ENABLED)) {
                Log.w(TAG, "updateLevel() - Interrupted")
                return
            }
        }

        // update new level
        this.currentLevel = level
        // Requests a preview resend. onPreparePreviewCaptureRequest is where this class writes the
        // level into a request builder.
        this.core.requestSendPreviewRequest(this)

        // notify level changed
        this.notifyPropertyChanged(FaceBeautyCamera.PROP_LEVEL, oldLevel, level)
    }

    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, isRepeating: Boolean): OperationResult {
        // Forwards unchanged to the PreviewCaptureHandler default; face beauty only acts when the
        // request is prepared.
        return super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, isRepeating)
    }

    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        // Forwards to the PreviewCaptureHandler default; no face beauty state is reset when the
        // session closes.
        return super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)
    }

    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        // Forwards to the PreviewCaptureHandler default.
        return super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params)
    }

    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        // Forwards to the PreviewCaptureHandler default; the level is added earlier, in
        // onPreparePreviewCaptureRequest.
        return super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }

    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        // Forwards to the PreviewCaptureHandler default; capture results are not inspected for the
        // level.
        return super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)
    }

    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        // Forwards to the PreviewCaptureHandler default; levels and handles survive a preview
        // stop.
        super<PreviewCaptureHandler>.onStoppingPreview(params)
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        // Forwards to the PreviewCaptureHandler default, which decides the stream selection.
        return super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)
    }

    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult {
        // Forwards to the PreviewCaptureHandler default for the request template.
        return super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
    }

    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // Forwards to the PreviewCaptureHandler default; this class holds no preview resources of
        // its own.
        super<PreviewCaptureHandler>.onReleasePreviewResources(params)
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        // Forwards to the CaptureDecisionHandler default.
        return super<CaptureDecisionHandler>.onPrepareCaptureDecision(previewParams, previewCaptureResult, decisionParams, tag)
    }

    /**
     * During capture decision the FaceBeauty unit is selected whenever face beauty is enabled,
     * even at level 0, unlike onPreparePictureProcessing. Disabled states return NONE and add
     * nothing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
        // check state
        return if (this.enablingState.isEnabled) {
            // add processing unit
            selectedUnit.add(OPFaceBeautyCameraImpl.IMAGE_PROCESSING_FACE_BEAUTY)
            OperationResult.SUCCEEDED
        } else
            OperationResult.NONE
    }

    /**
     * Forwards to the CaptureDecisionHandler default.
     */
    @AccessOnDependencyThread
     override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
        return super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, data, tag)
    }

    /**
     * Forwards to the CaptureDecisionHandler default.
     */
    @AccessOnDependencyThread
    override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {
        super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)
    }

    /**
     * Forwards to the AppPictureProcessingCaptureHandler default.
     */
    @AccessOnDependencyThread
    override fun onPrepareProcessingInputFrames(captureParams: Camera.CaptureParams, index: Int, processingId: String, processingParams: Bundle): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onPrepareProcessingInputFrames(captureParams, index, processingId, processingParams)
    }

    /**
     * For each picture, the unit is added only when face beauty is enabled and either the
     * always-apply feature is on or the beauty level is nonzero. For example, enabled at level 0
     * without the feature returns NONE.
     */
    @AccessOnDependencyThread
    override fun onPreparePictureProcessing(captureParams: Camera.CaptureParams, index: Int, processingId: String, frame: Image, processingParams: Bundle, processingUnit: MutableSet<String>): OperationResult {
        // check state
        return if (this.enablingState.isEnabled && (FEATURE_ALWAYS_APPLY_FACE_BEAUTY.isTrue || this.beautyLevel.level != 0)) {
            // add processing unit
            processingUnit.add(OPFaceBeautyCameraImpl.IMAGE_PROCESSING_FACE_BEAUTY);
            OperationResult.SUCCEEDED
        } else
            OperationResult.NONE
    }

    /**
     * Forwards to the AppPictureProcessingCaptureHandler default; processed images get no face
     * beauty handling here.
     */
    @AccessOnDependencyThread
    override fun onProcessedPictureReceived(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onProcessedPictureReceived(captureParams, processingId, image, extras)
    }

    /**
     * Forwards to the AppPictureProcessingCaptureHandler default for verification.
     */
    @AccessOnDependencyThread
    override fun onVerifyProcessedPicture(captureParams: Camera.CaptureParams, processingId: String, image: Image?, extras: Bundle): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onVerifyProcessedPicture(captureParams, processingId, image, extras)
    }

    /**
     * Forwards to the AppPictureProcessingCaptureHandler default, adding no estimate of its own
     * for the FaceBeauty unit.
     */
    @AccessOnDependencyThread
    override fun onEstimatePictureProcessingMemoryUsage(params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, estimatedBytesRef: Ref<Long>): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onEstimatePictureProcessingMemoryUsage(params, availableStreams, estimatedBytesRef)
    }

    /**
     * Forwards to the AppPictureProcessingCaptureHandler default.
     */
    @AccessOnDependencyThread
    override fun onPictureProcessingCompleted(captureParams: Camera.CaptureParams, processingId: String, index: Int, extras: Bundle): OperationResult {
        return super<AppPictureProcessingCaptureHandler>.onPictureProcessingCompleted(captureParams, processingId, index, extras)
    }


}
