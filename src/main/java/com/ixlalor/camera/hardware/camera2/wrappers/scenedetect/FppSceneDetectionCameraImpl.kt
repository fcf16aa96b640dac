/*
 * Adds scene detection to a wrapped Camera2. When enabled, it registers an NV21 preview frame
 * callback and queues each frame, and a shared classifier thread runs a native engine on it. The
 * results are ranked into a top-three scenes property, which then goes into repeating preview
 * requests and capture-decision bundles. At capture start the scenes are stored in the capture
 * extras, so the capture requests and summary carry them. A token shared across instances lets
 * only one camera hold it at a time: acquiring it creates the engine, and releasing it destroys
 * the engine. The expected order is enable, then preview STARTED, then token, then engine, then
 * detection.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.scenedetect

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle
import android.util.Size
import com.ixlalor.sencerecognizedsdk.Lite
import com.ixlalor.sencerecognizedsdk.OPMGSCTypes as MGSCTypes
import com.ixlalor.sencerecognizedsdk.NativeResult
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.emptyFloatArray
import com.ixlalor.base.emptyIntArray
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.hardware.camera2.wrappers.OPSimpleFeatureCamera
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.SceneDetectionCamera.Scene
import com.ixlalor.camera.next.hardware.SceneDetectionCamera.SceneType
import com.ixlalor.camera.next.hardware.SceneEnhancementCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.calculateOrientationDiff
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.scenes
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.ImagePlane
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.collections.indexOf
import kotlin.io.readBytes
import kotlin.io.use

/**
 * Acts as capture-decision handler, capture handler, preview-capture handler and preview-state
 * receiver for the wrapped camera. The scenes it finds are published through
 * SceneDetectionCamera.PROP_SCENES.
 */
class FppSceneDetectionCameraImpl(camera: Camera2) : OPSimpleFeatureCamera(camera, "SceneDetection"), CaptureDecisionHandler, CaptureHandler, PreviewCaptureHandler, PreviewStateReceiver<Camera2>, SceneDetectionCamera {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super picks the OPSimpleFeatureCamera implementation from among the
        // several supertypes.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }

  /**
   * Enabling while preview already runs is allowed; onEnabling handles it by requesting the token
   * at once.
   */
  @ThreadSafe
  override val canEnableWhenPreviewActive = true
  /**
   * Handle of scene detection engine.
   */
  private var faceLiteNative: Long? = null

  /**
   * Token.
   */
  private var token: Any? = null

  /**
   * From here to onStoppingPreview, each override only forwards to the default of the interface
   * named in its super qualifier, so behaviour there is the interface's own. The scene logic lives
   * in the methods further down.
   */
  @AccessOnCameraDeviceThread
  override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
    return super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)
  }

  @AccessOnDependencyThread
  override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
    return super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)
  }

  @AccessOnDependencyThread
  override fun onBuildCaptureRequests(device: CameraDevice, params: Camera.CaptureParams, pictureIndex: Int, pictureCount: Int, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult {
    return super<CaptureHandler>.onBuildCaptureRequests(device, params, pictureIndex, pictureCount, captureRequestBuilder, captureRequests)
  }

  @AccessOnDependencyThread
  override fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle): OperationResult {
    return super<CaptureDecisionHandler>.onCaptureDecisionCompleted(previewParams, result, data, tag)
  }

  @AccessOnCameraDeviceThread
  override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult {
    return super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)
  }

  @AccessOnDependencyThread
  override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
    super<CaptureHandler>.onCaptureCompleted(params, result)
  }

  @ThreadSafe
  override fun onEstimateFirstPictureFrameCaptureStartDuration(params: Camera.CaptureParams, captureRequests: List<List<CaptureRequest>>, durationRef: Ref<Long>): OperationResult {
    return super<CaptureHandler>.onEstimateFirstPictureFrameCaptureStartDuration(params, captureRequests, durationRef)
  }

  @AccessOnDependencyThread
  override fun onPictureCaptured(params: Camera.CaptureParams, pictureIndex: Int, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image, summary: CaptureSummary?): OperationResult {
    return super<CaptureHandler>.onPictureCaptured(params, pictureIndex, request, result, pictureId, picture, summary)
  }

  @AccessOnDependencyThread
  override fun onPictureFrameCaptureCompleteEnqueued(params: Camera.CaptureParams, pictureIndex: Int, frameIndex: Int, result: TotalCaptureResult, timestamp: Int): OperationResult {
    return super<CaptureHandler>.onPictureFrameCaptureCompleteEnqueued(params, pictureIndex, frameIndex, result, timestamp)
  }

  @AccessOnDependencyThread
  override fun onPictureFrameCaptureStartEnqueued(params: Camera.CaptureParams, pictureIndex: Int, frameIndex: Int, request: CaptureRequest, timestamp: Long, exposedTime: Int): OperationResult {
    return super<CaptureHandler>.onPictureFrameCaptureStartEnqueued(params, pictureIndex, frameIndex, request, timestamp, exposedTime)
  }

  @AccessOnDependencyThread
  override fun onPictureFrameCaptured(params: Camera.CaptureParams, pictureIndex: Int, frameIndex: Int, request: CaptureRequest, result: TotalCaptureResult, frame: Image, exposedTime: Int): OperationResult {
    return super<CaptureHandler>.onPictureFrameCaptured(params, pictureIndex, frameIndex, request, result, frame, exposedTime)
  }

  @AccessOnDependencyThread
  override fun onPictureReprocessed(params: Camera.CaptureParams, request: CaptureRequest, result: TotalCaptureResult, pictureId: String, picture: Image): OperationResult {
    return super<CaptureHandler>.onPictureReprocessed(params, request, result, pictureId, picture)
  }

  @AccessOnDependencyThread
  override fun onPostviewCaptured(params: Camera.CaptureParams, frameIndex: Int, request: CaptureRequest, postviewId: String, postview: Image): OperationResult {
    return super<CaptureHandler>.onPostviewCaptured(params, frameIndex, request, postviewId, postview)
  }

  @AccessOnDependencyThread
  override fun onPostviewFrameCaptureStartEnqueued(params: Camera.CaptureParams, pictureIndex: Int, request: CaptureRequest, timestamp: Long): OperationResult {
    return super<CaptureHandler>.onPostviewFrameCaptureStartEnqueued(params, pictureIndex, request, timestamp)
  }

  @AccessOnDependencyThread
  override fun onPostviewFrameCaptured(params: Camera.CaptureParams, pictureIndex: Int, request: CaptureRequest, frame: Image): OperationResult {
    return super<CaptureHandler>.onPostviewFrameCaptured(params, pictureIndex, request, frame)
  }

  @AccessOnDependencyThread
  override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult, processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
    return super<CaptureDecisionHandler>.onPrepareCaptureDecisionProcessing(previewParams, previewResult, processingParams, selectedUnit)
  }

  @AccessOnDependencyThread
  override fun onPrepareReprocessCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
    return super<CaptureHandler>.onPrepareReprocessCaptureRequest(device, params, captureRequestBuilder)
  }

  @AccessOnDependencyThread
  override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult {
    return super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params)
  }

  @AccessOnDependencyThread
  override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
    super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)
  }

  @AccessOnDependencyThread
  override fun onReleaseCaptureDecisionResources(previewParams: Camera.PreviewParams) {
    super<CaptureDecisionHandler>.onReleaseCaptureDecisionResources(previewParams)
  }

  @AccessOnDependencyThread
  override fun onReleaseCaptureResources(params: Camera.CaptureParams) {
    super<CaptureHandler>.onReleaseCaptureResources(params)
  }

  @AccessOnDependencyThread
  override fun onReleasePreviewResources(params: Camera.PreviewParams) {
    super<PreviewCaptureHandler>.onReleasePreviewResources(params)
  }

  @AccessOnDependencyThread
  override fun onSelectActivePictureSize(outputStreams: MutableList<OutputStreamInfo>, activePictureSize: Ref<Size>): OperationResult {
    return super<CaptureHandler>.onSelectActivePictureSize(outputStreams, activePictureSize)
  }

  @AccessOnDependencyThread
  override fun onSelectCaptureRequestTemplate(device: CameraDevice, params: Camera.CaptureParams, templateRef: Ref<Int>): OperationResult {
    return super<CaptureHandler>.onSelectCaptureRequestTemplate(device, params, templateRef)
  }

  @AccessOnDependencyThread
  override fun onSelectCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
    return super<CaptureHandler>.onSelectCaptureStreams(device, params, availableStreams, selectedStreams)
  }

  @AccessOnDependencyThread
  override fun onSelectPictureFrameCount(device: CameraDevice, params: Camera.CaptureParams, pictureIndex: Int, frameCountRef: Ref<Int>): OperationResult {
    return super<CaptureHandler>.onSelectPictureFrameCount(device, params, pictureIndex, frameCountRef)
  }

  @AccessOnDependencyThread
  override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult {
    return super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)
  }

  @AccessOnDependencyThread
  override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
    return super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)
  }

  @AccessOnDependencyThread
  override fun onSelectReprocessCaptureStreams(device: CameraDevice, params: Camera.CaptureParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult {
    return super<CaptureHandler>.onSelectReprocessCaptureStreams(device, params, availableStreams, selectedStreams)
  }

  @AccessOnCameraDeviceThread
  override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, sendingOnly: Boolean): OperationResult {
    return super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, sendingOnly)
  }

  @AccessOnCameraDeviceThread
  override fun onStopCapturing(handle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams): OperationResult {
    return super<CaptureHandler>.onStopCapturing(handle, device, captureSession, params)
  }

  @AccessOnCameraDeviceThread
  override fun onStopCapturingForStoppingPreview(device: CameraDevice, params: Camera.CaptureParams): OperationResult {
    return super<CaptureHandler>.onStopCapturingForStoppingPreview(device, params)
  }

  @AccessOnCameraDeviceThread
  override fun onStoppingPreview(params: Camera.PreviewParams) {
    super<PreviewCaptureHandler>.onStoppingPreview(params)
  }

  /**
   * Temporary buffer.
   */
  private var tempBuffer = ByteArray(0)

  /**
   * Turns on logging for the scenes property that onPreviewFrameProcessed writes.
   */
  init {
    enablePropertyLogs(SceneDetectionCamera.PROP_SCENES, 1)
  }

  /**
   * Prepare scene detection engine.
   */
  private val prepareSceneDetectionEngineOperation = UniqueDispatcherOperation(classifierThread.dispatcher) {
    // check state
    if (this.faceLiteNative != null) {
      // Runs on the classifier thread. A non-null handle means an engine already exists, so
      // scheduling this again while one exists does nothing.
      return@UniqueDispatcherOperation
    }

    // create engine
    val lite = Lite.getInstance()
    // When no Lite instance is available, no engine is made and processPreviewFrame keeps
    // discarding queued frames.
    if (lite != null) {
      // The model is read in full from a raw resource and passed to createHandle as bytes; use
      // closes the stream even if creation throws.
      this.context.resources.openRawResource(R.raw.facepp_scene_detection).use { fis ->
        val debugMode = if (FEATURE_DEBUG_LOG.isTrue) 0 else 3
        Log.d(TAG, "Create engine [Start]")
        val engine = lite.createHandle(0, 0, 30, 3, fis.readBytes(), this.context.cacheDir.absolutePath, "", debugMode)
        // The handle is written only here and in the release operation, both on the classifier
        // thread, which is also where processPreviewFrame reads it.
        this.faceLiteNative = engine
        Log.d(TAG, "Create engine [End], engine : $engine, version : ${lite.version.contentToString()}")
      }
    }
  }

  /**
   * Release scene detection engine.
   */
  private val releaseSceneDetectionEngineOperation = UniqueDispatcherOperation(classifierThread.dispatcher) {
    // check state
    if (this.faceLiteNative == null) {
      // A release scheduled when no engine exists, such as a second release in a row, returns at
      // once.
      return@UniqueDispatcherOperation
    }

    // release engine
    this.faceLiteNative?.also { engine ->
      Log.d(TAG, "Release engine [Start]")
      Lite.getInstance().releaseHandle(engine)
      Log.d(TAG, "Release engine [End], engine : $engine")
      // Clearing the handle makes later processPreviewFrame runs release queued frames without
      // detecting them.
      this.faceLiteNative = null
    }
  }

  /**
   * Called when preview state changed.
   */
  @AccessOnDependencyThread
  override fun onPreviewStateChanged(prevState: OperationState, newState: OperationState) {
    // check state
    if (this.isDisabled) {
      // A disabled feature ignores preview changes and neither takes nor gives back the token
      // here; onDisabling already handed it back.
      return
    }

    // check feature
    if (FEATURE_DISABLED.isTrue) {
      return
    }

    // Entering STARTED asks for the shared token unless this camera holds one. The token arrives
    // later through onTokenAcquired, possibly only after other cameras give it up.
    if (newState == OperationState.STARTED) {
      if (this.token == null) {
        acquireToken(this)
      }
    } else if (prevState == OperationState.STARTED) {
      // Leaving STARTED hands back the held token. With a null token, releaseToken only removes
      // this camera from the waiting queue, which covers stopping before the token arrived.
      releaseToken(this, this.token)
      // Cleared here at once; onTokenReleased, posted by releaseToken, clears it again later.
      this.token = null
    }
  }

  /**
   * Check on scene detection result.

   * @param processResult The result back from native call.
   */
  @AccessOnDependencyThread
  private fun onPreviewFrameProcessed(processResult: NativeResult?) {
    // check result
    if (processResult == null) {
      // A null native result leaves the published scenes unchanged.
      return
    }

    // update result
    val scenes = MutableList(3) { Scene.NONE }
    // The list always has three slots; slots not filled by an accepted result stay Scene.NONE.
    if (FEATURE_DEBUG_LOG.isTrue) {
      Log.v(TAG, "Results : ${processResult.results.size}, Rect result : ${processResult.rectResults.size}")
    }
    for (i in 0..processResult.results.size - 1) {
      val name = processResult.results[i].name
      val confidence = processResult.results[i].prop
      if (FEATURE_DUMP_DETECTION_RESULTS.isTrue) {
        Log.v(TAG, "name : $name, confidence : $confidence")
      }
      // Labels are lowercased with Locale.US, so matching does not depend on the device language;
      // names missing from LABELS are skipped.
      val type = MGSCTypes.LABELS.indexOf(name.toLowerCase(Locale.US))
      if (type == -1) {
        continue
      }
      // IDS and HIGHT_CONFIDENCE are indexed by the same position as LABELS, so one index gives a
      // label's id and its threshold.
      val sceneId = MGSCTypes.IDS[type]
      // Results below their type's threshold are dropped before ranking.
      if (confidence < MGSCTypes.HIGHT_CONFIDENCE[type]) {
        continue
      }
      // Keeps a descending top three: a new best shifts slots 0 and 1 down and drops slot 2. If
      // NONE's confidence is below every accepted value, accepted inputs 0.6, 0.9, 0.7 end as
      // [0.9, 0.7, 0.6]. An equal confidence loses to the earlier entry.
      if (confidence > scenes[0].confidence) {
        scenes[2] = scenes[1]
        scenes[1] = scenes[0]
        scenes[0] = Scene(SceneType.fromId(sceneId), confidence)
      } else if (confidence > scenes[1].confidence) {
        scenes[2] = scenes[1]
        scenes[1] = Scene(SceneType.fromId(sceneId), confidence)
      } else if (confidence > scenes[2].confidence) {
        scenes[2] = Scene(SceneType.fromId(sceneId), confidence)
      }
    }
    if (FEATURE_DEBUG_LOG.isTrue) {
      Log.w(TAG, "Scenes : $scenes")
    }
    // A fresh preview request is asked for only when setReadOnly returns true and preview is
    // running. onPreparePreviewCaptureRequest then writes these scenes into the repeating request.
    if (this.setReadOnly(SceneDetectionCamera.PROP_SCENES, scenes) && this.isPreviewActive) {
      this.core.requestSendPreviewRequest(this)
    }
  }

  /**
   * Call when a preview frame is received.

   * @param previewFrame The preview frame.
   */
  @AccessOnWorkerThread
  private fun onPreviewFrameReceived(camera: Camera, previewFrame: Image) {
    // check state
    if (camera.captureState != Camera.CaptureState.READY) {
      // Frames that arrive while the capture state is not READY are dropped without being queued.
      return
    }

    // queue frame
    this.previewFrameQueue.add(previewFrame.shareOwnership())
    // shareOwnership gives the queue its own hold on the frame, which processPreviewFrame
    // releases. Each classifier run takes one frame and drops the rest, so the backlog is cleared
    // on every run.
    this.processPreviewFrameOperation.schedule()
  }

  /**
   * Called to prepare capture request for preview.

   * @param device Target camera device.
   * *
   * @param params The parameters of the preview starting/started.
   * *
   * @param captureRequestBuilder The builder to build capture request.
   * *
   * @return Result.
   */
  @AccessOnDependencyThread
  override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
    // check state
    if (this.isDisabled) {
      // A disabled feature leaves the request keys as the builder already has them.
      return OperationResult.NONE
    }

    // update capture request
    val sceneId: IntArray
    val sceneConfidence: FloatArray
    val scenes = this.scenes
    // An empty scene list still writes empty arrays, overwriting values from earlier requests.
    if (scenes.isEmpty()) {
      sceneId = emptyIntArray()
      sceneConfidence = emptyFloatArray()

    } else {
      val sceneCount = scenes.size
      sceneId = IntArray(sceneCount)
      sceneConfidence = FloatArray(sceneCount)
      // Index i of both arrays describes the same scene, so the two keys must be written from one
      // pass.
      for (i in 0..sceneCount - 1) {
        val scene = scenes[i]
        sceneId[i] = scene.type.id
        sceneConfidence[i] = scene.confidence
      }
    }
    captureRequestBuilder.set(KEY_SCENE_ID_LIST, sceneId)
    captureRequestBuilder.set(KEY_SCENE_CONFIDENCE_LIST, sceneConfidence)
    return OperationResult.SUCCEEDED
  }

  /**
   * Called to add current scene information into the capture decision parameters.

   * @param previewParams The parameters of the preview starting/started.
   * *
   * @param previewCaptureResult Latest capture result of preview.
   * *
   * @param decisionParams The [Bundle] for capture decision data.
   * *
   * @param tag Tag of capture decision.
   * *
   * @return Result.
   */
  @AccessOnDependencyThread
  override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
    // check state
    if (this.isDisabled) {
      // NONE tells the caller this feature added nothing to the decision.
      return OperationResult.NONE
    }

    // add scene information
    val scenes = this.scenes
    // Unlike the preview request, an empty list adds no bundle entries, yet the method still
    // returns SUCCEEDED.
    if (scenes.isNotEmpty()) {
      val sceneCount = scenes.size
      val sceneId = IntArray(sceneCount)
      val sceneConfidence = FloatArray(sceneCount)
      for (i in 0..sceneCount - 1) {
        val scene = scenes[i]
        sceneId[i] = scene.type.id
        sceneConfidence[i] = scene.confidence
      }
      // These bundle keys are plain strings, not the capture request keys used in the preview
      // request.
      decisionParams.putIntArray("SceneDetectionIdList", sceneId)
      decisionParams.putFloatArray("SceneDetectionConfidenceList", sceneConfidence)
    }
    return OperationResult.SUCCEEDED
  }

  /**
   * Called to check whether the camera supports
   * this feature or not.

   * @return True if the camera supports
   * * the feature, false otherwise.
   */
  @AccessOnDependencyThread
  override fun onCheckSupportingState() = true

  /**
   * Call when this feature is about to disable.
   */
  @AccessOnDependencyThread
  override fun onDisabling() {
    // release token
    releaseToken(this, this.token)
    // Cleared at once so that a later onEnabling with preview active requests the token again.
    this.token = null
  }

  /**
   * Call when this feature is about to enable.

   * @return Result.
   */
  @AccessOnDependencyThread
  override fun onEnabling(): OperationResult {
    // check feature
    if (FEATURE_DISABLED.isTrue) {
      // With the disable switch on, enabling reports success but takes no token and registers no
      // frame callback, so no detection ever runs.
      return OperationResult.SUCCEEDED
    }

    // acquire token
    if (this.isPreviewActive && this.token == null) {
      // This covers enabling while preview already runs, because no STARTED transition will reach
      // onPreviewStateChanged then. The frame callback registered next is kept in
      // enablingResources.
      acquireToken(this)
    }

    // register preview frame callback
    this.enablingResources += this.registerPreviewFrameCallback(Camera.PreviewFrameCallbackParams(ImageFormat.NV21), this::onPreviewFrameReceived)
    return OperationResult.SUCCEEDED
  }

  /**
   * Called to put scene information captured before into the capture request.

   * @param device Target camera device.
   * *
   * @param params The parameters of the capture starting.
   * *
   * @param captureRequestBuilder The builder to build capture request.
   * *
   * @return Result.
   */
  @AccessOnDependencyThread
  override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
    // get scene information
    val scenes = params.extras.get(EXTRA_SCENES)
    // The scenes come from the extras set in onPrepareCapturing, not from the live property, so
    // every request of one capture carries the list taken at capture start.
    if (scenes != null) {
      val sceneCount = scenes.size
      val sceneId = IntArray(sceneCount)
      val sceneConfidence = FloatArray(sceneCount)
      for (i in 0..sceneCount-1) {
        val scene = scenes[i]
        sceneId[i] = scene.type.id
        sceneConfidence[i] = scene.confidence
      }
      captureRequestBuilder.set(KEY_SCENE_ID_LIST, sceneId)
      captureRequestBuilder.set(KEY_SCENE_CONFIDENCE_LIST, sceneConfidence)
      return OperationResult.SUCCEEDED
    }
    // NONE when the extras hold no scenes, for example when the feature was disabled or super
    // failed in onPrepareCapturing.
    return OperationResult.NONE
  }

  /**
   * Called when preparing capture summary.

   * @param device Camera device.
   * *
   * @param params Capture parameters.
   * *
   * @param captureRequest Capture request.
   * *
   * @param summaryBuilder Builder of capture summary.
   */
  @AccessOnDependencyThread
  override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
    // The default summary work runs first; the scenes are added on top of it.
    super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

    // set scene information
    val scenes = params.extras.get(EXTRA_SCENES)
    // The scene list is stored under SceneEnhancementCamera's summary key, so consumers of that
    // key can read these scenes.
    if (scenes != null) {
      summaryBuilder.set(SceneEnhancementCamera.SUMMARY_SCENES, scenes)
    }
  }

  /**
   * Called to prepare capture request for starting/started capturing.

   * @param handle Handle of capture action.
   * *
   * @param device Target camera device.
   * *
   * @param previewParams The parameters of the preview starting/started.
   * *
   * @param params The parameters of the capture starting.
   * *
   * @return Result.
   */
  @AccessOnDependencyThread
  override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
    // call super
    val result = super<CaptureHandler>.onPrepareCapturing(handle, device, previewParams, params)
    // Scenes are saved into the capture extras only when enabled and super did not fail.
    // onPrepareCaptureRequest and onPrepareCaptureSummary read them back from there.
    if (this.isEnabled && result != OperationResult.FAILED) {
      params.extras.set(EXTRA_SCENES, this.scenes)
    }
    return result
  }

  /**
   * Temporary queue of preview frame.
   */
  private val previewFrameQueue = ConcurrentLinkedDeque<Image>()

  /**
   * Run scene detection on a queued preview frame if the engine is ready.
   */
  @AccessOnWorkerThread
  private fun processPreviewFrame() {
    // get engine
    val engine = this.faceLiteNative
    // Without an engine, no frame is detected; the drain at the end still releases everything
    // queued.
    if (engine != null) {
      // get preview frame
      val previewFrame = this.previewFrameQueue.poll()
      if (previewFrame != null) {
        // copy frame data
        val width = previewFrame.width
        val height = previewFrame.height
        // NV21 holds a full-resolution luma plane plus half as many bytes of interleaved chroma.
        // For example, 1920x1080 gives 1920*1080*3/2 = 3110400 bytes.
        val size = width * height * 3 / 2
        // The buffer is reallocated only when the frame size changes and is reused across runs;
        // only the classifier thread touches it.
        if (this.tempBuffer.size != size) {
          this.tempBuffer = ByteArray(size)
        }
        (previewFrame.planes.get(0) as ImagePlane).buffer.get(this.tempBuffer)

        // get orientation
        val orientation = when (this.calculateOrientationDiff(this.onePlusCamera[OnePlusCamera.PROP_ROTATION])) {
          // Maps the orientation difference in degrees to quarter turns: 90 to 1, 180 to 2, 270 to
          // 3, and anything else to 0.
          90 -> 1
          180 -> 2
          270 -> 3
          else -> 0
        }

        // detect video
        if (FEATURE_DEBUG_LOG.isTrue) {
          Log.d(TAG, "processPreviewFrame() - Start, orientation : $orientation, buffer size : ${this.tempBuffer.size}, engine : $engine")
        }
        // Detection runs synchronously on the classifier thread using the copied buffer, so the
        // frame can be released right after.
        val result = Lite.getInstance().detectVideo(engine, 3, width, height, orientation, this.tempBuffer)
        if (FEATURE_SIMULATE_SLOW_DETECTION.isTrue) {
          Thread.sleep(500)
        }
        if (FEATURE_DEBUG_LOG.isTrue) {
          Log.d(TAG, "processPreviewFrame() - End")
        }
        // The result is posted back to this camera's dispatcher, because onPreviewFrameProcessed
        // updates properties and requests preview there.
        this.dispatcher.post { this.onPreviewFrameProcessed(result) }

        // release frame
        previewFrame.release()
      }
    }

    // release frames
    val frameIterator = this.previewFrameQueue.iterator()
    // Frames queued while detection ran are released and removed rather than processed, so each
    // run detects at most one frame.
    while (frameIterator.hasNext()) {
      frameIterator.next().release()
      frameIterator.remove()
    }
  }

  /**
   * Called to process a preview frame.
   */
  private val processPreviewFrameOperation = UniqueDispatcherOperation(classifierThread.dispatcher, this::processPreviewFrame)

  /**
   * Release resources.
   */
  @AccessOnDependencyThread
  override fun onRelease() {
    // release token
    releaseToken(this, this.token)
    this.token = null

    // The token is handed back before the base release, so the next waiting camera receives it.
    super.onRelease()
  }

  /**
   * Called when token has been acquired.
   */
  @AccessOnDependencyThread
  private fun onTokenAcquired(token: Any) {
    // check state
    if (this.isDisabled) {
      // A token granted after this camera was disabled is passed straight on rather than held
      // idle.
      Log.w(TAG, "onTokenAcquired() - Disabled")
      releaseToken(this, token)
      return
    }
    if (!this.isPreviewActive) {
      Log.w(TAG, "onTokenAcquired() - Preview is inactive")
      // The same applies when preview stopped while this camera waited in the queue.
      releaseToken(this, token)
      return
    }

    // update token
    Log.d(TAG, "onTokenAcquired()")
    this.token = token
    // With the token held, engine creation is scheduled on the classifier thread.
    this.updateFaceDetectionEngineState()
  }

  /**
   * Call when token has been released.

   * @param token Token.
   */
  @AccessOnDependencyThread
  private fun onTokenReleased(token: Any) {
    Log.d(TAG, "onTokenReleased()")
    // Clearing the token here leads updateFaceDetectionEngineState to schedule the engine release.
    this.token = null
    this.updateFaceDetectionEngineState()
  }

  /**
   * Update state of scene detection engine.
   */
  @AccessOnDependencyThread
  private fun updateFaceDetectionEngineState() {
    // The engine's lifetime follows token ownership: no token means release, and holding one means
    // prepare. Both operations return early if already in that state.
    if (this.token == null) {
      this.releaseSceneDetectionEngineOperation.schedule()
    } else {
      this.prepareSceneDetectionEngineOperation.schedule()
    }
  }

  // ---- Companion object ----
  companion object {
    /**
     * Logging feature.
     */
    private val FEATURE_DEBUG_LOG = Feature.create("FppSceneDetectionCamera.DebugLog")

    /**
     * Disable scene detection feature.
     */
    private val FEATURE_DISABLED = Feature.create("FppSceneDetectionCamera.Disabled");

    /**
     * Dump detection results.
     */
    private val FEATURE_DUMP_DETECTION_RESULTS = Feature.create("Dump.FppSceneDetectionCamera.DetectionResults")

    /**
     * Simulate slow scene detection.
     */
    private val FEATURE_SIMULATE_SLOW_DETECTION = Feature.create("Simulation.FppSceneDetectionCamera.SlowDetection")

    /**
     * Key for list of scene ids as int array.
     */
    private val KEY_SCENE_ID_LIST = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "sceneClassifyLabelID", IntArray::class.java)

    /**
     * Key for list of scene confidence as float array.
     */
    private val KEY_SCENE_CONFIDENCE_LIST = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "sceneClassifyConfidenceLevel", FloatArray::class.java)

    /**
     * Camera extra for list of scenes.
     */
    private val EXTRA_SCENES = Camera.ExtraKey.create<List<Scene>>("FppSceneDetectionCameraImpl.Scenes", List::class.java)

    /**
     * Thread for classifier.
     */
    private val classifierThread by lazy { HandlerThread.createAndStart("Scene classifier thread") }

    /**
     * Current token that owning by some camera.
     */
    private var currentToken: Any? = null

    /**
     * Queue of cameras that requires token.
     */
    private val tokenAcquiringCameras = ArrayDeque<FppSceneDetectionCameraImpl>();

    /**
     * Default value of scene id list.
     */
    init {
      // newCaptureRequestKey can yield null here, and then no default is defined.
      if (KEY_SCENE_ID_LIST != null) {
        // Three NONE ids match the three slots that onPreviewFrameProcessed fills.
        CaptureRequestBuilder.defineDefaultValue(KEY_SCENE_ID_LIST, intArrayOf(SceneType.NONE.id, SceneType.NONE.id, SceneType.NONE.id))
      }
    }

    /**
     * Default value of scene confidence list.
     */
    init {
      if (KEY_SCENE_CONFIDENCE_LIST != null) {
        // NaN confidences pair with the NONE ids and mark all three slots as unset.
        CaptureRequestBuilder.defineDefaultValue(KEY_SCENE_CONFIDENCE_LIST, floatArrayOf(Float.NaN, Float.NaN, Float.NaN))
      }
    }

    /**
     * Acquire token.
     *
     * @param camera Camera that requires acquiring token.
     */
    @AccessOnDependencyThread
    fun acquireToken(camera: FppSceneDetectionCameraImpl) {
      // The token is a fresh Any compared by identity, and currentToken holds the only live one.
      // The companion state is used only from methods marked for the dependency thread.
      if (currentToken == null) {
        // directly detach token
        Log.v(camera.TAG, "acquireToken() - Acquire token directly")
        val token = Any()
        camera.dispatcher.post(DispatcherPriority.SEND, token, camera::onTokenAcquired)
        // currentToken is set at once, even though delivery is posted, so a second request from
        // any camera queues instead of getting its own token.
        currentToken = token
      } else if (!tokenAcquiringCameras.contains(camera)) {
        // add camera into acquiring queue
        tokenAcquiringCameras.addLast(camera)
        // A camera already in the queue is not added twice, so one release hands it the token at
        // most once.
        Log.w(camera.TAG, "acquireToken() - Wait for token, queue size: " + tokenAcquiringCameras.size)
      } else {
        Log.w(camera.TAG, "acquireToken() - Already waiting for token, queue size: " + tokenAcquiringCameras.size)
      }
    }

    /**
     * Release token, or remove current acquiring camera from acquiring queue.
     *
     * @param camera Camera that requires release token.
     * @param token Token to release. Null to remove [camera] from acquiring queue.
     */
    @AccessOnDependencyThread
    fun releaseToken(camera: FppSceneDetectionCameraImpl, token: Any?) {
      // A null token means the caller never got one, so it is only removed from the queue and
      // currentToken is untouched.
      if (token == null) {
        // remove camera
        if (tokenAcquiringCameras.remove(camera)) {
          Log.w(camera.TAG, "releaseToken() - Stop waiting")
        }
        return
      }
      // Identity check: a token that is not the current one, such as one already handed on, is
      // ignored.
      if (currentToken !== token) {
        Log.w(camera.TAG, "releaseToken() - Unknown token")
        return
      }

      // detach token
      camera.dispatcher.post(DispatcherPriority.SEND, camera::onTokenReleased)
      // Hand-off is first in, first out. For example, if A holds the token and B then C wait, A's
      // release gives B a new token while C keeps waiting.
      val nextCamera = tokenAcquiringCameras.pollFirst()
      if (nextCamera != null) {
        // attach to next camera
        Log.w(camera.TAG, "releaseToken() - Next camera: $nextCamera")
        val nextToken = Any()
        nextCamera.dispatcher.post(DispatcherPriority.SEND, nextToken, nextCamera::onTokenAcquired)
        currentToken = nextToken
      } else {
        Log.w(camera.TAG, "releaseToken() - No next camera")
        // With nobody waiting, the next acquireToken call gets a token directly.
        currentToken = null
      }
    }
  }
}
