package com.ixlalor.camera

import android.content.Intent
import android.graphics.Color
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Device
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isRunning
import com.ixlalor.base.isValid
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isOpeningOrOpened
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.CameraPreviewCover
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature

open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {

    // Companion
    companion object {

        // Private constants.
        private val BASE_CLASS = CameraActivity::class.java

        // Flags.
        private val FEATURE_TRACK_CAMERA_OPEN_SUSPENDING = Feature("TrackCameraOpenSuspending", BASE_CLASS)
        private val FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING = Feature("TrackCameraPreviewSuspending", BASE_CLASS)
        private val FEATURE_SKIP_CAMERA_PREVIEW_COVER = Feature("SkipCameraPreviewCover", BASE_CLASS)

        private lateinit var PREFIX_ALLIES1: String
    }

    // Private fields.
    private var camcorderBindingHandle: CameraActivity.CamcorderBindingHandle? = null
    private var cameraIdDebugItemHandle: Handle? = null
    private var cameraPreviewCover: CameraPreviewCover? = null
    private var cameraPreviewCoverHandle: Handle? = null
    private var eventTracker: EventTracker? = null

    // Private fields.
    private var cameraAccessTokenHandles = HashMap<Camera, Handle>()

    private val cameraOpeningSuspendHandles = ArrayList<CameraOpeningSuspendHandle>()
    private val cameraPreviewSuspendHandles = ArrayList<CameraPreviewSuspendHandle>()

    private var isFirstStartingCameraPreview = false

    // Class - Camcorder binding handle.
    private inner class CamcorderBindingHandle(val camcorder: Camcorder) : InternalHandle("BindCamcorder") {
        override fun onClose(flags: Int) {
            this@CameraActivity.unbindCamcorder(this)
        }
    }

    // Class - Class suspend handle for opening.
    private inner class CameraOpeningSuspendHandle : InternalHandle("SuspendCameraOpening") {
        override fun onClose(flags: Int) {
            this@CameraActivity.resumeCameraOpening(this)
        }
    }

    // Class - Class suspend handle for preview.
    private inner class CameraPreviewSuspendHandle(
            val action: () -> OperationResult
    ) : InternalHandle("SuspendCameraPreview") {
        // Properties.
        var isActionPerformed = false

        // Close the handle.
        override fun onClose(flags: Int) {
            this@CameraActivity.resumeCameraPreview(this)
        }
    }

    // Suspend request of CameraActivity.
    @AccessOnDependencyThread
    override fun suspendCameraOpening(): Handle {
        verifyAccess()

        // make sure camera is not opened
        val camera = this.getCamera()
        // Opening can only be held back before it starts; once the camera is opening or opened, an
        // invalid handle is returned and nothing is recorded.
        if (camera != null && camera.isOpeningOrOpened()) {
            Log.w(TAG, "suspendCameraOpening() - Cannot suspend camera after camera is opening or opened")
            return Handle.INVALID
        }

        // Create handle
        val handle = CameraOpeningSuspendHandle()
        // Every outstanding handle is kept; closing one calls resumeCameraOpening, so opening
        // stays suspended while any handle is open.
        this.cameraOpeningSuspendHandles.add(handle)

        // Show logs
        if (FEATURE_TRACK_CAMERA_OPEN_SUSPENDING.isTrue) {
            Log.t(TAG, "suspendCameraOpening() - Create handle $handle, total ${this.cameraOpeningSuspendHandles.size} handle(s)")
            Log.printShortStackTrace(TAG)
        } else if (this.cameraOpeningSuspendHandles.size == 1){
            Log.w(TAG, "suspendCameraOpening() - Suspend camera opening")
        }

        // Complete
        return handle
    }

    @AccessOnDependencyThread
    override fun suspendCameraPreview(action: () -> OperationResult): Handle {
        verifyAccess()

        // Create handle.
        val handle = CameraPreviewSuspendHandle(action)
        this.cameraPreviewSuspendHandles.add(handle)

        // Log.
        if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue) {
            Log.t(TAG, "suspendCameraPreview() - Create handle $handle, total ${this.cameraPreviewSuspendHandles.size} handle(s)")
            Log.printShortStackTrace(TAG)
        }

        // Show camera preview cover.
        val cameraPreviewCover = this.cameraPreviewCover
        // With no camera, on the first preview start, or with no cover to show, completion is
        // posted at once; a newly shown cover is instead left to finish its own showing first.
        if (this.getCamera() == null) {
            Log.w(TAG, "suspendCameraPreview() - No need to show preview cover because of no camera")
            this.dispatcher.post(DispatcherPriority.SEND, this::completeSuspendingCameraPreview)
        } else if (isFirstStartingCameraPreview) {
            Log.w(TAG, "suspendCameraPreview() - No need to show preview cover because it is first time starting camera preview")
            this.dispatcher.post(DispatcherPriority.SEND, this::completeSuspendingCameraPreview)
        } else if (cameraPreviewCover != null && FEATURE_SKIP_CAMERA_PREVIEW_COVER.isFalse) {
            // One cover handle is shared by all preview suspend handles, so a second request does
            // not show the cover again.
            if (this.cameraPreviewCoverHandle.isInvalid) {
                Log.v(TAG, "suspendCameraPreview() - Show camera preview cover")
                this.cameraPreviewCoverHandle = cameraPreviewCover.show()
            } else
                Log.v(TAG, "suspendCameraPreview() - Already shown camera preview cover")
        } else {
            Log.v(TAG, "suspendCameraPreview() - No camera preview cover to show")
            this.dispatcher.post(DispatcherPriority.SEND, this::completeSuspendingCameraPreview)
        }

        // Stop camera preview if possible.
        run stopPreview@{
            // Preview states that are not running need no stop, so the suspension completes right
            // away.
            when (this.get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)) {
                OperationState.UNAVAILABLE,
                OperationState.PREPARING,
                OperationState.READY -> {
                    // Log.
                    if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue) {
                        Log.t(TAG, "suspendCameraPreview() - Camera preview is already stopped")
                    }

                    // Complete to suspend camera preview.
                    this.dispatcher.post(DispatcherPriority.SEND, this::completeSuspendingCameraPreview)

                    // Ready for suspending.
                    return@stopPreview
                }
                else -> {
                    run {
                        // With the cover skipped there is nothing to wait for, so the preview is
                        // stopped straight away.
                        if(FEATURE_SKIP_CAMERA_PREVIEW_COVER.isTrue) return@run
                        val coverState = this.cameraPreviewCover?.get(CameraPreviewCover.PROP_STATE)
                        when (coverState) {
                            // While the cover is still preparing to open, stopping is deferred
                            // until the cover has opened, so the preview stays visible under it.
                            CameraPreviewCover.State.PREPARE_OPENING -> {
                                // Log.
                                if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue) {
                                    Log.t(TAG, "suspendCameraPreview() - Waiting for camera preview cover opening to stop camera preview")
                                }

                                // Wait for camera preview cover opening.
                                return@stopPreview
                            }
                            else -> {}
                        }
                        // Log.
                        if (FEATURE_TRACK_CAMERA_PREVIEW_SUSPENDING.isTrue) {
                            Log.t(TAG, "suspendCameraPreview() - Can stop camera preview now")
                        }                    }
                }
            }

            // Stop camera preview.
            Log.w(TAG, "suspendCameraPreview() - Stop preview")
            // A zero argument is passed here, while the camera switch calls the no-argument
            // overload.
            this.stopCameraPreview(0L)
        }

        // Complete.
        return handle
    }

    // Switch debug mode.
    @AccessOnDependencyThread
    private fun switchDebugMode(intent: Intent?) {
        // Debug builds are always in debug mode; otherwise the intent must carry isDebugMode true
        // and a passcode accepted by verifyDebugModePasscode, and any failing check yields false.
        this.setReadOnly(OnePlusCamera.PROP_IS_DEBUG_MODE,
                this.application.isDebugBuild || run {
                    // check extra
                    if (intent == null)
                        return@run false
                    val intentExtras = intent.extras
                    if (intentExtras == null || !intentExtras.getBoolean("isDebugMode", false))
                        return@run false

                    // get passcode
                    val passcode = intentExtras.getString("debugModePasscode")
                    if (passcode == null) {
                        Log.e(TAG, "switchDebugMode() - No passcode")
                        return@run false
                    }

                    // check passcode
                    if (!verifyDebugModePasscode(passcode)) {
                        Log.e(TAG, "switchDebugMode() - Incorrect passcode")
                        return@run false
                    }

                    // verified
                    return@run true
                }
        )
    }

    // Switch factory mode
    @AccessOnDependencyThread
    private fun switchFactoryMode(intent: Intent?) {
        // Reading intent extras can throw, so a failure is only printed and the factory mode
        // property is left unchanged.
        try {
            this.setReadOnly(OnePlusCamera.PROP_IS_FACTORY_MODE,
                    intent?.getBooleanExtra("isFactoryMode", false) == true
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    // Switch to given camera.
    @AccessOnDependencyThread
    override fun switchToCamera(camera: Camera): Boolean {
        // check state
        verifyAccess()

        // check current camera
        val currentCamera = this.getCamera()
        // Asking for the current camera, or the one already being switched to, is treated as
        // success with no work.
        if (currentCamera == camera) {
            Log.v(TAG, "switchToCamera() - Same as current camera")
            return true
        }

        // check camera to switch
        if (camera == this.get(OnePlusCamera.PROP_CAMERA_TO_SWITCH)) {
            Log.v(TAG, "switchToCamera() - Same camera to switch")
            return true
        }

        // check camera locked
        if (this.get(OnePlusCamera.PROP_IS_CAMERA_LOCKED)) {
            Log.w(TAG, "switchToCamera() - Camera has been locked")
            return false
        }

        // check camera preview state
        if (!this.isCameraPreviewStopped()) {
            Log.w(TAG, "switchToCamera() - Must switching when camera preview is stopped")
            return false
        }

        // get camera list
        val cameraList = this.get(OnePlusCamera.PROP_CAMERA_LIST)
        if (cameraList.isEmpty()) {
            Log.e(TAG, "switchToCamera() - No camera list")
            return false
        }

        // check whether given camera is valid or not
        val index = cameraList.indexOf(camera)
        if (index < 0) {
            Log.e(TAG, "switchToCamera() - Unknown camera : $camera")
            return false
        }

        // Captured before the current camera is closed, so the binding present at the start of the
        // switch is the one completed below even if closing replaces the field.
        val bindingCamcorder = this.camcorderBindingHandle
        // The list's own instance is used from here on, since indexOf matched by equality and may
        // point to a different object than the argument.
        val listCamera = cameraList[index]

        // Switch camera
        Log.w(TAG, "switchToCamera() - Switch to $listCamera ($camera)")
        // Marking the target first lets repeat requests for it return early and lets the check
        // below notice a newer switch.
        this.setReadOnly(OnePlusCamera.PROP_CAMERA_TO_SWITCH, listCamera)

        // OneTrace
        val rawId = camera.rawId
        if (rawId != null)
            eventTracker?.oneTrace("connected_camera_ids", rawId)

        val lensType = camera.lensType
        if (lensType != null)
            eventTracker?.oneTrace("active_camera_type", when(lensType) {
                CameraInfo.LensType.DEFAULT -> EventTracker.CaptureTypeOneTrace.DEFAULT.value
                CameraInfo.LensType.WIDE    -> EventTracker.CaptureTypeOneTrace.WIDE.value
                CameraInfo.LensType.TELE    -> EventTracker.CaptureTypeOneTrace.TELE.value
                CameraInfo.LensType.MULTIPLE-> EventTracker.CaptureTypeOneTrace.MULTIPLE.value
            })

        // close current camera
        if (currentCamera != null) {

            this.stopCameraPreview()
            Log.d(TAG, "switchToCamera() - Close current camera " + currentCamera)
            currentCamera.close()
            // On supported OS builds, leaving a front camera sends ACTION_STOP_PINHOLE, but only
            // when the screenhole system property is non-empty.
            if (currentCamera.isFrontCamera && Device.isSupportedOS1()) {
                val pinholeInfo = Device.getSystemProperty("ro.$PREFIX_ALLIES1.screenhole.positon")
                if(pinholeInfo != null && pinholeInfo.isNotEmpty())
                    this.getBroadcastDispatcher().post {
                        this.sendBroadcast(Intent(CameraActivity.ACTION_STOP_PINHOLE))
                    }
            }

            // release camera directly
            if (currentCamera.get(Camera.PROP_STATE) == Camera.State.CLOSED) {
                val token = this.cameraAccessTokenHandles.remove(currentCamera)
                if (token.isValid) {
                    Log.w(TAG, "switchToCamera() - Release camera access token directly")
                    Handle.close(token)
                }
            }
        }

        // clear camcorder binding
        if (bindingCamcorder.isValid) {
            Log.w(TAG, "switchToCamera() - Unbind camcorder " + bindingCamcorder?.camcorder)
            bindingCamcorder?.complete()
            // Only clear the field when it still holds the handle captured above; completing it
            // may already have set a different binding.
            if (this.camcorderBindingHandle === bindingCamcorder)
                this.camcorderBindingHandle = null
        }

        // The earlier attach steps can switch again; if PROP_CAMERA_TO_SWITCH no longer holds this
        // camera, a newer request has taken over, so this one stops without attaching and still
        // reports success.
        if (this.get(OnePlusCamera.PROP_CAMERA_TO_SWITCH) != listCamera) {
            Log.w(TAG, "switchToCamera() - Switching to $listCamera has been interrupted")
            return true
        }

        // attach to new camera
        this.attachToCamera(listCamera)
        this.setReadOnly(OnePlusCamera.PROP_CAMERA, listCamera)
        this.syncStatesFromCamera()
        this.syncStatesToCamera()

        // open camera after switching camera
        if (this.isRunning)
            this.requestOpeningCamera()

        // update debug item handle
        if (!this.cameraIdDebugItemHandle.isValid) {
            this.cameraIdDebugItemHandle = this.getVisualDebugView()?.createItem(VisualDebugView.ItemPriority.HIGHEST)
        }
        this.cameraIdDebugItemHandle?.let {
            this.getVisualDebugView()?.updateItem(it, "Camera ${camera.rawId}", -1f, Color.RED)
        }

        // Clearing the target marks the switch as done, so a later request for this same camera is
        // no longer short-circuited.
        this.setReadOnly(OnePlusCamera.PROP_CAMERA_TO_SWITCH, null)

        // complete
        return true
    }

    @AccessOnDependencyThread
    override fun switchToMediaType(mediaType: MediaType): Boolean {
        verifyAccess()
        // A matching media type succeeds with no work, even while the preview is running.
        if(this.get(OnePlusCamera.PROP_MEDIA_TYPE) == mediaType) {
            return true
        }
        if(!this.isCameraPreviewStopped()) {
            Log.e(TAG, "switchToMediaType() - Camera preview state is ${this.get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)}")
            return false
        }
        // Another listener may change the media type while it is being set; if the final value
        // differs, the switch is reported as failed and no preview resolution is requested.
        if(!this.setReadOnlyAndCheckFinalValue(OnePlusCamera.PROP_MEDIA_TYPE, mediaType)) {
            Log.w(TAG, "switchToMediaType() - Interrupted")
            return false
        }
        this.requestSelectingCameraPreviewResolution()
        return true
    }
}
