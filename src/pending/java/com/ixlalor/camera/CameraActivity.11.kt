package com.ixlalor.camera

import android.Manifest
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Binder
import android.os.Messenger
import android.os.SystemClock
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.component.Component
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraManager
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.camera.ui.KeyEventHandler
import com.ixlalor.camera.ui.KeyEventResult
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation

class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {
    private var cameraManager: CameraManager? = null
    private var cameraServiceMessenger: Messenger? = null
    private var decorView: View? = null
    private var isRestartingProcess = false
    private var lastLeavingTime = 0L
    private var locationManager: LocationManager? = null
    private var locationRequirementDialog: AlertDialog? = null
    private var permissionRequirementDialog: AlertDialog? = null
    private var requiredPermissions: MutableSet<String>? = null
    private var restartingIntent: Intent? = null
    private var restartingService: IRestartingService? = null
    private val activeKeyEventHandlerHandles = SparseArray<KeyEventHandlerHandle>()
    private var acquireWakeLockHandle: Handle? = null
    private val cameraListReadyCheckPoint: PerformanceCheckPoint
    private val cameraOpenedCheckPoint: PerformanceCheckPoint
    private val cameraPreviewStartedCheckPoint: PerformanceCheckPoint
    private val cameraPreviewStartingCheckPoint: PerformanceCheckPoint
    private val cameraServiceCallbackHandler: CameraServiceCallbackHandler
    private val gyroscopeEnablingHandles = ArrayList<GyroscopeHandle>()
    private var isFirstStartingCameraPreview = true
    private val keyEventHandlerHandles = ArrayList<KeyEventHandlerHandle>()
    private var killAppsProcessingDialogHandle: Handle? = null
    private var killAppsProcessDisableCUIHandles = HashMap<String, Handle>()
    private val launchCheckPoint: PerformanceCheckPoint
    internal val requiredComponentSearchingHandles = HashMap<Class<out Component>, Handle>()
    private var targetWindowRotation: Rotation
    private val displayListener: DisplayManager.DisplayListener
    private val animationHintChangedCB: PropertyChangedCallback<AnimationHint>
    private val cameraListChangedCallback: PropertyChangedCallback<List<Camera>>
    private val checkReadyToCaptureOperation: UniqueDispatcherOperation
    private val checkKeyguardUnlockToOpenCameraOperation: UniqueDispatcherOperation
    private val closeAllCamerasOperation: UniqueDispatcherOperation
    private val enableDisplayEffectOperation: UniqueDispatcherOperation
    private val hydrogenPermissionChangedCB: PropertyChangedCallback<Boolean>
    private val idleOperation: UniqueDispatcherOperation
    private val openCameraOperation: UniqueDispatcherOperation
    private val releaseWakeLockOperation: UniqueDispatcherOperation
    private val requestHydrogenPermissionOperation: UniqueDispatcherOperation
    private val stopCameraPreviewWhenPausingOperation: UniqueDispatcherOperation
    private val timeoutWaitingForCameraListOperation: UniqueDispatcherOperation
    private val cameraServiceConnection: ServiceConnection


    override fun onDestroy() {
        // stop monitoring camera list
        this.cameraManager?.let {
            this.cameraManager = null
            it.removeCallback(CameraManager.PROP_CAMERAS, this.cameraListChangedCallback)
        }

        // stop monitoring display
        this.displayManager.unregisterDisplayListener(this.displayListener)
        this.decorView = null

        // dismiss dialogs
        this.locationRequirementDialog?.dismiss()
        this.permissionRequirementDialog?.dismiss()

        // cancel searching required components
        for ((componentType, handle) in this.requiredComponentSearchingHandles) {
            Log.w(TAG, "onDestroy() - Cancel searching $componentType")
            Handle.close(handle)
        }
        this.requiredComponentSearchingHandles.clear()

        // remove property call-backs
        this.getApplication_2().removeCallback(OnePlusCameraApp.PROP_ANIMATION_HINT, this.animationHintChangedCB)
        this.getApplication_2().removeCallback(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED, this.hydrogenPermissionChangedCB)

        // unbind from camera service
        this.cameraServiceMessenger = null
        // Failures while unbinding are ignored so the rest of the teardown still runs.
        try {
            this.cameraServiceCallbackHandler.setCameraActivity(null)
            this.unbindService(this.cameraServiceConnection)
        }
        catch (ex: Throwable) {}

        // detach from auto test service
        this.detachFromAutoTestService(this.intent)

        // call super
        super.onDestroy()

        // check instances later
        checkInstancesScheduler.reschedule(DispatcherPriority.IDLE, 5000)

        // restart process
        if (this[OnePlusCamera.PROP_IS_FINISHING_AND_RESTARTING] && this.isRestartingProcess) {
            val restartingService = this.restartingService
            if (restartingService != null) {
                try {
                    Log.w(TAG, "onDestroy() - Restart process")
                    // Saved features are flushed before the restart so they are not lost when the
                    // process goes away.
                    CameraApp.current().flushSavedFeatures()
                    restartingService.restartActivity(this.restartingIntent, Binder(), 0)
                }
                catch (ex: Throwable) {
                    Log.e(TAG, "onDestroy() - Error occurred while restarting process", ex)
                }
            }
            else
                Log.e(TAG, "onDestroy() - No service to restarting process")
        }
    }


    // Called when device orientation changed
    private fun onDeviceOrientationChanged(orientation: Int, forceUpdate: Boolean = false) {
        // check orientation
        if (orientation < 0) {
            // A negative orientation means unknown; the property is set to -1 and the window
            // rotation is left unchanged.
            Log.w(TAG, "onDeviceOrientationChanged() - Unknown orientation")
            this.setReadOnly(OnePlusCamera.PROP_DEVICE_ORIENTATION, -1.0)
            return
        }
        this.setReadOnly(OnePlusCamera.PROP_DEVICE_ORIENTATION, orientation.toDouble())

        // rotate only when orientation differs more than 60 degrees from current rotation
        if (!forceUpdate) {
            // Wraps the signed difference into -180..180 so the shorter way round the circle is
            // measured, e.g. orientation 350 against a rotation at 10 gives 340, wrapped to -20,
            // which stays inside the 60-degree band and does not rotate.
            var diff = orientation - this.targetWindowRotation.deviceOrientation
            if (diff < -180)
                diff += 360
            else if (diff > 180)
                diff -= 360
            // A band of 60 degrees around the current rotation keeps the window from flipping back
            // and forth when the device is held near a boundary; forceUpdate skips this check.
            if (Math.abs(diff) <= 60.0)
                return
        }

        // check rotation lock
        if (this[OnePlusCamera.PROP_IS_ROTATION_LOCKED])
            return

        // rotate
        this.rotateTo(Rotation.fromDeviceOrientation(orientation))
    }


    // Called when gyroscope data received
    @AccessOnDependencyThread
    private fun onGyroscopeDataReceived(data: FloatArray, timestamp: Long) {
        for (handle in this.gyroscopeEnablingHandles)
            handle.callback(data, timestamp)
    }


    @AccessOnDependencyThread
    override fun onKeyDown(keyCode:Int, event:KeyEvent?): Boolean {
        // check state
        if (event == null)
            return false

        // reset key event state
        if (event.repeatCount == 0) {
            for (handle in this.keyEventHandlerHandles)
                handle.ignoredKeyEvents.remove(keyCode)
        }

        // dispatch key event
        val lastHandlerHandle = this.activeKeyEventHandlerHandles.get(keyCode)
        if (lastHandlerHandle == null) {
            // Handlers are asked in list order and the first one returning HANDLED wins; a handler
            // returning IGNORE is skipped for the rest of this press.
            for (handle in this.keyEventHandlerHandles) {
                // check state
                if (handle.ignoredKeyEvents.contains(keyCode))
                    continue

                // handle key event
                val result = handle.handler.onKeyDown(keyCode, event)
                when (result) {
                    KeyEventResult.HANDLED -> {
                        Log.w(TAG, "onKeyDown() - Key $keyCode is handled by ${handle.handler}")
                        activeKeyEventHandlerHandles.put(keyCode, handle)
                        return true
                    }
                    KeyEventResult.IGNORE -> handle.ignoredKeyEvents.add(keyCode)
                    else -> {}
                }
            }
        }
        else {
            // Any result other than IGNORE from the owning handler consumes the event without
            // calling super.
            val result = lastHandlerHandle.handler.onKeyDown(keyCode, event)
            when (result) {
                KeyEventResult.IGNORE -> {
                    Log.w(TAG, "onKeyDown() - Key $keyCode is ignored by ${lastHandlerHandle.handler}")
                    lastHandlerHandle.ignoredKeyEvents.add(keyCode)
                    // Releasing ownership here lets the next repeat of this key be offered to the
                    // other handlers again, while this handler stays skipped until the next fresh
                    // press.
                    activeKeyEventHandlerHandles.delete(keyCode)
                }
                else -> return true
            }
        }

        // call super
        return super.onKeyDown(keyCode, event)
    }


    // Called when a key is released
    @AccessOnDependencyThread
    override fun onKeyUp(keyCode:Int, event:KeyEvent?): Boolean {
        // check state
        if (event == null)
            return false

        // dispatch key event
        val lastHandlerHandle = this.activeKeyEventHandlerHandles.get(keyCode)
        // Ownership ends on release whatever the result, so the next press always starts from the
        // full handler list.
        activeKeyEventHandlerHandles.delete(keyCode)
        if (lastHandlerHandle == null) {
            for (handle in this.keyEventHandlerHandles) {
                // check state
                if (handle.ignoredKeyEvents.contains(keyCode))
                    continue

                // handle key event
                val result = handle.handler.onKeyUp(keyCode, event)
                when (result) {
                    KeyEventResult.HANDLED -> {
                        Log.w(TAG, "onKeyUp() - Key $keyCode is handled by ${handle.handler}")
                        // A handler that takes only the key-up still becomes the owner until
                        // onKeyUp next runs for this key.
                        activeKeyEventHandlerHandles.put(keyCode, handle)
                        return true
                    }
                    KeyEventResult.IGNORE -> handle.ignoredKeyEvents.add(keyCode)
                    else -> {}
                }
            }
        }
        else {
            val result = lastHandlerHandle.handler.onKeyUp(keyCode, event)
            when (result) {
                KeyEventResult.IGNORE -> {
                    Log.w(TAG, "onKeyUp() - Key $keyCode is ignored by ${lastHandlerHandle.handler}")
                    lastHandlerHandle.ignoredKeyEvents.add(keyCode)
                    activeKeyEventHandlerHandles.delete(keyCode)
                }
                else -> return true
            }
        }

        // call super
        return super.onKeyUp(keyCode, event)
    }


    @AccessOnDependencyThread
    override fun onNewIntent(intent: Intent?) {
        // [Performance Check] end
        this.launchCheckPoint.check()
        this.cameraListReadyCheckPoint.reset()
        this.cameraOpenedCheckPoint.reset()
        this.cameraPreviewStartingCheckPoint.reset()
        this.cameraPreviewStartedCheckPoint.reset()

        // save intent
        this.intent = intent

        // check initial setting
        this.checkStartIntent(intent, true)

        // Attach to auto test service
        this.attachToAutoTestService(intent)

        // [AutoTest] Accept intents to switch between Debug & Normal mode
        this.switchDebugMode(intent)
        // [FactoryMode] Accept intents for switch from & to Factory mode
        this.switchFactoryMode(intent)

        // set flag
        this.setReadOnly(OnePlusCamera.PROP_IS_LAUNCHING, true)

        // check time
        if (SystemClock.elapsedRealtime() - this.lastLeavingTime >= FEATURE_KEEP_CAPTURE_SETTINGS_TIMEOUT.getLong(300000)) {
            Log.w(TAG, "onNewIntent() - Need to reset capture settings")
            this.setReadOnly(OnePlusCamera.PROP_IS_RESETTING_CAPTURE_SETTINGS, true)
        }

        // call super
        super.onNewIntent(intent)
    }


    override fun onPause() {
        // stop waiting for camera list
        if (this.timeoutWaitingForCameraListOperation.cancel())
            Log.w(TAG, "onPause() - Stop waiting for camera list")

        // cancel operations
        this.openCameraOperation.cancel()
        this.checkKeyguardUnlockToOpenCameraOperation.cancel()

        // start closing all cameras if screen is on
        if (this.powerManager.isInteractive)
            this.closeAllCamerasOperation.reschedule(DispatcherPriority.DEFAULT, 500)
        else
            this.closeAllCamerasOperation.reschedule(DispatcherPriority.SEND)

        // acquire wake lock temporarily
        if (isInvalid(this.acquireWakeLockHandle)) {
            this.acquireWakeLockHandle = this.acquireWakeLock()
            // release wake lock after some time
            this.releaseWakeLockOperation.reschedule(10000)
        }

        // stop camera preview
        this.stopCameraPreview(0)

        this.requestHydrogenPermissionOperation.cancel()

        // stop monitoring on device orientation change
        this.scheduleUpdateUI(UI_UPDATE_FLAG_ORIENTATION_LISTENER)

        // need to start camera preview again
        this.isFirstStartingCameraPreview = true

        // call super
        this.lastLeavingTime = SystemClock.elapsedRealtime()
        super.onPause()

        // start timer for enabling view
        this.dropTouchEvents()
        // Posted so the capture UI is enabled again after the current call chain finishes, not
        // while touch events are still being dropped.
        dispatcher.post { enableCaptureUIAfterPausing() }

        // Stop camera preview later.
        this.stopCameraPreviewWhenPausingOperation.schedule(DispatcherPriority.SEND)

        // check state
        this.checkReadyToCaptureOperation.invoke()
        this.idleOperation.invoke()

        // stop updating UI
        this.scheduleUpdateUI(UI_UPDATE_FLAG_GYROSCOPE or UI_UPDATE_FLAG_ORIENTATION_LISTENER)

        // stop require display effect
        this.enableDisplayEffectOperation.cancel()
        this.disableDisplayEffect()

        // close handles of kill-apps processing
        for (disableCUIHandle in this.killAppsProcessDisableCUIHandles)
            disableCUIHandle.value.close()
        this.killAppsProcessDisableCUIHandles.clear()
        this.killAppsProcessingDialogHandle.close()

        // clear cached required permissions
        this.requiredPermissions = null
    }


    // Called when permission requested
    @AccessOnDependencyThread
    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<String>, grantResults:IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (i in permissions.indices) {
            val permission = permissions[i]

            // update cached required permissions
            this.requiredPermissions?.let {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    it.remove(permission)
                else
                    it.add(permission)
            }

            // check permission
            when (permission) {
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION ->
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED&&
                            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Log.w(TAG, "onRequestPermissionsResult() ${permissions[i]} - Location permission denied")
                        // No rationale after a denial means the system will not ask again, so the
                        // user is pointed at the app settings page; the method returns and leaves
                        // the rest of the results unprocessed.
                        if (!shouldShowRequestPermissionRationale(permissions[i])) {
                            val dlg = AlertDialog.Builder(this)
                                .setMessage(R.string.location_permission_description)
                                .setCancelable(false)
                                .setNegativeButton(android.R.string.cancel, { dlg, _ ->
                                    dlg.dismiss()
                                    this.locationManager?.setSavingLocationOn(false)
                                })
                                .setPositiveButton(R.string.location_permission_confirm, { dlg, _ ->
                                    dlg.dismiss()
                                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                    val uri = Uri.fromParts("package", packageName, null)
                                    intent.data = uri
                                    startActivityForResult(intent, 2002)
                                })
                                .create()
                            dlg.show()
                            this.locationRequirementDialog = dlg
                            Log.d(TAG, "onRequestPermissionsResult() - Show hint dialog to settings")
                            return
                        }
                        // When the system may still ask again, location saving is turned off
                        // without showing a dialog.
                        this.locationManager?.setSavingLocationOn(false)
                    } else {
                        Log.w(TAG, "onRequestPermissionsResult() ${permissions[i]} - Location permission granted")
                    }
                Manifest.permission.CAMERA ->
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.w(TAG, "onRequestPermissionsResult() - Camera permission granted")
                        this.cameraManager?.updateCameras()
                    }
                    else {
                        Log.e(TAG, "onRequestPermissionsResult() - Camera permission denied")
                        // The activity cannot work without the camera permission, so a denial
                        // finishes it.
                        finish()
                    }
                Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE ->
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        Log.w(TAG, "onRequestPermissionsResult() - permissions ${permissions[i]} granted")
                    else {
                        Log.w(TAG, "onRequestPermissionsResult() - permissions ${permissions[i]} denied")
                        // A denial of any of these permissions also finishes the activity.
                        finish()
                    }
            }
        }
    }

    /**
     * Closing the handle turns its gyroscope callback off through disableGyroscope.
     */
    private inner class GyroscopeHandle
    (
            val callback: (FloatArray, Long) -> Unit
    ) : InternalHandle("Gyroscope") {
        override fun onClose(flags: Int) {
            // disable gyroscope
            this@CameraActivity.disableGyroscope(this)
        }
    }

    private inner class KeyEventHandlerHandle
    (
            val handler: KeyEventHandler
    ) : InternalHandle("KeyEventHandler") {
        // Holds the key codes this handler returned IGNORE for; onKeyDown clears an entry when
        // that key is pressed again.
        val ignoredKeyEvents = HashSet<Int>()
        override fun onClose(flags: Int) {
            this@CameraActivity.unregisterKeyEventHandler(this)
        }
    }
}
