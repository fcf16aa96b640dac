/*
 * Classifies camera preview frames into ranked scenes and detected objects using a native engine,
 * and publishes both as read-only properties. Frames arrive on the dependency thread, are
 * throttled, and are queued. A shared classifier thread then analyses one queued frame per run and
 * posts the results back to the dependency thread. A single process-wide token is handed between
 * instances, and only the holder prepares its engine. A preview start or an incoming frame
 * requests the token; getting the token schedules engine creation, and releasing it on preview
 * stop, disable or release schedules engine teardown.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.scenedetect

import android.graphics.ImageFormat
import android.graphics.RectF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.hardware.camera2.wrappers.OPSimpleFeatureCamera
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectDetectionCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.focusDistance
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.wrappers.CameraStateReceiver
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.sencerecognizedsdk.Lite
import com.ixlalor.sencerecognizedsdk.NativeResult
import com.ixlalor.sencerecognizedsdk.OPMGSCTypes
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

import java.util.ArrayDeque
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * OnePlus scene detection camera.
 */
class OPSceneDetectionCameraImpl(camera: Camera2):
    OPSimpleFeatureCamera(camera, "SceneDetection"),
    CameraStateReceiver<Camera2>,
    ObjectDetectionCamera,
    PreviewCaptureHandler,
    PreviewStateReceiver<Camera2>,
    SceneDetectionCamera
{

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

    // Private property.
    private var detectionDelayTime = FEATURE_THRESHOLD_NORMAL_DETECTION.getLong()
    // Native engine handle, null while no engine exists. It is read and written only inside the
    // classifier-thread operations, and every get and set is logged.
    private var faceLiteNative:Long? = null
        get() {
            Log.d(TAG, "Get faceLiteNative : ${field}")
            return field
        }
        set(value) {
            Log.d(TAG, "Set faceLiteNative start : ${field}")
            field = value
            Log.d(TAG, "Set faceLiteNative end : ${field}")
        }

    // Set only in onEnabling when the focus-distance feature is on; it stays null if the lookup
    // finds no focus control.
    private var focusCamera: FocusControlCamera? = null
    // Label array fetched from the engine on the first processed frame and cached for later
    // frames.
    private var labels: Array<String>? = null
    // Time of the last result containing a cat, dog or infant scene. It keeps detectionDelayTime
    // at the motion threshold until 3000 ms pass without one.
    private var lastMotionDetectionDelayTime: Long = 0
    // Time the last frame was accepted into the queue. Comparing against it spaces accepted frames
    // at least detectionDelayTime apart.
    private var lastPreviewFrameTime: Long = 0
    // Set when preview enters STARTED; the starting delay in onPreviewFrameReceived is measured
    // from here.
    private var previewStartedTime: Long = 0
    // Non-null only while this instance holds the process-wide token; it must be the exact object
    // handed out, because releaseToken compares by identity.
    private var token: Any? = null
    // True from the request until onTokenAcquired runs. It stops repeated requests, and
    // onTokenAcquired uses it to reject tokens it did not ask for.
    private var isAcquiringToken: Boolean = false
    // Reset to true on each open, so the first frames of a session wait for the starting delay
    // before detection begins.
    private var isWaitingForStarting = true


    // Hand-off of frames from the dependency thread to the classifier thread, concurrent because
    // both threads touch it. Each entry holds shared ownership that the classifier thread must
    // release.
    private val previewFrameQueue = ConcurrentLinkedDeque<Image>()
    // Reused NV21 copy buffer, reallocated only when the frame size changes.
    private var tempBuffer: ByteArray = ByteArray(0)


    // Static properties.
    companion object {
        // Runtime switches; the two thresholds and the app delay are milliseconds compared against
        // elapsedRealtime differences.
        private val FEATURE_APPLY_FOCUS_DISTANCE_TO_ENGINE = Feature.create("OPSceneDetectionCamera.ApplyFocusDistanceToEngine")
        private val FEATURE_BYPASS_DETECTION = Feature.create("OPSceneDetectionCamera.BypassDetection")
        private val FEATURE_BYPASS_REGISTER_PREVIEW_FRAME_CALLBACK = Feature.create("OPSceneDetectionCamera.BypassRegisterPreviewFrameCallback")
        private val FEATURE_DEBUG_LOG = Feature.create("OPSceneDetectionCamera.DebugLog")
        private val FEATURE_DISABLED = Feature.create("OPSceneDetectionCamera.Disabled")
        private val FEATURE_ACCEPTABLE_CONFIDENCE = Feature.create("OPSceneDetectionCamera.AcceptableConfidence")
        private val FEATURE_APP_DETECTION_DELAY = Feature.create("OPSceneDetectionCamera.AppDetectionDelay")
        private val FEATURE_DUMP_DETECTION_RESULTS = Feature.create("Dump.OPSceneDetectionCamera.DetectionResults")
        private val FEATURE_SIMULATE_SLOW_DETECTION = Feature.create("Simulation.OPSceneDetectionCamera.SlowDetection")
        private val FEATURE_THRESHOLD_MOTION_DETECTION = Feature.create("OPSceneDetectionCamera.ThresholdMotionDetection")
        private val FEATURE_THRESHOLD_NORMAL_DETECTION = Feature.create("OPSceneDetectionCamera.ThresholdNormalDetection")


        // Static properties for scene detection engine.
        private val classifierThread by lazy { HandlerThread.createAndStart("Scene classifier thread") }
        // Token currently handed out, or null when free; shared by all instances and changed only
        // by the two companion functions below.
        private var currentToken: Any? = null
        // First-in first-out queue of instances waiting for the token; each instance appears at
        // most once.
        private val tokenAcquiringCameras = ArrayDeque<OPSceneDetectionCameraImpl>()

        // Grants a fresh token at once when free by posting onTokenAcquired to the camera's
        // dispatcher, otherwise enqueues the camera once. Example: A holds the token, B then C
        // ask, giving queue [B, C]; B asking again only logs.
        @AccessOnDependencyThread
        fun acquireToken(camera: OPSceneDetectionCameraImpl) {
            if (currentToken == null) {
                Log.v(camera.TAG, "acquireToken() - Acquire token directly")
                val token = Any()
                camera.dispatcher.post(DispatcherPriority.SEND, token, camera::onTokenAcquired)
                currentToken = token
            }
            else if (!tokenAcquiringCameras.contains(camera)) {
                tokenAcquiringCameras.addLast(camera)
                Log.w(camera.TAG, "acquireToken() - Wait for token, queue size: ${tokenAcquiringCameras.size}")
            }
            else
                Log.w(camera.TAG, "acquireToken() - Already waiting for token, queue size: ${tokenAcquiringCameras.size}")
        }

        // A null token means cancel waiting and only removes the camera from the queue. A token
        // equal by identity to currentToken is passed to the next waiter, and any other token is
        // logged and ignored.
        @AccessOnDependencyThread
        fun releaseToken(camera: OPSceneDetectionCameraImpl, token: Any?) {
            if (token == null) {
                if (tokenAcquiringCameras.remove(camera)) {
                    Log.w(camera.TAG, "releaseToken() - Stop waiting")
                }
            }
            else if (currentToken === token) {
                // The releasing camera is notified even if it already cleared its own token field,
                // so its engine-release operation still gets scheduled.
                camera.dispatcher.post(DispatcherPriority.SEND, camera::onTokenReleased)
                val nextCamera = tokenAcquiringCameras.pollFirst()
                if (nextCamera != null) {
                    Log.w(camera.TAG, "releaseToken() - Next camera: $nextCamera")
                    // Each hand-off creates a new object, so a token kept by an earlier holder can
                    // never match currentToken again.
                    val newToken = Any()
                    nextCamera.dispatcher.post(DispatcherPriority.SEND, newToken, nextCamera::onTokenAcquired)
                    currentToken = newToken
                }
                else {
                    Log.w(camera.TAG, "releaseToken() - No next camera")
                    currentToken = null
                }
            }
            else
                Log.w(camera.TAG, "releaseToken() - Unknown token")
        }
    }


    // Operation: prepare scene detection engine
    private val prepareSceneDetectionEngineOperation = UniqueDispatcherOperation(classifierThread.dispatcher) {

        // The body runs at most once, because every path breaks or throws, so the loop serves as a
        // block that can be left early.
        while (true) {

            try {
                // An existing engine is reused, so scheduling this operation again does nothing.
                if (this.faceLiteNative != null) {
                    break
                }

                // Without a native library instance the handle stays null, and processPreviewFrame
                // then skips detection and just discards frames.
                val lite = Lite.getInstance()?: break

                // Both model resources are read fully into byte arrays and closed by use before
                // the handle is created.
                this.context.resources.openRawResource(R.raw.opscene_classify_0612).use { classifyStream ->
                    this.context.resources.openRawResource(R.raw.opscene_detect_0612).use { detectStream ->
                        val logLevel = if (FEATURE_DEBUG_LOG.isTrue) 0 else 3
                        // The debug flag picks the engine log level, and the app-delay flag picks
                        // detectClassNum, here either 1 or 0.
                        val detectClassNum = if (FEATURE_APP_DETECTION_DELAY.isTrue) 1 else 0

                        Log.d(TAG, "Create engine [Start]")
                        // The cache directory and native library directory are passed so the
                        // engine can find its files.
                        this.faceLiteNative = lite.createHandle(2, detectClassNum, 30, 3, classifyStream.readBytes(), detectStream.readBytes(), this.context.cacheDir.absolutePath, this.context.applicationInfo.nativeLibraryDir, logLevel)
                        Log.d(TAG, "Create engine [End], engine : ${this.faceLiteNative.toString()}, version : ${Arrays.toString(lite.version)}")
                    }
                }
                break

            }
            catch (ex: Throwable) {
                throw ex
            }
        }

    }

    // Operation: release scene detection engine
    private val releaseSceneDetectionEngineOperation = UniqueDispatcherOperation(classifierThread.dispatcher) {
        // Nothing to do when no engine exists, for example when a token was released before
        // preparation finished.
        if (this.faceLiteNative == null) {
            return@UniqueDispatcherOperation
        }

        this.faceLiteNative?.let { engine ->
            Log.d(TAG, "Release engine [Start]")
            Lite.getInstance().releaseHandle(engine)
            Log.d(TAG, "Release engine [End], engine : ${engine}")
            // Clearing the handle makes later frames skip detection and lets a later prepare build
            // a new engine.
            this.faceLiteNative = null
        }

    }

    // Operation: process preview frame
    private val processPreviewFrameOperation = UniqueDispatcherOperation(classifierThread.dispatcher) {
        // Runs on the classifier thread. Each run analyses at most one queued frame and discards
        // the rest.
        processPreviewFrame()
    }

    // Can enable while previewing.
    @ThreadSafe
    override val canEnableWhenPreviewActive = true

    init {
        this.enablePropertyLogs(SceneDetectionCamera.PROP_SCENES, 1)
    }


    // Called to build capture requests for previewing.
    @AccessOnDependencyThread
    override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
        return super.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
    }

    // Called after closed.
    @AccessOnDependencyThread
    override fun onClosed() {
        super<CameraStateReceiver>.onClosed()
    }

    // Called before closing.
    @AccessOnDependencyThread
    override fun onClosing() {
        super<CameraStateReceiver>.onClosing()
    }

    // Called when closing capture session.
    @AccessOnCameraDeviceThread
    override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
        return super.onClosingCaptureSession(device, captureSession, params)
    }

    // Called after failed to open.
    @AccessOnDependencyThread
    override fun onOpenFailed() {
        super<CameraStateReceiver>.onOpenFailed()
    }

    // Called before opening camera.
    @AccessOnDependencyThread
    override fun onOpening() {
        super<CameraStateReceiver>.onOpening()
    }

    // Called to prepare capture requests for previewing.
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        return super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder)
    }

    // Called to prepare starting preview.
    @AccessOnDependencyThread
    override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
        return super.onPrepareStartingPreview(handle, device, params)
    }

    // Called when received result of a submitted preview capture.
    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        super.onPreviewCaptureCompleted(params, request, result, state)
    }

    // Called to select capture request template for previewing.
    @AccessOnDependencyThread
    override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult {
        return super.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
    }

    // Called to select output streams.
    @AccessOnDependencyThread
    override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
        return super.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)
    }

    // Send previewing request.
    @AccessOnCameraDeviceThread
    override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, forceSending: Boolean): OperationResult {
        return super.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, forceSending)
    }

    // Called when stopping preview.
    @AccessOnCameraDeviceThread
    override fun onStoppingPreview(params: Camera.PreviewParams) {
        super.onStoppingPreview(params)
    }

    // Acquire process's scene detection token.
    @AccessOnDependencyThread
    private fun acquireToken() {
        // Holding or already requesting the token makes this a no-op, so calling it on every
        // preview frame costs little.
        if (this.token != null || this.isAcquiringToken) {
            return
        }

        this.isAcquiringToken = true
        acquireToken(this)
    }

    // Called when disabling.
    @AccessOnDependencyThread
    override fun onDisabling() {
        // Gives up a held token, which schedules engine release, then clears the published scenes
        // and objects.
        this.releaseToken()
        this.resetSceneDetectionResult()
    }

    // Called to enable.
    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        // With the feature disabled, enabling reports success without registering anything, so the
        // wrapper is enabled but never detects.
        if (FEATURE_DISABLED.isTrue) {
            return OperationResult.SUCCEEDED
        }

        // Asks for the token right away only if preview is running; otherwise the first ready
        // frame asks for it.
        if (this.isPreviewActive) {
            this.acquireToken()
        }


        // Register Preview Frame CallBack
        if (FEATURE_BYPASS_REGISTER_PREVIEW_FRAME_CALLBACK.isFalse) {
            // Frames are requested in NV21, the layout processPreviewFrame sizes its buffer for.
            // The registration is stored in enablingResources along with the enabled state's other
            // resources.
            this.enablingResources += this.registerPreviewFrameCallback(Camera.PreviewFrameCallbackParams(ImageFormat.NV21), { camera, image ->
                this.onPreviewFrameReceived(camera, image)
            })


        }

        if (FEATURE_APPLY_FOCUS_DISTANCE_TO_ENGINE.isTrue) {
            // The focus control interface is looked up once here, and processPreviewFrame reads
            // the focus distance from it on every frame.
            this.focusCamera = this.asInterface(FocusControlCamera::class.java)
        }

        return OperationResult.SUCCEEDED
    }

    // Called after opened.
    @AccessOnDependencyThread
    override fun onOpened() {
        super<CameraStateReceiver>.onOpened()
        // Each open starts a fresh wait for the starting delay.
        this.isWaitingForStarting = true
    }

    // Called when preview frame processed.
    @AccessOnDependencyThread
    internal fun onPreviewFrameProcessed(labels: Array<String>, results: NativeResult?, width:Int, height: Int, orientation: Int) {
        // Three ranked slots, best first, which begin as NONE and are filled by confidence.
        val scenes = mutableListOf(
            SceneDetectionCamera.Scene.NONE,
            SceneDetectionCamera.Scene.NONE,
            SceneDetectionCamera.Scene.NONE)

        if (results != null && results.results != null) {
            if (FEATURE_DEBUG_LOG.isTrue) {
                Log.v(TAG, "Results : ${results.results.size}, Rect result : ${results.rectResults?.size}")
            }

            for (i in 0 until results.results.size) {
                // Lowercasing with Locale.US keeps the name match independent of the device
                // locale.
                val name = results.results[i].name.lowercase(Locale.US)
                val confidence = results.results[i].prop
                // A name's index in LABELS selects its id at the same index in IDS; names not in
                // LABELS are skipped.
                val id = OPMGSCTypes.LABELS.indexOfFirst { it.lowercase(Locale.US) == name }
                if (id != -1) {
                    val sceneId = OPMGSCTypes.IDS[id]
                    val roi: NormalizedROI? = null
                    if (FEATURE_DUMP_DETECTION_RESULTS.isTrue) {
                        Log.v(TAG, "Name : $name, Confidence : $confidence, ROI : $roi")
                    }

                    // Results below the confidence threshold, 0.5 unless configured, never enter
                    // the ranking.
                    if (confidence < FEATURE_ACCEPTABLE_CONFIDENCE.getFloat(0.5F)) {
                        if (FEATURE_DUMP_DETECTION_RESULTS.isTrue) {
                            Log.w(TAG, "Confidence is too low, name : $name, confidence : $confidence, threshold : ${FEATURE_ACCEPTABLE_CONFIDENCE.getFloat(0.5F)}")
                        }
                        continue
                    }

                    // Ranked insertion that shifts lower slots down. Example: slots 0.9, 0.7, 0.6
                    // and a new 0.8 give 0.9, 0.8, 0.7, and the 0.6 drops out. A tie does not
                    // displace a slot because the comparison is strict.
                    if (confidence > scenes[0].confidence) {
                        scenes[2] = scenes[1]
                        scenes[1] = scenes[0]
                        scenes[0] = SceneDetectionCamera.Scene(SceneDetectionCamera.SceneType.fromId(sceneId), confidence)
                    }
                    else if (confidence > scenes[1].confidence) {
                        scenes[2] = scenes[1]
                        scenes[1] = SceneDetectionCamera.Scene(SceneDetectionCamera.SceneType.fromId(sceneId), confidence)
                    }
                    else if (confidence > scenes[2].confidence) {
                        scenes[2] = SceneDetectionCamera.Scene(SceneDetectionCamera.SceneType.fromId(sceneId), confidence)
                    }
                }
            }

            if (FEATURE_DEBUG_LOG.isTrue) {
                Log.w(TAG, "Scenes : ${scenes}")
            }
            // Scenes are published before objects, and both are set on the dependency thread.
            this.setReadOnly(SceneDetectionCamera.PROP_SCENES, scenes)

            if (ObjectDetectionCamera.FEATURE_IS_OBJECT_DETECTION_ENABLED.isTrue) {
                val objectList = mutableListOf<ObjectDetectionCamera.Object>()
                // The object list always has the configured count, 4 by default, padded with
                // Object.NONE beyond the engine's rectangles.
                for (i in 0 until ObjectDetectionCamera.FEATURE_OBJECT_DETECTION_COUNTS.getInt(4)) {

                    if (results.rectResults != null && i < results.rectResults.size) {
                        val rectResult = results.rectResults[i]
                        val rect = RectF()

                        // Rectangles are normalised by frame size, with width and height swapped
                        // for 90 and 270. Example: a 640x480 frame at 90 with left 240 gives
                        // 240/480 = 0.5.
                        if (orientation % 180 == 0) {
                            rect.left = rectResult.left.toFloat() / width
                            rect.bottom = rectResult.bottom.toFloat() / height
                            rect.right = rectResult.right.toFloat() / width
                            rect.top = rectResult.top.toFloat() / height
                        } else {
                            rect.left = rectResult.left.toFloat() / height
                            rect.bottom = rectResult.bottom.toFloat() / width
                            rect.right = rectResult.right.toFloat() / height
                            rect.top = rectResult.top.toFloat() / width
                        }
                        // Rotates the normalised rectangle by the orientation. Example at 90: left
                        // 0.1, top 0.2, right 0.3, bottom 0.4 become 0.2, 0.7, 0.4, 0.9. Any
                        // orientation other than 0, 90, 180 or 270 gives a NaN region.
                        val roi = when(orientation){
                            0   -> NormalizedROI(rect.left, rect.top, rect.right, rect.bottom)
                            90  -> NormalizedROI(rect.top, 1 - rect.right, rect.bottom, 1 - rect.left)
                            180 -> NormalizedROI(1 - rect.right, 1 - rect.bottom, 1 - rect.left, 1 - rect.top)
                            270 -> NormalizedROI(1 - rect.bottom, rect.left, 1 - rect.top, rect.right)
                            else -> NormalizedROI(Float.NaN, Float.NaN, Float.NaN, Float.NaN)
                        }
                        objectList.add(ObjectDetectionCamera.Object(ObjectDetectionCamera.ObjectType.fromId(rectResult.type), roi))
                    }
                    else {
                        objectList.add(ObjectDetectionCamera.Object.NONE)
                    }
                }
                if (FEATURE_DEBUG_LOG.isTrue) {
                    Log.w(TAG, "Objects : ${objectList}")
                }
                this.setReadOnly(ObjectDetectionCamera.PROP_OBJECTS, objectList)
            }
            else {
                // With object detection off, a single NONE object is published instead of a padded
                // list.
                this.setReadOnly(ObjectDetectionCamera.PROP_OBJECTS, mutableListOf(ObjectDetectionCamera.Object.NONE))
            }

            // Modify detection delay time for motion object.
            val motionObject = scenes.firstOrNull { it.type == SceneDetectionCamera.SceneType.CAT || it.type == SceneDetectionCamera.SceneType.DOG || it.type == SceneDetectionCamera.SceneType.INFANT }

            // A cat, dog or infant in the top three switches to the motion threshold and stamps
            // the time. The normal threshold returns only after more than 3000 ms without one.
            // Example: the last stamp was at 10000, so a frame at 12000 keeps the motion threshold
            // and one at 13100 restores normal.
            if (motionObject != null) {
                this.lastMotionDetectionDelayTime = SystemClock.elapsedRealtime()
                this.detectionDelayTime = FEATURE_THRESHOLD_MOTION_DETECTION.getLong()
            }
            else if (this.detectionDelayTime == FEATURE_THRESHOLD_MOTION_DETECTION.getLong() && SystemClock.elapsedRealtime() - this.lastMotionDetectionDelayTime > 3000) {
                this.detectionDelayTime = FEATURE_THRESHOLD_NORMAL_DETECTION.getLong()
            }

        }
        else {
            if (FEATURE_DEBUG_LOG.isTrue) {
                Log.w(TAG, "Scenes : ${scenes}")
            }
            // A null result publishes three NONE scenes and leaves the object list unchanged.
            this.setReadOnly(SceneDetectionCamera.PROP_SCENES, scenes)
        }
    }

    // Called when received preview frame.
    @AccessOnDependencyThread
    private fun onPreviewFrameReceived(camera: Camera, image: Image) {
        // check capture state
        if (camera.captureState != Camera.CaptureState.READY) {
            // Frames arriving while the capture state is not READY are dropped without being
            // queued or requesting the token.
            return
        }

        val currentTime = SystemClock.elapsedRealtime()

        // wait delay time
        if (this.isWaitingForStarting) {
            // Example: delay 500 ms and preview started at 10000; a frame at 10300 is skipped, and
            // one at 10600 clears the flag, so later frames skip this check.
            val startingDelay = SceneDetectionCamera.FEATURE_STARTING_DELAY.getLong()
            if (startingDelay > 0) {
                val timeSinceStarted = currentTime - this.previewStartedTime
                if (timeSinceStarted < startingDelay) {
                    return
                }
                Log.v(TAG, "onPreviewFrameReceived() - Starting delay reached, expected: $startingDelay ms, actual: $timeSinceStarted ms")
            }
            this.isWaitingForStarting = false
            Log.d(TAG, "onPreviewFrameReceived() - Start detection")
        }

        // acquire preview token
        this.acquireToken()

        // add preview frames and schedule operation
        if (currentTime - this.lastPreviewFrameTime >= this.detectionDelayTime) {

            // Example: delay 300 and last accepted frame at 1000; a frame at 1200 is ignored, and
            // one at 1300 is queued and becomes the new reference.
            this.lastPreviewFrameTime = currentTime
            // Shared ownership keeps the frame valid after this callback returns, until the
            // classifier thread releases it.
            this.previewFrameQueue.add(image.shareOwnership())

            // Processing is scheduled even before the engine exists; frames queued in that case
            // are simply released by processPreviewFrame.
            this.processPreviewFrameOperation.schedule()


        }
    }

    // Called when preview state changed.
    @AccessOnDependencyThread
    override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
        // State changes are ignored while disabled, since onDisabling has already given up the
        // token.
        if (this.isDisabled) {
            return
        }
        if (FEATURE_DISABLED.isTrue) {
            return
        }

        if (newState == OperationState.STARTED) {
            // Marks the start used by the starting delay.
            this.previewStartedTime = SystemClock.elapsedRealtime()
        }
        else if (prevState == OperationState.STARTED) {
            // Leaving STARTED gives up the token, so the engine is released while no preview runs.
            this.releaseToken()
        }
    }

    // Called to release.
    @AccessOnDependencyThread
    override fun onRelease() {
        // The token is returned before base release, so a waiting instance is not blocked by this
        // one.
        this.releaseToken()
        super.onRelease()
    }

    // Called to release resources of previewing.
    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // Results are cleared so stale scenes are not shown after preview resources go away.
        this.resetSceneDetectionResult()
        super.onReleasePreviewResources(params)
    }

    // Called when process's scene detection token acquired.
    @AccessOnDependencyThread
    internal fun onTokenAcquired(token: Any?) {
        // A token that arrives unrequested is returned at once so the waiting queue keeps moving.
        if (!this.isAcquiringToken) {
            Log.w(TAG, "onTokenAcquired() - Unknown token")
            releaseToken(this, token)
            return
        }
        else
            this.isAcquiringToken = false

        // check state
        if (this.isDisabled) {
            // A disabled instance hands the token straight back, letting the next waiter have it.
            Log.w(TAG, "onTokenAcquired() - Disabled")
            releaseToken(this, token)
            return
        }
        if (!this.isPreviewActive) {
            // Without active preview the token is passed on; the next ready frame requests it
            // again.
            Log.w(TAG, "onTokenAcquired() - Preview is inactive")
            releaseToken(this, token)
            return
        }

        Log.d(TAG, "onTokenAcquired()")

        // The token is stored before the engine state is updated, so the update sees it and
        // schedules preparation.
        this.token = token
        this.updateFaceDetectionEngineState()
    }

    // Called when process's scene detection token released.
    @AccessOnDependencyThread
    internal fun onTokenReleased(token: Any?) {
        Log.d(TAG, "onTokenReleased()")
        // Clearing the token makes the engine-state update schedule engine release.
        this.token = null
        this.updateFaceDetectionEngineState()
    }

    // process preview frame.
    @AccessOnWorkerThread
    private fun processPreviewFrame() {
        // check face lite handle
        if (FEATURE_BYPASS_DETECTION.isFalse) {
            // Without an engine, detection is skipped, and the clearing loop below still releases
            // every queued frame.
            this.faceLiteNative?.also { engine ->
                // prepare labels
                if (this.labels == null)
                    // The labels are fetched lazily. If the engine returns none, the run is
                    // skipped and retried on the next frame.
                    this.labels = Lite.getInstance().labels
                val labels = this.labels ?: run {
                    Log.w(TAG, "processPreviewFrame() - Array of label is empty")
                    return@also
                }

                // get image
                val image = this.previewFrameQueue.poll()?: run {
                    Log.w(TAG, "processPreviewFrame() - Array of label is empty")
                    return@also
                }

                // NV21 holds a full-size luma plane plus interleaved chroma at half that size.
                // Example: 640x480 gives 307200 + 153600 = 460800 bytes.
                val bufferSize = image.width * image.height * 3 / 2
                if(this.tempBuffer.size != bufferSize) {
                    this.tempBuffer = ByteArray(bufferSize)
                }

                // Load data.
                image.planes[0].buffer.get(this.tempBuffer)

                val width = image.width
                val height = image.height

                // The orientation difference derived from the current rotation property is used
                // for detection and also sent back to map rectangles.
                val orientationDiff = this.calculateOrientationDiff(onePlusCamera.get(OnePlusCamera.PROP_ROTATION))
                val start = SystemClock.elapsedRealtime()

                // Set focus distance.
                if (FEATURE_APPLY_FOCUS_DISTANCE_TO_ENGINE.isTrue) {
                    // The reciprocal of the reported focus distance is sent to the engine only
                    // when it is positive.
                    this.focusCamera?.also { focusCamera ->
                        val focusDistance = 1 / focusCamera.focusDistance
                        if (FEATURE_DEBUG_LOG.isTrue) {
                            Log.d(TAG, "processPreviewFrame() - Set focus distance : $focusDistance, engine : $engine")
                        }
                        if (focusDistance > 0 ) {
                            Lite.getInstance().setSupplementaryData(focusDistance, true)
                        }
                    }
                }

                if (FEATURE_DEBUG_LOG.isTrue)
                    Log.d(TAG, "processPreviewFrame() - Start, orientation : $orientationDiff, buffer size : ${this.tempBuffer.size}, engine : $engine")

                // Detect video.
                val results = Lite.getInstance().detectVideo(engine, 3, width, height, orientationDiff, this.tempBuffer)

                if (FEATURE_DEBUG_LOG.isTrue)
                    Log.d(TAG, "processPreviewFrame() - Post process")

                // Post process.
                Lite.postProcess(results)

                if (FEATURE_SIMULATE_SLOW_DETECTION.isTrue) {
                    // The 500 ms sleep only simulates slow detection; it delays the result post
                    // and holds the classifier thread.
                    Thread.sleep(500)
                }


                if (FEATURE_DEBUG_LOG.isTrue) {
                    Log.d(TAG, "processPreviewFrame() - End, spent ${SystemClock.elapsedRealtime() - start}ms")
                }


                // Results go back to the dependency thread, where the properties are set.
                this.dispatcher.post { this.onPreviewFrameProcessed(labels, results, width, height, orientationDiff) }

                // The polled frame is released only after its data has been copied into
                // tempBuffer.
                image.release()

            }
        }

        // clear frame queue
        val iterator = this.previewFrameQueue.iterator()
        // Every leftover frame is released and removed, so the queue never builds a backlog and
        // each run starts empty.
        while (iterator.hasNext()) {
            val image = iterator.next()
            image.release()
            iterator.remove()
        }
    }

    // Called when check supporting state.
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean {
        // Reports support unconditionally.
        return true
    }

    // Release process's scene detection token.
    @AccessOnDependencyThread
    private fun releaseToken() {
        // Local state is cleared before the token is returned. This avoids a duplicate release,
        // and the onTokenReleased that follows finds the token already null.
        this.token?.also {
            this.isAcquiringToken = false
            this.token = null
            releaseToken(this, it)
        }
    }

    // Reset scene detection result.
    @AccessOnDependencyThread
    private fun resetSceneDetectionResult() {
        Log.d(TAG, "resetSceneDetectionResult()")
        // The three NONE scenes match the shape produced by onPreviewFrameProcessed.
        this.setReadOnly(SceneDetectionCamera.PROP_SCENES, listOf(SceneDetectionCamera.Scene.NONE, SceneDetectionCamera.Scene.NONE, SceneDetectionCamera.Scene.NONE))
        this.setReadOnly(ObjectDetectionCamera.PROP_OBJECTS, listOf(ObjectDetectionCamera.Object.NONE))
    }

    // Update state of face detection engine.
    @AccessOnDependencyThread
    private fun updateFaceDetectionEngineState() {
        // Token ownership alone decides the engine's state: without it the engine is released,
        // with it the engine is prepared. Both operations run on the classifier thread alongside
        // frame processing.
        if (this.token == null) {
            this.releaseSceneDetectionEngineOperation.schedule()
        }
        else {
            this.prepareSceneDetectionEngineOperation.schedule();
        }
    }
}
