/*
 * Runs a brightness animation on the preview while a non-front camera captures, then restores the
 * live preview. The isEnabled setter registers a shutter-state callback once. When the shutter
 * enters CAPTURING, that callback suspends preview receiving, records a start time and a duration
 * chosen by the subclass, and starts a repeating invalidation loop. On each redraw,
 * onOutputPreview interpolates a brightness from elapsed time and applies it to the rectangle's
 * texture shader. When the shutter leaves CAPTURING, a delayed operation clears the timing and
 * closes the suspend handle. Most overrides only forward to the superclass.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.Camera.Extras
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.ShutterState
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.wrappers.Camera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.shutterState
import com.ixlalor.gl.DrawingContext
import com.ixlalor.gl.ExternalOESTexture
import com.ixlalor.gl.Rectangle
import com.ixlalor.gl.TextureFragmentShader
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

/**
 * [Camera] for animation of preview when capturing on low-light scene with non-front camera.
 */
abstract class LowLightCapturePreviewAnimationCamera<TOwner : Camera2>: AbstractCompanionCamera2<TOwner>, GLPreviewOutputHandler, PreviewCaptureHandler
{
    // Companion object
    companion object
    {
        /**
         * Delay in millisecond to stop animation after capturing is completed.
         */
        private val FEATURE_COMPLETION_DELAY = Feature.create("LowLightCapturePreviewAnimationCamera.CompletionDelay")
        /**
         * Special flag to check whether low-light capture preview animation is enabled or not.
         */
        private val FEATURE_IS_ENABLED = Feature.create("LowLightCapturePreviewAnimationCamera.IsEnabled")
        /**
         * Interval in millisecond between each preview animation frame.
         */
        private val FEATURE_PREVIEW_ANIMATION_INTERVAL = Feature.create("LowLightCapturePreviewAnimationCamera.PreviewAnimationInterval")
        /**
         * Preview brightness when capture is completed.
         */
        private val FEATURE_PREVIEW_BRIGHTNESS_WHEN_CAPTURING_END = Feature.create("LowLightCapturePreviewAnimationCamera.PreviewBrightnessWhenCapturing.End")
        /**
         * Preview brightness when capturing is started.
         */
        private val FEATURE_PREVIEW_BRIGHTNESS_WHEN_CAPTURING_START = Feature.create("LowLightCapturePreviewAnimationCamera.PreviewBrightnessWhenCapturing.Start")
    }


    // Private fields
    private var isInitialized = false
    // Written on the dependency thread and read on the worker thread in onOutputPreview, hence
    // volatile; zero or less means no animation.
    @ThreadSafe
    @Volatile
    private var animationDuration = 0L          // Unit: millisecond
    // Elapsed-realtime value at which the animation began; zero means idle, and every reader
    // requires both this and animationDuration to be positive.
    @ThreadSafe
    @Volatile
    private var animationStartTime = 0L         // Unit: millisecond
    // Set only while preview is prepared; the shutter callback starts no animation while it is
    // null.
    private var previewParams: PreviewParams? = null
    // Every replacement goes through close() on the old value, so a previous suspension is
    // released before a new one is taken or the state is reset.
    private var suspendReceivingPreviewHandle = Handle.INVALID


    // Constructor
    constructor(tag: String, owner: TOwner): super(tag, owner)
    {}


    // Abstract methods
    @AccessOnDependencyThread
    protected abstract fun onSelectAnimationDuration(params: PreviewParams): Long


    // Operations
    @ThreadSafe
    private val invalidatePreviewOutputOperation: UniqueDispatcherOperation by lazy { UniqueDispatcherOperation(this) {
        // check state
        if (!this.isEnabled || (animationStartTime <= 0) || (animationDuration <= 0))
            // Returning without rescheduling is what ends the invalidation loop once the feature
            // is disabled or the timing is cleared.
            return@UniqueDispatcherOperation

        // invalidate preview
        core.invalidatePreviewOutput()

        // Reschedules only while still capturing and inside the duration. With the default 15 ms
        // interval and a 1000 ms duration, that is roughly 66 further redraws.
        if (this.shutterState == ShutterState.CAPTURING) {
            val interval = SystemClock.elapsedRealtime() - this.animationStartTime
            if (interval < this.animationDuration) {
                this.invalidatePreviewOutputOperation.schedule(FEATURE_PREVIEW_ANIMATION_INTERVAL.getLong(15L))
            }
        }
    } }
    // Scheduled with the completion delay when capture ends, and cancelled if a new capture starts
    // first, so a pending resume cannot cut a fresh animation short.
    @ThreadSafe
    private val resumePreviewReceivingOperation = UniqueDispatcherOperation {
        animationStartTime = 0
        animationDuration = 0
        suspendReceivingPreviewHandle = this.suspendReceivingPreviewHandle.close()
    }


    // Build capture requests.
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>) = super.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)


    // Called before closing capture session.
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams) = super.onClosingCaptureSession(device, captureSession, params)


    // Set extra values to capture request of preview.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder) = super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)


    // Called when capture completed.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Extras) = super.onPreviewCaptureCompleted(params, request, result, state)


    // Called for receiving preview on worker thread.
    @AccessOnWorkerThread
    override fun onReceivingPreview(params: PreviewParams, width: Int, height: Int, surfaceTexture: SurfaceTexture, texture: ExternalOESTexture) = super.onReceivingPreview(params, width, height, surfaceTexture, texture)


    // Fill preview capture request template ID into given reference.
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: PreviewParams, templateRef: Ref<Int>) = super.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)


    // Provide available output streams for preview and return selected output streams.
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>) = super.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)


    // Bind to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // The supertype is named explicitly so that the AbstractCompanionCamera2 implementation is
        // the one invoked.
        super<AbstractCompanionCamera2>.onBind(wrappedCamera)
    }


    // Unbind from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<AbstractCompanionCamera2>.onUnbind(wrappedCamera)
    }


    // Send capture requests by wrappers.
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, repeating: Boolean) = super.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, repeating)


    // Called before preview stopped.
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: PreviewParams) = super.onStoppingPreview(params)


    // Prepare resource for starting preview.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: PreviewParams) = if (super.onPrepareStartingPreview(handle, device, params) == OperationResult.FAILED)
    {
        // Parameters are not stored on failure, so no animation can start for a preview that
        // failed to prepare.
        OperationResult.FAILED
    }
    else
    {
        // Kept so the shutter callback can pass them to onSelectAnimationDuration.
        this.previewParams = params
        OperationResult.NONE
    }


    // Release resource of preview after stopping preview.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: PreviewParams)
    {
        // Cleared before the superclass releases resources, so a capture starting afterwards finds
        // null and skips the animation.
        this.previewParams = null
        super.onReleasePreviewResources(params)
    }


    // Output preview.
    @AccessOnWorkerThread
    override fun onOutputPreview(params: PreviewParams, drawingContext: DrawingContext, rectangle: Rectangle): OperationResult
    {
        // call super
        if (super.onOutputPreview(params, drawingContext, rectangle) == OperationResult.FAILED)
            // A superclass failure is passed on without touching the shader.
            return OperationResult.FAILED

        // check state
        if (!this.isEnabled)
            // When disabled, the shader's brightness is left as it was.
            return OperationResult.NONE

        // prepare animation parameters
        val startTime = this.animationStartTime
        val duration = this.animationDuration
        if ((startTime <= 0) || (duration <= 0))
            // Both values must be positive; this also covers the moment between the reset and the
            // new start time in the shutter callback.
            return OperationResult.NONE

        // set brightness
        val brightness: Float
        // Milliseconds since the animation started; once it exceeds the duration, the end
        // brightness is used unchanged.
        val animateInterval = SystemClock.elapsedRealtime() - startTime
        if (animateInterval <= duration)
        {
            val brightnessStart = FEATURE_PREVIEW_BRIGHTNESS_WHEN_CAPTURING_START.getFloat()
            val brightnessEnd = FEATURE_PREVIEW_BRIGHTNESS_WHEN_CAPTURING_END.getFloat()
            // Linear interpolation. For example, with a start of 0.3, an end of 1.0, a duration of
            // 1000 and 250 ms elapsed, the result is 0.3 + 0.7 × 0.25 = 0.475.
            brightness = brightnessStart + (brightnessEnd - brightnessStart) * (animateInterval.toFloat() / duration)
        }
        else
            brightness = FEATURE_PREVIEW_BRIGHTNESS_WHEN_CAPTURING_END.getFloat()
        (rectangle.fragmentShader as? TextureFragmentShader)?.setBrightness(brightness)

        // complete
        return OperationResult.NONE
    }


    // Property
    /**
     * Check whether low-light capture preview animation is enabled or not.
     */
    @AccessOnDependencyThread
    @Volatile
    var isEnabled: Boolean = false
        set(value)
        {
            // check state
            verifyAccess()
            // The new value is stored before the early returns, so the callback's isEnabled check
            // sees it immediately.
            field = value

            // stop animation if necessary
            if (!value)
            {
                // Disabling stops the animation at once: the next invalidation and output calls
                // see zero timing and do nothing, and the suspend handle is closed.
                this.animationStartTime = 0
                this.animationDuration = 0
                this.suspendReceivingPreviewHandle = this.suspendReceivingPreviewHandle.close()
                return
            }

            // initialize if necessary
            if (this.isInitialized)
                return
            this.isInitialized = true

            this.addCallback(Camera.PROP_SHUTTER_STATE, PropertyChangedCallback{ _, _, args ->
                // check state
                if (FEATURE_IS_ENABLED.isFalse || !this.isEnabled || this.lensFacing == CameraInfo.LensFacing.FRONT)
                    return@PropertyChangedCallback
                val newShutterState = args.newValue as ShutterState

                // start animation
                if (newShutterState == ShutterState.CAPTURING)
                {
                    // Cancels a pending delayed resume and resets the start time before the
                    // duration changes, so the worker thread never pairs a new duration with an
                    // old start.
                    this.resumePreviewReceivingOperation.cancel()
                    this.animationStartTime = 0
                    this.suspendReceivingPreviewHandle = this.suspendReceivingPreviewHandle.close()
                    val params = this.previewParams
                    if (params != null)
                    {
                        // A duration of zero or less leaves preview receiving untouched and starts
                        // no animation.
                        this.animationDuration = this.onSelectAnimationDuration(params)
                        if (this.animationDuration > 0)
                        {
                            // Receiving is suspended before the start time is published, so frames
                            // are already held when output starts applying brightness; the
                            // schedule then begins the invalidation loop.
                            this.suspendReceivingPreviewHandle = this.core.suspendReceivingPreview(this as Camera2Wrapper)
                            this.animationStartTime = SystemClock.elapsedRealtime()
                            this.invalidatePreviewOutputOperation.schedule()
                        }
                    }
                }

                // complete animation
                else if ((args.oldValue as ShutterState) == ShutterState.CAPTURING)
                    // Runs only on a transition out of CAPTURING; the resume is delayed by the
                    // completion-delay feature so the end brightness stays visible briefly.
                    this.resumePreviewReceivingOperation.schedule(FEATURE_COMPLETION_DELAY.getLong())
            })
        }
}
