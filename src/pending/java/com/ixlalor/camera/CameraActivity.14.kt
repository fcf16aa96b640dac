package com.ixlalor.camera

import android.content.ComponentName
import android.content.Intent
import android.os.Debug
import android.util.Size
import android.widget.Toast
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.IntentEventArgs
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.isValid
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.setCaptureRate
import com.ixlalor.camera.next.hardware.setVideoFrameRate
import com.ixlalor.camera.next.hardware.setVideoSize
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.settings.SettingsActivity
import com.ixlalor.camera.ui.CameraPreviewCover
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.camera.ui.isVisible
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {


    companion object {


        @Volatile
        private var sensorThread: HandlerThread? = null
        private lateinit var FEATURE_DELAY_CREATE_NORMAL_COMPONENT: Feature
        private lateinit var FEATURE_DELAY_READY_CAPTURE_UI_LAYOUT: Feature
        private lateinit var FEATURE_ENABLE_INVERSE_PORTRAIT: Feature
        private lateinit var FEATURE_SKIP_CAMERA_PREVIEW_COVER: Feature
        private lateinit var FEATURE_TRACK_CAMERA_OPEN_SUSPENDING: Feature
        private lateinit var FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING: Feature
    }
    private inner class CamcorderBindingHandle(val camcorder: Camcorder) : InternalHandle("BindCamcorder") {


        override fun onClose(flags: Int) {
            this@CameraActivity.unbindCamcorder(this)
        }
    }
    private inner class CameraOpeningSuspendHandle : InternalHandle("SuspendCameraOpening") {


        override fun onClose(flags: Int) {
            this@CameraActivity.resumeCameraOpening(this)
        }
    }
    private inner class CameraPreviewSuspendHandle(val action: () -> OperationResult) : InternalHandle("SuspendCameraPreview") {


        var isActionPerformed: Boolean = false
        /**
         * Called when closing the handle.
         * @param flags Close flags.
         */
        override fun onClose(flags: Int) {
            this@CameraActivity.resumeCameraPreview(this)
        }
    }
    private inner class ToastHandle: InternalHandle("Toast") {


        override fun onClose(flags: Int) {
            this@CameraActivity.hideToast(this)
        }
    }
    private var areNormalComponentsCreated: Boolean = false
    // Handles.
    private var camcorderBindingHandle: CamcorderBindingHandle? = null
    private var cameraPreviewCover: CameraPreviewCover? = null
    private var cameraPreviewStoppedCUDHandle: Handle? = null
    private lateinit var cameraOpenedCheckPoint: PerformanceCheckPoint
    private lateinit var cameraOpeningSuspendHandles: MutableList<CameraOpeningSuspendHandle>
    private lateinit var cameraPreviewStartingCheckPoint: PerformanceCheckPoint
    private lateinit var cameraPreviewSuspendHandles: ArrayList<CameraPreviewSuspendHandle>
    private var isFirstStartingCameraPreview: Boolean = false
    private var isLaunchingMethodTracingStarted: Boolean = false
    private lateinit var launchCheckPoint: PerformanceCheckPoint
    private var resolutionManager: ResolutionManager? = null
    // Hint.
    private var simpleHint: SimpleHint? = null
    // Operations.
    private lateinit var createNormalComponentsOperation: UniqueDispatcherOperation
    // Toast.
    private lateinit var hideToastOperation: UniqueDispatcherOperation
    private lateinit var readyCaptureUILayoutOperation: UniqueDispatcherOperation
    private lateinit var selectCameraPreviewResolutionOperation: UniqueDispatcherOperation
    private lateinit var startCameraPreviewOperation: UniqueDispatcherOperation
    private var targetWindowRotation: Rotation? = null
    private var toastHandle: ToastHandle? = null
    private var viewfinder: Viewfinder? = null


    // Resume opening camera once all suspend handles are closed.
    @AccessOnDependencyThread
    private fun resumeCameraOpening(handle: CameraOpeningSuspendHandle) {
        this.verifyAccess()
        // Handles not in the list (already removed or never added) are ignored, so closing a
        // handle twice cannot trigger a second open request.
        if (!this.cameraOpeningSuspendHandles.remove(handle))
            return
        if (FEATURE_TRACK_CAMERA_OPEN_SUSPENDING.isTrue()) {
            Log.t(TAG, "resumeCameraOpening() - Remove handle $handle, total ${this.cameraOpeningSuspendHandles.size} handle(s)")
            Log.printShortStackTrace(TAG)
        }
        // Camera opening is requested only when the last outstanding suspend handle is closed; any
        // remaining handle keeps it suspended.
        if (!this.cameraOpeningSuspendHandles.isEmpty())
            return
        Log.w(TAG, "resumeCameraOpening()")
        this.requestOpeningCamera()
    }


    // Resume starting camera preview once all suspend handles are closed.
    @AccessOnDependencyThread
    private fun resumeCameraPreview(handle: CameraPreviewSuspendHandle) {
        this.verifyAccess()
        // Same rule as camera opening: unknown or already-removed handles are ignored, and preview
        // restarts only after the last handle closes.
        if (!this.cameraPreviewSuspendHandles.remove(handle))
            return
        if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue()) {
            Log.t(TAG, "resumeCameraPreview() - Remove $handle, ${this.cameraPreviewSuspendHandles.size} remains")
            Log.printShortStackTrace(TAG)
        }
        if (!this.cameraPreviewSuspendHandles.isEmpty())
            return
        Log.v(TAG, "resumeCameraPreview()")
        this.requestStartingCameraPreview()
    }


    /**
     * Rotate window to given orientation.
     * @param rotation Window rotation.
     * Check window rotation is changed.
     */
    @AccessOnDependencyThread
    private fun rotateTo(rotation: Rotation) {
        // check parameter
        if (rotation == this.targetWindowRotation)
            return
        // Inverse portrait is ignored entirely when the feature is off, without marking a rotation
        // change as in progress.
        if (rotation == Rotation.INVERSE_PORTRAIT && FEATURE_ENABLE_INVERSE_PORTRAIT.isFalse())
            return

        // indicate is in changing rotation property
        this.setReadOnly(OnePlusCamera.PROP_IS_CHANGING_ROTATION, true)

        // notify
        val prevRotation = this.targetWindowRotation
        this.targetWindowRotation = rotation
        // targetWindowRotation must already be set before the first call, otherwise this throws on
        // the non-null assertion.
        this.onRotationChanging(prevRotation!!, rotation)

        // change window rotation
        if (this.isWindowRotationChangeEnabled()) {
            this.setRequestedOrientation(when (rotation) {
                Rotation.LANDSCAPE -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Rotation.INVERSE_LANDSCAPE -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Rotation.INVERSE_PORTRAIT -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            })
        }
        this.checkWindowRotation()
    }


    /**
     * Select appropiate resolution for camera preview.
     * @return True if setting up camera preview resolution successfully, false otherwise.
     * Start camera preview.
     */
    @AccessOnDependencyThread
    private fun selectCameraPreviewResolution(): Boolean {
        // check state
        when (this.get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)) {
            // Resolution is chosen only while preview is not running or starting; an error state
            // also refuses, so callers must clear it first.
            OperationState.STARTING, OperationState.STARTED, OperationState.ERROR -> {
                Log.e(TAG, "selectCameraPreviewResolution() - Invalid camera preview state : ${this.get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)}")
                return false
            }
            else -> {
            }
        }

        // check whether camera preview should be started or not
        if (!this.isFirstStartingCameraPreview) {
            // After the first preview start, a visible cover is required before restarting preview
            // unless the cover feature is skipped. A null cover does not block, since only an
            // explicit false visibility returns here.
            if (this.cameraPreviewCover?.isVisible() == false && FEATURE_SKIP_CAMERA_PREVIEW_COVER.isFalse())
                return false
        }

        // get camera preview resolution
        var resolution: Resolution? = null
        when (this.get(OnePlusCamera.PROP_MEDIA_TYPE)) {
            MediaType.PHOTO -> resolution = this.resolutionManager?.get(ResolutionManager.PROP_PHOTO_PREVIEW_RESOLUTION)
            MediaType.VIDEO -> resolution = this.resolutionManager?.get(ResolutionManager.PROP_VIDEO_PREVIEW_RESOLUTION)
            else -> Log.e(TAG, "selectCameraPreviewResolution() - Unsupported media type : ${this.get(OnePlusCamera.PROP_MEDIA_TYPE)}")
        }
        // A missing resolution manager or an unsupported media type still yields
        // Resolution.INVALID, so the property is always set and preview start is still requested;
        // the return value is then false.
        if (resolution == null)
            resolution = Resolution.INVALID

        // set to property
        this.setReadOnly(OnePlusCamera.PROP_CAMERA_PREVIEW_RESOLUTION, resolution)

        // start camera preview
        this.requestStartingCameraPreview()

        // complete
        return resolution.isValid
    }


    // Show toast.
    @AccessOnDependencyThread
    override fun showToast(text: CharSequence, flags: Int): Handle {
        // verify access
        this.verifyAccess()

        // show toast
        val handle: Handle
        // Without FLAG_SYSTEM_TOAST the toast is an in-app hint; a previous hint toast handle is
        // completed first so only one is tracked at a time.
        if (0 == (flags and OnePlusCamera.FLAG_SYSTEM_TOAST)) {
            // show Hint
            this.toastHandle?.complete()
            // The hint is created once and reused; it is attached to the top hint panel whenever
            // that component becomes available.
            val simpleHint = this.simpleHint ?: SimpleHint(this@CameraActivity, Hint.Role.TEMPORARY).also {
                this.simpleHint = it
                this.findComponent(DispatcherPriority.DEFAULT, TopHintPanel::class.java) { topHintPanel, _, isImmediate ->
                    if (isImmediate)
                        it.addTo(topHintPanel)
                    else
                        it.addTo(topHintPanel, true)
                }
            }
            simpleHint.text = text
            simpleHint.open(true)
            // The hint auto-hides after 3000 ms; rescheduling restarts the countdown for each new
            // toast.
            this.hideToastOperation.reschedule(3000)
            this.toastHandle = ToastHandle()
            handle = this.toastHandle!!
        }
        else {
            val sysToast = Toast.makeText(this, text, Toast.LENGTH_LONG)
            sysToast.show()
            // Closing the returned handle cancels the system toast early.
            handle = SimpleHandle("SystemToast", {
                sysToast.cancel()
            })
        }

        // complete
        return handle
    }


    /**
     * Start camera preview.
     * @return True if starting camera preview successfully, false otherwise.
     */
    @AccessOnDependencyThread
    private fun startCameraPreview(): Boolean {
        // wait until camera preview resolution selection finished
        if (this.selectCameraPreviewResolutionOperation.isScheduled) {
            Log.w(TAG, "startCameraPreview() - Waiting for camera preview resolution selection")
            return false
        }

        // check state
        if (!this.checkCanStartCameraPreview())
            return false

        // start camera preview
        this.camera?.also { camera ->
            // check state
            if (camera.isPreviewActive())
                return true
            Log.v(TAG, "startCameraPreview()")

            // init preview params
            val resolution = this.get(OnePlusCamera.PROP_CAMERA_PREVIEW_RESOLUTION)
            val previewParams = Camera.PreviewParams()
            previewParams.size = Size(resolution.width, resolution.height)
            previewParams.target = this.viewfinder?.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_TARGET)

            // set rotation
            previewParams.targetRotation = 90

            // check camcorder
            val camcorderBindingHandle = this.camcorderBindingHandle
            val camcorder = camcorderBindingHandle?.camcorder

            // set to camera and camcorder
            val photoResolution = this.resolutionManager?.get(ResolutionManager.PROP_PHOTO_RESOLUTION)
            // A null picture size is passed when no valid photo resolution exists, rather than
            // leaving an older size in place.
            camera.set(Camera.PROP_REQUESTED_PICTURE_SIZE,
                    if (photoResolution?.isValid == true)
                        Size(photoResolution.width, photoResolution.height)
                    else {
                        Log.w(TAG, "startCameraPreview() - No photo resolution")
                        null
                    })
            // Video size, capture rate and frame rate are applied only with a bound camcorder, and
            // the max duration is recalculated after them since it depends on those values.
            if (camcorder != null) {
                val videoResolution = this.resolutionManager?.get(ResolutionManager.PROP_VIDEO_RESOLUTION)
                if (videoResolution?.isValid == true) {
                    camcorder.setVideoSize(Size(videoResolution.width, videoResolution.height))
                    camcorder.setCaptureRate(videoResolution.captureRate)
                    camcorder.setVideoFrameRate(videoResolution.videoFrameRate)
                    camcorder.calculateMaxDuration()
                }
                else
                    Log.w(TAG, "startCameraPreview() - No video resolution")
                // The start broadcast is posted to the broadcast dispatcher so sending it does not
                // delay starting preview on this thread.
                this.broadcastDispatcher.post {
                    this.sendBroadcast(Intent("com.ixlalor.camera.ACTION_CAMERA_START"))
                }
            }

            // start camera preview
            this.isFirstStartingCameraPreview = false
            if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue() && !this.cameraPreviewStartingCheckPoint.isChecked)
                this.cameraPreviewStartingCheckPoint.check { checkPoint ->
                    checkPoint.logDuration(TAG, this.cameraOpenedCheckPoint)
                    checkPoint.logDuration(TAG, this.launchCheckPoint)
                }
            val hasPreview = camera.startPreview(previewParams)

            // setup other components
            if (!this.areNormalComponentsCreated) {
                // Negative delays from the feature are clamped to zero, e.g. -100 becomes 0 ms.
                this.createNormalComponentsOperation.schedule(DispatcherPriority.SEND, FEATURE_DELAY_CREATE_NORMAL_COMPONENT.getLong().coerceAtLeast(0))
            }
            if (!this.get(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY))
                this.readyCaptureUILayoutOperation.schedule(DispatcherPriority.SEND, FEATURE_DELAY_READY_CAPTURE_UI_LAYOUT.getLong().coerceAtLeast(0))

            // stop method tracing
            if (this.isLaunchingMethodTracingStarted) {
                this.isLaunchingMethodTracingStarted = false
                // Tracing stops 500 ms after preview start so the trace covers the first frames;
                // any failure while stopping is swallowed.
                this.dispatcher.post(500) {
                    Log.w(TAG, "startCameraPreview() - Stop method tracing for launching")
                    try {
                        Debug.stopMethodTracing()
                    }
                    catch (ex: Throwable) {
                    }
                }
            }

            // complete
            return hasPreview
        }
        return false
    }


    // Start sensor thread.
    @AccessOnDependencyThread
    private fun startSensorThread() {
        // Unsynchronized fast path; the field is volatile, and the check is repeated under the
        // class lock so only one thread is ever created across activity instances.
        if (sensorThread != null)
            return
        synchronized(CameraActivity::class) {
            if (sensorThread == null) {
                Log.w(TAG, "startSensorThread()")
                val thread = HandlerThread("Camera sensor thread")
                thread.start()
                sensorThread = thread
            }
        }
    }


    // Start setting activity.
    @AccessOnDependencyThread
    override fun startSettingsActivity(flags: Int): Boolean {
        this.verifyAccess()
        // Settings can only be started while the activity is running.
        if (!this.get(BaseActivity.PROP_IS_RUNNING)) {
            Log.w(TAG, "startSettingsActivity() - Activity is not running")
            return false
        }

        // prepare intent
        val intent = Intent()
        intent.component = ComponentName(this@CameraActivity, SettingsActivity::class.java)
        intent.putExtra("isDebugMode", this.isDebugMode)
        intent.putExtra("isFactoryMode", this.isFactoryMode)
        // Listeners may modify the intent before it is launched.
        this.raise(OnePlusCamera.EVENT_STARTING_SETTINGS_ACTIVITY, IntentEventArgs(intent))

        // start activity
        return try {
            // Request code 1000 identifies the settings result; launch failures are reported as
            // false instead of propagating.
            this.startActivityForResult(intent, 1000)
            true
        }
        catch (ex: Throwable) {
            Log.e(TAG, "startSettingsActivity() - Failed to start activity", ex)
            false
        }
    }


    // Stop camera preview.
    @AccessOnDependencyThread
    private fun stopCameraPreview(timeoutMillis: Long = 0) {
        // cancel starting camera
        this.startCameraPreviewOperation.cancel()

        // stop camera preview
        this.camera?.also {camera ->
            if (camera.isPreviewActive())
                Log.v(TAG, "stopCameraPreview()")
            // Capture UI stays disabled through one handle per stop; a new handle is taken only
            // when the previous one is no longer valid.
            if (!this.cameraPreviewStoppedCUDHandle.isValid)
                this.cameraPreviewStoppedCUDHandle = this.disableCaptureUI("CameraPreviewStopped")
            // Stopping is requested even when preview is not reported active.
            camera.stopPreview(timeoutMillis)
        } ?: run {
            Log.w(TAG, "stopCameraPreview() - No camera")
        }
    }
}
