/*
 * Adds object tracking to a back, multi-lens Camera2 device. The GL preview filter reads each
 * frame's RGBA pixels into one reusable buffer, queues the frame, and schedules a unique operation
 * on the image handler thread. That thread takes the newest frame, runs the native ObjectTracker,
 * and turns the result into normalized ROIs and AF metering rectangles. It then posts the object
 * list to the dispatcher and asks the core to resend the preview request. The capture and preview
 * request hooks write those AF regions and a tracking-mode key. The shared targetCoordinate drives
 * the state: (-2,-2) is idle, (-3,-3) asks for a reset, non-negative values are a new tap, and
 * (-1,-1) means the tap was consumed and tracking continues.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.Rect
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.params.MeteringRectangle
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.activeSensorSize
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isTracking
import com.ixlalor.camera.next.hardware.targetCoordinate
import com.ixlalor.camera.next.hardware.toMeteringRectangles
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.media.AnonymousNativeImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.quicksnapshotlib.ObjectTracker
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.toByteArray
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class ASObjectTrackingCameraImpl private constructor(camera:Camera2) : OPSimpleFeatureCamera ( camera, "Object Tracking"), CaptureHandler, ObjectTrackingCamera, PreviewCaptureHandler, GLPreviewFilter {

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

    // region - Builder
    class Builder : AbstractCameraInterfaceBuilder<ASObjectTrackingCameraImpl>(ASObjectTrackingCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.NORMAL) {
        /**
         * An instance is created only for Camera2 back cameras whose lens type is MULTIPLE. For
         * any other camera the builder returns null, so the camera gets no object-tracking
         * interface.
         */
        override fun build(camera: Camera): ASObjectTrackingCameraImpl? =
            if ( camera is Camera2 && camera.isBackCamera && camera.lensType == CameraInfo.LensType.MULTIPLE)
                ASObjectTrackingCameraImpl(camera)
            else
                null
    }
    // endregion

    companion object {
        private val FEATURE_HUMAN_FACE_MODE = Feature.create("ObjectTracking.HumanFaceMode")
        private val FEATURE_TOUCH_RECT_SIZE = Feature.create("ObjectTracking.TouchRectSize")
        /**
         * This is a zero-sized metering rectangle, used as the cleared value of afRegions by
         * resetStates.
         */
        private val EMPTY_AF_METERING_RECT = MeteringRectangle(0, 0, 0, 0, 0)
        private val EMPTY_AF_REGIONS = arrayOf(EMPTY_AF_METERING_RECT)
        /**
         * This vendor capture-request key carries the tracking mode as 0, 1 or 2. It is resolved
         * once for the class and is declared nullable.
         */
        private val KEY_IS_QS_TRACKING: android.hardware.camera2.CaptureRequest.Key<Int>? = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "isQSTracking", Int::class.javaObjectType)
        /**
         * The lock lives in the companion object, so it is shared by every instance. It serializes
         * frame processing in handlePreviewFrame with the reset in onStopPreviewFilter.
         */
        private val SYNC_PROCESS_PREVIEW_FRAME = Any()

        /**
         * The QuickSnapshot native library is loaded the first time the companion object is
         * initialized.
         */
        init {
            System.loadLibrary("QuickSnapshot")
        }
    }

    /**
     * This rectangle holds the full preview filter size, set in onStartPreviewFilter. Each tracked
     * pixel rectangle is normalized against it.
     */
    private val afRefRect = Rect()
    /**
     * afRegions is written on the image handler thread and read when requests are built. It is
     * replaced wholesale rather than mutated.
     */
    private var afRegions: Array<MeteringRectangle> = EMPTY_AF_REGIONS
    /**
     * This list is reused across frames and cleared under SYNC_PROCESS_PREVIEW_FRAME before each
     * tracking pass.
     */
    private val afRoiList = ArrayList<NormalizedROI>()
    private val debugDir = File(context.getExternalFilesDir(null), "OnePlusVideoObjectTracking")
    private val faceCamera: FaceDetectionCamera? by lazy { this.asInterface<FaceDetectionCamera>() }
    private var frameSaveExecutor: Executor? = null
    private val objectTracker: ObjectTracker by lazy { ObjectTracker() }
    /**
     * This records whether the last tap hit a face. It selects value 2 rather than 1 for
     * KEY_IS_QS_TRACKING.
     */
    private var objectType = ObjectTracker.ObjectType.NORMAL
    private var previewFilterHandle: Handle? = null
    /**
     * The filter thread adds frames to this deque and the image handler thread drains it, so it is
     * a concurrent deque.
     */
    private val previewFrameQueue: ConcurrentLinkedDeque<Image> by lazy { ConcurrentLinkedDeque<Image>() }
    /**
     * The buffer holds width*height*4 bytes (RGBA). It is null before onStartPreviewFilter and
     * after onStopPreviewFilter.
     */
    private var reusablePreviewFrameBuffer: ByteBuffer? = null
    private var zoomCamera: ZoomCamera? = null

    // Operations
    private val handlePreviewFrameOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(core.imageHandlerThread,this::handlePreviewFrame)
    private val resetObjectsOperation: UniqueDispatcherOperation = UniqueDispatcherOperation(dispatcher,{setReadOnly(ObjectTrackingCamera.PROP_OBJECTS, emptyList())})

    /**
     * The ROI is clamped to the frame, then shrunk about its centre so its area becomes roughly
     * shrinkRatio of the original. Each side scales by sqrt(ratio). For example, 200x100 at 0.5
     * insets 29 px left and right and 14 px top and bottom, giving 142x72. Ratios outside 0..1
     * only clamp.
     */
    private fun adjustRoiBounds(roi: Rect, maxWidth: Int, maxHeight: Int, shrinkRatio: Float) {
        if (roi.left < 0) roi.left = 0
        if (roi.top < 0) roi.top = 0
        if (roi.right > maxWidth) roi.right = maxWidth
        if (roi.bottom > maxHeight) roi.bottom = maxHeight
        if (shrinkRatio in 0.0F..1.0F) {
            val w = (roi.width().toFloat() * (1.0f - Math.sqrt(shrinkRatio.toDouble()).toFloat())) / 2.0f
            val h = (roi.height().toFloat() * (1.0f - Math.sqrt(shrinkRatio.toDouble()).toFloat())) / 2.0f
            roi.left += w.toInt()
            roi.top += h.toInt()
            roi.right -= w.toInt()
            roi.bottom -= h.toInt()
        }
    }

    private fun dumpDebugInfo(data: ByteArray, fileName: String) {
        try {
            // A two-thread pool is created lazily on the first dump and reused afterwards.
            val executor = this.frameSaveExecutor ?: Executors.newFixedThreadPool(2).apply {
                frameSaveExecutor = this
            }
            executor.execute {
                val dir = debugDir
                // The debug directory is created on demand inside the background task.
                if ((dir.exists() && dir.isDirectory) || dir.mkdirs()) {
                    val file = File(dir, fileName)
                    FileOutputStream(file).use { fos -> fos.write(data) }
                }
                else
                    Log.e(TAG, "dumpDebugInfo() - Fail to create debug directory")
            }
        } catch (ex: Throwable) {
            Log.e(TAG, "dumpDebugInfo() - Fail to dump debug info: ", ex)
        }
    }

    /**
     * Only the newest queued frame is tracked. The finally block releases it and every older frame
     * still queued, so a backlog never builds up.
     */
    private fun handlePreviewFrame() {
        // check frame queue
        if (previewFrameQueue.isEmpty())
            return
        var frame: Image? = null

        try {
            frame = previewFrameQueue.removeLast()
            val width = frame.width
            val height = frame.height

            // initialize object tracker
            if (!this.objectTracker.init(width, height, ObjectTrackingCamera.FEATURE_SMOOTH_RESULT.getBoolean(), ObjectTrackingCamera.FEATURE_WITH_BIAS.getBoolean()))
                throw IllegalStateException("Object tracker is unavailable")

            // handle frame
            synchronized(SYNC_PROCESS_PREVIEW_FRAME) {
                afRoiList.clear()
                val objectRois = ArrayList<NormalizedROI>()
                handleByTracking(frame.planes[0].buffer.toByteArray(), width, height, objectRois, afRoiList)
                // A null zoom becomes 1.0, and any zoom below 1 is raised to 1.0 (for example 0.6
                // → 1.0) before the ROIs are mapped to sensor coordinates.
                val zoom = this.zoomCamera?.zoom?.let{ if (it < 1) 1.0F else it } ?: 1.0F
                afRegions = afRoiList.toMeteringRectangles(this.activeSensorSize, zoom)
                // Properties are set and the preview request resent on the dispatcher thread,
                // after afRegions is already assigned.
                dispatcher.post {
                    setReadOnly(ObjectTrackingCamera.PROP_OBJECTS, objectRois)
                    core.requestSendPreviewRequest(this)
                }

                // dump debug info
                if (ObjectTrackingCamera.FEATURE_DUMP_FRAME.isTrue)
                    dumpDebugInfo(frame.planes[0].buffer.toByteArray(), "IMAG_${System.currentTimeMillis()}_${width}x${height}.nv21")
            }
        } catch (ex: Exception) {
            Log.e(TAG, "handlePreviewFrame() - Fail to handle preview frame: ", ex)
        } finally {
            frame?.release()
            while (!previewFrameQueue.isEmpty())
                previewFrameQueue.removeFirst()?.release()
        }
    }

    /**
     * The buffer holds 4 bytes per pixel, as read by onFilterPreview. Results are appended to
     * objectRois, for UI objects, and afRois, for metering.
     */
    private fun handleByTracking(rgbaData: ByteArray, width: Int, height: Int, objectRois: MutableList<NormalizedROI>, afRois: MutableList<NormalizedROI>) {
        val targetCoordinate = this.targetCoordinate
        val x = targetCoordinate.x
        val y = targetCoordinate.y
        // (-2, -2): no target to track, (-3, -3): tracking reset requested
        if (x == -2.0f && y == -2.0f)
            return
        if (x == -3.0f && y == -3.0f) {
            resetObject()
            return
        }
        // A new tap is given in normalized coordinates. For example, (0.25, 0.5) on 1920x1080
        // gives pixel (480, 540). Setting the target to (-1,-1) consumes the tap, so later frames
        // skip selection and only track.
        if (x >= 0.0f && y >= 0.0f) {
            objectRois.add(NormalizedROI(x, y, x, y))
           val targetX = (width * x).toInt()
            val targetY = (height * y).toInt()
            targetCoordinate.set(-1.0F, -1.0F)
            val humanFaces = faceCamera?.run {
                get(FaceDetectionCamera.PROP_FACES)
            }?: emptyList()
            // A face counts as tapped when the normalized tap lies strictly inside its bounds.
            var isFaceTapped = humanFaces.any { it.bounds.left < x && x < it.bounds.right && it.bounds.top < y && y < it.bounds.bottom }
            // In mode 1 the tracker always selects the tap point, and a face counts as tapped
            // whenever any face is detected. Otherwise a missed face selects a square of
            // FEATURE_TOUCH_RECT_SIZE around the tap. For example, size 200 at (480, 540) gives
            // 380..580 by 440..640.
            when (FEATURE_HUMAN_FACE_MODE.getInt()) {
                1 -> {
                    objectTracker.select(targetX, targetY, targetX, targetY)
                    isFaceTapped = humanFaces.isNotEmpty()
                }
                else -> if (isFaceTapped) {
                    objectTracker.select(targetX, targetY, targetX, targetY)
                } else {
                    val halfTouchRectSize = FEATURE_TOUCH_RECT_SIZE.getInt() / 2
                    objectTracker.select(targetX - halfTouchRectSize, targetY - halfTouchRectSize, targetX + halfTouchRectSize, targetY + halfTouchRectSize)
                }
            }
            val isFaceDetectionEnabled = this.faceCamera?.run {
                isEnabled
            }?:false
            // The tracker gets NORMAL only when face detection is on and the tap missed faces.
            // objectType depends on the face tap alone.
            objectTracker.setObjectType(if (isFaceDetectionEnabled && !isFaceTapped) ObjectTracker.ObjectType.NORMAL else ObjectTracker.ObjectType.WITH_HUMAN)
            objectType = if (isFaceTapped) ObjectTracker.ObjectType.WITH_HUMAN else ObjectTracker.ObjectType.NORMAL
        }

        // normal tracking
        val objectRect = Rect(-1, -1, -1, -1)
        objectTracker.track(rgbaData, objectRect, onePlusCamera[OnePlusCamera.PROP_ROTATION], ObjectTrackingCamera.FEATURE_DUMP_DEBUG_LOG.isTrue)
        when {
            !objectRect.isEmpty -> {
                val zoomRect = afRefRect
                // The tracked rect is cut to half its area, centred, before it is normalized
                // against afRefRect.
                adjustRoiBounds(objectRect, width, height, 0.5f)
                NormalizedROI(zoomRect, objectRect).let {
                    objectRois.add(it)
                    afRois.add(it)
                }
                dispatcher.post {
                    setReadOnly(ObjectTrackingCamera.PROP_IS_TRACKING, true)
                }
            }
            // object lost
            objectRect.left == -2 || objectRect.top == -2 || objectRect.right == -2 || objectRect.bottom == -2 -> resetObject()
        }
    }

    @AccessOnDependencyThread
    override fun onDisabling() {
        // The preview filter handle is closed before base disabling, so no more frames reach
        // onFilterPreview.
        previewFilterHandle.close()
        super.onDisabling()
    }

    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // If face detection is already enabled, the handle returned by its enable() is added to
        // enablingResources.
        if (faceCamera?.run { isEnabled } == true)
            enablingResources += faceCamera?.run { enable() }
        // The zoom interface is looked up on each enable and read by handlePreviewFrame.
        zoomCamera = this.asInterface()
        previewFilterHandle = core.requestPreviewFilter(this)
        return super.onEnabling()
    }

    /**
     * Frames are skipped while disabled or idle at (-2,-2). FAILED is returned when no buffer
     * exists, that is before start or after stop.
     */
    @AccessOnWorkerThread
    override fun onFilterPreview(input: com.ixlalor.gl.Texture2D, output: com.ixlalor.gl.Texture2D): OperationResult {
        if (this.isDisabled)
            return OperationResult.NONE
        if (this.targetCoordinate.x == -2.0f && this.targetCoordinate.y == -2.0f)
            return OperationResult.NONE
        val buffer = this.reusablePreviewFrameBuffer ?: return OperationResult.FAILED
        val width = input.width
        val height = input.height
        try {
            // The buffer is rewound so readPixels writes from the start of the reused buffer.
            buffer.rewind()
            if (input.readPixels(buffer)) {
                // Every queued image wraps the same backing array, so its pixels are whatever
                // readPixels wrote last.
                previewFrameQueue.add(AnonymousNativeImage(1, width, height, System.currentTimeMillis(), buffer.array()))
                handlePreviewFrameOperation.schedule()
            } else
                return OperationResult.FAILED
        } catch (ex: Exception) {
            Log.e(TAG, "onFilterPreview() - Fail to handle filter preview: ", ex)
        }
        return OperationResult.NONE
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (this.isDisabled)
            return OperationResult.NONE
        if (this.isTracking) {
            captureRequestBuilder[android.hardware.camera2.CaptureRequest.CONTROL_AF_REGIONS] = afRegions
        }
        // 0: not tracking, 1: tracking object, 2: tracking human
        captureRequestBuilder[KEY_IS_QS_TRACKING] = if (!this.isTracking) 0 else if (objectType == ObjectTracker.ObjectType.WITH_HUMAN) 2 else 1
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        if (this.isDisabled)
            return OperationResult.NONE
        if (this.isTracking) {
            captureRequestBuilder[android.hardware.camera2.CaptureRequest.CONTROL_AF_REGIONS] = afRegions
        }
        captureRequestBuilder[KEY_IS_QS_TRACKING] = if (!this.isTracking) 0 else if (objectType == ObjectTracker.ObjectType.WITH_HUMAN) 2 else 1
        return OperationResult.SUCCEEDED
    }

    @AccessOnWorkerThread
    override fun onStartPreviewFilter(previewParams: Camera.PreviewParams, width: Int, height: Int): OperationResult {
        // For example, 1920x1080 needs 8,294,400 bytes. The buffer is reallocated only when that
        // size changes.
        val bufferSize = width * height * 4
        this.reusablePreviewFrameBuffer?.let {
            if (bufferSize != it.capacity())
                this.reusablePreviewFrameBuffer = ByteBuffer.allocate(bufferSize)
        } ?: run {
            this.reusablePreviewFrameBuffer = ByteBuffer.allocate(bufferSize)
        }
        this.afRefRect.set(0, 0, width, height)
        return OperationResult.SUCCEEDED
    }

    @AccessOnWorkerThread
    override fun onStopPreviewFilter(): OperationResult {
        // The tracker is reset under the frame lock first, so an in-flight frame cannot write
        // results after the reset.
        synchronized(SYNC_PROCESS_PREVIEW_FRAME) { resetObject() }
        // The tracker is deinitialized on the image handler thread itself. Pending callbacks on
        // that handler are then removed, so queued tracking runs are dropped.
        core.imageHandlerThread.dispatcher.post(DispatcherPriority.SEND) {
            objectTracker.deinit()
            core.imageHandlerThread.dispatcher.handler.removeCallbacksAndMessages(null)
        }
        handlePreviewFrameOperation.cancel()
        resetStates()
        // Dropping the buffer makes any late onFilterPreview call return FAILED instead of queuing
        // frames.
        reusablePreviewFrameBuffer = null
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean {
        return true
    }

    /**
     * Setting (-2,-2) returns to idle, so onFilterPreview stops queuing frames until a new target
     * is set.
     */
    private fun resetObject() {
        val targetCoordinate = this.targetCoordinate
        targetCoordinate.set(-2.0F, -2.0F)
        this.objectTracker.reset()
        dispatcher.post { setReadOnly(ObjectTrackingCamera.PROP_IS_TRACKING, false) }
    }

    /**
     * Cached AF regions are cleared, and the published object list is emptied on the dispatcher.
     */
    private fun resetStates() {
        afRegions = EMPTY_AF_REGIONS
        afRoiList.clear()
        resetObjectsOperation.schedule()
    }
}
