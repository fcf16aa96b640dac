package com.ixlalor.camera

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.util.Size
import androidx.appcompat.app.AlertDialog
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.ScreenSize
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isRunning
import com.ixlalor.base.isValid
import com.ixlalor.camera.autotest.AutoTestService
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraManager
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.previewState
import com.ixlalor.camera.next.hardware.state
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.camera.ui.CameraPreviewCover
import com.ixlalor.camera.ui.isVisible
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {
    
    companion object {
        
        // Features.
        private lateinit var FEATURE_AVOID_STOPPING_PREVIEW_IN_ANIMATION: Feature
        private lateinit var FEATURE_DELAY_TO_CHECK_KEYGUARD_TO_OPEN_CAMERA: Feature
        private lateinit var FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT: Feature
    }
    
    
    /**
     * Check whether camera can be opened.
     */
    private fun checkCanOpenCamera(printLog: Boolean = true, acquireCameraAccessToken: Boolean = false): Boolean {
        // check camera manager
        if (cameraManager == null) {
            // Each check returns false at its first failure, so later checks, including keyguard
            // scheduling and token acquisition, run only when all earlier ones pass.
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - No CameraManager")
            return false
        }
        
        // check state
        if (!get(PROP_IS_RUNNING)) {
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - Activity is not running")
            return false
        }
        
        // check camera permission
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - Camera permission is not granted yet")
            return false
        }
        
        // check hydrogen specific permission
        if (!application.get(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED) && !application.get(OnePlusCameraApp.PROP_IS_BASIC_FUNCTION_PERMISSION_GRANTED)) {
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - Hydrogen specific permission is not granted yet")
            return false
        }
        
        // check camera opening is suspended
        if (cameraOpeningSuspendHandles.isNotEmpty()) {
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - Camera opening is suspended")
            return false
        }
        
        // check camera
        val camera = camera
        if (camera != null) {
            // check keyguard
            val isKeyguardLocked = keyguardManager.isKeyguardLocked
            if (isKeyguardLocked && (!checkKeyguardIsDisabled()) && (!isSecureMode)) {
                if (printLog)
                    Log.w(TAG, "checkCanOpenCamera() - Keyguard locked in normal mode, open later")
                // Keyguard is locked and neither disabled by settings nor in secure mode, so
                // opening is deferred; checkKeyguardUnlockToOpenCamera polls again after the
                // feature-configured delay until unlock.
                checkKeyguardUnlockToOpenCameraOperation.schedule(FEATURE_DELAY_TO_CHECK_KEYGUARD_TO_OPEN_CAMERA.getLong())
                return false
            }
            
            // check camera access token
            var token = cameraAccessTokenHandles[camera]
            // A token is acquired here only when the caller asks for it; otherwise an existing
            // token must already be acquired on the camera for opening to proceed.
            if (token.isInvalid && acquireCameraAccessToken) {
                if (printLog)
                    Log.w(TAG, "checkCanOpenCamera() - Acquire camera access token")
                // Waits up to 5000 for the access token; on failure nothing is stored, so the next
                // call with acquireCameraAccessToken retries.
                token = camera.acquireAccessToken(5000, cameraAccessTokenCallback)
                if (!token.isValid) {
                    if (printLog)
                        Log.e(TAG, "checkCanOpenCamera() - Failed to acquire camera access token")
                    return false
                }
                cameraAccessTokenHandles[camera] = token!!
            }
            // A stored token can still be refused by the camera, so holding a handle alone does
            // not allow opening.
            if ((token != null) && camera.isAccessTokenAcquired(token))
                return true
            
            // need access token
            if (printLog)
                Log.w(TAG, "checkCanOpenCamera() - Camera access token is not acquired yet")
            return false
        }
        
        // no camera
        if (printLog)
            Log.w(TAG, "checkCanOpenCamera() - No camera to open")
        return false
    }
    
    
    /**
     * Check intent for launching camera.
     */
    private fun checkCameraLaunchingSource(intent: Intent?) {
        // launching source is read from the activity intent, the given intent gets the new action
        this.intent?.extras?.apply {
            if(containsKey("com.android.systemui.camera_launch_source_gesture")){
                var launchSource = getInt("com.android.systemui.camera_launch_source_gesture")
                // Bit 0x10000000 marks a gesture launch; without it, bit 0 picks power key (set)
                // or wiggle (clear). For example 0x10000001 gives GESTURE and 0x1 gives POWER_KEY.
                var value = when (launchSource and 0x10000000) {
                    0 -> when (launchSource and 1) {
                        0 -> OnePlusCamera.LaunchingSource.WIGGLE
                        else -> OnePlusCamera.LaunchingSource.POWER_KEY
                    }
                    else -> OnePlusCamera.LaunchingSource.GESTURE
                }
                setReadOnly(OnePlusCamera.PROP_CAMERA_LAUNCHING_SOURCE, value)
                
                // Selfie (0x200) is tested before video (0x400), so a source with both bits set
                // launches in selfie. The secure variant is kept when the incoming action is the
                // secure still-image action.
                if ((launchSource and 0x200) != 0) {
                    // launch in selfie
                    if (intent?.action == MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)
                        intent?.action = "com.ixlalor.camera.action.LAUNCH_IN_SECURE_SELFIE"
                    else
                        intent?.action = "com.ixlalor.camera.action.LAUNCH_IN_SELFIE"
                } else if ((launchSource and 0x400) != 0) {
                    // launch in video
                    if (intent?.action == MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE)
                        intent?.action = "com.ixlalor.camera.action.LAUNCH_IN_SECURE_VIDEO"
                    else
                        intent?.action = "com.ixlalor.camera.action.LAUNCH_IN_VIDEO"
                }
            }
        }
    }
    
    
    /**
     * Check whether keyguard is disabled by settings.
     */
    @AccessOnDependencyThread
    private fun checkKeyguardIsDisabled(): Boolean {
        // Only a stored value of exactly 1 counts as disabled; a missing setting defaults to 0.
        val disable = Settings.System.getInt(this.contentResolver, "keyguard_disable", 0)
        Log.w(TAG, "checkKeyguardIsDisabled() - keyguard is disabled: $disable")
        return (disable == 1)
    }
    
    
    /**
     * Check whether keyguard unlocked and open camera or not.
     */
    @AccessOnDependencyThread
    private fun checkKeyguardUnlockToOpenCamera() {
        // Polling stops once the activity is no longer running, so a locked keyguard in the
        // background does not keep rescheduling.
        if (!this.keyguardManager.isKeyguardLocked) {
            // open camera
            Log.w(TAG, "checkKeyguardUnlockToOpenCamera() - Unlocked, request opening camera")
            this.requestOpeningCamera()
        } else if (isRunning) {
            // re-schedule
            Log.w(TAG, "checkKeyguardUnlockToOpenCamera() - Re-schedule")
            this.checkKeyguardUnlockToOpenCameraOperation.schedule(FEATURE_DELAY_TO_CHECK_KEYGUARD_TO_OPEN_CAMERA.getLong())
        }
    }
    
    
    /**
     * Check multi-windows mode to finish activity.
     */
    private fun checkMultiWindowMode(): Boolean {
        if (get(PROP_IS_MULTI_WINDOW_MODE)) {
            val msg = getString(R.string.error_multi_screen_not_supported)
            showToast(msg, OnePlusCamera.FLAG_SYSTEM_TOAST)
            finish()
            return true
            
        }
        return false
    }
    
    
    /**
     * Show permission requirement dialog when camera launch from lock screen directly.
     */
    @AccessOnDependencyThread
    private fun showPermissionRequirementDialog() {
        // Only one dialog is shown at a time; it is non-cancelable and its only button finishes
        // and removes the task.
        if (this.permissionRequirementDialog != null)
            return
        
        Log.d(TAG, "showPermissionRequirementDialog()")
        
        this.permissionRequirementDialog = AlertDialog.Builder(this)
                .setTitle(R.string.permission_dialog_entering_from_lock_screen_title)
                .setMessage(R.string.permission_dialog_entering_from_lock_screen_description)
                .setCancelable(false)
                .setPositiveButton(R.string.permission_dialog_entering_from_lock_screen_confirm,
                        { dialog, _ ->
                            dialog.dismiss()
                            finishAndRemoveTask()
                        })
                .create()
                .also { it.show() }
    }
    
    
    /**
     * Check whether ready to capture or not and notify changes.
     */
    @AccessOnDependencyThread
    private fun checkReadyToCapture() {
        // Ready when running and either photo or video capture is ready; becoming ready also
        // clears both launching flags.
        val ready = isRunning && (this.photoCaptureController.captureState == PhotoCaptureController.CaptureState.READY || this.videoCaptureController.captureState == VideoCaptureController.CaptureState.READY)
        if(ready){
            setReadOnly(OnePlusCamera.PROP_IS_LAUNCHING_BY_NEW_START_MODE, false)
            setReadOnly(OnePlusCamera.PROP_IS_LAUNCHING, false)
        }
        this.setReadOnly(OnePlusCamera.PROP_IS_READY_TO_CAPTURE, ready)
    }
    
    
    private fun checkScreenAndWindowSize() {
        if (isDestroyed)
            return
        // check rotation
        if (isWindowRotationChangeEnabled() && (this.rotation != this.windowRotation)) {
            Log.w(TAG, "checkScreenAndWindowSize() - The rotation does not matched")
            return
        }
        
        // update screen size
        val screenSize = ScreenSize(this, true)
        setReadOnly(OnePlusCamera.PROP_SCREEN_SIZE, screenSize)
        // Window size is set from the full screen size.
        setReadOnly(OnePlusCamera.PROP_WINDOW_SIZE, Size(screenSize.width, screenSize.height))
    }
    
    
    
    /**
     * Check start intent.
     */
    @AccessOnDependencyThread
    private fun checkStartIntent(intent: Intent?, isLaunching: Boolean) {
        // check the source of launching camera, and try to change the intent
        checkCameraLaunchingSource(intent)
        
        // get start mode
        val startMode = selectStartMode(intent)
        
        
        // get output content URI
        if (startMode.isServiceMode) {
            try {
                // Output URI is read only for service start modes; a bad extra is logged and
                // leaves the previous value in place.
                val outputContentUri = intent?.getParcelableExtra(MediaStore.EXTRA_OUTPUT) as Uri?
                if (outputContentUri != null) {
                    Log.w(TAG, "checkStartIntent() - Output content URI: $outputContentUri")
                } else {
                    Log.w(TAG, "checkStartIntent() - No output content URI")
                }
                this.requestedOutputContentUri = outputContentUri
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
        
        try {
            this.isNeedScreenOn = (intent?.getBooleanExtra("need_screen_on", false) == true)
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
        
        // track event
        if (isLaunching)
            trackCameraLaunchEvent(startMode)
        
        // notify changes
        if (setReadOnly(OnePlusCamera.PROP_START_MODE, startMode) || intent?.action != Intent.ACTION_MAIN) {
            Log.w(TAG, "checkStartIntent() - Start mode changed")
            if (isLaunching) {
                setReadOnly(OnePlusCamera.PROP_IS_LAUNCHING_BY_NEW_START_MODE, true)
            }
        }
    }
    
    
    /**
     * Check whether window rotation has reached target or not, and notify rotation changes.
     */
    private fun checkWindowRotation() {
        // With window rotation changes disabled, the logical rotation follows the target directly
        // and the window rotation is left unchanged.
        if (!isWindowRotationChangeEnabled()) {
            // check rotation change
            val prevRotation = this.rotation
            val newRotation = this.targetWindowRotation
            if (prevRotation != newRotation) {
                this.rotation = newRotation
                onRotationChanged(prevRotation, newRotation)
                notifyPropertyChanged(OnePlusCamera.PROP_ROTATION, prevRotation, this.targetWindowRotation)
                setReadOnly(OnePlusCamera.PROP_IS_CHANGING_ROTATION, false)
            }
            
            return
        }
        
        // check target window rotation
        val display = this.windowManager.defaultDisplay
        if (display == null)
            return
        val prevRotation = this.windowRotation
        val newRotation = Rotation.fromSurfaceRotation(display.rotation)
        // Once the display reaches the target, polling stops; otherwise it keeps polling only
        // while the activity is between starting and paused.
        if (newRotation == this.targetWindowRotation) {
            // changed to target rotation
            if (prevRotation != newRotation)
                Log.d(TAG, "checkTargetRotation() - Window rotation has been changed to target rotation ${this.targetWindowRotation}")
            this.checkWindowRotationOperation.cancel()
        } else {
            when (get(PROP_STATE)) {
                BaseActivity.State.STARTING,
                BaseActivity.State.RESUMING,
                BaseActivity.State.RUNNING,
                BaseActivity.State.PAUSING,
                BaseActivity.State.PAUSED -> {
                    // check there is no configuration change
                    if (newRotation.isLandscape == this.targetWindowRotation.isLandscape) {
                        // check later
                        Log.d(TAG, "checkTargetRotation() - Waiting for window to change to target rotation ${this.targetWindowRotation}")
                        this.checkWindowRotationOperation.schedule()
                    } else {
                        // configuration changed
                        Log.d(TAG, "checkTargetRotation() - Waiting for window to change to target rotation ${this.targetWindowRotation} by configuration change")
                        this.checkWindowRotationOperation.cancel()
                    }
                }
                else -> {
                    // stop
                    Log.w(TAG, "checkTargetRotation() - Stop waiting for window to change to target rotation ${this.targetWindowRotation}")
                }
            }
        }
        
        
        // notify rotation changes
        if (prevRotation != newRotation) {
            this.rotation = newRotation
            this.windowRotation = newRotation
            onRotationChanged(prevRotation, newRotation)
            notifyPropertyChanged(OnePlusCamera.PROP_WINDOW_ROTATION, prevRotation, newRotation)
            notifyPropertyChanged(OnePlusCamera.PROP_ROTATION, prevRotation, newRotation)
            setReadOnly(OnePlusCamera.PROP_IS_CHANGING_ROTATION, false)
        }
    }
    
    
    /**
     * Close all cameras.
     */
    private fun closeAllCameras() {
        Log.d(TAG, "closeAllCameras() - is running monkey : " + ActivityManager.isUserAMonkey())
        
        // Under a monkey test, preview is stopped with a timeout of 0; otherwise the feature
        // timeout is used, with -1 as its default.
        stopCameraPreview(if (ActivityManager.isUserAMonkey()) 0 else FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1));
        this.openCameraOperation.cancel()
        
        // check camera
        val camera = camera
        if (camera == null) {
            Log.w(TAG, "closeAllCameras() - No camera to close")
            // With no current camera, every stored access token is closed and removed.
            with(cameraAccessTokenHandles.iterator()) {
                while(hasNext()) {
                    next().value.close()
                    remove()
                }
            }
            return
        }
        // An already closed camera only needs its token released; closing it again is skipped.
        if (camera.state == Camera.State.CLOSED) {
            Log.w(TAG, "closeAllCameras() - $camera is already closed")
            val token = cameraAccessTokenHandles.remove(camera)
            token?.close()
            return
        }
        
        // close camera
        camera.close()
    }
    
    
    /**
     * Continue suspending camera preview after preview cover is visible.
     */
    @AccessOnDependencyThread
    private fun completeSuspendingCameraPreview() {
        val isPreviewStopping = (camera?.previewState == OperationState.STOPPING)
        
        // check camera preview cover
        if (this.cameraPreviewCoverHandle.isValid && this.cameraPreviewCover?.isVisible == false) {
            Log.w(TAG, "completeSuspendingCameraPreview() - Waiting for camera preview cover")
            return
        }
        
        // check animation
        if (isPreviewStopping && FEATURE_AVOID_STOPPING_PREVIEW_IN_ANIMATION.isTrue()) {
            val hint = animationHint
            when (hint) {
                AnimationHint.NORMAL -> {
                }
                else -> {
                    Log.w(TAG, "completeSuspendingCameraPreview() - Waiting for animation: $hint")
                    return
                }
            }
        }
        
        // stop camera preview
        if (isPreviewStopping) {
            Log.w(TAG, "completeSuspendingCameraPreview() - Stop camera preview")
            stopCameraPreview(FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1))
        } else {
            Log.d(TAG, "completeSuspendingCameraPreview() - No need to stop camera preview")
        }
        
        // notify suspending done
        if (isCameraPreviewActive) {
            Log.w(TAG, "completeSuspendingCameraPreview() - Camera preview is already started")
            return
        }
        this.requestSelectingCameraPreviewResolution()
        this.performCameraPreviewSuspendingActions()
    }
    
    
    final override val context: BaseActivity
        get() = this
    
    
    /**
     * Detach from AutoTestService.
     */
    @AccessOnDependencyThread
    private fun detachFromAutoTestService(intent: Intent?) {
        try {
            val token = intent?.getStringExtra("autoTestToken")
            if (token != null) {
                Log.w(TAG, "detachFromAutoTestService() - Token: $token")
                // A failed detach finishes the task instead of running without the test link.
                if (AutoTestService.detach(token)) {
                    Log.w(TAG, "detachFromAutoTestService() - Detach from auto test service")
                    setReadOnly(OnePlusCamera.PROP_IS_TESTING_MODE, true)
                } else {
                    Log.e(TAG, "detachFromAutoTestService() - Failed from detach to auto test service, finish")
                    finishAndRemoveTask()
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }
    
    
    private var cameraManager: CameraManager? = null
    private var cameraPreviewCover: CameraPreviewCover? = null
    private var cameraPreviewCoverHandle: Handle? = null
    private lateinit var cameraAccessTokenHandles: HashMap<Camera, Handle>
    private lateinit var cameraAccessTokenCallback: (Handle, String, Boolean) -> Unit
    private lateinit var cameraOpeningSuspendHandles: List<CameraOpeningSuspendHandle>
    private lateinit var checkKeyguardUnlockToOpenCameraOperation: UniqueDispatcherOperation
    private lateinit var openCameraOperation: UniqueDispatcherOperation
    
    private var isNeedScreenOn = false
    private var permissionRequirementDialog: AlertDialog? = null
    
    /**
     * Volatile because the URI may be read from threads other than the one that sets it.
     */
    @Volatile
    private var requestedOutputContentUri: Uri? = null
    
    private var rotation: Rotation = Rotation.PORTRAIT
    
    
    private lateinit var checkWindowRotationOperation: UniqueDispatcherOperation

    
    private var targetWindowRotation: Rotation = Rotation.PORTRAIT
    
    
    private var windowRotation: Rotation = Rotation.PORTRAIT
}
