package com.ixlalor.camera

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Messenger
import androidx.core.app.NotificationCompat
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.base.isReleased
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.camera.ui.CameraPreviewCover
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import java.util.HashMap

open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {

    // Internal class for notification handle
    private inner class NotificationHandle(id: Int) : InternalHandle("Notification") {
        // [Method] onClose
        override fun onClose(flags: Int) {
            // Closing the handle cancels the notification posted under the same id, so a later
            // notification sharing that id is also removed.
            this@CameraActivity.cancelNotifiedNotification(this.id)
        }

        // [Property] id
        val id = id
    }

    private var areNormalComponentsCreated = false
    private var cameraPreviewStoppedCUDHandle: Handle? = null
    private var cameraServiceIsRunning = false
    private var cameraServiceMessenger: Messenger? = null
    private var eventTracker: EventTracker? = null
    private var fileManager: FileManager? = null
    private var isBackFromGallery = false
    private var locationManager: LocationManager? = null
    private var cameraAccessTokenHandles = HashMap<Camera, Handle>()
    private val cameraListReadyCheckPoint: PerformanceCheckPoint
    private val cameraOpenedCheckPoint: PerformanceCheckPoint
    private val cameraPreviewStartedCheckPoint: PerformanceCheckPoint
    private val cameraPreviewStartingCheckPoint: PerformanceCheckPoint
    private var killAppsProcessingDialogHandle: Handle? = null
    private var killAppsProcessDisableCUIHandles = HashMap<String, Handle>()
    private val launchCheckPoint: PerformanceCheckPoint
    private val createNormalComponentsOperation: UniqueDispatcherOperation
    private val enableDisplayEffectOperation: UniqueDispatcherOperation
    private val openCameraOperation: UniqueDispatcherOperation
    private val readyCaptureUILayoutOperation: UniqueDispatcherOperation

    // Connection to camera service
    private val cameraServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            this@CameraActivity.onCameraServiceConnected(service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@CameraActivity.onCameraServiceDisconnected()
        }
    }

    // Show notification
    @AccessOnDependencyThread
    override fun notifyNotification(title: String, content: String, action: String, name: String, id: Int): Handle {
        // create handle
        val handle = NotificationHandle(id)

        // get notification manager
        val notificationManager = this.notificationManager

        // create notification channel
        notificationManager.createNotificationChannel(NotificationChannel(id.toString(), name, NotificationManager.IMPORTANCE_HIGH))
        // configure notification
        val builder = NotificationCompat
            .Builder(this, id.toString())
            .setDefaults(16)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title))
            .setContentText(content)
            .setSmallIcon(R.mipmap.app_icon)
            .setTicker(content)
            .setWhen(System.currentTimeMillis())
        val intent = Intent()
        intent.action = action
        // Limiting the broadcast to this package keeps the notification action from being
        // delivered to receivers in other apps.
        intent.`package` = this.packageName
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code 0 and an
        // equal intent, so a later notification with the same action replaces the earlier
        // broadcast target instead of reusing its stale one.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        builder.setContentIntent(pendingIntent)

        // show notification
        Log.d(TAG, "notifyNotification() -  content: $content, id: $id")
        // The same id is passed to notify() and kept in the handle, so a second call with an equal
        // id replaces the shown notification and both handles cancel it.
        notificationManager.notify(id, builder.build())

        // complete
        return handle
    }

    // [Method] onActivityResult
    @AccessOnDependencyThread
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // result from Settings
            1000 -> {
                if (resultCode == Activity.RESULT_OK
                    && data != null) {
                    try {
                        if (data.getBooleanExtra("isRestartingProcessNeeded", false)) {
                            Log.w(TAG, "onActivityResult() - Request restarting process from Settings")
                            this.finishAndRestart(true)
                        }
                        else if (data.getBooleanExtra("isRestartingNeeded", false)) {
                            Log.w(TAG, "onActivityResult() - Request restarting from Settings")
                            this.finishAndRestart()
                        }
                        else if (data.getBooleanExtra("isDebugModeNeeded", false)
                            && !this.isDebugMode) {
                            Log.w(TAG, "onActivityResult() - Enable debug mode")
                            this.setReadOnly(OnePlusCamera.PROP_IS_DEBUG_MODE, true)
                        }
                    }
                    catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
            }
            // back from Gallery
            1001 -> {
                this.isBackFromGallery = true
                Log.d(TAG, "onActivityResult() - back from Gallery")
            }
            // result of location permission request
            2002 -> {
                // Without a location manager there is nothing to turn off, so the permission
                // result is ignored.
                val locationManager = this.locationManager ?: return
                // Saving location stays on only when both coarse and fine permissions are granted;
                // losing either one turns it off.
                if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    &&this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "onActivityResult() - Location permission is granted")
                }
                else {
                    Log.w(TAG, "onActivityResult() - Location permission is not granted, turn off saving location")
                    locationManager.isSavingLocationOn = false
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // [Method] onAnimationHintChanged.
    @AccessOnDependencyThread
    private fun onAnimationHintChanged(newHint: AnimationHint) {
        // check state
        if (!FEATURE_AVOID_STOPPING_PREVIEW_IN_ANIMATION.isTrue)
            return

        // complete suspending preview once animation is back to normal
        if (newHint == AnimationHint.NORMAL)
            this.completeSuspendingCameraPreview()
    }

    // [Method] onBackPressed
    @AccessOnDependencyThread
    override fun onBackPressed() {
        // finish in special modes, otherwise move task to back
        if (this.isServiceMode
            || this.isSecureMode
            || this.isFactoryMode
            || this.isLaunchingBySystem
            || FEATURE_TRACK_ALWAYS_FINISH_WHEN_LEAVING.isTrue) {
            this.finish()
            return
        }
        // moveTaskToBack() returns false when the task cannot be moved, in which case finishing is
        // the fallback so back never does nothing.
        if (!this.moveTaskToBack(false))
            this.finish()
    }

    // [Event Handler] onCameraAccessTokenAcquired
    @AccessOnDependencyThread
    protected open fun onCameraAccessTokenAcquired(camera: Camera) {
        Log.v(TAG, "onCameraAccessTokenAcquired() - Camera : $camera")
        // Events for a camera other than the current one are ignored, so a late callback from a
        // previously used camera cannot open or finish anything.
        if (this.camera != camera)
            return
        this.requestOpeningCamera()
    }

    // [Event Handler] onCameraAccessTokenAcquireFailed
    @AccessOnDependencyThread
    protected open fun onCameraAccessTokenAcquireFailed(camera: Camera) {
        Log.e(TAG, "onCameraAccessTokenAcquireFailed() - Camera : $camera")
        if (this.camera != camera)
            return
        // The pending open is cancelled before finishing so it cannot run against a camera without
        // an access token.
        this.openCameraOperation.cancel()
        this.finish()
    }

    // [Event Handler] onCameraAccessTokenReleased
    @AccessOnDependencyThread
    protected open fun onCameraAccessTokenReleased(camera: Camera) {
        Log.v(TAG, "onCameraAccessTokenReleased() - Camera : $camera")
    }

    // [Event Handler] onCameraClosed
    @AccessOnDependencyThread
    protected open fun onCameraClosed(camera: Camera) {
        Log.w(TAG, "onCameraClosed() - Camera $camera closed")

        // detach from camera
        if (this.isDestroyed || this.isFinishing)
            this.detachFromCamera(camera)

        // release camera access token
        val accessToken = this.cameraAccessTokenHandles.remove(camera)
        if (accessToken != null) {
            Handle.close(accessToken)
            this.onCameraAccessTokenReleased(camera)
        }

        // open camera
        this.requestOpeningCamera()
    }

    // [Event Handler] onCameraErrorOccurred
    @AccessOnDependencyThread
    protected open fun onCameraErrorOccurred(camera: Camera, error: Camera.Error) {
        // check camera
        if (this.camera != camera)
            return

        // log
        Log.e(TAG, "onCameraErrorOccurred() - Camera : $camera, error : $error")

        // detach from camera
        if (this.isDestroyed || this.isFinishing)
            this.detachFromCamera(camera)

        // release camera access token
        val accessToken = this.cameraAccessTokenHandles.remove(camera)
        if (accessToken != null) {
            Handle.close(accessToken)
            this.onCameraAccessTokenReleased(camera)
        }

        // check state
        if (!this.get(BaseActivity.PROP_IS_RUNNING)) {
            Log.w(TAG, "onCameraErrorOccurred() - Ignore error")
            return
        }

        // notify
        when (error) {
            Camera.Error.EVICTED -> this.showToast(context.getString(R.string.error_camera_in_use), OnePlusCamera.FLAG_SYSTEM_TOAST)
            else -> {}
        }

        // finish activity
        this.finish()
    }

    // [Event Handler] onCameraOpened
    @AccessOnDependencyThread
    protected open fun onCameraOpened(camera: Camera) {
        Log.w(TAG, "onCameraOpened() - Camera $camera opened")
        if (this.camera != camera)
            return

        // log launch performance
        if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue && !this.cameraOpenedCheckPoint.isChecked) {
            this.cameraOpenedCheckPoint.check {
                // log durations since camera list ready and since launch
                logDuration(this@CameraActivity.TAG, this@CameraActivity.cameraListReadyCheckPoint)
                logDuration(this@CameraActivity.TAG, this@CameraActivity.launchCheckPoint)
            }
        }
        // request starting camera preview
        this.requestStartingCameraPreview()
    }

    // Called when state of camera preview cover has been changed.
    @AccessOnDependencyThread
    private fun onCameraPreviewCoverStateChanged(newState: CameraPreviewCover.State) {
        // suspend/resume camera preview
        when (newState) {
            // The cover opening stops preview with a zero timeout rather than the configured
            // synchronous one.
            CameraPreviewCover.State.OPENING -> this.stopCameraPreview(0)
            CameraPreviewCover.State.OPENED -> this.completeSuspendingCameraPreview()
            // Preview is restarted as soon as the cover prepares to close, so frames are ready
            // before it disappears.
            CameraPreviewCover.State.PREPARE_CLOSING -> this.requestStartingCameraPreview()
            else -> {}
        }

        // Suspending actions run after every cover state change, including states not handled
        // above.
        this.performCameraPreviewSuspendingActions()
    }

    // Called when output target for camera preview has been changed.
    @AccessOnDependencyThread
    protected open fun onCameraPreviewOutputTargetChanged(target: Any?) {
        // log
        Log.v(TAG, "onCameraPreviewOutputTargetChanged() - Target : $target")

        // restart preview
        this.stopCameraPreview(FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1))
        this.requestStartingCameraPreview()
    }

    // Called when camera preview image has been received by upper layer.
    @AccessOnDependencyThread
    protected open fun onCameraPreviewReceived() {
        // check state
        if (this.isReleased) {
            Log.w(TAG, "onCameraPreviewReceived() - Activity is released")
            return
        }

        // create components
        if (this.componentManager.isReleased)
            Log.w(TAG, "onCameraPreviewReceived() - Component manager is released")
        else
            this.componentManager.createComponents(ComponentCreationPriority.LOW, this)

        // update state
        this.setReadOnly(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED, true);
        // The handle is closed and cleared on the first preview frame; Handle.close() returns the
        // value stored back into the field.
        this.cameraPreviewStoppedCUDHandle = Handle.close(this.cameraPreviewStoppedCUDHandle)
    }

    // [Event handler] onCameraPreviewStateChanged
    @AccessOnDependencyThread
    private fun onCameraPreviewStateChanged(camera: Camera, state: OperationState) {
        // check state
        if (this.camera != camera)
            return

        // stop preview and finish if error occurred
        if (state == OperationState.ERROR) {
            Log.e(TAG, "onCameraPreviewStateChanged() - Stop camera preview and finish activity when preview state is $state")
            this.setReadOnly(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, OperationState.ERROR)
            this.stopCameraPreview(FEATURE_SYNC_STOP_CAMERA_PREVIEW_TIMEOUT.getLong(-1))
            this.finish()
            return
        }

        // log launch performance
        if (OnePlusCameraApp.FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue && state == OperationState.STARTED && !this.cameraPreviewStartedCheckPoint.isChecked) {
            this.cameraPreviewStartedCheckPoint.check {
                // log durations since preview starting and since launch
                logDuration(this@CameraActivity.TAG, this@CameraActivity.cameraPreviewStartingCheckPoint)
                logDuration(this@CameraActivity.TAG, this@CameraActivity.launchCheckPoint)
            }
        }
        // create remaining components and connect services once preview started
        if (state === OperationState.STARTED) {
            if(!areNormalComponentsCreated){
                createNormalComponentsOperation()
            }
            this.readyCaptureUILayoutOperation.invokeIfScheduled()
            // The tracker is looked up only while unset, and the launch event is tracked when the
            // search callback delivers the component.
            if (eventTracker == null) {
                this.application.findComponent(DispatcherPriority.DEFAULT, EventTracker::class.java, ComponentSearchCallback { component ->
                    this.eventTracker = component
                    this.trackCameraLaunchEvent(this.startMode)
                })
            }
            if (this.fileManager == null) {
                val fileManager = this.application.findComponent(FileManager::class.java)
                if (fileManager != null)
                    this.fileManager = fileManager
            }

            // Binding is attempted again on each preview start while the service is not connected;
            // a failed bind is only logged.
            if (!this.cameraServiceIsRunning) {
                val intent = Intent()
                intent.component = ComponentName("com.ixlalor.camera.service", "com.ixlalor.camera.service.CameraService")
                try {
                    this.bindService(intent, this.cameraServiceConnection, Context.BIND_AUTO_CREATE)
                }
                catch (ex: Throwable) {
                    Log.e(TAG, "onCreate() - Failed to bind to camera service", ex)
                }
            }
        }

        // update state
        this.setReadOnly(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE, state)

        // suspend/resume camera preview
        this.performCameraPreviewSuspendingActions()

        // start preview when ready
        if (state == OperationState.READY){
            this.requestStartingCameraPreview()
        }
    }

    // Called when camera service has been connected.
    @AccessOnDependencyThread
    private fun onCameraServiceConnected(service: IBinder) {
        Log.v(TAG, "onCameraServiceConnected()")
        this.cameraServiceIsRunning = true
        this.cameraServiceMessenger = Messenger(service)
        // The display effect is enabled only after a messenger to the service exists.
        this.enableDisplayEffectOperation.schedule()
    }

    // Called when camera service has been disconnected.
    @AccessOnDependencyThread
    private fun onCameraServiceDisconnected() {
        this.cameraServiceIsRunning = false
        // A null messenger means no connection was completed, so there are no service-side handles
        // to release.
        if (this.cameraServiceMessenger == null)
            return
        // Every handle tied to the service is closed when it disconnects, so UI disabled for it
        // does not stay disabled.
        for (handleEntry in this.killAppsProcessDisableCUIHandles)
            handleEntry.value.close()
        this.killAppsProcessDisableCUIHandles.clear()
        this.killAppsProcessingDialogHandle.close()
        this.cameraServiceMessenger = null
        Log.w(TAG, "onCameraServiceDisconnected() - Service disconnected unexpectedly")
    }

    /**
     * Event handler for [Camcorder.PROP_STATE].
     */
    @AccessOnDependencyThread
    protected open fun onCamcorderStateChanged(state: Camcorder.State) {
        when (state) {
            // when starting recording
            Camcorder.State.RECORDING -> {
                // send broadcast that we've started recording
                this.broadcastDispatcher.post {
                    this.sendBroadcast(Intent("com.ixlalor.camera.ACTION_CAMCORDER_RECORDING_START"))
                }
                // on supported OS, also send broadcast to stop voice recording
                if (Device.isSupportedOS1()) {
                    this.broadcastDispatcher.post {
                        this.sendBroadcast(Intent(ACTION_STOP_VOICE_RECORDING))
                    }
                }
            }

            // when stopping recording
            Camcorder.State.STOPPING -> {
                // send broadcast that we will stop recording
                this.broadcastDispatcher.post {
                    this.sendBroadcast(Intent("com.ixlalor.camera.ACTION_CAMCORDER_RECORDING_STOP"))
                }
            }

            else -> {
                // ignore other states
            }
        }
    }
}
