/*
 * Watches a Camera2 camera's preview frames and reports, through the read-only
 * PROP_IS_STAIN_DETECTED property, whether the native detector found a lens stain. Enabling
 * registers a preview frame callback. The first frame that arrives while the camera is focused, or
 * on a camera without focus control, records the start time and posts engine creation to a shared
 * background thread. Once the engine handle is set, each frame is shared to that thread, converted
 * to a native image and passed to detectStain. Results return to the dependency thread and are
 * applied only if their token still matches, so releasing preview resources discards stale work.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.os.SystemClock
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isReleased
import com.ixlalor.camera.hardware.LensStainDetectionCamera
import com.ixlalor.camera.loadNativeLibraries
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.focusState
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.createNativeImageHandle
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.toNativeImage
import com.ixlalor.camera.next.media.verifyReleasingState

/**
 * Both PreviewCaptureHandler and OPSimpleFeatureCamera are supertypes, so several overrides name
 * which parent's implementation they call.
 */
class ASLensStainDetectionCameraImpl private constructor(camera: Camera2) : OPSimpleFeatureCamera(camera, "StainDetection"), LensStainDetectionCamera, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }

    companion object {
        /**
         * Thread to run detection procedures.
         */
        private val detectionThread: HandlerThread by lazy {
            // The thread lives in the companion object, so every instance shares it, and it is
            // created and started on first use.
            HandlerThread.createAndStart("Lens stain detection")
        }


        /**
         * Create engine.
         */
        @JvmStatic
        private external fun createEngine(): Long


        /**
         * Destroy engine.
         */
        @JvmStatic
        external fun destroyEngine(engine: Long)


        /**
         * Detect stain for specific image.
         */
        @JvmStatic
        private external fun detectStain(engine: Long, nv21ImageHandle: Long, isDetectedRef: Ref<Boolean>, confidenceRef: Ref<Float>): Boolean
    }


    /**
     * Builder to create instance of [ASLensStainDetectionCameraImpl].
     */
    class Builder : AbstractCameraInterfaceBuilder<ASLensStainDetectionCameraImpl>(ASLensStainDetectionCameraImpl::class.java) {
        override fun build(camera: Camera) =
                if (camera is Camera2 && !LensStainDetectionCamera.FEATURE_IS_ENABLED.isFalse)
                    ASLensStainDetectionCameraImpl(camera)
                else
                    null
    }


    // Private fields.
    @AccessOnWorkerThread
    private val confidenceRef = SimpleRef<Float>(Float.NaN)
    /**
     * Resolved lazily on first access. When it is null, the focus check in onPreviewFrameReceived
     * is skipped and detection starts on the first frame.
     */
    private val focusControlCamera: FocusControlCamera? by lazy { this.asInterface(FocusControlCamera::class.java) }
    @AccessOnWorkerThread
    private val isStainDetectedRef = SimpleRef<Boolean>(false)
    /**
     * elapsedRealtime in milliseconds when detection started; 0 means not started yet.
     */
    private var detectionStartTime: Long = 0
    /**
     * Native engine handle; 0 means there is no engine, either not created yet or creation failed.
     */
    private var engine: Long = 0
    /**
     * Identity object for the current preview session. It is non-null from the moment engine
     * creation is requested until preview resources are released, and every posted result carries
     * the value captured when its work was queued.
     */
    private var token: Any? = null


    // Override properties of PreviewCaptureHandler
    @ThreadSafe
    override val canEnableWhenPreviewActive: Boolean
        get() = true


    /**
     * Called to complete stain detection.
     */
    @AccessOnDependencyThread
    private fun onDetectionCompleted(token: Any, isDetected: Boolean, confidence: Float) {
        // check token
        if (this.token != token)
            // A result from a session already released, or from one that was replaced, carries an
            // older token and is ignored.
            return

        // dump result
        if (LensStainDetectionCamera.FEATURE_DUMP_RESULT.isTrue)
            Log.w(TAG, "onDetectionCompleted() - $isDetected $confidence")

        // update property
        setReadOnly(LensStainDetectionCamera.PROP_IS_STAIN_DETECTED, isDetected)
    }


    // Called when disabling.
    @AccessOnDependencyThread
    override fun onDisabling() {
        // update property
        setReadOnly(LensStainDetectionCamera.PROP_IS_STAIN_DETECTED, false)

        // call super
        super.onDisabling()
    }


    // Called when enabling.
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // check state
        if (super.onEnabling() == OperationResult.FAILED)
            // If the base class fails, no frame callback is registered.
            return OperationResult.FAILED

        // setup preview frame callback
        enablingResources += registerPreviewFrameCallback(Camera.PreviewFrameCallbackParams()) { _, frame ->
            this.onPreviewFrameReceived(frame)
        }

        // complete
        return OperationResult.SUCCEEDED
    }


    /**
     * Called after engine creation.
     */
    @AccessOnDependencyThread
    private fun onEngineCreated(token: Any, engine: Long) {
        // Engine creation runs asynchronously, so by the time it finishes the wrapper may be
        // disabled or released, or the session token may have changed.
        val isInvalid = if (this.isDisabled || this.isReleased) {
            Log.w(TAG, "onEngineCreated() - Engine is not needed anymore")
            true
        }
        else if (this.token != token) {
            Log.w(TAG, "onEngineCreated() - Invalid token")
            true
        }
        else
            false

        // destroy engine if needed
        if (isInvalid) {
            if (engine != 0L)
                // An unwanted engine is destroyed on the detection thread, the thread that created
                // it.
                detectionThread.dispatcher.post<Long, Unit>(engine) { destroyEngine(it) }
            return
        }

        // update state
        this.engine = engine
        // createEngine returns 0 on failure. The token stays set in that case, so later frames do
        // not retry creation until preview resources are released.
        if (engine != 0L)
            Log.d(TAG, "onEngineCreated() - Engine created")
        else
            Log.e(TAG, "onEngineCreated() - Failed to create engine")
    }


    // Called when preview frame received.
    @AccessOnDependencyThread
    fun onPreviewFrameReceived(frame: Image) {
        // check state
        if (this.isDisabled || LensStainDetectionCamera.FEATURE_IS_ENABLED.isFalse) {
            // Each frame is released here because this path does not pass it on.
            frame.release()
            return
        }

        // simulate detected event
        if (this.detectionStartTime > 0) {
            // Example: detection starts at 5000 ms; a frame at 6000 ms gives 1000 >= 1000, so a
            // stain with confidence 1 is reported on this frame and on every later one, alongside
            // the real detection.
            if (LensStainDetectionCamera.FEATURE_SIMULATE_STAIN_DETECTED.isTrue && SystemClock.elapsedRealtime() - this.detectionStartTime >= 1000) {
                val token = this.token
                if (token != null) {
                    Log.w(TAG, "onPreviewFrameReceived() - Simulate stain detected")
                    this.dispatcher.post(token, true, 1f, this::onDetectionCompleted)
                }
            }
        }
        else {
            // check focus state
            if (this.focusControlCamera != null && this.focusControlCamera?.focusState != FocusControlCamera.FocusState.FOCUSED) {
                // detectionStartTime stays 0, so the next frame checks focus again.
                Log.w(TAG, "onPreviewFrameReceived() - Not focused, skip")
                return
            }

            // start detection
            this.detectionStartTime = SystemClock.elapsedRealtime()
        }

        // create engine
        val engine = this.engine
        if (engine == 0L) {
            // create engine
            if (this.token == null) {
                Log.d(TAG, "onPreviewFrameReceived() - Create engine")
                val token = Any()
                this.token = token
                // If the native libraries fail to load, the engine stays 0 while the token stays
                // set, so creation is not attempted again in this session.
                detectionThread.dispatcher.post {
                    // load native library
                    if (!loadNativeLibraries()) {
                        Log.e(TAG, "onPreviewFrameReceived() - Failed to load libraries")
                        return@post
                    }

                    // create engine
                    this.dispatcher.post(token, createEngine(), this::onEngineCreated)
                }
            }
        }

        // detect stain
        else {
            val token = this.token
            // The token is captured now so that the result can be matched to this session later.
            if (token != null) {
                // share frame for background thread
                val frameHandle = frame.shareOwnership()

                // detect stain
                detectionThread.dispatcher.post {
                    // prepare state
                    this.isStainDetectedRef.set(false)
                    // Both refs are fields reused for every frame and are touched only on the
                    // detection thread. Resetting them means a call that writes nothing reports no
                    // stain and NaN confidence.
                    this.confidenceRef.set(Float.NaN)

                    // get native image, the shared frame is no longer needed afterwards
                    frameHandle.verifyReleasingState()
                    // The shared handle is released in finally, even if conversion throws.
                    val image = try {
                        frameHandle.toNativeImage()
                    } finally {
                        frameHandle.release()
                    }

                    // detect stain
                    try {
                        val imageHandle = image.createNativeImageHandle()
                        if (imageHandle != null)
                            // The detector's outputs are read from the refs afterwards, not from
                            // this call's return value.
                            detectStain(engine, imageHandle.handle, this.isStainDetectedRef, this.confidenceRef)
                    } finally {
                        image?.release()
                    }

                    // complete
                    val isStainDetected: Boolean = this.isStainDetectedRef.get() ?: false
                    val confidence = this.confidenceRef.get() ?: Float.NaN
                    // The result is posted back to the dependency thread with the captured token,
                    // so onDetectionCompleted can drop it if the session changed.
                    this.dispatcher.post(token, isStainDetected, confidence, this::onDetectionCompleted)
                }
            }
        }
    }


    // Called to release resources related to preview.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // free resources
        this.token = null
        // Resetting to 0 makes the next session's first frame go through the focus check again.
        this.detectionStartTime = 0
        if (this.engine != 0L) {
            // Destruction is posted to the detection thread, the same thread that runs detection
            // tasks holding the old handle. The field is cleared at once so that new frames
            // request a fresh engine.
            detectionThread.dispatcher.post<Long, Unit>(this.engine) { destroyEngine(it) }
            this.engine = 0
        }

        // setup property
        this.setReadOnly(LensStainDetectionCamera.PROP_IS_STAIN_DETECTED, false)

        // call super
        super<PreviewCaptureHandler>.onReleasePreviewResources(params)
    }


    // Called to check whether is camera functionality supported by current state or not.
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean {
        // Always supported, so there is no state-based restriction.
        return true
    }


}
