package com.ixlalor.camera

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.WindowManager
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Rotation
import com.ixlalor.base.close
import com.ixlalor.base.getState
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isPermissionGranted
import com.ixlalor.base.isRunning
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

/**
 * Main camera UI
 */
open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {

    /**
     * Base class for implementing camera handle.
     * @param reason Reason string.
     */
    private abstract class InternalHandle(reason: String) : Handle(reason)


    /**
     * Handle for camera locking.
     */
    private inner class CameraLockHandle : InternalHandle("LockCamera") {
        override fun onClose(flags: Int) {
            unlockCamera(this)
        }
    }


    /**
     * Rotation lock handle.
     * @param rotation Locked rotation.
     */
    private inner class RotationLockHandle(val rotation: Rotation) : InternalHandle("LockRotation") {
        override fun onClose(flags: Int) {
            unlockRotation(this)
        }
    }


    /**
     * Toast handle.
     */
    private inner class ToastHandle : InternalHandle("Toast") {
        override fun onClose(flags: Int) {
            hideToast(this)
        }
    }


    companion object {

        // Static fields.
        private val ACTION_ONEKEY_CLEAR = "oneplus.intent.action.CHECK_RUNNING_APP_EXCEPTION"
        private val BROADCAST_THREAD = HandlerThread("Broadcast")
        private const val CAMERA_STARTUP_CLEAR_REASON = "camera_startup_clear"
        private const val EXTRA_CALLER_PACKAGE = "caller_package"
        private val EXTRA_CLEANER_PACKAGE = "oneplus.oneboost.service"
        private const val EXTRA_FILTER_APP_LIST = "filterapplist"
        private val EXTRA_GALLERY_OPEN_PROVIDER = "com.ixlalor.gallery.open.provider"
        private val EXTRA_GALLERY_OPLUSOS_PACKAGE = "com.oneplusos.gallery3d"
        private val EXTRA_GALLERY_OPLUS_PACKAGE = "com.oplus.gallery"
        private const val EXTRA_REASON = "reason"
        private val FEATURE_ATHENA_NEED_MEM_STARTUP = Feature.create("oneplus.feature.athena.camera.startup")
                .withDefaultValue("feature.athena.need.mem.startup", 3)
        private val FEATURE_TRACK_CAMERA_LOCK = Feature.create("oplus.camera.camera.lock.log")
                .withDefaultValue("feature.track.cameralock", false)
        private val FEATURE_TRACK_ROTATION_LOCK = Feature.create("oplus.camera.rotation.lock.log")
                .withDefaultValue("feature.track.rotationlock", false)
        private const val KEY_PACKAGE_NAMES = "PackageNames"

        init {
            // The thread is started once when the companion object is initialized, before any
            // notifyAthena() call can post to its dispatcher.
            BROADCAST_THREAD.start()
        }
    }


    // Private fields.
    private val cameraLockHandles = ArrayList<CameraLockHandle>()
    private val rotationLockHandles = HashSet<RotationLockHandle>()
    private var cameraServiceMessenger: Messenger? = null
    private var requiredPermissions: Set<String>? = null
    private var restartingService: IRestartingService? = null
    private var rotation: Rotation = Rotation.getDefault()
    private var toastHandle: ToastHandle? = null
    private var windowRotation = Rotation.getDefault()
    val id: String
    private val launchCheckPoint: PerformanceCheckPoint
    private var restartingIntent: Intent? = null
    private var simpleHint: SimpleHint? = null
    private var isRestartingProcess = false

    /**
     * Replies from the camera service are handled on the main looper, the thread
     * handleCameraServiceMessage() checks with verifyAccess().
     */
    private val cameraServiceCallbackMessenger = Messenger(Handler(Looper.getMainLooper()) { handleCameraServiceMessage(it); true })
    private val hideToastOperation: UniqueDispatcherOperation = UniqueOperation("Hide toast"
            , CAPTURE_HOLD_STATE_UPDATE_DELAY, { hideToast(this.toastHandle) })
    private var killAppsProcessingDialogHandle: Handle = Handle.INVALID
    private var killAppsProcessDisableCUIHandles = HashMap<String, Handle>()
    private var simpleHintHandle: Handle? = null


    /**
     * Finish this [CameraActivity] instance and restart new instance with original Intent.
     * @param restartProcess Whether the process should be restarted also.
     * @return <code>true</code> if restarting has been started or is already in progress.
     */
    @AccessOnDependencyThread
    fun finishAndRestart(restartProcess: Boolean): Boolean {
        verifyAccess()
        when (getState()) {
            BaseActivity.State.DESTROYED, BaseActivity.State.DESTROYING -> {
                Log.e(TAG, "finishAndRestart() - Activity has been destroyed")
                return false
            }
            else -> {}
        }

        // check mode
        if (isServiceMode) {
            Log.e(TAG, "finishAndRestart() - Cannot restart in service mode")
            return false
        }

        // check state
        if (get(OnePlusCamera.PROP_IS_FINISHING_AND_RESTARTING)) {
            if (this.isRestartingProcess) {
                Log.w(TAG, "finishAndRestart() - Already restarting process")
                return true
            } else if (!restartProcess) {
                Log.w(TAG, "finishAndRestart() - Already restarting")
                return true
            }
        }

        // get restarting Intent
        val intent = intent?.let { Intent(it) } ?: Intent(Intent.ACTION_MAIN)
        intent.component = ComponentName(this, this::class.java)

        // restart process
        if (restartProcess) {
            // open service
            val connection = object: ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    // get service interface
                    val service = IRestartingService.Stub.asInterface(binder)
                    // The activity finishes only after the service interface is obtained and
                    // stored; on failure the restart flags are reset so a later call may try
                    // again.
                    if (service != null) {
                        Log.w(TAG, "finishAndRestart() - Service connected")
                        restartingService = service
                        finishAndRemoveTask()
                    } else {
                        Log.e(TAG, "finishAndRestart() - Unable to connect to service")
                        try {
                            unbindService(this)
                        } catch (ex: Throwable) {}
                        this@CameraActivity.isRestartingProcess = false
                        setReadOnly(OnePlusCamera.PROP_IS_FINISHING_AND_RESTARTING, false)
                    }
                }
                override fun onServiceDisconnected(name: ComponentName?) {}
            }

            // open service
            try {
                Log.w(TAG, "finishAndRestart() - Connecting to restarting service")
                bindService(Intent(this, RestartingService::class.java), connection, Context.BIND_AUTO_CREATE)
                // These are set only after bindService() returns without throwing, so a failed
                // bind leaves no restart state behind.
                this.isRestartingProcess = true
                this.restartingIntent = intent
            } catch (ex: Throwable) {
                Log.e(TAG, "finishAndRestart() - Failed to connect to restarting service", ex)
                return false
            }
        } else {
            Log.w(TAG, "finishAndRestart() - Restart directly")

            // finish and restart activity directly
            finishAndRemoveTask()
            startActivity(intent)
        }

        // update state
        setReadOnly(OnePlusCamera.PROP_IS_FINISHING_AND_RESTARTING, true)
        return true
    }


    override fun <TValue : Any?> get(key: PropertyKey<TValue>): TValue {
        @Suppress("UNCHECKED_CAST")
        return when (key) {
            OnePlusCamera.PROP_ROTATION -> this.rotation as TValue
            OnePlusCamera.PROP_WINDOW_ROTATION -> this.windowRotation as TValue
            else -> super.get(key)
        }
    }


    /**
     * Get all required permissions defined in application.
     */
    private fun getRequiredPermissions(): List<String> {
        // check cache
        this.requiredPermissions?.let {
            if (it.isEmpty())
                return emptyList()
            return it.toList()
        }

        // find permissions with protection level as dangerous which are not granted yet
        val permissions = HashSet<String>()
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            for (permission in packageInfo.requestedPermissions) {
                val permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA)
                val protectionLevel = permissionInfo.protectionLevel and PermissionInfo.PROTECTION_MASK_BASE
                // Only dangerous-level permissions not yet granted are collected; location and
                // external storage permissions are always left out of the result.
                if (!isPermissionGranted(globalContext, permission) && protectionLevel ==  PermissionInfo.PROTECTION_DANGEROUS) {
                    when (permission) {
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> {}
                        else -> permissions.add(permission)
                    }
                }
            }
        } catch (ex: Throwable) {
            Log.e(TAG, "getRequiredPermissions() - failed", ex)
        }

        // check state
        if (isRunning)
            this.requiredPermissions = permissions

        // return permissions
        return permissions.toList()
    }


    /**
     * Handle CameraService messages.
     */
    @AccessOnDependencyThread
    private fun handleCameraServiceMessage(message: Message) {
        verifyAccess()
        when (message.what) {
            // app killer process complete
            -1262021 -> {
                val bundle = message.obj as? Bundle
                if (bundle != null) {
                    bundle.getStringArrayList(KEY_PACKAGE_NAMES)?.let {
                        // Handles are keyed by the list's toString(), so the service must echo the
                        // package names in the same order for the lookup to match; a reply with a
                        // different order or unknown list leaves its handle open.
                        killAppsProcessDisableCUIHandles.remove(it.toString())?.let {
                            Log.d(TAG, "handleCameraServiceMessage() - Force stop done, handle: ${it.name} ")
                            it.close()
                        }
                    }
                    Log.d(TAG, "handleCameraServiceMessage() - Remaining disable capture UI count: ${killAppsProcessDisableCUIHandles.size}")
                } else
                    Log.e(TAG, "handleCameraServiceMessage() - Message object empty. Remaining disable capture UI count: ${killAppsProcessDisableCUIHandles.size}")
                // The processing dialog closes only after every outstanding request has been
                // answered; a reply without a bundle still reaches this check.
                if (killAppsProcessDisableCUIHandles.isEmpty())
                    killAppsProcessingDialogHandle.close()
            }
        }
    }

    /**
     * Hide shown toast message.
     */
    @AccessOnDependencyThread
    private fun hideToast(handle: ToastHandle?) {
        verifyAccess()
        // A stale handle from an earlier toast is ignored, so closing it cannot hide a newer
        // toast.
        if (this.toastHandle !== handle)
            return
        this.hideToastOperation.cancel()
        this.toastHandle = null
        // close() returns the value stored back, which clears the field in the same step.
        this.simpleHintHandle = this.simpleHintHandle?.close()
        this.simpleHint?.close()
        this.simpleHint = null
    }

    final override val launchTime: Long
        get() = launchCheckPoint.time

    /**
     * Lock current camera.
     * @return [Handle] to unlock camera, or [Handle.INVALID] if there is no camera to lock.
     */
    @AccessOnDependencyThread
    final override fun lockCamera(): Handle {
        verifyAccess()
        val camera = getCamera()
        if (camera != null) {
            // Every lock gets its own handle and is counted in the list; closing a handle goes
            // through unlockCamera() with that handle.
            val handle = CameraLockHandle()
            this.cameraLockHandles.add(handle)
            if (FEATURE_TRACK_CAMERA_LOCK.isTrue) {
                Log.t(TAG, "lockCamera() - Lock camera in $camera by $handle, ${this.cameraLockHandles.size} handle(s)")
                Log.printShortStackTrace(TAG)
            }
            setReadOnly(OnePlusCamera.PROP_IS_CAMERA_LOCKED, true)
            return handle
        }

        Log.e(TAG, "lockCamera() - No camera to lock")
        if (FEATURE_TRACK_CAMERA_LOCK.isTrue)
            Log.printShortStackTrace(TAG)
        return Handle.INVALID
    }


    /**
     * Lock to specific rotation.
     * @return Handle to unlock. [Handle.INVALID] means failed to lock.
     */
    @AccessOnDependencyThread
    override fun lockRotation(rotation: Rotation): Handle {
        // check state
        verifyAccess()
        // Locking again to the rotation already locked is allowed and adds a handle; a request for
        // a different rotation fails while any lock is held.
        if (get(OnePlusCamera.PROP_IS_ROTATION_LOCKED) && this.rotation != rotation) {
            Log.e(TAG, "lockRotation() - Rotation has been locked in ${this.rotation}")
            if (FEATURE_TRACK_ROTATION_LOCK.isTrue)
                Log.printShortStackTrace(TAG)
            return Handle.INVALID
        }

        // lock
        val handle = RotationLockHandle(rotation)
        this.rotationLockHandles.add(handle)
        // Only the first handle sets the locked state and rotates; later handles for the same
        // rotation only add to the set, except that tracking mode logs each one.
        if (this.rotationLockHandles.size == 1 || FEATURE_TRACK_ROTATION_LOCK.isTrue) {
            if (FEATURE_TRACK_ROTATION_LOCK.isTrue) {
                Log.t(TAG, "lockRotation() - Lock in $rotation with $handle, total ${this.rotationLockHandles.size} handle(s)")
                Log.printShortStackTrace(TAG)
            }
            else
                Log.w(TAG, "lockRotation() - Lock in $rotation")
            setReadOnly(OnePlusCamera.PROP_IS_ROTATION_LOCKED, true)
            this.rotateTo(rotation)
        }
        return handle
    }
    /**
     * Enter idle state if neither photo capture nor video recording is in progress.
     */
    @AccessOnDependencyThread
    private fun idle() {
        // check state
        if (get(OnePlusCamera.PROP_IS_IDLE))
            return

        // check capturing
        when (getCaptureState(this.photoCaptureController)) {
            PhotoCaptureController.CaptureState.STARTING,
            PhotoCaptureController.CaptureState.CAPTURING,
            PhotoCaptureController.CaptureState.STOPPING -> return
            else -> {}
        }

        // check recording
        when (getCaptureState(this.videoCaptureController)) {
            VideoCaptureController.CaptureState.STARTING,
            VideoCaptureController.CaptureState.RECORDING,
            VideoCaptureController.CaptureState.PAUSING,
            VideoCaptureController.CaptureState.PAUSED,
            VideoCaptureController.CaptureState.RESUMING,
            VideoCaptureController.CaptureState.STOPPING -> return
            else -> {}
        }

        //  reset keep screen on flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // update state
        setReadOnly(OnePlusCamera.PROP_IS_IDLE, true)
    }


    /**
     * Call [CameraService] to kill selected background apps
     * @param packageNames app process to be killed and disable capture UI
     */
    final override fun killBackgroundProcesses(packageNames: List<String>) {
        // With no connected camera service messenger, nothing is sent and no UI is disabled.
        this.cameraServiceMessenger?.let { it ->
            // check if package name already existing
            if (this.killAppsProcessDisableCUIHandles.get(packageNames.toString()) != null)
                return

            Log.v(TAG, "killBackgroundProcesses() - Package names: $packageNames")

            // start app killer service
            val bundle = Bundle().apply { putStringArrayList(KEY_PACKAGE_NAMES, ArrayList(packageNames))}
            val data = Message.obtain(null, -1262020, bundle)
            data.replyTo = this.cameraServiceCallbackMessenger

            try {
                it.send(data)
            } catch (ex: Throwable) {

            }

            // show processing dialog
            if (this.killAppsProcessingDialogHandle.isInvalid) {
                this.killAppsProcessingDialogHandle = this.processingDialog?.let {
                    it.show(getDrawable(R.drawable.processing) as AnimationDrawable
                            , getString(R.string.show_kill_apps_processing_dialog)) } ?: Handle.INVALID
            }

            // disable capture UI
            this.killAppsProcessDisableCUIHandles.put(packageNames.toString(), this.disableCaptureUI(packageNames.toString()))

            Log.d(TAG, "killBackgroundProcesses() - Disable capture UI count: ${this.killAppsProcessDisableCUIHandles.size}")
        }
    }


    /**
     * Ask athena service to clean up background apps on camera startup when available memory is low.
     */
    @AccessOnDependencyThread
    private fun notifyAthena(ctx: Context) {
        // notify athena to clean resources
        BROADCAST_THREAD.dispatcher.post {
            run {
                val mi = ActivityManager.MemoryInfo()
                val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                activityManager.getMemoryInfo(mi)
                Log.d(TAG, "notifyAthena() - camera starting, memory available on the current system ${mi.availMem}")
                // Bytes, camera memory base line 3GB
                val limitMemory = FEATURE_ATHENA_NEED_MEM_STARTUP.getInt(3) * (1024 * 1024 * 1024).toLong()
                // Cleanup is requested only when available memory is at or below the limit; with a
                // 3 GB limit and 4 GB free, the broadcast thread returns without sending anything.
                if (limitMemory < mi.availMem) {
                    Log.w(TAG, "notifyAthena() - availMemory must less than $limitMemory so can't start athena service")
                    return@post
                }

                val intent = Intent(ACTION_ONEKEY_CLEAR)
                intent.setPackage(EXTRA_CLEANER_PACKAGE)
                intent.putExtra(EXTRA_CALLER_PACKAGE, ctx.packageName)
                intent.putExtra(EXTRA_REASON, CAMERA_STARTUP_CLEAR_REASON)
                // apps to be excluded from clearing
                val list = ArrayList<String>()
                list.add(EXTRA_GALLERY_OPLUSOS_PACKAGE)
                list.add("com.ixlalor.gallery")
                list.add(EXTRA_GALLERY_OPLUS_PACKAGE)
                list.add(EXTRA_GALLERY_OPEN_PROVIDER)
                list.add("com.ixlalor.camera.service")
                list.add("com.ixlalor.camera.pictureprocessing")
                list.add("com.ixlalor.camera")
                Log.d(TAG, "notifyAthena() - started athena service action: $ACTION_ONEKEY_CLEAR, $EXTRA_FILTER_APP_LIST: $list")
                val bd = Bundle()
                bd.putStringArrayList(EXTRA_FILTER_APP_LIST, list)
                intent.putExtras(bd)

                try {
                    ctx.startService(intent)
                } catch (ex: Throwable) {
                    Log.e(TAG, "notifyAthena() - Failed to start athena service", ex)
                }
            }
        }
    }
}
