/*
 * Shows the camera preview inside the activity's viewfinder container and captures single preview
 * frames as bitmaps. The output target is either a surface view or a texture view.
 * createOutputTarget builds it and destroyOutputTarget tears it down, both through dispatcher
 * operations driven by activity state, orientation, screen size, preview resolution, output mode
 * and surface-texture requests. When the chosen view's surface becomes ready, the bounds are laid
 * out and the surface holder or surface texture is published as the output target property. Frame
 * capture either reads the texture view directly or copies the latest camera frame, converts it on
 * a RenderScript worker thread and hands one bitmap to every pending capture handle; two further
 * methods map points between screen coordinates and normalized preview coordinates.
 */
package com.ixlalor.camera.ui

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.util.Size
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.state
import com.ixlalor.base.isRunning
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.isCameraPreviewActive
import com.ixlalor.camera.isLaunching
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.Camera.PreviewOutputMode
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.copyLatestPreviewFrame
import com.ixlalor.camera.next.hardware.previewOutputMode
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImagePlane
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToBitmap
import com.ixlalor.camera.next.widget.CameraPreviewSurfaceView
import com.ixlalor.camera.next.widget.CameraPreviewTextureView
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.media.crop
import com.ixlalor.renderscript.RenderScriptHandlerThread
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.SizeUtils
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.HashSet
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Display captured preview on screen.
 */
class ViewfinderImpl private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("Viewfinder", cameraActivity), Viewfinder {


    /**
     * Handle of captured camera preview frame.
     */
    internal inner class CameraPreviewCaptureHandle(val callback: (Bitmap?) -> Unit) : Handle("CaptureCameraPreview") {

        /** The viewfinder which owns this capture request. */
        val viewfinder: ViewfinderImpl
            get() = this@ViewfinderImpl

        /** Timeout operation on capturing camera preview frame. */
        val timeoutOperation = UniqueDispatcherOperation(this@ViewfinderImpl) {
            // cancel capturing when timeout
            this.callback(null)
            // Closing after the null callback runs onClose, which takes this handle out of the
            // pending set and, if it was the last one, stops the shared frame copy. A frame that
            // arrives later therefore no longer reaches this callback.
            Handle.close(this)
        }


        /**
         * Complete request.
         */
        fun complete() {
            // Used once the result has been delivered or the whole capture was cancelled; in both
            // cases the caller has already taken the handle out of the pending set or clears the
            // set right after.
            this.closeDirectly()
        }


        // Called when closing.
        override fun onClose(flags: Int) {
            // Closing the handle from outside withdraws its request through here.
            // cancelCameraPreviewCapture ignores handles that are no longer pending, so a repeated
            // or late close has no further effect.
            cancelCameraPreviewCapture(this)
        }
    }


    // Companion object.
    internal companion object {
        /** Enable or disable dump copied camera preview frame. */
        val FEATURE_DUMP_COPIED_CAMERA_PREVIEW_FRAME = Feature.create("Dump.Viewfinder.CopiedCameraPreviewFrame")
        /** Delay to create output target. */
        val FEATURE_CREATE_OUTPUT_TARGET_DELAY = Feature.create("Viewfinder.CreateOutputTargetDelay")
        /** Delay to create output target for service mode. */
        val FEATURE_CREATE_OUTPUT_TARGET_DELAY_FOR_SERVICE_MODE = Feature.create("Viewfinder.CreateOutputTargetDelayForServiceMode")
        /** Enable or disable surface texture output by default. */
        val FEATURE_USE_SURFACE_TEXTURE_OUTPUT_BY_DEFAULT = Feature.create("Viewfinder.UseSurfaceTextureOutputByDefault")
        /** Enable or disable performance profiling on camera preview frame capturing. */
        val FEATURE_PROFILE_CAMERA_PREVIEW_CAPTURING = Feature.create("Profiling.Viewfinder.CameraPreviewCapturing")
        /** Enable or disable tracing on capturing camera preview frame. */
        val FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE = Feature.create("Tracing.Viewfinder.CameraPreviewCapture")
        /** Delay time for hiding viewfinder background. */
        const val DELAY_HIDE_BACKGROUND: Long = 1000 // ms
    }


    // Private fields.
    private var isCapturingCameraPreview = false
    /**
     * Pending capture requests. All of them share one frame copy and receive the same bitmap. A
     * request leaves the set when it completes, times out, is closed or the capture is cancelled.
     */
    internal val cameraPreviewCaptureHandles = HashSet<CameraPreviewCaptureHandle>()
    /**
     * The end and start checkpoints bracket one capture when the profiling feature is on. The end
     * check logs the time elapsed since the start check made in captureCameraPreview.
     */
    internal val cameraPreviewCaptureEndPerfCheckPoint = PerformanceCheckPoint("Viewfinder.CameraPreviewCapturing.End")
    internal val cameraPreviewCaptureStartPerfCheckPoint = PerformanceCheckPoint("Viewfinder.CameraPreviewCapturing.Start")
    /**
     * Started lazily on the dependency thread and cleared on deinitialize. It is marked volatile
     * because code running on the worker thread reads it too.
     */
    @Volatile
    private var cameraPreviewProcessingThread: RenderScriptHandlerThread? = null
    /**
     * Output allocation of the NV21-to-RGBA script. It is backed by cameraPreviewFrameBitmap and
     * reused while the frame width and height stay the same.
     */
    @AccessOnWorkerThread
    private var cameraPreviewFrameRgbaAlloc: Allocation? = null
    /**
     * Input allocation holding the raw NV21 bytes. It is reused while incoming frames keep the
     * same byte count, and replaced otherwise.
     */
    @AccessOnWorkerThread
    private var cameraPreviewFrameNV21Alloc: Allocation? = null
    /**
     * Handle of the in-flight latest-frame copy from the camera; closing it stops that copy from
     * being delivered.
     */
    private var cameraPreviewFrameCBHandle: Handle? = null
    /**
     * True until the first camera attach. That attach records the camera's output mode without
     * rebuilding the output target.
     */
    private var isFirstCameraAttaching = true
    /**
     * Last known preview output mode. A different value reported by the camera destroys and
     * recreates the output target.
     */
    private var previewOutputMode = PreviewOutputMode.DIRECT
    /**
     * Scratch bitmap that every NV21 conversion overwrites. Callers only ever receive a copy of it
     * or a transformed bitmap built from it.
     */
    @AccessOnWorkerThread
    private var cameraPreviewFrameBitmap: Bitmap? = null
    /**
     * Parent that receives the output view at index 0. It stays null until onInitialize finds it,
     * and creation and destruction return early without it.
     */
    private var containerView: ViewGroup? = null
    /**
     * Optional view inside the container. It is shown while the output target is rebuilt and
     * hidden once a surface reports readiness or preview frames arrive.
     */
    private var coverView: View? = null
    /**
     * Surface-view output target. destroyOutputTarget clears it, and the readiness callbacks
     * compare against it to drop events from old views.
     */
    private var directOutputView: CameraPreviewSurfaceView? = null
    /**
     * Texture-view output target. When it is set, captureCameraPreview reads pixels straight from
     * this view instead of copying a camera frame.
     */
    private var directOutputTextureView: CameraPreviewTextureView? = null
    /**
     * Created on first use on the worker thread and kept until
     * releaseCameraPreviewFrameProcResources destroys it.
     */
    @AccessOnWorkerThread
    private var nv21ToRgbaScript: ScriptIntrinsicYuvToRGB? = null
    /**
     * Set while a ready surface is being torn down. createOutputTarget waits until the view's
     * destroyed callback clears it.
     */
    private var isOutputTargetDestroying = false
    @AccessOnWorkerThread
    private val cameraPreviewFrameMatrix = Matrix()
    /**
     * Outstanding surface-texture output requests. While any is held, createOutputTarget builds a
     * texture view instead of a surface view.
     */
    private val surfaceTextureOutputRequestHandles = HashSet<Handle>()


    // Constructor.
    init {
        // enable property logs
        this.enablePropertyLogs(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS, 1)
        this.enablePropertyLogs(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, 1)
    }


    /**
     * Cancel captured camera preview frame.
     *
     * @param handle Handle to cancel.
     */
    @AccessOnDependencyThread
    internal fun cancelCameraPreviewCapture(handle: CameraPreviewCaptureHandle) {
        // Reached from the handle's onClose. Only removing the last remaining handle stops the
        // shared frame copy, so other callers waiting on the same frame still receive it.
        this.verifyAccess()

        // remove handle from list
        if (!this.cameraPreviewCaptureHandles.remove(handle))
            // Removal doubles as the guard: a handle that already completed, timed out or was
            // cancelled is ignored here.
            return

        // trace
        if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
            Log.t(TAG, "cancelCameraPreviewCapture() - Cancel $handle, ${this.cameraPreviewCaptureHandles.size} remains")
        if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
            Log.printShortStackTrace(TAG)

        // cancel timeout
        handle.timeoutOperation.cancel()

        // cancel capture
        if (this.cameraPreviewCaptureHandles.isEmpty())
            // Example: three callers share one copy. Closing two of them leaves one pending.
            // Closing the third empties the set and cancels the copy through
            // cancelCameraPreviewCaptures.
            this.cancelCameraPreviewCaptures()
    }


    /**
     * Cancel all request for capturing camera preview frame.
     */
    @AccessOnDependencyThread
    private fun cancelCameraPreviewCaptures() {
        // check state
        if (!this.isCapturingCameraPreview)
            // Returns early when no frame copy is in flight.
            return
        // Cleared first, so the frame-copied and bitmap-generated callbacks that run later see the
        // capture as cancelled and drop their results.
        this.isCapturingCameraPreview = false

        // log
        Log.v(TAG, "cancelCameraPreviewCaptures()")

        // complete all callbacks
        if (this.cameraPreviewCaptureHandles.isNotEmpty()) {
            if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
                Log.t(TAG, "cancelCameraPreviewCaptures() - Cancel ${this.cameraPreviewCaptureHandles.size} handle(s) directly")
            if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
                Log.printShortStackTrace(TAG)
            // Walks a snapshot array because callbacks and complete() run outside code while the
            // loop is still going. Every pending handle gets a null bitmap, and then the set is
            // cleared.
            for (handle in this.cameraPreviewCaptureHandles.toTypedArray()) {
                if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
                    Log.t(TAG, "cancelCameraPreviewCaptures() - Cancel $handle")
                handle.timeoutOperation.cancel()
                handle.callback(null)
                handle.complete()
            }
            this.cameraPreviewCaptureHandles.clear()
        }

        // cancel capture
        this.cameraPreviewFrameCBHandle = Handle.close(this.cameraPreviewFrameCBHandle)
    }


    /**
     * Capture current camera preview frame from viewfinder.
     *
     * @param timeoutMillis Timeout in milliseconds.
     * @param callback Callback to receive captured frame.
     * @return Handle of capturing.
     */
    @AccessOnDependencyThread
    override fun captureCameraPreview(timeoutMillis: Long, callback: (Bitmap?) -> Unit): Handle? {
        // check state
        if (!this.isRunningOrInitializing(true))
            // Returns null without registering a request when the component is neither running nor
            // initializing.
            return null

        // check camera
        if (this.camera == null) {
            Log.e(TAG, "captureCameraPreview() - No camera")
            return null
        }
        // Read into a local. When a texture view exists its pixels are captured synchronously, and
        // no camera frame copy or timeout is involved.
        val directOutputTextureView = this.directOutputTextureView

        // add handle
        val handle = CameraPreviewCaptureHandle(callback)
        // Registered before either path, so the handle is pending while the frame is produced and
        // the cancel paths can find it.
        this.cameraPreviewCaptureHandles.add(handle)
        if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
            Log.t(TAG, "captureCameraPreview() - Create handle $handle, ${this.cameraPreviewCaptureHandles.size} handle(s)")
        if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
            Log.printShortStackTrace(TAG)
        if (FEATURE_PROFILE_CAMERA_PREVIEW_CAPTURING.isTrue)
            this.cameraPreviewCaptureStartPerfCheckPoint.check()

        // capture from texture view
        if (directOutputTextureView != null) {
            Log.d(TAG, "captureCameraPreview() - Capture camera preview frame from texture view")
            // getBitmap renders the texture view's current content at the view's full size. The
            // result is then cropped to the output bounds, which may cover only part of the view.
            val bitmap = directOutputTextureView.getBitmap(directOutputTextureView.width, directOutputTextureView.height)
            val previewBitmap = if (bitmap != null) {
                try {
                    Log.d(TAG, "captureCameraPreview() - Camera preview frame captured")
                    // Rounds the float output bounds to whole pixels. For example, left 0.4 and
                    // right 1080.6 become 0 and 1081.
                    val previewOutputBounds = Rect().apply { this@ViewfinderImpl.cameraPreviewOutputBounds.round(this) }
                    bitmap.crop(previewOutputBounds)
                } catch (ex: Throwable) {
                    Log.e(TAG, "captureCameraPreview() - Failed to crop captured camera preview frame", ex)
                    null
                }
            } else
                null
            if (previewBitmap != null) {
                // Posted rather than called inline, so the caller receives the handle before the
                // callback fires. The handle is removed from the pending set first, so a later
                // close or cancel skips it.
                this.dispatcher.post(DispatcherPriority.SEND) {
                    this.cameraPreviewCaptureHandles.remove(handle)
                    callback(previewBitmap)
                    handle.complete()
                }
                return handle
            }
            Log.e(TAG, "captureCameraPreview() - Failed to capture camera preview frame from texture view")
            return null
        }
        // copy from camera
        else if (!this.captureCameraPreviewFrame()) {
            // captureCameraPreviewFrame returns true both for a new copy and for one already in
            // flight, so this request may join a capture that is under way.
            Log.e(TAG, "captureCameraPreview() - Failed to capture camera preview frame")
            this.cameraPreviewCaptureHandles.remove(handle)
            return null
        }
        // A negative timeout means the request never times out. Otherwise the handle's timeout
        // operation delivers null and closes it if the frame is late.
        if (timeoutMillis >= 0)
            handle.timeoutOperation.schedule(timeoutMillis)

        // complete
        return handle
    }


    /**
     * Capture current preview frame.
     */
    @AccessOnDependencyThread
    private fun captureCameraPreviewFrame(): Boolean {
        // check state
        if (this.isCapturingCameraPreview)
            // A copy is already in flight, and the caller's handle will be completed by that same
            // copy.
            return true
        if (!this.isRunningOrInitializing)
            return false

        // get camera
        val camera = this.camera
        if (camera == null) {
            Log.w(TAG, "captureCameraPreviewFrame() - No camera")
            return false
        }

        // copy preview frame
        Log.v(TAG, "captureCameraPreviewFrame()")
        if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
            Log.printShortStackTrace(TAG)
        // conversion applied to copied preview frame
        val conversionFunc: (Image) -> Image = { it.shareOwnership() }
        // The copy result arrives on this component's dispatcher. The conversion passes each
        // copied image through shareOwnership before delivery.
        this.cameraPreviewFrameCBHandle = camera.copyLatestPreviewFrame(this.dispatcher, conversionFunc) {
            this.onCameraPreviewFrameCopied(camera, it)
        }
        // Set once the copy is requested. The cancel and completion paths clear it, and late
        // results that find it false are dropped.
        this.isCapturingCameraPreview = true

        // complete
        return true
    }


    /**
     * Create output target by OS recommended size.
     */
    private fun createOutputTarget() {
        // check config state
        when (this.cameraActivity.requestedOrientation) {
            // A landscape request waits until both the configuration orientation and the screen
            // size report landscape. The method returns without rescheduling itself and relies on
            // the orientation and screen-size callbacks registered in onInitialize to try again.
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                if (this.cameraActivity[BaseActivity.PROP_CONFIG_ORIENTATION] != Configuration.ORIENTATION_LANDSCAPE) {
                    Log.w(TAG, "createOutputTarget() - Waiting for window becoming landscape")
                    return
                }
                if (this.screenSize.isPortrait) {
                    Log.w(TAG, "createOutputTarget() - Waiting for screen size becoming landscape")
                    return
                }
            }
            // The same wait applies to portrait requests. Any other requested orientation, such as
            // unspecified, skips both checks.
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> {
                if (this.cameraActivity[BaseActivity.PROP_CONFIG_ORIENTATION] != Configuration.ORIENTATION_PORTRAIT) {
                    Log.w(TAG, "createOutputTarget() - Waiting for window becoming portrait")
                    return
                }
                if (this.screenSize.isLandscape) {
                    Log.w(TAG, "createOutputTarget() - Waiting for screen size becoming portrait")
                    return
                }
            }
        }

        // check state
        when (this.cameraActivity.state) {
            // Only starting, resuming or running activities get a target. Other states return
            // here, and the STARTING and RESUMING handlers schedule creation again later.
            BaseActivity.State.STARTING, BaseActivity.State.RESUMING, BaseActivity.State.RUNNING -> {
            }
            else -> {
                Log.w(TAG, "createOutputTarget() - Activity state is ${this.cameraActivity.state}")
                return
            }
        }
        // A scheduled or unfinished teardown blocks creation. The surface-destroyed callbacks
        // reschedule creation once the old surface is gone.
        if (this.destroyOutputTargetOperation.isScheduled || this.isOutputTargetDestroying) {
            Log.w(TAG, "createOutputTarget() - Waiting for destroying current output target")
            return
        }

        // get container view
        val containerView = this.containerView
        if (containerView == null)
            return

        // create view
        val outputView = if (this.surfaceTextureOutputRequestHandles.isEmpty() && FEATURE_USE_SURFACE_TEXTURE_OUTPUT_BY_DEFAULT.isFalse) {
            // check view
            if (this.directOutputView != null)
                // A surface view is chosen when no surface-texture request is outstanding and the
                // feature does not default to texture output. An existing surface view is kept as
                // it is.
                return

            // create surface view
            Log.d(TAG, "createOutputTarget() - Create direct output surface view")
            // Inflated with the container as parent to get its layout params, but not attached
            // yet, so the preview size can be set before the view joins the layout.
            val surfaceView = LayoutInflater.from(this.cameraActivity).inflate(R.layout.layout_viewfinder_surface_view, containerView, false) as CameraPreviewSurfaceView
            // The callback forwards readiness only while this view is still the current surface
            // view.
            surfaceView.addSurfaceCallback(this.directOutputViewCallback)
            this.directOutputView = surfaceView

            // complete
            surfaceView
        } else {
            // check view
            if (this.directOutputTextureView != null)
                return

            // create texture view
            Log.d(TAG, "createOutputTarget() - Create direct output texture view")
            // Same flow for the texture view, which is used whenever a surface-texture request is
            // held or the feature enables it by default.
            val textureView = LayoutInflater.from(this.cameraActivity).inflate(R.layout.layout_viewfinder_texture_view, containerView, false) as CameraPreviewTextureView
            textureView.addSurfaceTextureCallback(this.directOutputTextureViewCallback)
            this.directOutputTextureView = textureView

            // complete
            textureView
        }

        // set size
        this.updateOutputTargetSizeOperation.cancel()
        // Runs the size update now and drops any pending run of it, so the new view has its
        // preview size before being added. Index 0 then places the view at the bottom of the
        // container's drawing order, beneath the cover view.
        this.updateOutputTargetSize()

        // add view to window
        containerView.addView(outputView, 0)
    }


    /**
     * Destroy output target created before.
     */
    @AccessOnDependencyThread
    private fun destroyOutputTarget() {
        // check view
        val containerView = this.containerView ?: return

        // clear references
        val surfaceView = this.directOutputView
        val textureView = this.directOutputTextureView
        // Both references are cleared before the views are removed, so readiness callbacks from
        // the departing views fail their identity checks and are ignored.
        this.directOutputView = null
        this.directOutputTextureView = null
        this.updateOutputTargetSizeOperation.cancel()
        // Consumers lose the published surface immediately, before the views leave the container.
        this.setReadOnly(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, null)

        // remove views
        if (surfaceView != null) {
            Log.w(TAG, "destroyOutputTarget() - Remove $surfaceView later")
            containerView.removeView(surfaceView)
        }
        if (textureView != null) {
            Log.w(TAG, "destroyOutputTarget() - Remove $textureView later")
            containerView.removeView(textureView)
        }
        // A ready surface reports its destruction through the view callbacks, which clear
        // isOutputTargetDestroying and reschedule creation, so creation is cancelled until then.
        // If neither view had a ready surface, no such callback is expected and creation runs
        // right away.
        if (surfaceView?.isSurfaceReady == true || textureView?.isSurfaceTextureReady == true) {
            this.createOutputTargetOperation.cancel()
            this.isOutputTargetDestroying = true
        } else
            this.createOutputTargetOperation.invoke()
    }


    /**
     * Generate camera preview frame bitmap.
     *
     * @param camera Camera which provides the frame.
     * @param frame Copied preview frame bitmap.
     */
    @AccessOnWorkerThread
    private fun generateCameraPreviewFrameBitmap(camera: Camera, frame: Bitmap?) {
        // RGBA_8888 and RGB_565 frames arrive here already converted to a bitmap, or as null if
        // that conversion failed. A null result is still posted, so the waiting handles are
        // completed with null.
        var bitmap = if (frame != null) {
            this.cameraPreviewFrameMatrix.apply {
                reset()
                // Rotates by the difference between camera and window orientation, for example 90,
                // and then mirrors front-camera frames left to right.
                postRotate(camera.calculateOrientationDiff(this@ViewfinderImpl.windowRotation).toFloat())
                if (camera.lensFacing == CameraInfo.LensFacing.FRONT)
                    postScale(-1f, 1f)
            }
            // When neither rotation nor mirroring is needed, the frame bitmap is passed on
            // unchanged with no extra copy.
            if (!this.cameraPreviewFrameMatrix.isIdentity)
                Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, this.cameraPreviewFrameMatrix, false)
            else
                frame
        } else
            null
        // The result is posted back to the component's dispatcher, where
        // onCameraPreviewFrameBitmapGenerated completes all pending handles with it.
        this.dispatcher.post(bitmap, this::onCameraPreviewFrameBitmapGenerated)
    }


    /**
     * Generate camera preview frame bitmap.
     *
     * @param camera Camera which provides the frame.
     * @param frame YUV frame data.
     * @param width Width of frame.
     * @param height Height of frame.
     */
    @AccessOnWorkerThread
    private fun generateCameraPreviewFrameBitmap(camera: Camera, frame: ByteArray, width: Int, height: Int) {
        // get RenderScript
        val renderScript = this.cameraPreviewProcessingThread?.renderScript ?: return

        // get script
        val script = this.nv21ToRgbaScript ?: ScriptIntrinsicYuvToRGB.create(renderScript, Element.RGBA_8888(renderScript)).also {
            // The intrinsic converts YUV data into RGBA_8888 elements. It is created on first use
            // on this worker thread and kept until the resources are released.
            this.nv21ToRgbaScript = it
        }

        // get NV21 allocation
        val nv21Alloc = this.cameraPreviewFrameNV21Alloc.let {
            // Reused only if it holds exactly frame.size bytes. A 1920x1080 frame needs 3,110,400
            // bytes, so a resolution change forces a new allocation.
            if (it != null && it.bytesSize == frame.size) {
                if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
                    Log.t(TAG, "generateCameraPreviewFrameBitmap() - Use current NV21 allocation")
                it
            } else {
                if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue) {
                    if (it != null)
                        Log.t(TAG, "generateCameraPreviewFrameBitmap() - Recreate NV21 allocation")
                    else
                        Log.t(TAG, "generateCameraPreviewFrameBitmap() - Create NV21 allocation")
                }
                it?.destroy()
                Allocation.createSized(renderScript, Element.U8(renderScript), frame.size).also { newAlloc ->
                    this.cameraPreviewFrameNV21Alloc = newAlloc
                    // The script keeps its input binding, so setInput is needed only when the NV21
                    // allocation is replaced.
                    script.setInput(newAlloc)
                }
            }
        }

        // set NV21 data
        nv21Alloc.copyFrom(frame)

        // get RGBA allocation
        val rgbaAlloc = this.cameraPreviewFrameRgbaAlloc.let {
            val bitmap = this.cameraPreviewFrameBitmap
            // The RGBA allocation is created from cameraPreviewFrameBitmap. Both are therefore
            // reused together when the width and height still match, and recreated together
            // otherwise.
            if (it != null && bitmap != null && bitmap.width == width && bitmap.height == height) {
                if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
                    Log.t(TAG, "generateCameraPreviewFrameBitmap() - Use current RGBA allocation")
                it
            } else {
                if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
                    Log.t(TAG, "generateCameraPreviewFrameBitmap() - Create RGBA allocation")
                it?.destroy()
                this.cameraPreviewFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                Allocation.createFromBitmap(renderScript, this.cameraPreviewFrameBitmap).also { newAlloc ->
                    this.cameraPreviewFrameRgbaAlloc = newAlloc
                }
            }
        }

        // dump preview frame data
        if (FEATURE_DUMP_COPIED_CAMERA_PREVIEW_FRAME.isTrue) {
            // Debug dump of the raw frame bytes, named by local time and frame size. A write
            // failure is only logged and does not stop the conversion.
            val formatter = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            val timeStr = formatter.format(System.currentTimeMillis())
            val file = File("/sdcard/Viewfinder_${timeStr}_${width}_$height.yuv")
            try {
                Log.w(TAG, "generateCameraPreviewFrameBitmap() - dump yuv to file: ${file.absolutePath}")
                FileOutputStream(file).use { it.write(frame) }
            } catch (ex: Throwable) {
                Log.e(TAG, "generateCameraPreviewFrameBitmap()", ex)
            }
        }

        // convert NV21 to RGBA
        script.forEach(rgbaAlloc)

        // copy RGBA data into bitmap
        rgbaAlloc.copyTo(this.cameraPreviewFrameBitmap)

        // get bitmap
        var bitmap = this.cameraPreviewFrameBitmap?.let {
            // Same rotation and front-camera mirroring as the bitmap path.
            this.cameraPreviewFrameMatrix.apply {
                reset()
                postRotate(camera.calculateOrientationDiff(this@ViewfinderImpl.windowRotation).toFloat())
                if (camera.lensFacing == CameraInfo.LensFacing.FRONT)
                    postScale(-1f, 1f)
            }
            // Even without a transform a copy is returned, because the scratch bitmap is
            // overwritten by the next conversion while callers may still hold the result.
            if (!this.cameraPreviewFrameMatrix.isIdentity)
                Bitmap.createBitmap(it, 0, 0, width, height, this.cameraPreviewFrameMatrix, false)
            else
                it.copy(Bitmap.Config.ARGB_8888, false)
        }
        if (bitmap == null)
            Log.e(TAG, "generateCameraPreviewFrameBitmap() - No bitmap generated")
        this.dispatcher.post(bitmap, this::onCameraPreviewFrameBitmapGenerated)
    }


    /** Action to hide cover view. */
    private val hideCoverOperation = UniqueDispatcherOperation(this, this::hideCover)
    /** Called when direct output surface texture is created or destroyed. */
    private val directOutputTextureViewCallback = object : CameraPreviewTextureView.SurfaceTextureCallback() {
        // Fires once the old surface texture is gone. It clears the teardown flag and schedules
        // creation of the next target at SEND priority.
        override fun onSurfaceTextureDestroyed(view: CameraPreviewTextureView) {
            this@ViewfinderImpl.isOutputTargetDestroying = false
            this@ViewfinderImpl.createOutputTargetOperation.reschedule(DispatcherPriority.SEND)
        }

        // Events from a texture view that is no longer the current one are dropped.
        override fun onSurfaceTextureReadyStateChanged(view: CameraPreviewTextureView, surfaceTexture: SurfaceTexture?, isReady: Boolean) {
            if (view == this@ViewfinderImpl.directOutputTextureView)
                this@ViewfinderImpl.onDirectOutputSurfaceTextureReadyStateChanged(isReady)
        }
    }
    /** Called when direct output surface is created or destroyed. */
    private val directOutputViewCallback = object : CameraPreviewSurfaceView.SurfaceCallback() {
        // Surface-view counterpart of the texture teardown callback. Creation is retried only
        // after the old surface has been destroyed.
        override fun onSurfaceDestroyed(view: CameraPreviewSurfaceView, surfaceHolder: SurfaceHolder) {
            this@ViewfinderImpl.isOutputTargetDestroying = false
            this@ViewfinderImpl.createOutputTargetOperation.reschedule(DispatcherPriority.SEND)
        }

        // Readiness events from a surface view that is no longer current are ignored in the same
        // way.
        override fun onSurfaceReadyStateChanged(view: CameraPreviewSurfaceView, surfaceHolder: SurfaceHolder, isReady: Boolean) {
            if (view == this@ViewfinderImpl.directOutputView)
                this@ViewfinderImpl.onDirectOutputSurfaceReadyStateChanged(isReady)
        }
    }
    /** Action to create output target. */
    private val createOutputTargetOperation = UniqueDispatcherOperation(this, this::createOutputTarget)
    /** Action to destroy output target. */
    private val destroyOutputTargetOperation = UniqueDispatcherOperation(this, this::destroyOutputTarget)
    /** Called when camera preview output mode changed. */
    private val previewOutputModeChangedCallback = PropertyChangedCallback { _: PropertySource?, _, args: PropertyChangeEventArgs<PreviewOutputMode> -> this@ViewfinderImpl.setPreviewOutputMode(args.newValue) }
    /** Action to update size of output target. */
    private val updateOutputTargetSizeOperation = UniqueDispatcherOperation(this, this::updateOutputTargetSize)


    /**
     * [CameraActivityComponent] Builder.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LAUNCH, ViewfinderImpl::class) {

        // Override functions.
        override fun create(cameraActivity: CameraActivity): Component = ViewfinderImpl(cameraActivity)
    }


    /**
     * Called when camera preview frame bitmap has been generated.
     *
     * @param frame Generated preview frame bitmap.
     */
    @AccessOnDependencyThread
    private fun onCameraPreviewFrameBitmapGenerated(frame: Bitmap?) {
        // check state
        if (!this.isRunningOrInitializing)
            return
        // A capture cancelled while the worker was converting has already cleared the flag, so its
        // late bitmap is dropped.
        if (!this.isCapturingCameraPreview)
            return
        // Cleared before the callbacks run, so a callback that asks for another capture starts a
        // fresh frame copy instead of joining this finished one.
        this.isCapturingCameraPreview = false

        // log
        Log.v(TAG, "onCameraPreviewFrameBitmapGenerated()")
        if (FEATURE_PROFILE_CAMERA_PREVIEW_CAPTURING.isTrue)
            // Logs the time between the start checkpoint taken in captureCameraPreview and now.
            this.cameraPreviewCaptureEndPerfCheckPoint.check { logDuration(this@ViewfinderImpl.TAG, this@ViewfinderImpl.cameraPreviewCaptureStartPerfCheckPoint) }

        // complete all callbacks
        for (handle in this.cameraPreviewCaptureHandles.toTypedArray()) {
            if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
                Log.t(TAG, "onCameraPreviewFrameBitmapGenerated() - Complete $handle")
            // Each handle is removed and its timeout cancelled before its callback runs. A
            // callback that closes its own handle therefore finds it already gone. Every handle
            // receives the same bitmap instance.
            this.cameraPreviewCaptureHandles.remove(handle)
            handle.timeoutOperation.cancel()
            handle.callback(frame)
            handle.complete()
        }
    }


    /**
     * Called when camera preview frame copied from camera.
     *
     * @param camera Camera instance.
     * @param frame Copied preview frame.
     */
    @AccessOnDependencyThread
    private fun onCameraPreviewFrameCopied(camera: Camera, frame: Image?) {
        // check state
        if (!this.isRunningOrInitializing)
            return
        if (!this.isCapturingCameraPreview)
            // Copies that arrive after cancellation, or after the component stopped running, are
            // ignored.
            return

        // check frame
        if (frame == null) {
            // A failed copy completes every pending handle with null.
            Log.w(TAG, "onCameraPreviewFrameCopied() - Failed to copy preview frame")
            this.cancelCameraPreviewCaptures()
            return
        }

        // start processing thread
        Log.v(TAG, "onCameraPreviewFrameCopied()")
        // The worker thread starts with the first copied frame and keeps running until
        // deinitialize.
        if (!this.startCameraPreviewProcessingThread()) {
            Log.e(TAG, "onCameraPreviewFrameCopied() - Failed to start camera preview processing thread")
            this.cancelCameraPreviewCaptures()
            return
        }

        // check format
        when (frame.format) {
            // NV21 falls through to the byte-array conversion below. RGBA_8888 and RGB_565 are
            // turned into a bitmap here and only rotated on the worker. Any other format cancels
            // all captures.
            ImageFormat.NV21 -> {
            }
            PixelFormat.RGBA_8888, PixelFormat.RGB_565 -> {
                val bitmap = frame.tryConvertToBitmap()
                val frameCBHandle = this.cameraPreviewProcessingThread?.dispatcher?.post {
                    this.generateCameraPreviewFrameBitmap(camera, bitmap)
                }
                // A null or zero result from post counts as a failure to queue the work, and all
                // captures are cancelled.
                if (frameCBHandle == null || frameCBHandle == 0L) {
                    Log.e(TAG, "onCameraPreviewFrameCopied() - Failed to start generating camera preview frame bitmap")
                    this.cancelCameraPreviewCaptures()
                }
                return
            }
            else -> {
                Log.e(TAG, "onCameraPreviewFrameCopied() - Unsupported format: ${frame.format}")
                this.cancelCameraPreviewCaptures()
                return
            }
        }

        val image = frame
        val width = image.width
        val height = image.height
        // NV21 stores a full-size Y plane followed by interleaved chroma at a quarter of that
        // size, so it needs width*height*3/2 bytes; 1920x1080 gives 3,110,400.
        val frameSize = width * height * 3 / 2
        val convertedData = ByteArray(frameSize)
        // The whole NV21 frame is expected in the first plane's buffer. A shorter buffer cancels
        // all captures instead of letting get throw.
        val yPlane = (image.planes[0] as ImagePlane).buffer
        if (yPlane.remaining() < frameSize) {
            Log.w(TAG, "onCameraPreviewFrameCopied() - Unexpected remaining : ${yPlane.remaining()}, capacity : ${yPlane.capacity()}, size : ${width}x$height")
            this.cancelCameraPreviewCaptures()
            return
        }
        // Copies into an array owned by the worker task. The position is reset to 0 so later
        // readers of the buffer start from its beginning.
        yPlane.get(convertedData)
        yPlane.position(0)

        // Width and height travel with the copied bytes because the worker needs them to size the
        // RGBA bitmap.
        val frameCBHandle = this.cameraPreviewProcessingThread?.dispatcher?.post {
            this.generateCameraPreviewFrameBitmap(camera, convertedData, width, height)
        }

        if (frameCBHandle == null || frameCBHandle == 0L) {
            Log.e(TAG, "onCameraPreviewFrameCopied() - Failed to start generating camera preview frame bitmap")
            this.cancelCameraPreviewCaptures()
            return
        }
    }


    // Called when deinitializing.
    override fun onDeinitialize() {
        // cancel pending operations
        this.cancelCameraPreviewCaptures()

        // stop camera preview processing thread
        this.cameraPreviewProcessingThread?.let {
            // The release is queued before the shutdown, so RenderScript objects are destroyed on
            // the worker thread that uses them. The field is cleared at once.
            Log.w(TAG, "onDeinitialize() - Stop camera preview processing thread")
            it.dispatcher.post(this::releaseCameraPreviewFrameProcResources)
            it.dispatcher.shutdown(DispatcherPriority.DEFAULT)
            this.cameraPreviewProcessingThread = null
        }

        // call super
        super.onDeinitialize()
    }


    // Called when detaching from camera.
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // remove callback
        camera.removeCallback(Camera.PROP_PREVIEW_OUTPUT_MODE, this.previewOutputModeChangedCallback)

        // update property
        this.setReadOnly(Viewfinder.PROP_ORIENTATION_DIFF_FROM_CAMERA, null)

        // call super
        super.onDetachFromCamera(camera)
    }


    /**
     * Called when [directOutputView] gets ready or not.
     */
    @AccessOnDependencyThread
    internal fun onDirectOutputSurfaceReadyStateChanged(isReady: Boolean) {
        // ignore if we are pending to destroy output view
        if (this.destroyOutputTargetOperation.isScheduled) {
            // A teardown is scheduled, so the surface about to be removed is not published.
            Log.w(TAG, "onDirectOutputSurfaceReadyStateChanged() - Ignore because of pending output target destroying")
            return
        }

        // hide cover
        Log.w(TAG, "onDirectOutputSurfaceReadyStateChanged() - Ready : $isReady")
        // Any readiness change hides the cover, whether the surface became ready or not.
        this.hideCover()

        // update bounds
        if (isReady) {
            // The bounds are laid out and their property updated before the holder is published as
            // the output target.
            this.updateCameraPreviewOutputBounds()

            // update output target
            this.setReadOnly(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, this.directOutputView?.holder as Any)
        }
        else
            this.setReadOnly(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, null)
    }


    /**
     * Called when [directOutputTextureView] gets ready or not.
     */
    @AccessOnDependencyThread
    internal fun onDirectOutputSurfaceTextureReadyStateChanged(isReady: Boolean) {
        // ignore if we are pending to destroy output view
        if (this.destroyOutputTargetOperation.isScheduled) {
            // A teardown is scheduled, so the surface texture about to be removed is not
            // published.
            Log.w(TAG, "onDirectOutputSurfaceTextureReadyStateChanged() - Ignore because of pending output target destroying")
            return
        }

        // hide cover
        Log.w(TAG, "onDirectOutputSurfaceTextureReadyStateChanged() - Ready : $isReady")
        this.hideCover()

        // update bounds
        if (isReady) {
            // Same order as the surface path: the bounds first, then the surface texture as output
            // target.
            this.updateCameraPreviewOutputBounds()

            // update output target
            this.setReadOnly(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, this.directOutputTextureView?.surfaceTexture as Any)
        }
        else
            this.setReadOnly(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, null)
    }


    // Called when initializing.
    override fun onInitialize() {
        // call super
        super.onInitialize()

        // setup callbacks
        this.cameraActivity.addCallback(OnePlusCamera .PROP_CAMERA_PREVIEW_RESOLUTION) { _: PropertySource?, _, args: PropertyChangeEventArgs<Resolution> ->
            // post update
            if (args.oldValue.pixelCount != args.newValue.pixelCount || args.oldValue.aspectRatio != args.newValue.aspectRatio) {
                // Only a change in pixel count or aspect ratio invalidates the target, for example
                // 1920x1080 to 1280x720. The old target is unpublished and the size update is
                // scheduled at SEND priority.
                this.setReadOnly(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, null)
                this.updateOutputTargetSizeOperation.schedule(DispatcherPriority.SEND)
            }
        }
        // Retries creation after a configuration orientation change, which is one of the
        // conditions createOutputTarget waits for.
        this.cameraActivity.addCallback(BaseActivity.PROP_CONFIG_ORIENTATION) { _: PropertySource?, _, _ ->
            this.createOutputTargetOperation.schedule(DispatcherPriority.SEND)
        }
        this.cameraActivity.addCallback(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED) { _: PropertySource?, _, args: PropertyChangeEventArgs<Boolean> ->
            if (args.newValue) {
                val coverView = this.coverView
                if (coverView?.visibility == View.VISIBLE)
                    // reschedule restarts the delay, so the cover disappears 1000 ms after the
                    // latest preview-received event while it is still visible.
                    this.hideCoverOperation.reschedule(DELAY_HIDE_BACKGROUND)
            }
        }
        // A screen size change unpublishes the target, retries creation and refreshes the size,
        // but only while the app context is running.
        this.cameraActivity.addCallback(OnePlusCamera.PROP_SCREEN_SIZE) { _: PropertySource?, _, _ ->
            if (this.onePlusCamera.context.isRunning) {
                this.setReadOnly(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, null)
                this.createOutputTargetOperation.schedule(DispatcherPriority.SEND)
                this.updateOutputTargetSizeOperation.schedule()
            }
        }

        // create output target
        this.containerView = this.cameraActivity.findViewById(R.id.viewfinder_container) ?: throw RuntimeException("No viewfinder container")
        // The container is required and its absence throws. The cover is optional and may stay
        // null.
        this.coverView = this.containerView?.findViewById(R.id.viewfinder_cover)
        // Initial creation is scheduled and may still wait on the activity state or orientation
        // checks inside createOutputTarget.
        this.createOutputTargetOperation.schedule()
    }


    /**
     * Called when preview output mode has been changed.
     *
     * @param newMode New preview output mode.
     */
    @AccessOnDependencyThread
    private fun setPreviewOutputMode(newMode: PreviewOutputMode) {
        // check state
        if (this.previewOutputMode == newMode)
            return

        // change output target
        Log.w(TAG, "setPreviewOutputMode() - Change from ${this.previewOutputMode} to $newMode")
        this.previewOutputMode = newMode
        this.setReadOnly(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET, null)
        // The target is unpublished at once and destroyed at SEND priority. destroyOutputTarget
        // then recreates it either directly or after the surface-destroyed callback.
        this.destroyOutputTargetOperation.schedule(DispatcherPriority.SEND)
    }


    /**
     * Hide cover view of viewfinder.
     */
    @AccessOnDependencyThread
    private fun hideCover() {
        // check view
        val coverView = this.coverView ?: return

        // check state
        if (coverView.visibility != View.VISIBLE)
            return

        // hide background
        Log.v(TAG, "hideCover()")
        coverView.visibility = View.INVISIBLE
    }


    /**
     * Show cover view of viewfinder.
     */
    @AccessOnDependencyThread
    private fun showCover() = this.coverView?.let {
        // cancel pending hiding
        this.hideCoverOperation.cancel()

        // show background
        if (it.visibility != View.VISIBLE) {
            Log.v(TAG, "showCover()")
            it.visibility = View.VISIBLE
        }
    }


    // Called when activity state changed.
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        when (newState) {
            BaseActivity.State.STARTING -> {
                // Creation is delayed by the feature value, 250 ms by default, with a separate
                // feature for service mode. It runs at once at SEND priority only when the app is
                // launching outside service mode.
                val outputTargetDelay =
                    if (this.isServiceMode)
                        FEATURE_CREATE_OUTPUT_TARGET_DELAY_FOR_SERVICE_MODE.getLong(250L)
                    else if (!this.onePlusCamera.isLaunching)
                        FEATURE_CREATE_OUTPUT_TARGET_DELAY.getLong(250L)
                    else
                        0L
                if (outputTargetDelay > 0L) {
                    Log.d(TAG, "onActivityStateChanged() - Delay to create output target : $outputTargetDelay")
                    this.createOutputTargetOperation.reschedule(outputTargetDelay)
                } else {
                    this.createOutputTargetOperation.reschedule(DispatcherPriority.SEND)
                }
            }
            BaseActivity.State.RESUMING -> {
                // Coming back from pause or a new intent, the old target is torn down behind the
                // visible cover and creation is rescheduled.
                if (prevState == BaseActivity.State.PAUSED || prevState == BaseActivity.State.NEW_INTENT) {
                    this.showCover()
                    this.destroyOutputTargetOperation.invoke()
                    this.createOutputTargetOperation.reschedule(DispatcherPriority.SEND)
                }
            }
            // Drops a pending creation so that it cannot run while the activity is paused.
            BaseActivity.State.PAUSED -> this.createOutputTargetOperation.cancel()
            BaseActivity.State.STOPPED -> {
                // A stopped activity keeps no output target, and the cover stays shown until a new
                // surface becomes ready.
                this.showCover()
                this.destroyOutputTargetOperation.invoke()
            }
            else -> {}
        }
    }


    // Called when attaching to camera.
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        super.onAttachToCamera(camera)

        // get initial preview output mode
        if (this.isFirstCameraAttaching) {
            this.isFirstCameraAttaching = false
            // Records the first camera's mode, so the setPreviewOutputMode call below does nothing
            // and the freshly created target is not rebuilt. Later cameras with a different mode
            // trigger a rebuild.
            this.previewOutputMode = camera.previewOutputMode
        }

        // setup callback
        camera.addCallback(Camera.PROP_PREVIEW_OUTPUT_MODE, this.previewOutputModeChangedCallback)

        // setup preview output mode
        this.setPreviewOutputMode(camera.previewOutputMode)

        // update property
        this.setReadOnly(Viewfinder.PROP_ORIENTATION_DIFF_FROM_CAMERA, camera.calculateOrientationDiff(this.cameraActivity[OnePlusCamera.PROP_WINDOW_ROTATION]))

        // complete
        return true
    }


    /**
     * Prepare callback to be notified when rotation changed, none is needed here.
     */
    override fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? = null


    /**
     * Release resources for processing camera preview frame.
     */
    @AccessOnWorkerThread
    private fun releaseCameraPreviewFrameProcResources() {
        // Drops the scratch bitmap and destroys the allocations and the script on the worker
        // thread. Each field is reset to null through let, so a second call finds nothing to
        // destroy.
        this.cameraPreviewFrameBitmap = null
        this.cameraPreviewFrameRgbaAlloc = this.cameraPreviewFrameRgbaAlloc?.let {
            if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
                Log.t(TAG, "releaseCameraPreviewFrameProcResources() - Release camera preview frame RGBA allocation")
            it.destroy()
            null
        }
        this.cameraPreviewFrameNV21Alloc = this.cameraPreviewFrameNV21Alloc?.let {
            if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
                Log.t(TAG, "releaseCameraPreviewFrameProcResources() - Release camera preview frame NV21 allocation")
            it.destroy()
            null
        }
        this.nv21ToRgbaScript = this.nv21ToRgbaScript?.let {
            if (FEATURE_TRACE_CAMERA_PREVIEW_CAPTURE.isTrue)
                Log.t(TAG, "releaseCameraPreviewFrameProcResources() - Release camera preview frame NV21->RGBA script")
            it.destroy()
            null
        }
        this.cameraPreviewProcessingThread?.destroyRenderScript()
    }


    /**
     * Start thread for processing camera preview frame.
     *
     * @return True if thread is running.
     */
    @AccessOnDependencyThread
    private fun startCameraPreviewProcessingThread(): Boolean {
        // check state
        if (!this.isRunningOrInitializing)
            return false
        // An existing thread is reused, so one thread serves all captures until deinitialize.
        if (this.cameraPreviewProcessingThread != null)
            return true

        // start thread
        Log.w(TAG, "startCameraPreviewProcessingThread()")
        // Built with the application context. The thread provides the RenderScript context and
        // dispatcher that the conversion methods use.
        val thread = RenderScriptHandlerThread(CameraApp.current(), "Camera preview processing")
        thread.start()
        this.cameraPreviewProcessingThread = thread
        return true
    }


    /**
     * Set bounds of camera preview output.
     */
    @AccessOnDependencyThread
    private fun updateCameraPreviewOutputBounds() {
        // check output view
        val isOutputViewReady = this.directOutputView?.isSurfaceReady ?: this.directOutputTextureView?.isSurfaceTextureReady
        // Null means there is no output view. When a surface view exists, its readiness takes
        // precedence over the texture view.
        if (isOutputViewReady == null) {
            Log.e(TAG, "updateCameraPreviewOutputBounds() - No output view")
            return
        }
        if (!isOutputViewReady)
            return

        // get preview size
        val previewSize = this.cameraActivity[OnePlusCamera.PROP_CAMERA_PREVIEW_RESOLUTION]
        if (!previewSize.isValid)
            return
        Log.d(TAG, "updateCameraPreviewOutputBounds()")

        // get screen size
        val screenSize = this.screenSize

        // get capture bar size
        val captureBarSize = this.obtainStyledDimensionPixels(R.attr.captureBarSize)

        // calculate bounds
        val orientation = Rotation.fromScreenOrientation(this.cameraActivity.requestedOrientation)
        // In landscape the preview's width and height are used as they are. In other orientations
        // they are swapped, so a 1920x1080 preview is fitted as 1080x1920 into the screen
        // rectangle.
        val outputBounds = when (orientation) {
            Rotation.LANDSCAPE, Rotation.INVERSE_LANDSCAPE ->
                SizeUtils.getRatioStretchedBounds(previewSize.width, previewSize.height, Rect(0, 0, screenSize.width, screenSize.height), false)
            else ->
                SizeUtils.getRatioStretchedBounds(previewSize.height, previewSize.width, Rect(0, 0, screenSize.width, screenSize.height), false)
        }
        when (orientation) {
            Rotation.LANDSCAPE -> {
                // Landscape pushes the bounds against the capture bar on the right. With screen
                // width 2340, bar 200 and bounds width 1440, left becomes 700. A negative left is
                // clamped to 0.
                outputBounds.offsetTo(screenSize.width - captureBarSize - outputBounds.width(), outputBounds.top)
                if (outputBounds.left < 0)
                    outputBounds.offsetTo(0, outputBounds.top)
            }
            Rotation.INVERSE_LANDSCAPE -> {
                // Inverse landscape puts the bar on the left, so the bounds start at the bar's
                // width and are pulled back if their right edge leaves the screen.
                outputBounds.offsetTo(captureBarSize, outputBounds.top)
                if (outputBounds.right > screenSize.width)
                    outputBounds.offsetTo(screenSize.width - outputBounds.width(), outputBounds.top)
            }
            else -> {
                // Video centers the bounds vertically: screen height 2340 and bounds height 1920
                // give top 210. Otherwise the bounds sit just above the capture bar, for example
                // 2340 - 300 - 1440 = 600, clamped at 0.
                if (this.mediaType == MediaType.VIDEO) {
                    outputBounds.offsetTo(outputBounds.left, ((screenSize.height - outputBounds.height()) / 2))
                } else {
                    outputBounds.offsetTo(outputBounds.left, screenSize.height - captureBarSize - outputBounds.height())
                    if (outputBounds.top < 0)
                        outputBounds.offsetTo(outputBounds.left, 0)
                }
            }
        }

        // update size of preview view
        this.directOutputView?.let {
            // Surface views are positioned through their size and margins. If the layout params
            // are not margin params, the let yields null, the texture-view branch runs next, and
            // without a texture view the method logs and returns without updating the bounds
            // property.
            it.layoutParams.let { layoutParams ->
                if (layoutParams is ViewGroup.MarginLayoutParams) {
                    layoutParams.width = outputBounds.width()
                    layoutParams.height = outputBounds.height()
                    layoutParams.leftMargin = outputBounds.left
                    layoutParams.topMargin = outputBounds.top
                    it.requestLayout()
                }
                else
                    null
            }
        } ?: this.directOutputTextureView?.let {
            // The texture view is placed through its transform: scale by the bounds-to-screen
            // ratios, then translate to the bounds' corner. Bounds 1080x1440 at top 600 on a
            // 1080x2340 screen give a scale of 1 by about 0.615 and an offset of 600.
            val matrix = Matrix()
            matrix.preTranslate(outputBounds.left.toFloat(), outputBounds.top.toFloat())
            matrix.preScale(outputBounds.width() / screenSize.width.toFloat(), outputBounds.height() / screenSize.height.toFloat())
            it.setTransform(matrix)
        } ?: run {
            Log.e(TAG, "updateCameraPreviewOutputBounds() - No output view")
            return
        }

        // update property
        this.setReadOnly(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS, RectF(outputBounds))
    }


    /**
     * Update size of output target.
     */
    private fun updateOutputTargetSize() {
        // check camera
        val camera = this.camera ?: return

        // check preview size
        val previewSize = this.cameraActivity[OnePlusCamera.PROP_CAMERA_PREVIEW_RESOLUTION]
        if (!previewSize.isValid)
            return
        Log.d(TAG, "updateOutputTargetSize()")

        // check output mode
        val orientation = Rotation.fromScreenOrientation(this.cameraActivity.requestedOrientation)
        // OPENGL mode swaps the size when device and sensor orientations differ by 90 or 270
        // degrees. Device 0 and sensor 90 give -90, which is not a multiple of 180, so 1920x1080
        // becomes 1080x1920. Other modes use the preview size as it is.
        val outputSize = if (camera.previewOutputMode == PreviewOutputMode.OPENGL) {
            val orientationDiff = orientation.deviceOrientation - camera.sensorOrientation
            if (orientationDiff % 180 != 0)
                Size(previewSize.height, previewSize.width)
            else
                previewSize.size
        }
        else
            previewSize.size

        // set preview size
        (this.directOutputView?.apply {
            // set preview size of output view
            if (this.setPreviewSize(outputSize.width, outputSize.height) == OperationResult.NONE && this.isSurfaceReady) {
                // When setPreviewSize reports no change on a ready surface, no surface callback
                // will follow. Readiness is therefore replayed to refresh the bounds and republish
                // the target that the resolution and screen-size callbacks had cleared.
                this@ViewfinderImpl.dispatcher.post(DispatcherPriority.SEND) {
                    // surface will not change, update output target directly
                    if (this == this@ViewfinderImpl.directOutputView) {
                        Log.v(TAG, "updateOutputTargetSize() - Output size : $outputSize")
                        this@ViewfinderImpl.onDirectOutputSurfaceReadyStateChanged(this.isSurfaceReady)
                    }
                }
            }
        } ?: this.directOutputTextureView?.apply {
            // set preview size of output view
            if (this.setPreviewSize(outputSize.width, outputSize.height) == OperationResult.NONE && this.isSurfaceTextureReady) {
                // Same replay for the texture view, skipped if that view was replaced before the
                // posted action runs.
                this@ViewfinderImpl.dispatcher.post(DispatcherPriority.SEND) {
                    // surface texture will not change, update output target directly
                    if (this == this@ViewfinderImpl.directOutputTextureView) {
                        Log.v(TAG, "updateOutputTargetSize() - Output size : $outputSize")
                        this@ViewfinderImpl.onDirectOutputSurfaceTextureReadyStateChanged(this.isSurfaceTextureReady)
                    }
                }
            }
        }) ?: run {
            Log.e(TAG, "updateOutputTargetSize() - No output view")
        }
    }


    /**
     * Release request of surface texture output.
     *
     * @param handle Handle returned by [requestSurfaceTextureOutput].
     */
    @AccessOnDependencyThread
    private fun releaseSurfaceTextureOutputRequest(handle: Handle) {
        this.verifyAccess()
        // Unknown or already released handles are ignored. Only releasing the last request can
        // switch back to a surface view.
        if (!this.surfaceTextureOutputRequestHandles.remove(handle))
            return
        if (this.surfaceTextureOutputRequestHandles.isNotEmpty())
            return
        // With texture output as the default there is nothing to switch back to.
        if (FEATURE_USE_SURFACE_TEXTURE_OUTPUT_BY_DEFAULT.isTrue)
            return
        // No rebuild happens while the preview is active, and the texture view stays in place.
        if (this.cameraActivity.isCameraPreviewActive) {
            Log.w(TAG, "releaseSurfaceTextureOutputRequest() - Camera preview is active, change output target later")
            return
        }
        Log.w(TAG, "releaseSurfaceTextureOutputRequest() - Change output target")
        this.destroyOutputTargetOperation.invoke()
    }


    /**
     * Request using surface texture as output target.
     */
    @AccessOnDependencyThread
    override fun requestSurfaceTextureOutput(flags: Int): Handle {
        this.verifyAccess()
        if (!this.isRunningOrInitializing)
            return Handle.INVALID
        // Requests are refused while the preview is active, because granting one may rebuild the
        // output target.
        if (this.cameraActivity.isCameraPreviewActive) {
            Log.e(TAG, "requestSurfaceTextureOutput() - Camera preview is active")
            return Handle.INVALID
        }
        // Closing the returned handle calls releaseSurfaceTextureOutputRequest with it.
        return SimpleHandle("SurfaceTextureOutput", this::releaseSurfaceTextureOutputRequest).also {
            this.surfaceTextureOutputRequestHandles.add(it)
            // Only the first outstanding request rebuilds the target as a texture view; later
            // requests find it already there.
            if (this.surfaceTextureOutputRequestHandles.size == 1 && FEATURE_USE_SURFACE_TEXTURE_OUTPUT_BY_DEFAULT.isFalse) {
                Log.w(TAG, "requestSurfaceTextureOutput() - Recreate output target")
                this.destroyOutputTargetOperation.invoke()
            }
        }
    }


    /**
     * Converts a screen point into normalized 0..1 preview coordinates using the output bounds and
     * the orientation difference from the camera. It returns false when that difference is unknown
     * or, when requested, the point lies outside the bounds.
     */
    @AccessOnDependencyThread
    override fun pointToPreview(screenX: Float, screenY: Float, needBoundsCheck: Boolean, result: PointF): Boolean {
        this.verifyAccess()
        val outputBounds = this.cameraPreviewOutputBounds
        if (needBoundsCheck && !outputBounds.contains(screenX, screenY)) {
            return false
        }
        val orientation = this[Viewfinder.PROP_ORIENTATION_DIFF_FROM_CAMERA]
        if (orientation != null) {
            // The screen point is normalized to the output bounds and centred, so bx and by fall
            // in -0.5..0.5 inside the bounds. It is then rotated back by the orientation
            // difference and shifted back to 0..1.
            val bx = ((screenX - outputBounds.left) / outputBounds.width()) - 0.5f
            val by = ((screenY - outputBounds.top) / outputBounds.height()) - 0.5f
            var x = (bx * com.ixlalor.math.Math.cos(orientation) + by * com.ixlalor.math.Math.sin(orientation)).toFloat() + 0.5f
            var y = (by * com.ixlalor.math.Math.cos(orientation) - bx * com.ixlalor.math.Math.sin(orientation)).toFloat() + 0.5f
            val camera = this.camera
            // Front cameras flip y when the difference is 90 or 270 and flip x otherwise.
            // pointFromPreview applies the same flip before rotating.
            if (camera != null && camera.isFrontCamera) {
                when {
                    orientation == 90 || orientation == 270 -> {
                        y = 1 - y
                    }
                    else -> {
                        x = 1 - x
                    }
                }
            }
            result.set(x, y)
            return true
        }
        return false
    }


    /**
     * Inverse of pointToPreview: maps normalized preview coordinates to a rounded screen pixel
     * inside the output bounds. It returns false for NaN input, for an unknown orientation or
     * camera, and for a difference that is not a multiple of 90.
     */
    @AccessOnDependencyThread
    override fun pointFromPreview(previewX: Float, previewY: Float, needBoundsCheck: Boolean, result: Point): Boolean {
        this.verifyAccess()

        // check position
        if (previewX.isNaN() || previewY.isNaN())
            return false
        if (needBoundsCheck) {
            // The bounds check accepts the closed range 0..1 on both axes.
            if (previewX < 0 || previewX > 1 || previewY < 0 || previewY > 1)
                return false
        }

        // check orientation
        val orientation = this.get(Viewfinder.PROP_ORIENTATION_DIFF_FROM_CAMERA) ?: return false
        val camera = this.camera ?: return false

        // flip X or Y
        var x = previewX
        var y = previewY
        // The front-camera flip is applied before the rotation, the reverse of the order used in
        // pointToPreview.
        if (camera.isFrontCamera) {
            when {
                orientation == 90 || orientation == 270 -> {
                    y = 1 - y
                }
                else -> {
                    x = 1 - x
                }
            }
        }

        // rotate to match preview rotation
        when (orientation) {
            0 -> {}
            // Worked example with a back camera at 90: preview (0.2, 0.3) becomes (0.7, 0.2). Only
            // 0, 90, 180 and 270 are accepted.
            90 -> {
                val tmp = x;
                x = 1 - y;
                y = tmp;
            }
            180 -> {
                x = 1 - x;
                y = 1 - y;
            }
            270 -> {
                val tmp = x;
                x = y;
                y = 1 - tmp;
            }
            else -> {
                return false
            }
        }

        // map position to bounds
        val outputBounds = this.cameraPreviewOutputBounds
        // Continuing that example, bounds with left 0, top 100 and size 1080x1440 give screen
        // pixel (756, 388).
        result.x = (outputBounds.left + (x * outputBounds.width())).roundToInt()
        result.y = (outputBounds.top + (y * outputBounds.height())).roundToInt()

        // complete
        return true
    }
}
