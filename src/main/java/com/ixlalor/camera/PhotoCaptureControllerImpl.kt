/*
 * Drives photo capture for the camera activity: it admits or pends a request, lets each registered
 * capture handler prepare, optionally counts down with ticks, torch flashes and 3A locks, then
 * starts the capture through the first handler that accepts it or through the camera's own capture
 * call. Captured frames go to registered saving handlers, to FileManager saving tasks, or, in
 * service mode, into a single kept photo that the review screen shows. The current
 * PhotoCaptureHandle, the one pending handle and the sets of disabling and request handles form
 * the shared state that every step checks. The usual call order is capture, then
 * completePreparingStartingCapture per handler, then countDownToCapture, then startCapture, then
 * the picture callbacks, then completeCapture, then onCaptureCompleted. Later steps are posted to
 * the dispatcher, and all of them run on the dependency thread.
 */
package com.ixlalor.camera

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.SystemClock

import androidx.appcompat.app.AlertDialog

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.PhotoCaptureController.CaptureState
import com.ixlalor.camera.capturemode.AbstractPhotoCaptureMode
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.captureMode
import com.ixlalor.camera.capturemode.pictureFormat
import com.ixlalor.camera.io.BurstPhotoSavingTask
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.io.MediaSavingTask
import com.ixlalor.camera.io.MediaSavingTaskEventArgs
import com.ixlalor.camera.io.OPPhotoSavingTask
import com.ixlalor.camera.io.PhotoSavingTask
import com.ixlalor.camera.io.ServicePhotoSavingTask
import com.ixlalor.camera.io.Storage
import com.ixlalor.camera.io.findStorage
import com.ixlalor.camera.io.freeSpace
import com.ixlalor.camera.io.pendingMediaDataSize
import com.ixlalor.camera.io.state
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.location.location
import com.ixlalor.camera.media.SoundPool
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.ExposureControlCamera
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.hardware.captureState
import com.ixlalor.camera.next.hardware.focusMode
import com.ixlalor.camera.next.hardware.isExposureLockingOrLocked
import com.ixlalor.camera.next.hardware.isFocusLockingOrLocked
import com.ixlalor.camera.next.hardware.isManualExposure
import com.ixlalor.camera.next.hardware.isMultiPictureCaptureSupported
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryCreateThumbnailImage
import com.ixlalor.camera.ui.ReviewScreen
import com.ixlalor.custom.utils.OpCustomizeSettings
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.SizeUtils

import java.time.Duration
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

class PhotoCaptureControllerImpl private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("Photo capture controller", cameraActivity), PhotoCaptureController {

    // Private members
    private var deviceStateManager: DeviceStateManager? = null
    /**
     * Filled in by an asynchronous lookup in onInitialize, so it can still be null when the first
     * capture arrives; the private capture then refuses. onDeinitialize detaches its listeners and
     * sets it back to null.
     */
    private var fileManager: FileManager? = null
    /**
     * Used only by triggerTorchFlash while counting down; if it is still null, the countdown runs
     * without torch flashes.
     */
    private var flashlightController: FlashlightController? = null
    /**
     * Fallback source for the location attached to a default-process capture when the caller's
     * CaptureParams carry none.
     */
    private var locationManager: LocationManager? = null
    /**
     * When the lookup in onInitialize delivers it, loadShutterSounds is tried at once; while it is
     * null, every sound-playing method returns without playing.
     */
    private var soundPool: SoundPool? = null
    /**
     * Its current mode is stored in each new PhotoCaptureHandle and is checked for the manual-mode
     * RAW pending-save rule; a null manager only causes a warning in capture.
     */
    private var captureModeManager: CaptureModeManager? = null
    /**
     * Metering lock taken when a countdown starts and at least one lock-3A request is registered.
     * It is released when the countdown ends or in onCaptureCompleted, depending on the request
     * flags.
     */
    private var aeLockHandle = Handle.INVALID
    /**
     * Focus lock with the same life cycle as aeLockHandle, but it is taken only while the camera
     * is in continuous focus mode.
     */
    private var afLockHandle = Handle.INVALID
    /**
     * Burst stays enabled only while this set is empty and the camera supports multi-picture
     * capture; checkBurstCaptureSupporting combines the two.
     */
    private val burstDisablingHandles = HashSet<Handle>()
    /**
     * While this set is non-empty, PROP_IS_CONTINUOUS_SHOT_TO_SHOT_ENABLED stays false, so a
     * capture requested during another capture is refused rather than pended.
     */
    private val continuousStsDisablingHandles: HashSet<Handle> = HashSet()
    /**
     * Sound for countdown ticks with more than two seconds left; playCountDownTimerSound chooses
     * between this one and the two-second sound.
     */
    private var countDownTimerSoundHandle = Handle.INVALID
    private var countDownTimerSound2SecsHandle = Handle.INVALID
    /**
     * Handle of the tick that is playing now; stopCapture closes it so that an aborted countdown
     * cuts its sound short.
     */
    private var countDownTimerSoundPlayingHandle = Handle.INVALID
    /**
     * Each shutter-sound handle stays null or invalid until loadShutterSounds fills it; a slot
     * that is already valid is skipped, so loading again does not load a sound twice.
     */
    private var singleShutterSoundHandle: Handle? = null
    private var burstShutterSoundHandle: Handle? = null
    private var burstEndShutterSoundHandle: Handle? = null
    private var longExposureStartShutterSoundHandle: Handle? = null
    private var longExposureEndShutterSoundHandle: Handle? = null
    // AudioSystem.STREAM_SYSTEM_ENFORCED
    @ThreadSafe
    override val shutterSoundStreamType: Int = 7
    /**
     * Taken in startCapture so that the rotation stays fixed while pictures are taken; released in
     * onCaptureCompleted, or when preparation fails in the private capture.
     */
    private var captureRotationLock: Handle? = null
    /**
     * Taken in the private capture before the handlers are prepared and released in
     * onCaptureCompleted, so the capture UI stays disabled for the whole cycle, countdown
     * included.
     */
    private var captureUIDisablingLock: Handle? = null
    /**
     * Any open handle keeps the capture state at UNAVAILABLE; checkCaptureStates moves the state
     * to READY only while this set is empty.
     */
    private val disablingHandles = HashSet<Handle>()
    /**
     * A non-empty set switches on the temperature check in the private capture; while it is empty,
     * temperature is never looked at.
     */
    private val highTemperatureDisableCaptureHandles = HashSet<Handle>()
    /**
     * The single capture in flight. It is set in the private capture and cleared in
     * completeCapture, and every callback compares incoming handles with it by identity so that
     * late events from an older capture are dropped.
     */
    private var photoCaptureHandle: PhotoCaptureHandle? = null
    /**
     * At most one capture that was requested while another was still running. A newer request
     * completes and replaces it, and onCaptureCompleted starts it only if it waited no longer than
     * the maximum shot-to-shot interval.
     */
    private var pendingPhotoCaptureHandle: PhotoCaptureHandle? = null
    /**
     * Kept in registration order; both the preparation loop in capture and the start loop in
     * startCapture walk it from the first entry.
     */
    private val photoCaptureHandlerHandles = ArrayList<PhotoCaptureHandlerHandle>()
    /**
     * Preparations still outstanding for the current capture. startCapture is posted only after
     * this set empties and the countdown is no longer running.
     */
    private val photoCapturePreparationHandles = HashSet<PhotoCapturePreparationHandle>()
    /**
     * Asked in order for each picture outside service mode; the first handler that returns
     * SUCCEEDED takes over saving that picture.
     */
    private val photoSavingHandlerHandles = ArrayList<PhotoSavingHandlerHandle>()
    /**
     * The flags of each request decide the locks: a handle whose bit value 1 is clear keeps AE
     * locked until the capture completes, and one whose bit value 2 is clear does the same for AF.
     * If every handle has the bit set, that lock is released when the countdown ends.
     */
    private var requestLock3AHandles = HashSet<RequestLock3AWhenCountingDownHandle>()
    /**
     * Looked up only in service mode, the first time the component becomes ready to capture.
     */
    private var reviewScreen: ReviewScreen? = null
    /**
     * Valid while the review screen is open; openReviewScreen returns early instead of opening a
     * second one.
     */
    private var reviewScreenHandle: Handle? = Handle.INVALID
    /**
     * Service mode only: a shared-ownership copy of the last captured picture. It is used for the
     * review thumbnail, and its presence lets completeCapture choose REVIEWING.
     */
    private var servicePhoto: Image? = null
    private var servicePhotoCaptureHandle: PhotoCaptureHandle? = null
    /**
     * Created for each service-mode picture when the activity supplied an output URI, but handed
     * to the FileManager only on COMMIT; onMediaSavingCompleted matches finished tasks against it
     * to set the activity result.
     */
    private var servicePhotoSavingTask: PhotoSavingTask? = null
    /**
     * The torch-on handle from the flashlight controller for the current flash; delayed posts
     * close it to end each flash.
     */
    private var torchFlashHandle = Handle.INVALID

    /**
     * Both settings keys are read from resources in onInitialize; until then, the isNotEmpty
     * checks make SD-card saving and the shutter sound read as off.
     */
    private var saveMediaToSDCardSettingsKey = ""
    private var shutterSoundSettingsKey = ""
    /**
     * While any of these handles is open, the default shutter sounds are skipped in
     * onCameraShutterStateChanged, onPictureCaptured and onCaptureCompleted.
     */
    private val shutterSoundDisablingHandles = HashSet<ShutterSoundDisablingHandle>()

    /**
     * Ignores events from cameras other than the current one. Losing support runs the burst check
     * through invoke, while gaining support only schedules it.
     */
    private val cameraMultiPictureCaptureSupportedChangedCB = PropertyChangedCallback<Boolean>{ source, _, args ->

        if (source == camera)
        {
            if (args.newValue){
                checkBurstCaptureSupportingOperation.schedule()
            }else{
                checkBurstCaptureSupportingOperation.invoke()
            }
        }
    }

    /**
     * Passes the old value on as well, because onCameraShutterStateChanged plays the single-shot
     * sound only when the shutter leaves CAPTURING.
     */
    private val cameraShutterStateChangedCB = PropertyChangedCallback<Camera.ShutterState>{ source, _, args ->
        onCameraShutterStateChanged(source as Camera, args.oldValue, args.newValue)
    }

    /**
     * Recomputes PROP_IS_BURST_CAPTURE_ENABLED. Callers use invoke where the value should drop
     * right away and schedule where it may catch up later.
     */
    private val checkBurstCaptureSupportingOperation = UniqueDispatcherOperation(this, this::checkBurstCaptureSupporting)

    /**
     * Scheduled after anything that may let the state move between READY and UNAVAILABLE: preview
     * received, a disabling handle released, a failed preparation, or a completed capture.
     */
    private val checkCaptureStatesOperation = UniqueDispatcherOperation(this, this::checkCaptureStates)

    /**
     * Runs one countdown tick; it is rescheduled at about one-second intervals while the countdown
     * lasts.
     */
    private val countDownToCaptureOperation = UniqueDispatcherOperation(this, this::countDownToCapture)

    /**
     * Added to the capture camera only for default-process captures in startCapture, and removed
     * in onCaptureCompleted together with the two handlers below.
     */
    private val defaultCameraCaptureStateChangedCB = PropertyChangedCallback<Camera.CaptureState>{ source, _, args ->
        onDefaultCameraCaptureStateChanged(source as Camera, args.newValue)
    }

    /**
     * Receives frames from the camera's own capture; onDefaultPictureCaptured filters them before
     * they reach onPictureCaptured.
     */
    private val defaultPictureCapturedHandler = EventHandler<com.ixlalor.camera.next.hardware.ImageCaptureEventArgs>{ source, _, args ->
        onDefaultPictureCaptured(source as Camera, args)
    }

    private val defaultPostviewCapturedHandler = EventHandler<com.ixlalor.camera.next.hardware.ImageCaptureEventArgs> { source, _, args ->
        onDefaultPostviewCaptured(source as Camera, args)
    }

    /**
     * Attached to the saving-failed event in every mode, and to the saved event only in service
     * mode, where a saved service photo finishes the activity.
     */
    private val mediaSavingCompletedHandler = EventHandler<MediaSavingTaskEventArgs> { _, _, args ->
        onMediaSavingCompleted(args.task)
    }

    /**
     * When pending saving bytes pass the feature threshold, the running capture is closed, which
     * goes through PhotoCaptureHandle.onClose and stopCapture, and a saving-error toast is shown.
     */
    private val pendingMediaDataSizeChangedCB = PropertyChangedCallback<Long>{ _, _, args ->
        if (args.newValue > FEATURE_HIGH_PENDING_MEDIA_SAVING_BYTES.getLong()){
            // single shot is kept, other captures are stopped
            val captureParm =  photoCaptureHandle?.params
            // A running capture with a target count of exactly one is exempt, so a single shot
            // finishes, while burst captures are cut off.
            if (captureParm == null || captureParm.targetPictureCount != 1) {
                Log.w(TAG, "High pending media saving bytes reaches, stop burst")
                photoCaptureHandle.close()
                onePlusCamera.showToast(getString(R.string.error_file_saving))
            }
        }
    }

    /**
     * Turns on change logging for the capture state, the countdown seconds, the countdown flag,
     * the burst flag and the shutter state.
     */
    init {
        enablePropertyLogs(
            PhotoCaptureController.PROP_CAPTURE_STATE,
            1
        )
        enablePropertyLogs(
            PhotoCaptureController.PROP_COUNT_DOWN_SECONDS,
            1
        )
        enablePropertyLogs(
            PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED,
            1
        )
        enablePropertyLogs(
            PhotoCaptureController.PROP_IS_BURST_CAPTURE_ENABLED,
            1
        )
        enablePropertyLogs(
            PhotoCaptureController.PROP_SHUTTER_STATE,
            1
        )
    }

    /**
     * Get whether capture is allowed when device is at a high temperature or not.
     */
    private val canCaptureWhenHighTemperature: Boolean
        get() = highTemperatureDisableCaptureHandles.isEmpty()

    /**
     * Public entry point. It returns null when the photo state is UNAVAILABLE, PREPARING or
     * REVIEWING, when the video controller is in a state not listed below, when there is no
     * camera, or when burst is requested while disabled. Otherwise it wraps a clone of the params
     * in a new handle, so later changes by the caller do not affect it. It then starts the handle
     * in READY, or pends it when continuous shot-to-shot is allowed, and returns the handle in
     * both of those cases.
     */
    @AccessOnDependencyThread
    override fun capture(params: PhotoCaptureController.CaptureParams): PhotoCaptureController.CaptureHandle? {
        // check state
        verifyAccess()
        when (captureState) {
            CaptureState.UNAVAILABLE, CaptureState.PREPARING, CaptureState.REVIEWING -> {
                Log.e(TAG, "capture() - Photo capture state is $captureState")
                return null
            }
            else -> {}
        }
        // The photo is allowed in the video states listed here, including while recording or
        // paused; any other video state refuses the photo.
        when (videoCaptureController.captureState) {
            VideoCaptureController.CaptureState.UNAVAILABLE, VideoCaptureController.CaptureState.READY, VideoCaptureController.CaptureState.RECORDING, VideoCaptureController.CaptureState.PAUSING, VideoCaptureController.CaptureState.PAUSED, VideoCaptureController.CaptureState.RESUMING -> {
            }
            else -> {
                Log.e(TAG, "capture() - Video capture state is ${videoCaptureController.captureState}")
                return null
            }
        }
        // get camera
        val camera = this.camera
        if (camera == null) {
            Log.e(TAG, "capture() - No camera")
            return null
        }

        // check burst capture
        if (params.targetPictureCount != 1) {
            // Any count other than one, zero included, is treated as a burst request here.
            if (!this.isBurstCaptureEnabled) {
                Log.w(TAG, "capture() - Burst capture has been disabled")
                return null
            }
        }

        // create handle
        val handle =
            PhotoCaptureHandle(captureModeManager?.captureMode, camera, params.clone())

        // check state again
        var captureHandle: PhotoCaptureHandle? = null
        // READY starts the capture now; if the private capture refuses it, the result stays null.
        // In the other states that got past the checks above, service mode refuses, and otherwise
        // the request waits as the pending capture.
        when {
            photoCaptureState == CaptureState.READY -> if (capture(handle)) {
                captureHandle = handle
            }
            isServiceMode -> Log.w(TAG, "capture() - Continuous shot-to-shot is unsupported in service mode")
            else -> if (!get(PhotoCaptureController.PROP_IS_CONTINUOUS_SHOT_TO_SHOT_ENABLED)) {
                Log.w(TAG, "capture() - Continuous shot-to-shot has been disabled")
            } else {
                // Only one pending capture is kept: the older one is completed, which ends its
                // caller's handle, before the newer one takes its place.
                dropPendingCapture()
                Log.w(TAG, "capture() - Pend this capture")
                pendingPhotoCaptureHandle = handle
                captureHandle = handle
            }
        }
        return captureHandle
    }

    /**
     * Runs the gated start sequence and returns true only if the handle became the current
     * capture. It refuses if a capture is still in flight, if the FileManager is missing, if the
     * target storage is low, if too many bytes are waiting to be saved, or if the device is too
     * hot. It then sets STARTING, locks the UI, prepares the handlers and decides between posting
     * startCapture and waiting. onCaptureCompleted also calls it directly for a pending capture,
     * without the state checks of the public capture.
     */
    @AccessOnDependencyThread
    private fun capture(handle: PhotoCaptureHandle): Boolean {
        // check state
        if (photoCaptureHandle.isValid()) {
            Log.e(TAG, "capture() - Current capture is not completed yet")
            return false
        }

        // check file manager
        val fileManager = this.fileManager
        if (fileManager == null) {
            Log.e(TAG, "capture() - Can not find file manager")
            return false
        }

        // check storage
        setReadOnly(PhotoCaptureController.PROP_CAPTURE_ERROR, PhotoCaptureController.CaptureError.UNKNOWN)
        // Free space is checked on the storage the picture will go to: the SD card when SD saving
        // is enabled, internal storage otherwise. Without a feature value the threshold is 100 *
        // 1024 * 1024 = 104,857,600 bytes, so 100,000,000 free bytes would refuse the capture with
        // a disk-full toast.
        if (isSavingMediaToSDCardEnabled) {
            val sdCardStorage =  fileManager.findStorage(Storage.Type.SD_CARD)
            if (sdCardStorage != null) {
                if (sdCardStorage.freeSpace < FEATURE_LOW_STORAGE_THRESHOLD_BYTES.getLong(LOW_STORAGE_THRESHOLD_BYTES)) {
                    Log.w(TAG, "capture() - Low storage")
                    setReadOnly(
                        PhotoCaptureController.PROP_CAPTURE_ERROR,
                        PhotoCaptureController.CaptureError.STORAGE_FULL
                    )
                    onePlusCamera.showToast(getString(R.string.error_disk_full))
                    return false
                }
            }
        } else {
            val internalStorage = fileManager.internalStorage
            if (internalStorage.freeSpace < FEATURE_LOW_STORAGE_THRESHOLD_BYTES.getLong(
                    LOW_STORAGE_THRESHOLD_BYTES
                )
            ) {
                Log.w(TAG, "capture() - Low storage")
                setReadOnly(
                    PhotoCaptureController.PROP_CAPTURE_ERROR,
                    PhotoCaptureController.CaptureError.STORAGE_FULL
                )
                onePlusCamera.showToast(getString(R.string.error_disk_full))
                return false
            }
        }

        // handle high pending media saving bytes
        if (this.fileManager != null) {
            val captureMode = this.captureModeManager?.captureMode
            // check pending media bytes
            if (this.fileManager!!.pendingMediaDataSize > FEATURE_HIGH_PENDING_MEDIA_SAVING_BYTES.getLong()) {
                Log.w(TAG, "capture() - High pending media saving memory, skip capture")
                onePlusCamera.showToast(getString(R.string.error_file_saving))
                return false
            }
            if (isSavingMediaToSDCardEnabled && this.fileManager!!.pendingMediaDataSize > 0L){
                if(captureMode is ManualCaptureMode && captureMode.pictureFormat == AbstractPhotoCaptureMode.PictureFormat.RAW){
                    Log.w(TAG, "capture() - Manual mode RAW format high pending media saving memory, skip capture")
                    onePlusCamera.showToast(getString(R.string.error_file_saving))
                    return false
                }
            }
        }

        // check device temperature
        val deviceStateMgr = this.deviceStateManager
        if (deviceStateMgr != null) {
            // The charging threshold is used while the battery charges; both feature reads fall
            // back to 100. The check runs only if some high-temperature handle is open and the
            // threshold is positive. For example, with a threshold of 45 and a skin temperature of
            // 46, the error becomes HIGH_DEVICE_TEMPERATURE and the check below refuses.
            val highDeviceTemperature: Float =
                if (deviceStateMgr.isBatteryCharging) FEATURE_HIGH_TEMPERATURE_DISABLE_CAPTURE_WHEN_CHARGING.getFloat(
                    100f
                ) else FEATURE_HIGH_TEMPERATURE_DISABLE_CAPTURE.getFloat(100f)
            if (!canCaptureWhenHighTemperature && highDeviceTemperature > 0) {
                if (deviceStateMgr.skinThermalTemperature > highDeviceTemperature) {
                    setReadOnly(
                        PhotoCaptureController.PROP_CAPTURE_ERROR,
                        PhotoCaptureController.CaptureError.HIGH_DEVICE_TEMPERATURE
                    )
                }
            }
        }
        // Because the property was reset to UNKNOWN above, only this call's temperature check can
        // have set this value.
        if (get(PhotoCaptureController.PROP_CAPTURE_ERROR) == PhotoCaptureController.CaptureError.HIGH_DEVICE_TEMPERATURE) {
            Log.w(TAG, "capture() - High device temperature, skip capture")
            return false
        }

        // update capture state
        Log.w(TAG, "capture()")
        // Fails when the property does not end up at STARTING after the change is published; the
        // capture is then abandoned before any lock is taken.
        if (!setReadOnlyAndCheckFinalValue(
                PhotoCaptureController.PROP_CAPTURE_STATE,
                CaptureState.STARTING
            )
        ) {
            Log.w(TAG, "capture() - Interrupted")
            return false
        }
        if (captureModeManager == null) {
            Log.w(TAG, "capture() - No capture mode manager")
        }

        // lock UI
        if (captureUIDisablingLock.isInvalid()) {
            captureUIDisablingLock = disableCaptureUI("CapturePhoto")
        }

        // prepare capture
        try {
            // Each handler first gets onRegistered if its scheduled call has not run yet; that
            // call is cancelled so it is not made twice. The handler then gets a preparation
            // handle. IN_PROGRESS leaves the handle outstanding until the handler calls
            // completePreparingStartingCapture, while NONE or SUCCEEDED post that call. Posting
            // matters, because completePreparingStartingCapture needs photoCaptureHandle, which is
            // assigned only further down this method.
            for (photoCaptureHandlerHandle in photoCaptureHandlerHandles) {
                // register handler
                if (!photoCaptureHandlerHandle.isOnRegisteredCalled) {
                    Log.w(TAG, "capture() - Notify registered to ${photoCaptureHandlerHandle.captureHandler}")
                    photoCaptureHandlerHandle.callOnRegisteredOperation.cancel()
                    photoCaptureHandlerHandle.isOnRegisteredCalled = true
                    photoCaptureHandlerHandle.captureHandler.onRegistered(this)
                }

                // prepare starting capture
                val c = PhotoCapturePreparationHandle(photoCaptureHandlerHandle.captureHandler)
                photoCapturePreparationHandles.add(c)
                when (photoCaptureHandlerHandle.captureHandler.onPrepareStartingCapture(
                    handle,
                    c,
                    handle.params
                )) {
                    OperationResult.IN_PROGRESS -> {
                    }
                    OperationResult.NONE, OperationResult.SUCCEEDED -> dispatcher.post(
                        c,
                        OperationResult.SUCCEEDED,
                        this::completePreparingStartingCapture
                    )
                    else -> throw RuntimeException("Failed to prepare starting photo capture by " + photoCaptureHandlerHandle.captureHandler)
                }
            }
        } catch (ex: Throwable) {
            // Rolls back: every outstanding preparation is completed, the rotation and UI locks
            // are released, and the state goes to PREPARING with a state check scheduled to settle
            // on READY or UNAVAILABLE. Completions already posted then fail, because the set has
            // been cleared and photoCaptureHandle was never set.
            Log.e(TAG, "capture() - Error occurred while preparing starting photo capture", ex)
            for (preparationHandle in photoCapturePreparationHandles) {
                preparationHandle.complete()
            }
            captureRotationLock = Handle.close(captureRotationLock)
            captureUIDisablingLock = Handle.close(captureUIDisablingLock)
            photoCapturePreparationHandles.clear()
            setReadOnly(PhotoCaptureController.PROP_CAPTURE_STATE, CaptureState.PREPARING)
            checkCaptureStatesOperation.schedule()
            return false
        }

        // count down
        val countDownVal = handle.params.countDownSeconds?.seconds ?: if (mediaType === MediaType.PHOTO && !isCapturingVideo) get(
            PhotoCaptureController.PROP_DEFAULT_COUNT_DOWN_SECONDS
        )!!.seconds else 0L
        // An explicit countDownSeconds in the params wins, even when it is zero. Otherwise the
        // default setting applies only to photo media while no video is being captured, and in
        // every other case the countdown is 0. For example, a default of 3 s sets
        // targetCountDownSeconds to 3, shows 3 s, and schedules the first tick 1000 ms later.
        if (countDownVal > 0) {
            Log.w(TAG, "capture() - Start counting down $countDownVal second(s)")
            handle.targetCountDownSeconds = countDownVal
            handle.countDownStartTime = SystemClock.elapsedRealtime()
            setReadOnly(PhotoCaptureController.PROP_COUNT_DOWN_SECONDS, Duration.ofSeconds(countDownVal))
            setReadOnly(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, true)
            triggerTorchFlash()
            playCountDownTimerSound()
            // countDownToCapture recomputes the remaining seconds from elapsed real time on every
            // tick, so scheduling delays do not build up across ticks.
            countDownToCaptureOperation.reschedule(DispatcherPriority.SEND, 1000)
            //lock AE and AF when count down started
            if(requestLock3AHandles.isNotEmpty()) {
                val exposureControlCamera = camera?.asInterface(ExposureControlCamera::class.java)
                if (exposureControlCamera?.isExposureLockingOrLocked == false && !exposureControlCamera.isManualExposure) {
                    aeLockHandle =
                        exposureControlCamera.lockMetering()
                }
                val focusControlCamera = camera?.asInterface(FocusControlCamera::class.java)
                if (focusControlCamera?.isFocusLockingOrLocked == false
                    && focusControlCamera.focusMode == FocusControlCamera.FocusMode.CONTINUOUS
                ) {
                    afLockHandle =
                        focusControlCamera.lockFocus()
                }
            }
        }

        // capture
        photoCaptureHandle = handle
        // servicePhotoCaptureHandle is recorded only in service mode.
        if (isServiceMode) {
            servicePhotoCaptureHandle = handle
        }
        // The target count stays published until onCaptureCompleted resets it to 0.
        setReadOnly(PhotoCaptureController.PROP_TARGET_PICTURE_COUNT, handle.params.targetPictureCount)
        // post capture to dispatcher thread
        if (photoCapturePreparationHandles.isEmpty()) {
            // There are three ways to reach startCapture. With no preparation outstanding and no
            // countdown, it is posted here at SEND priority. With a countdown, the last tick posts
            // it. With handlers still preparing, the last completePreparingStartingCapture posts
            // it, or the countdown's end does if that comes later.
            if (countDownVal <= 0) {
                Log.v(TAG, "capture() - All photo capture handlers are ready")
                dispatcher.post(
                    DispatcherPriority.SEND,
                    handle,
                    this::startCapture
                )
            } else {
                Log.w(TAG, "capture() - Waiting for counting down")
            }
        } else {
            Log.w(TAG, "capture() - Waiting for photo capture handlers to be ready")
        }
        // True means the handle is now current, even though the camera may not have started yet.
        return true
    }

    /**
     * Exposes the current capture, or null between completeCapture and the next capture.
     */
    @AccessOnDependencyThread
    override val captureHandle: com.ixlalor.camera.CaptureHandle?
        get() = this.photoCaptureHandle

    /**
     * A missing camera counts as supported, so the result then depends only on the disabling
     * handles. An unsupported camera, or a single open disabling handle, gives false.
     */
    @AccessOnDependencyThread
    private fun checkBurstCaptureSupporting() {
        val value = (camera == null || camera!!.isMultiPictureCaptureSupported) && burstDisablingHandles.isEmpty()
        setReadOnly(PhotoCaptureController.PROP_IS_BURST_CAPTURE_ENABLED, value)
    }

    /**
     * Recomputes the state from the preview state. REVIEWING always stays. With the preview
     * started, UNAVAILABLE or PREPARING becomes READY, unless the camcorder has snapshots disabled
     * or disabling handles are open. With the preview not started, PREPARING and READY drop to
     * UNAVAILABLE, and an in-flight STARTING or CAPTURING capture is closed, while its state is
     * left for the stop and completion path to change.
     */
    @AccessOnDependencyThread
    private fun checkCaptureStates() {
        val newState: CaptureState?
        newState = when {
            captureState == CaptureState.REVIEWING -> // review
                CaptureState.REVIEWING
            cameraActivity[OnePlusCamera.PROP_CAMERA_PREVIEW_STATE] === OperationState.STARTED -> { // non-review mode
                when (captureState) {
                    CaptureState.UNAVAILABLE, CaptureState.PREPARING -> {
                        val video: Camcorder? = cameraActivity.camcorder
                        // A null camcorder does not block capture, because only an explicit false
                        // from isVideoSnapshotEnabled counts.
                        if (video?.isVideoSnapshotEnabled == false || disablingHandles.isNotEmpty()) {
                            CaptureState.UNAVAILABLE
                        } else {
                            CaptureState.READY
                        }
                    }
                    else -> captureState
                }
            }
            // Not started
            else -> when (captureState) {
                CaptureState.PREPARING, CaptureState.READY -> {
                    // make photo capture state unavailable
                    CaptureState.UNAVAILABLE
                }
                CaptureState.STARTING, CaptureState.CAPTURING -> { // in progress
                    Log.w(
                        TAG,
                        "checkCaptureStates() - Stop photo capture because camera preview state is ${get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)}"
                    )
                    // Closing the handle goes through PhotoCaptureHandle.onClose and stopCapture,
                    // which moves the state to STOPPING.
                    Handle.close(photoCaptureHandle)
                    captureState
                }
                else -> captureState
            }
        }

        // update state
        val interrupt = !setReadOnlyAndCheckFinalValue(PhotoCaptureController.PROP_CAPTURE_STATE, newState)
        // Interruption here only logs; the property keeps whatever value the listeners left.
        if (interrupt) {
            Log.w(TAG, "checkCaptureStates() - Interrupted")
        }
    }

    /**
     * Called by photo capture to notify capture is completed.
     * @param captureHandle Handle returned by capture().
     * @param result Result of the completion.
     * @param error Error.
     */
    @AccessOnDependencyThread
    override fun completeCapture(captureHandle: PhotoCaptureController.CaptureHandle, result: OperationResult, error: PhotoCaptureController.CaptureError?): Boolean {
        // check state
        verifyAccess()
        // Identity check: a completion for an older capture, or for a handle that is only pending,
        // is refused.
        if (photoCaptureHandle !== captureHandle) {
            Log.w(TAG, "completeCapture() - Invalid captureHandle")
            return false
        }
        Log.w(TAG, "completeCapture() - Result: $result, error: $error")
        (captureHandle as PhotoCaptureHandle).complete()
        // Cleared before the event and the state change, so that the private capture's in-flight
        // check lets onCaptureCompleted start a pending capture.
        photoCaptureHandle = null

        // Only BACKGROUND_SERVICE_MEMORY_FULL produces a toast; other errors only appear in the
        // log line above.
        error?.let{
            if (it != PhotoCaptureController.CaptureError.BACKGROUND_SERVICE_MEMORY_FULL) {
                return@let
            }
            cameraActivity.showToast(R.string.error_memory_full_when_taking_photos)
        }
        // raise event
        raise(PhotoCaptureController.EVENT_CAPTURE_COMPLETED, PhotoCaptureController.CaptureEventArgs(captureHandle))
        // update state
        val newState: CaptureState
        // In service mode with a kept photo the state becomes REVIEWING, so onCaptureCompleted
        // opens the review screen. In every other case it becomes PREPARING, and the scheduled
        // state check later settles on READY or UNAVAILABLE.
        newState = if (!isServiceMode) {
            CaptureState.PREPARING
        } else if (servicePhoto != null) {
            CaptureState.REVIEWING
        } else {
            Log.e(TAG, "completeCapture() - No photo captured for service mode")
            CaptureState.PREPARING
        }
        val interrupt = !setReadOnlyAndCheckFinalValue(PhotoCaptureController.PROP_CAPTURE_STATE, newState)
        if (interrupt) {
            Log.w(TAG, "completeCapture() - Interrupted")
            return false
        }

        // The remaining cleanup (listeners, sounds, locks, review and pending capture) runs in
        // onCaptureCompleted, which is posted to run after the listeners of this state change.
        onePlusCamera.resetIdleTimer()
        // done
        dispatcher.post(captureHandle, this::onCaptureCompleted)
        // Returns true once the capture has ended and cleanup is queued.
        return true
    }

    /**
     * Called by photo capture handler to notify the completion of photo capture preparation.
     * @param preparationHandle Handle returned by [PhotoCaptureHandler.onPrepareStartingCapture].
     * @param result Result of the preparation.
     * @return Whether the preparation handle is accepted or not.
     */
    @AccessOnDependencyThread
    override fun completePreparingStartingCapture(
        preparationHandle: PhotoCaptureController.CapturePreparationHandle,
        result: OperationResult
    ): Boolean {
        // check state
        verifyAccess()
        // Removing the handle also validates it: an unknown handle, or one already removed by a
        // rollback or by stopCapture, returns false.
        if (preparationHandle !is PhotoCapturePreparationHandle || !(photoCapturePreparationHandles).remove(
                preparationHandle
            )
        ) {
            Log.e(TAG, "completePreparingStartingCapture() - Invalid handle")
            return false
        }
        Log.v(TAG, "completePreparingStartingCapture() - Capture handler: ${preparationHandle.captureHandler}")
        // The handle is closed directly, so the handler's own handle becomes invalid once it has
        // reported.
        preparationHandle.complete()

        // check capturing
        val photoCaptureHandle = this.photoCaptureHandle
        // A preparation can finish after the capture was already completed or never became
        // current; that late report is refused.
        if (photoCaptureHandle == null) {
            Log.e(TAG, "completePreparingStartingCapture() - Not capturing photo")
            return false
        }

        // check capture handlers
        if (photoCapturePreparationHandles.isEmpty()) {
            // While the countdown is still running, countDownToCapture posts startCapture when it
            // ends; this branch covers handlers that finish after the countdown, or a capture with
            // no countdown at all.
            if (!get(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED)!!) {
                Log.w(TAG, "completePreparingStartingCapture() - All photo capture handlers are ready")
                dispatcher.post(
                    DispatcherPriority.SEND,
                    photoCaptureHandle,
                    this::startCapture
                )
            } else {
                Log.w(TAG, "completePreparingStartingCapture() - Wait for counting down")
            }
        }
        return true
    }

    /**
     * NONE maps to null, meaning success, and BACKGROUND_SERVICE_MEMORY_FULL keeps its meaning;
     * every other camera error becomes UNKNOWN.
     */
    @AccessOnDependencyThread
    private fun convertCaptureError(error: Camera.CaptureError): PhotoCaptureController.CaptureError? {
        when (error) {
            Camera.CaptureError.NONE -> return null
            Camera.CaptureError.BACKGROUND_SERVICE_MEMORY_FULL -> return PhotoCaptureController.CaptureError.BACKGROUND_SERVICE_MEMORY_FULL
            else -> {}
        }
        return PhotoCaptureController.CaptureError.UNKNOWN
    }

    /**
     * Each tick computes remaining = target − whole seconds elapsed. For example, with a target of
     * 3 and a tick at 1040 ms: 1040 / 1000 = 1, so 2 s is shown, and the next tick comes after
     * 1000 − 1040 % 1000 = 960 ms, staying aligned with the start. From 3000 ms on, the remainder
     * is 0 or less and the countdown ends.
     */
    @AccessOnDependencyThread
    private fun countDownToCapture() {
        // check state
        if (captureState !== CaptureState.STARTING)
            return
        if (!get(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED)!!)
            return
        val photoCaptureHandle = this.photoCaptureHandle ?: return

        // check previous countDown time
        if (photoCaptureHandle.countDownStartTime > 0) {
            val diffTime = SystemClock.elapsedRealtime() - photoCaptureHandle.countDownStartTime
            val countDown = photoCaptureHandle.targetCountDownSeconds - (diffTime / 1000f).toInt()
            if (countDown > 0) {
                // update count down time
                setReadOnly(PhotoCaptureController.PROP_COUNT_DOWN_SECONDS, Duration.ofSeconds(countDown))
                // wait for next second
                if (photoCaptureHandle.isValid()) {
                    triggerTorchFlash()
                    playCountDownTimerSound()
                    countDownToCaptureOperation.reschedule(
                        DispatcherPriority.SEND,
                        1000 - diffTime % 1000
                    )
                } else
                    Log.w(TAG, "countDownToCapture() - Capture cancelled")
                return
            }
        }
        // Reset before startCapture is posted, because startCapture and
        // completePreparingStartingCapture both read the countdown flag.
        setReadOnly(PhotoCaptureController.PROP_COUNT_DOWN_SECONDS, Duration.ZERO)
        setReadOnly(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, false)

        // capture
        if (photoCapturePreparationHandles.isEmpty()) {
            Log.w(TAG, "countDownToCapture() - Count down completed")
            // For example, a single request with flags 1 has bit value 1 set, so no handle holds
            // AE and it is unlocked now; its bit value 2 is clear, so AF stays locked until
            // onCaptureCompleted.
            if(requestLock3AHandles.isNotEmpty()) {
                //handle unlocking ae and af when count down completed
                val handle = requestLock3AHandles.firstOrNull { (it.flags and 1) == 0 }
                if (handle != null) {
                    Log.d(TAG, "countDownToCapture() - Handle lock AE til capture done. $handle")
                } else {
                    Log.w(TAG, "countDownToCapture() - Unlock AE now")
                    aeLockHandle = aeLockHandle.close()
                }

                //AF
                val h = requestLock3AHandles.firstOrNull { (it.flags and 2) == 0 }
                if (h != null)
                    Log.d(TAG, "countDownToCapture() - Handle lock AF til capture done. $h")
                else {
                    Log.w(TAG, "countDownToCapture() - Unlock AF now")
                    afLockHandle = afLockHandle.close()
                }
            }

            // Runs only if no preparation is outstanding; otherwise the last
            // completePreparingStartingCapture posts it.
            dispatcher.post(
                DispatcherPriority.SEND,
                photoCaptureHandle,
                this::startCapture
            )
        } else
            Log.w(TAG, "countDownToCapture() - Waiting for photo capture handlers to be ready")
    }

    /**
     * Disable photo capturing for specific target.
     * @param flags Flags, currently always be zero.
     * @return If handle is valid, photo capturing will remain disabled until handle object closed
     * or returned handle will be [Handle.INVALID].
     */
    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle {
        // check state
        verifyAccess()
        // Outside the running or initializing states nothing is recorded, and the caller gets
        // Handle.INVALID.
        if (!isRunningOrInitializing)
            return Handle.INVALID

        // create handle
        val handle = SimpleHandle("DisablePhotoCapturing") { h: Handle ->
            disablingHandles.remove(h)
            // Closing a handle removes only that handle from the set.
            Log.w(TAG, "disable() - Enable, handle count: ${disablingHandles.size}")
            // Only the last release schedules a state check, which restores READY if the preview
            // is running.
            if (disablingHandles.isEmpty())
                checkCaptureStatesOperation.schedule()
        }
        disablingHandles.add(handle)
        Log.w(TAG, "disable() - Disable, handle count: ${disablingHandles.size}")
        // Only the first open handle demotes READY to UNAVAILABLE directly. A capture already past
        // READY is not interrupted, but its next READY is blocked by checkCaptureStates.
        if (disablingHandles.size == 1 && captureState === CaptureState.READY)
            setReadOnly(
                PhotoCaptureController.PROP_CAPTURE_STATE,
                CaptureState.UNAVAILABLE
            )
        return handle
    }

    /**
     * Disable burst capture for specific target.
     */
    @AccessOnDependencyThread
    override fun disableBurstCapture(flags: Int) : Handle {
        // check state
        verifyAccess()
        // Outside the running or initializing states no handle is recorded, and burst stays as it
        // is.
        if (!isRunningOrInitializing)
            return Handle.INVALID

        //create handle
        val handle = object : Handle("DisableBurstCapture") {
            // Closing the handle routes to enableBurstCapture, which removes it and rechecks burst
            // only when the set becomes empty.
            override fun onClose(flags: Int) {
                enableBurstCapture(this)
            }
        }
        // The check is invoked rather than scheduled, unlike re-enabling, which only schedules it.
        burstDisablingHandles.add(handle)
        checkBurstCaptureSupportingOperation.invoke()
        return handle
    }

    /**
     * Disable photo capturing when device is at a high temperature.
     * @param flags Flags.
     * @return Handle, [Handle.INVALID] if called outside running state.
     */
    @AccessOnDependencyThread
    override fun disableCapturingWhenHighDeviceTemperature(flags: Int): Handle {
        // Check state
        verifyAccess()
        // Outside the running or initializing states the temperature check stays off.
        if (!this.isRunningOrInitializing)
            return Handle.INVALID
        // Create handle
        val handle = object : Handle("DisableCaptureByHighTemperature") {
            override fun onClose(flags: Int) {
                // Closing only removes the handle; when the set becomes empty, the next capture
                // skips the temperature check.
                highTemperatureDisableCaptureHandles.remove(this)
            }
        }
        // These handles only arm the check in the private capture; the capture state is not
        // changed, and a running capture continues.
        highTemperatureDisableCaptureHandles.add(handle)
        return handle
    }

    /**
     * Disable continuous shot to shot.
     */
    @AccessOnDependencyThread
    override fun disableContinuousShotToShot(flags: Int) : Handle {
        // check state
        verifyAccess()
        // Outside the running or initializing states continuous shot-to-shot stays as it is.
        if (!isRunningOrInitializing)
            return Handle.INVALID

        // create handle
        val handle = SimpleHandle("DisableContinuousShotToShot", this::enableContinuousShotToShot)
        continuousStsDisablingHandles.add(handle)
        // When setReadOnly reports a change, the waiting pending capture is dropped, since it
        // could not be continued anyway.
        if (setReadOnly(
                PhotoCaptureController.PROP_IS_CONTINUOUS_SHOT_TO_SHOT_ENABLED,
                false
            )
        ) {
            dropPendingCapture()
        }
        return handle
    }

    /**
     * The default shutter sound stays off while any handle is open; closing one handle removes
     * only that handle.
     */
    @AccessOnDependencyThread
    override fun disableDefaultShutterSound(flags: Int): Handle {
        // Check state
        verifyAccess()
        if (!isRunningOrInitializing)
            return Handle.INVALID

        val handle =
            ShutterSoundDisablingHandle()
        this.shutterSoundDisablingHandles.add(handle)
        return handle
    }

    /**
     * Finishing the pending handle ends the caller's request; no preparation or camera work had
     * started for it.
     */
    @AccessOnDependencyThread
    private fun dropPendingCapture() {
        // check pending capture
        val pendingPhotoCaptureHandle = this.pendingPhotoCaptureHandle ?: return

        // complete pending capture
        Log.w(TAG, "dropPendingCapture()")
        pendingPhotoCaptureHandle.complete()
        this.pendingPhotoCaptureHandle = null
    }

    /**
     * A second close of the same handle does nothing, because remove returns false; only the
     * removal that empties the set schedules a recheck.
     */
    @AccessOnDependencyThread
    private fun enableBurstCapture(handle: Handle) {
        verifyAccess()
        if (burstDisablingHandles.remove(handle) && burstDisablingHandles.isEmpty())
            checkBurstCaptureSupportingOperation.schedule()
    }

    /**
     * Removing the last handle lets the next shutter event play the default sound again.
     */
    @AccessOnDependencyThread
    private fun enableDefaultShutterSound(handle: ShutterSoundDisablingHandle) {
        verifyAccess()
        this.shutterSoundDisablingHandles.remove(handle)
    }

    /**
     * Only the removal that empties the set turns continuous shot-to-shot back on.
     */
    @AccessOnDependencyThread
    private fun enableContinuousShotToShot(handle: Handle) {
        verifyAccess()
        if (continuousStsDisablingHandles.remove(handle) && continuousStsDisablingHandles.isEmpty()) {
            setReadOnly(
                PhotoCaptureController.PROP_IS_CONTINUOUS_SHOT_TO_SHOT_ENABLED,
                true
            )
        }
    }

    /**
     * Get whether default camera capture process is used or not.
     */
    @AccessOnDependencyThread
    private val isCapturingByDefaultProcess: Boolean
        get() {
            // captureHandlerHandle is set only when a handler returns SUCCEEDED in startCapture,
            // so this is also true during preparation and the countdown. The default camera
            // listeners are added only in startCapture, though.
            val handle = photoCaptureHandle
            return handle != null && handle.captureHandlerHandle.isInvalid()
        }

    /**
     * All four conditions must hold: an SD storage is found, the key is loaded, the setting is
     * true (it defaults to false), and the media type is PHOTO. Without a card this is false, even
     * with the setting on.
     */
    @AccessOnDependencyThread
    override val isSavingMediaToSDCardEnabled: Boolean
        get() {
            val sdCardStorage = fileManager?.findStorage(Storage.Type.SD_CARD)
            return sdCardStorage != null && saveMediaToSDCardSettingsKey.isNotEmpty() && this.settings.getBoolean(
                saveMediaToSDCardSettingsKey,
                false
            ) && this.mediaType === MediaType.PHOTO
        }

    /**
     * The setting defaults to true, so the sound plays unless the user turned it off; any media
     * type other than PHOTO silences it.
     */
    @AccessOnDependencyThread
    override val isShutterSoundNeeded: Boolean
        get() = shutterSoundSettingsKey.isNotEmpty() && this.settings.getBoolean(
            shutterSoundSettingsKey,
            true
        ) && this.mediaType === MediaType.PHOTO

    /**
     * Called when the sound pool arrives and on the first ready-to-capture; both require running,
     * ready and a sound pool, so whichever happens second does the loading. Each slot is loaded
     * only while its handle is invalid.
     */
    @AccessOnDependencyThread
    private fun loadShutterSounds() {
        verifyAccess()

        // check state
        if (!isRunningOrInitializing)
            return
        if (!isReadyToCapture)
            return

        // load sound
        val soundPool = this.soundPool ?: return
        // The map keys match the keys that playDefaultShutterSound accepts, plus the two countdown
        // keys.
        val soundResIdMap = loadShutterSoundResources()
        if (singleShutterSoundHandle.isInvalid()) {
            val resId = soundResIdMap["Single"]
            singleShutterSoundHandle = resId?.let { soundPool.load(cameraActivity, it, shutterSoundStreamType) }
        }
        if (burstShutterSoundHandle.isInvalid()) {
            val resId = soundResIdMap["Burst"]
            burstShutterSoundHandle = resId?.let { soundPool.load(cameraActivity, it, shutterSoundStreamType) }
        }
        if (burstEndShutterSoundHandle.isInvalid()) {
            val resId = soundResIdMap["BurstEnd"]
            burstEndShutterSoundHandle = resId?.let { soundPool.load(cameraActivity, it, shutterSoundStreamType) }
        }
        if (countDownTimerSoundHandle.isInvalid()) {
            val resId = soundResIdMap["CountDownTimer"]
            countDownTimerSoundHandle =
                    if (resId != null) soundPool.load(cameraActivity, resId, shutterSoundStreamType) ?: Handle.INVALID else Handle.INVALID
        }
        // The two-second tick loads from a fixed raw resource rather than from the map.
        if (countDownTimerSound2SecsHandle.isInvalid()) {
            countDownTimerSound2SecsHandle =
                    soundPool.load(cameraActivity, R.raw.camera_timer_2sec, shutterSoundStreamType) ?: Handle.INVALID
        }
        if (longExposureStartShutterSoundHandle.isInvalid()) {
            val resId = soundResIdMap["LongExposureStart"]
            longExposureStartShutterSoundHandle =
                    resId?.let { soundPool.load(cameraActivity, it, shutterSoundStreamType) }
        }
        if (longExposureEndShutterSoundHandle.isInvalid()) {
            val resId = soundResIdMap["LongExposureEnd"]
            longExposureEndShutterSoundHandle =
                    resId?.let { soundPool.load(cameraActivity, it, shutterSoundStreamType) }
        }
        countDownTimerSound2SecsHandle =
                soundResIdMap["CountDownTimer2sec"]?.let { soundPool.load(cameraActivity, it, shutterSoundStreamType) } ?: Handle.INVALID
    }

    /**
     * The device custom type chooses between two sets of shutter sounds; the countdown sounds are
     * the same for both.
     */
    @AccessOnDependencyThread
    private fun loadShutterSoundResources(): HashMap<String, Int> {
        val resMap = HashMap<String, Int>()
        if (Device.getCustomType() === OpCustomizeSettings.CUSTOM_TYPE.RED
                || Device.isCyberPunk()) {
            resMap["Single"] = R.raw.red_shutter_photo
            resMap["Burst"] = R.raw.red_shutter_burst_photo
            resMap["BurstEnd"] = R.raw.red_shutter_burst_photo_end
            resMap["LongExposureStart"] = R.raw.red_shutter_long_exposure_start
            resMap["LongExposureEnd"] = R.raw.red_shutter_long_exposure_end
        }else{
            resMap["Single"] = R.raw.shutter_photo
            resMap["Burst"] = R.raw.shutter_burst_photo
            resMap["BurstEnd"] = R.raw.shutter_burst_photo_end
            resMap["LongExposureStart"] = R.raw.shutter_long_exposure_start
            resMap["LongExposureEnd"] = R.raw.shutter_long_exposure_end
        }
        resMap["CountDownTimer"] = R.raw.camera_timer
        resMap["CountDownTimer2sec"] = R.raw.camera_timer_2sec
        return resMap
    }

    /**
     * Used by handler-driven captures. A picture is accepted only for the current handle and only
     * from the handler that took it over in startCapture; anything else returns false without side
     * effects.
     */
    @AccessOnDependencyThread
    override fun notifyPictureCaptured(
        captureHandler: PhotoCaptureHandler,
        captureHandle: PhotoCaptureController.CaptureHandle,
        e: com.ixlalor.camera.next.hardware.ImageCaptureEventArgs
    ) : Boolean {
        // check handle
        verifyAccess()
        if (photoCaptureHandle !== captureHandle) {
            Log.w(TAG, "notifyPictureCaptured() - Invalid capture handle")
            return false
        }
        val photoCaptureHandle = captureHandle as PhotoCaptureHandle
        // check blocked or not
        if (captureHandler !== photoCaptureHandle.captureHandlerHandle?.captureHandler) {
            Log.w(TAG, "notifyPictureCaptured() - Unexpected capture handler $captureHandler")
            return false
        }
        // picture captured
        onPictureCaptured(photoCaptureHandle, e)
        return true
    }

    @AccessOnDependencyThread
    override fun notifyPostviewCaptured(
        captureHandler: PhotoCaptureHandler,
        captureHandle: PhotoCaptureController.CaptureHandle,
        e: com.ixlalor.camera.next.hardware.ImageCaptureEventArgs
    ): Boolean {
        // check handle
        verifyAccess()
        // Same checks as notifyPictureCaptured, for postview frames.
        if (this.photoCaptureHandle !== captureHandle) {
            Log.w(TAG, "notifyPostviewCaptured() - Invalid capture handle")
            return false
        }
        // check blocked or not
        if (captureHandler !== (captureHandle as PhotoCaptureHandle).captureHandlerHandle?.captureHandler) {
            Log.w(TAG, "notifyPostviewCaptured() - Unexpected capture handler $captureHandler")
            return false
        }
        // postview captured
        onPostviewCaptured(captureHandle, e)
        return true
    }

    @AccessOnDependencyThread
    override fun notifyShutterStateChanged(
        captureHandler: PhotoCaptureHandler,
        captureHandle: PhotoCaptureController.CaptureHandle,
        state: Camera.ShutterState
    ): Boolean {
        // check handle
        verifyAccess()
        // Checks the handle and the owning handler the same way as the other two notify methods.
        if (photoCaptureHandle !== captureHandle) {
            Log.w(TAG, "notifyPostviewCaptured() - Invalid capture handle")
            return false
        }
        // check blocked or not
        if (captureHandler !== (captureHandle as PhotoCaptureHandle).captureHandlerHandle?.captureHandler) {
            Log.w(TAG, "notifyPostviewCaptured() - Unexpected capture handler $captureHandler")
            return false
        }
        // The shutter state is published only during STARTING, CAPTURING or STOPPING; the result
        // tells the handler whether it was applied.
        val shouldNotify: Boolean
        when (captureState) {
            CaptureState.STARTING, CaptureState.CAPTURING, CaptureState.STOPPING -> {
                setReadOnly(PhotoCaptureController.PROP_SHUTTER_STATE, state)
                shouldNotify = true
            }
            else -> shouldNotify = false
        }
        return shouldNotify
    }

    /**
     * Only leaving RUNNING matters: the pending capture is dropped, and the current one is closed,
     * which goes through stopCapture.
     */
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        // call super
        super.onActivityStateChanged(prevState, newState)
        if (prevState !== BaseActivity.State.RUNNING)
            return

        dropPendingCapture()
        if (photoCaptureHandle.isValid()) {
            Log.w(TAG, "onActivityStateChanged() - Stop photo capture")
            Handle.close(photoCaptureHandle)
        }
    }

    /**
     * Registers the property callbacks, runs the burst check at once if the camera lacks
     * multi-picture support, and seeds the shutter state with a null previous state, so no sound
     * plays for it.
     */
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        super.onAttachToCamera(camera)

        // attach to camera
        camera.addCallback(Camera.PROP_IS_MULTI_PICTURE_CAPTURE_SUPPORTED, cameraMultiPictureCaptureSupportedChangedCB)
        camera.addCallback(Camera.PROP_SHUTTER_STATE, cameraShutterStateChangedCB)

        // check burst capture
        if (!camera.isMultiPictureCaptureSupported)
            checkBurstCaptureSupportingOperation.invoke()

        // check shutter state
        onCameraShutterStateChanged(camera, null, camera.get(Camera.PROP_SHUTTER_STATE)!!)
        return true
    }

    /**
     * The first received preview frame lets the scheduled state check move PREPARING or
     * UNAVAILABLE to READY.
     */
    @AccessOnDependencyThread
    private fun onCameraPreviewReceived() =  checkCaptureStatesOperation.schedule()


    /**
     * A preview that stops or fails is handled at once: the scheduled check is cancelled and run
     * now, so an in-flight capture is closed before the pending capture is dropped.
     */
    @AccessOnDependencyThread
    private fun onCameraPreviewStateChanged(state: OperationState) {
        if (state !== OperationState.STARTED) {
            checkCaptureStatesOperation.cancel()
            checkCaptureStates()
            dropPendingCapture()
        }
    }

    /**
     * For handler-driven captures the shutter state arrives through notifyShutterStateChanged
     * instead, so camera events are ignored then. When no capture is running, the state is still
     * published.
     */
    @AccessOnDependencyThread
    private fun onCameraShutterStateChanged(camera: Camera, prevState: Camera.ShutterState?, state: Camera.ShutterState) {

        // check default capture
        val captureHandle = photoCaptureHandle
        if (captureHandle != null && captureHandle.isValid()) {
            // shutter state is notified by capture handler
            if (captureHandle.captureHandlerHandle.isValid())
                return
            // check camera
            if (captureHandle.camera != camera) {
                Log.w(TAG, "onCameraShutterStateChanged() - Unexpected camera $camera")
                return
            }
        }
        // play shutter sound
        if (prevState === Camera.ShutterState.CAPTURING
                && camera.captureState != Camera.CaptureState.UNAVAILABLE
                && isShutterSoundNeeded && shutterSoundDisablingHandles.isEmpty()) {
            // The single-shot sound plays on the transition out of CAPTURING, for example
            // CAPTURING to CLOSED during a one-picture capture while no video is captured. Burst
            // sounds play per picture in onPictureCaptured instead.
            val currentHandle = photoCaptureHandle
            if (currentHandle != null
                    && currentHandle.params.targetPictureCount == 1
                    && !isCapturingVideo)
                playDefaultShutterSound("Single")
        }
        setReadOnly(PhotoCaptureController.PROP_SHUTTER_STATE, state)
    }

    /**
     * Posted by completeCapture. It detaches the default-process listeners if no handler took
     * over, plays the burst-end sound, releases the 3A and UI locks, resets the shutter state and
     * target count, and schedules a state check. It then opens the review screen when REVIEWING,
     * releases the rotation lock, and finally may continue the pending capture.
     */
    @AccessOnDependencyThread
    private fun onCaptureCompleted(captureHandle: PhotoCaptureHandle) {
        // remove camera event handler
        if (captureHandle.captureHandlerHandle == null) {
            val camera = captureHandle.camera
            camera.removeCallback(Camera.PROP_CAPTURE_STATE, defaultCameraCaptureStateChangedCB)
            camera.removeHandler(Camera.EVENT_PICTURE_CAPTURED, defaultPictureCapturedHandler)
            camera.removeHandler(Camera.EVENT_POSTVIEW_CAPTURED, defaultPostviewCapturedHandler)
        }
        // play shutter sound
        if (isShutterSoundNeeded && shutterSoundDisablingHandles.isEmpty() && captureHandle.params.targetPictureCount != 1) {
            playDefaultShutterSound("BurstEnd")
        }
        // Any AE or AF lock that the request flags kept past the countdown is released here.
        aeLockHandle = (aeLockHandle).close()
        afLockHandle = (afLockHandle).close()
        captureUIDisablingLock = Handle.close(captureUIDisablingLock)
        // Falls back to the camera's own shutter state, or CLOSED without a camera, so a state set
        // by a handler does not linger.
        setReadOnly(
            PhotoCaptureController.PROP_SHUTTER_STATE,
            camera?.get(Camera.PROP_SHUTTER_STATE) ?: Camera.ShutterState.CLOSED
        )
        setReadOnly(PhotoCaptureController.PROP_TARGET_PICTURE_COUNT, 0)

        checkCaptureStatesOperation.schedule()
        // open review screen
        if (captureState === CaptureState.REVIEWING) {
            // Review takes priority, so a pending capture is dropped instead of continued.
            dropPendingCapture()
            openReviewScreen()
        }
        captureRotationLock = Handle.close(captureRotationLock)

        // continue pending capture
        pendingPhotoCaptureHandle?.let { pendingPhotoCaptureHandle->
            val captureDelay = SystemClock.elapsedRealtime() - pendingPhotoCaptureHandle.captureStartRealTime
            // The wait is measured from when the pending handle was created. For example, with a
            // maximum of 1000 ms, a handle created 800 ms ago is captured now, while one created
            // 1200 ms ago is dropped.
            val maxCaptureDelay = FEATURE_MAX_SHOT_TO_SHOT_INTERVAL.getLong()
            if (captureDelay <= maxCaptureDelay) {
                Log.w(TAG, "onCaptureCompleted() - Continue pending capture")
                this.pendingPhotoCaptureHandle = null
                // Calls the private capture directly; the state is PREPARING here, which the
                // public capture would refuse.
                if (!capture(pendingPhotoCaptureHandle))
                    Log.e(TAG, "onCaptureCompleted() - Failed to continue pending capture")
            } else {
                Log.w(TAG, "onCaptureCompleted() - Drop pending capture because pending interval ($captureDelay) is too long, $maxCaptureDelay expected")
                dropPendingCapture()
            }
        }
    }

    /**
     * Only default-process captures on the capture's own camera count here. The camera returning
     * to PREPARING, READY or UNAVAILABLE means its capture is over, so the camera's error is
     * mapped and the completion is posted.
     */
    @AccessOnDependencyThread
    private fun onDefaultCameraCaptureStateChanged(camera: Camera, state: Camera.CaptureState) {
        // check default capture
        if (!isCapturingByDefaultProcess)
            return
        val captureHandle = this.photoCaptureHandle ?: return
        // check camera
        if (captureHandle.camera != camera) {
            Log.w(TAG, "onDefaultCameraCaptureStateChanged() - Unexpected camera $camera")
            return
        }
        // update state
        when (state) {
            Camera.CaptureState.PREPARING, Camera.CaptureState.READY, Camera.CaptureState.UNAVAILABLE -> { // ready
                Log.w(TAG, "onCameraCaptureStateChanged() - Complete default photo capture process")
                // check capture result
                val error = camera.get(Camera.PROP_CAPTURE_ERROR)
                val captureError = convertCaptureError(error!!)

                // done
                val result = if (captureError == null) OperationResult.SUCCEEDED else OperationResult.FAILED
                dispatcher.post(captureHandle, result, captureError, this::completeCapture)
            }
            else -> {}
        }
    }

    /**
     * Frame 0 is accepted even after the handle was closed by a stop request, while later frames
     * of a closed capture are dropped.
     */
    @AccessOnDependencyThread
    private fun onDefaultPictureCaptured(camera: Camera, e: com.ixlalor.camera.next.hardware.ImageCaptureEventArgs) {
        val captureHandle = photoCaptureHandle ?: return
        // check capture
        if (captureHandle.isInvalid() && e.frameIndex > 0) {
            Log.w(TAG, "onDefaultPictureCaptured() - Not capturing")
            return
        }
        // check default capture
        if (!isCapturingByDefaultProcess) {
            Log.w(TAG, "onDefaultPictureCaptured() - Not default capture process")
            return
        }
        // check camera
        if (captureHandle.camera != camera) {
            Log.w(TAG, "onDefaultPictureCaptured() - $camera is not an expected camera ${captureHandle.camera}")
            return
        }
        // picture captured
        onPictureCaptured(captureHandle, e)
    }

    /**
     * Unlike pictures, every postview of a closed capture is dropped, whatever its frame index.
     */
    @AccessOnDependencyThread
    private fun onDefaultPostviewCaptured(camera: Camera, e: com.ixlalor.camera.next.hardware.ImageCaptureEventArgs) {
        val captureHandle = photoCaptureHandle ?: return
        // check capture
        if (captureHandle.isInvalid()) {
            Log.w(TAG, "onDefaultPostviewCaptured() - Not capturing")
            return
        }
        // check default capture
        if (!isCapturingByDefaultProcess) {
            Log.w(TAG, "onDefaultPostviewCaptured() - Not default capture process")
            return
        }
        // check camera
        if (captureHandle.camera != camera) {
            Log.w(TAG, "onDefaultPostviewCaptured() - $camera is not an expected camera ${captureHandle.camera}")
            return
        }
        // postview captured
        onPostviewCaptured(captureHandle, e)
    }

    /**
     * Releases the sound handles, detaches the FileManager listeners before clearing the
     * reference, and releases the service photo and its saving task.
     */
    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // release sounds
        burstEndShutterSoundHandle = burstEndShutterSoundHandle.close()
        burstShutterSoundHandle = burstShutterSoundHandle.close()
        singleShutterSoundHandle = singleShutterSoundHandle.close()
        countDownTimerSoundHandle = countDownTimerSoundHandle.close()
        countDownTimerSound2SecsHandle = countDownTimerSound2SecsHandle.close()
        // remove listeners
        fileManager?.let{ fileManager->
            fileManager.removeCallback(FileManager.PROP_PENDING_MEDIA_DATA_SIZE, pendingMediaDataSizeChangedCB)
            fileManager.removeHandler(FileManager.EVENT_MEDIA_SAVING_FAILED, mediaSavingCompletedHandler)
            fileManager.removeHandler(FileManager.EVENT_MEDIA_SAVED, mediaSavingCompletedHandler)
            this.fileManager = null
        }

        // release service photo
        releaseServicePhoto()

        // call super
        super.onDeinitialize()
    }

    /**
     * The burst flag is recomputed once this camera's callbacks are removed.
     */
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // detach from camera
        camera.removeCallback(Camera.PROP_IS_MULTI_PICTURE_CAPTURE_SUPPORTED, cameraMultiPictureCaptureSupportedChangedCB)
        camera.removeCallback(Camera.PROP_SHUTTER_STATE, cameraShutterStateChangedCB)
        // check burst capture
        checkBurstCaptureSupportingOperation.invoke()
        // call super
        super.onDetachFromCamera(camera)
    }

    /**
     * Dependencies arrive through asynchronous lookups whose callbacks may run after this method
     * returns, so every use of them is null-checked. The saved event is watched only in service
     * mode, where it finishes the activity; saving failures are watched always, for the SD-card
     * dialog.
     */
    @AccessOnDependencyThread
    override fun onInitialize() {
        // call super
        super.onInitialize()

        // get resources
        this.shutterSoundSettingsKey = this.getString(R.string.settings_key_shutter_sound)
        this.saveMediaToSDCardSettingsKey =
                this.getString(R.string.settings_key_save_media_to_sd_card)

        // find capture mode manager
        this.findComponent(DispatcherPriority.SEND, CaptureModeManager::class.java) {
            this.captureModeManager = it
        }
        // find device state manager
        this.findComponent(DispatcherPriority.DEFAULT, DeviceStateManager::class.java) {
            this.deviceStateManager = it
        }
        // find file manager
        onePlusCamera.application.findComponent(DispatcherPriority.DEFAULT, FileManager::class.java) {fileManager->
            this.fileManager = fileManager
            fileManager.addCallback(FileManager.PROP_PENDING_MEDIA_DATA_SIZE, pendingMediaDataSizeChangedCB)
            if (isServiceMode) {
                fileManager.addHandler(FileManager.EVENT_MEDIA_SAVED, mediaSavingCompletedHandler)
            }
            fileManager.addHandler(FileManager.EVENT_MEDIA_SAVING_FAILED, mediaSavingCompletedHandler)
        }
        // find flashlight controller
        this.findComponent(DispatcherPriority.DEFAULT, FlashlightController::class.java) {
            this.flashlightController = it
        }
        // find location manager
        this.findComponent(DispatcherPriority.DEFAULT, LocationManager::class.java) {
            this.locationManager = it
        }
        // find sound pool
        onePlusCamera.application.findComponent(DispatcherPriority.DEFAULT, SoundPool::class.java) {
            this.soundPool = it
            this.loadShutterSounds()
        }
        // listen to camera preview state
        cameraActivity.addCallback(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE) { _, _, args ->
            onCameraPreviewStateChanged(args.newValue)
        }
        cameraActivity.addCallback(OnePlusCamera.PROP_IS_CAMERA_PREVIEW_RECEIVED) { _, _, args ->
            if (args.newValue) {
                onCameraPreviewReceived()
            }
        }
        // disable burst capture in service mode
        if (isServiceMode){
            // The returned handle is not kept, so burst stays disabled in service mode for the
            // component's lifetime.
            disableBurstCapture()
        }
    }

    /**
     * This handler has two roles. A failed photo task while SD saving is enabled shows a blocking
     * dialog. The service photo task, once finished, sets the activity result, OK only for
     * COMPLETED and CANCELED otherwise, and finishes the activity.
     */
    @AccessOnDependencyThread
    private fun onMediaSavingCompleted(task: MediaSavingTask) {
        // check task
        if (task is PhotoSavingTask && isSavingMediaToSDCardEnabled) {
            when (task.state!!) {
                MediaSavingTask.State.ERROR -> {
                    // save to sd card failed
                    val dialog =
                        AlertDialog.Builder(cameraActivity)
                            .setMessage(R.string.storage_to_sd_card_fail_description)
                            .setPositiveButton(R.string.storage_to_sd_card_fail_confirm) { _, _ -> }
                            .setCancelable(false)
                            .create()
                    dialog.show()
                }
                else -> {}
            }
        }

        // check activity
        if (task !== servicePhotoSavingTask)
            return
        val activity = cameraActivity

        // set result
        if (task.state === MediaSavingTask.State.COMPLETED) {
            activity.setResult(Activity.RESULT_OK)
        } else {
            activity.setResult(Activity.RESULT_CANCELED)
        }
        // finish
        activity.finish()
    }

    /**
     * Plays the burst sound for each frame of a capture whose target count is not one.
     */
    @AccessOnDependencyThread
    private fun onPictureCaptured(captureHandle: PhotoCaptureHandle, e: com.ixlalor.camera.next.hardware.ImageCaptureEventArgs) {

         Log.d(TAG, "onPictureCaptured() - Frame [${e.frameIndex}], id: ${e.imageId}")
         //play shutter sound
            if (isShutterSoundNeeded && shutterSoundDisablingHandles.isEmpty() && captureHandle.params.targetPictureCount != 1)
                playDefaultShutterSound("Burst")

        val photoCaptureHandle = captureHandle
        // call registered handlers
        var isHandled = false
        // prepare for service mode
        if (isServiceMode) {
            // Service mode keeps only the latest picture; an earlier one is released, and so is
            // its unsaved task.
            servicePhoto?.let {
                Log.w(TAG, "onPictureCaptured() - Unexpected service picture")
                it.release()
            }
            Log.w(TAG, "onPictureCaptured() - This is picture for service mode")
            // The image is shared so that it stays usable for the review thumbnail after the event
            // returns.
            servicePhoto = e.image.shareOwnership()
            servicePhotoSavingTask?.release()
            // save picture
            val contentUri = cameraActivity.requestedOutputContentUri
            // Without an output URI there is no task, so COMMIT falls back to returning an inline
            // thumbnail.
            servicePhotoSavingTask = if (contentUri != null) {
                Log.w(TAG, "onPictureCaptured() - Save to $contentUri later")
                ServicePhotoSavingTask(application, contentUri, photoCaptureHandle, e.imageId, e.image, e.summary)
            } else {
                Log.w(TAG, "onPictureCaptured() - No output content URI")
                null
            }
        }else {
            // NONE passes the picture to the next handler, and SUCCEEDED stops the search. Any
            // other result returns before the FileManager fallback and before
            // EVENT_PICTURE_CAPTURED is raised.
            val args = PhotoCaptureController.ImageCaptureEventArgs(photoCaptureHandle, e)
            for (photoSavingHandlerHandle in photoSavingHandlerHandles) {
                when (photoSavingHandlerHandle.photoSavingHandler.onSavePicture(args)) {
                    OperationResult.NONE -> continue
                    OperationResult.SUCCEEDED -> {
                        Log.v(TAG, "onPictureCaptured() - Saving photo handled by ${photoSavingHandlerHandle.photoSavingHandler}")
                        isHandled = true
                        break
                    }
                    else -> {
                        Log.e(TAG, "onPictureCaptured() - Unsupported operation result from ${photoSavingHandlerHandle.photoSavingHandler}")
                        return
                    }
                }
            }
        }

        // Unhandled pictures go to the FileManager: OPPhotoSavingTask for a single shot and
        // BurstPhotoSavingTask otherwise, on the SD card when SD saving is enabled and a card is
        // found, and on internal storage otherwise.
        if (!isHandled && !isServiceMode) {
            val targetPictureCount = photoCaptureHandle.params?.targetPictureCount ?: 1
            // get file manager
            fileManager?.let{fileManager->
                // create saving task
                val task: PhotoSavingTask
                if (targetPictureCount == 1) {
                    task = if (isSavingMediaToSDCardEnabled) {
                        val sdCardStorage = fileManager.findStorage(Storage.Type.SD_CARD)
                        if (sdCardStorage != null) {
                            OPPhotoSavingTask(application, sdCardStorage, captureHandle, e.imageId, e.image, e.summary, e.frameIndex)
                        } else {
                            OPPhotoSavingTask(
                                application, fileManager.internalStorage, captureHandle, e.imageId, e.image, e.summary, e.frameIndex)
                        }
                    } else {
                        OPPhotoSavingTask(
                            application, fileManager.internalStorage, captureHandle, e.imageId, e.image, e.summary, e.frameIndex)
                    }
                } else {
                    task = if (isSavingMediaToSDCardEnabled) {
                        val sdCardStorage = fileManager.findStorage(Storage.Type.SD_CARD)
                        if (sdCardStorage != null) {
                            BurstPhotoSavingTask(application, sdCardStorage, captureHandle, e.imageId, e.image, e.summary, e.frameIndex)
                        } else {
                            BurstPhotoSavingTask(application, fileManager.internalStorage, captureHandle, e.imageId, e.image, e.summary, e.frameIndex)
                        }
                    } else {
                        BurstPhotoSavingTask(application, fileManager.internalStorage, captureHandle, e.imageId, e.image, e.summary, e.frameIndex)
                    }
                }
                // A null result from saveMedia is only logged; the event below is raised anyway.
                if (fileManager.saveMedia(task) == null) {
                    Log.e(TAG, "onPictureCaptured() - No file manager")
                }
            } ?: run {
                // no file manager
                Log.e(TAG, "onPictureCaptured() - No file manager")
            }
        }

        // notify picture captured
        raise(
            PhotoCaptureController.EVENT_PICTURE_CAPTURED,
            PhotoCaptureController.ImageCaptureEventArgs(captureHandle, e)
        )
    }

    /**
     * Postview frames are only forwarded as an event; nothing is saved.
     */
    @AccessOnDependencyThread
    private fun onPostviewCaptured(
        captureHandle: PhotoCaptureController.CaptureHandle,
        e: com.ixlalor.camera.next.hardware.ImageCaptureEventArgs
    ) {
        Log.d(TAG, "onPostviewCaptured() - Frame index: ${e.frameIndex}")
        // notify postview captured
        raise(
            PhotoCaptureController.EVENT_POSTVIEW_CAPTURED,
            PhotoCaptureController.ImageCaptureEventArgs(captureHandle, e)
        )
    }

    /**
     * Sounds are loaded and the review screen is looked up only on the first ready-to-capture.
     */
    @AccessOnDependencyThread
    override fun onReadyToCapture(isFirstTime: Boolean) {
        // call super
        super.onReadyToCapture(isFirstTime)

        // load sounds
        if (isFirstTime) {
            loadShutterSounds()
        }

        // find review screen only for first time
        if (isFirstTime && isServiceMode) {
            this.findComponent(DispatcherPriority.DEFAULT, ReviewScreen::class.java) {
                onReviewScreenFound(it)
            }
        }
    }

    /**
     * The lookup can finish after the capture has already reached REVIEWING, so the review screen
     * is opened then.
     */
    @AccessOnDependencyThread
    private fun onReviewScreenFound(reviewScreen: ReviewScreen) {
        this.reviewScreen = reviewScreen
        if (captureState === CaptureState.REVIEWING) {
            openReviewScreen()
        }
    }

    /**
     * Opens the review screen only in REVIEWING, with a review screen found and a photo kept. The
     * thumbnail is sized from the photo against the screen's longer side and rotated by the
     * negated orientation difference. Returns true when the screen is open or was already open.
     */
    @AccessOnDependencyThread
    private fun openReviewScreen(): Boolean {
        // check state
        if (captureState !== CaptureState.REVIEWING) {
            Log.w(TAG, "openReviewScreen() - Current state is $captureState")
            return false
        }
        if (reviewScreenHandle.isValid()) {
            Log.w(TAG, "openReviewScreen() - Review screen is already opened")
            return true
        }
        // get review screen
        val reviewScreen = this.reviewScreen
        if (reviewScreen == null) {
            Log.w(TAG, "openReviewScreen() - Review screen not found")
            return false
        }
        // get bitmap
        val photo = this.servicePhoto
        if (photo == null) {
            Log.e(TAG, "openReviewScreen() - No picture captured")
            return false
        }
        val maxSideSize = screenSize.maxSide
        val previewSize = SizeUtils.getRatioStretchedSize(photo.width, photo.height , maxSideSize, maxSideSize, true)
        var bitmap: Bitmap? = photo.tryCreateThumbnailImage(previewSize.width, previewSize.height)
            ?: run {
                Log.w(TAG, "openReviewScreen() - Failed to create thumbnail image")
                return false
            }
            // calculate rotation from screen
            val rotation = -cameraActivity.orientationDiffFromWindow
            // rotate bitmap
            rotation.takeIf { it != 0 }?.let {
                // A rotation of 0 keeps the thumbnail as it is; any other value replaces it with a
                // rotated, filtered copy.
                val width = bitmap!!.width
                val height = bitmap!!.height
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                bitmap = Bitmap.createBitmap(
                    bitmap!!,
                    0,
                    0,
                    width,
                    height,
                    matrix,
                    true
                )
            }
        // open screen
        reviewScreenHandle = reviewScreen.open(
            ReviewScreen.ACTIONS_ALL,
            bitmap!!,
            object : ReviewScreen.Callback {
                // CANCEL releases the photo, closes the screen and returns to PREPARING for
                // another shot. CANCEL_AND_EXIT finishes the activity as cancelled. COMMIT hands
                // the prepared task to the FileManager, whose saved event later finishes the
                // activity.
                override fun onActionClick(action: ReviewScreen.Action) {
                    when (action) {
                        ReviewScreen.Action.CANCEL -> {
                            // cancel
                            releaseServicePhoto()
                            reviewScreenHandle = reviewScreenHandle.close()
                            setReadOnly(
                                PhotoCaptureController.PROP_CAPTURE_STATE,
                                CaptureState.PREPARING
                            )
                        }
                        ReviewScreen.Action.CANCEL_AND_EXIT -> {
                            // cancel and exit
                            cameraActivity.setResult(Activity.RESULT_CANCELED)
                            cameraActivity.finish()
                        }
                        // commit
                        ReviewScreen.Action.COMMIT ->  {
                            // With no task or no FileManager result, the activity finishes at once
                            // with a 260 by 260 thumbnail as inline data.
                            if (servicePhotoSavingTask?.let { fileManager?.saveMedia(it) } == null) {
                                // handle by activity
                                val cameraActivity = cameraActivity
                                val thumbnail = photo.tryCreateThumbnailImage(260, 260)
                                val result = Intent("inline-data").putExtra("data", thumbnail)
                                cameraActivity.setResult(Activity.RESULT_OK, result)
                                cameraActivity.finish()
                            }
                        }
                    }
                }
            })
        if (reviewScreenHandle.isValid()) {
            return true
        }
        Log.e(TAG, "openReviewScreen() - Failed to open review screen")
        return false
    }

    /**
     * Ticks with more than 2 s left use the regular sound, and exactly 2 s uses the two-second
     * sound. At 1 s nothing new plays and the previous playing handle is kept.
     */
    @AccessOnDependencyThread
    private fun playCountDownTimerSound() {
        if (!isShutterSoundNeeded)
            return
        if (!get(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED)!!)
            return
        val soundPool = this.soundPool ?: return
        // play sound
        val countDown = get(PhotoCaptureController.PROP_COUNT_DOWN_SECONDS)!!.seconds
        countDownTimerSoundPlayingHandle = when {
            countDown > 2 -> (soundPool.play(countDownTimerSoundHandle)) ?: Handle.INVALID
            countDown == 2L -> soundPool.play(countDownTimerSound2SecsHandle) ?: Handle.INVALID
            else -> countDownTimerSoundPlayingHandle
        }
    }

    /**
     * Returns whether playback started, judged by the validity of the handle that play returns. An
     * unknown key, a missing sound pool or an unloaded sound gives false.
     */
    @AccessOnDependencyThread
    override fun playDefaultShutterSound(key: String, flags: Int): Boolean {
        verifyAccess()
        return this.soundPool?.let { soundPool ->
            when (key) {
                "Single" -> singleShutterSoundHandle?.let { soundPool.play(it) }.isValid()
                "Burst" -> burstShutterSoundHandle?.let { soundPool.play(it) }.isValid()
                "BurstEnd" -> burstEndShutterSoundHandle?.let { soundPool.play(it) }.isValid()
                "LongExposureStart" -> longExposureStartShutterSoundHandle?.let { soundPool.play(it) }.isValid()
                "LongExposureEnd" -> longExposureEndShutterSoundHandle?.let { soundPool.play(it) }.isValid()
                else -> false
            }

        } ?: false
    }

    /**
     * onRegistered is delivered later by a scheduled operation, unless a capture starts first and
     * delivers it early. Unregistering before either happens cancels it, and onUnregistered is
     * then skipped.
     */
    @AccessOnDependencyThread
    override fun registerCaptureHandler(captureHandler: PhotoCaptureHandler): Handle? {
        // check state
        verifyAccess()
        if (!isRunningOrInitializing)
            return null
        // register handler at top
        val handle = PhotoCaptureHandlerHandle(captureHandler)
        if (photoCaptureHandlerHandles.isEmpty()) {
            Log.v(TAG, "registerCaptureHandler() - Register $captureHandler")
        } else {
            Log.w(TAG, "registerCaptureHandler() - ${photoCaptureHandlerHandles.last().captureHandler} may be overridden by $captureHandler")
        }

        photoCaptureHandlerHandles.add(handle)
        // notify
        handle.callOnRegisteredOperation.schedule()
        // done
        return handle
    }

    /**
     * Saving handlers take effect from the next picture, in registration order.
     */
    @AccessOnDependencyThread
    override fun registerPhotoSavingHandler(photoSavingHandler: PhotoSavingHandler): Handle {
        // check state
        verifyAccess()
        if (!isRunningOrInitializing)
            return Handle.INVALID
        // register handler
        val handle =
            PhotoSavingHandlerHandle(photoSavingHandler)
        photoSavingHandlerHandles.add(handle)
        Log.v(TAG, "registerPhotoSavingHandler() - Register $photoSavingHandler, handle count : ${photoSavingHandlerHandles.size}")
        return handle
    }

    /**
     * Releases the kept image and the unsaved task; calling it with neither set does nothing.
     */
    @AccessOnDependencyThread
    private fun releaseServicePhoto() {
        // release picture
        servicePhoto?.release()
        servicePhoto = null

        // release saving task
        servicePhotoSavingTask?.release()
        servicePhotoSavingTask = null
    }

    /**
     * Registration alone locks nothing; the locks are taken only when a countdown starts, and the
     * flags are read when it ends.
     */
    @AccessOnDependencyThread
    override fun requestLock3AWhenCountingDown(flags: Int): Handle {
        // check state
        verifyAccess()
        if (!isRunningOrInitializing)
            return Handle.INVALID
        // create handle
        val handle = RequestLock3AWhenCountingDownHandle(flags)
        requestLock3AHandles.add(handle)
        Log.d(TAG, "requestLock3AWhenCountingDown() - Size of requesting handles : ${requestLock3AHandles.size} ")
        return handle
    }

    /**
     * Start photo capture, when all photo capture handlers are ready, you can call this function to start capturing.
     * @param handle Capture handle returned by [.capture].
     */
    @AccessOnDependencyThread
    private fun startCapture(handle: PhotoCaptureHandle) {
        // check state
        if (photoCaptureHandle !== handle)
            return
        // Also covers a startCapture that was posted before stopCapture moved the state away from
        // STARTING.
        if (captureState !== CaptureState.STARTING) {
            Log.w(TAG, "startCapture() - Photo capture state is $captureState")
            return
        }

        val camera = this.camera
        // If the camera changed between capture and now, a failed completion is posted.
        if (camera != handle.camera) {
            Log.e(TAG, "startCapture() - Different cameras to capture photo")
            dispatcher.post(handle, OperationResult.FAILED, PhotoCaptureController.CaptureError.UNKNOWN, this::completeCapture)
            return
        }

        // start capture
        Log.w(TAG, "startCapture()")
        // The state check is made before the rotation lock is taken, so an interrupted start holds
        // no rotation lock.
        if (!setReadOnlyAndCheckFinalValue(PhotoCaptureController.PROP_CAPTURE_STATE, CaptureState.CAPTURING)) {
            Log.w(TAG, "startCapture() - Interrupted")
            return
        }
        if (captureRotationLock.isInvalid())
            this.captureRotationLock = onePlusCamera.lockRotation()

        // try capture by handler
        try {
            // The first handler returning SUCCEEDED owns the capture, and NONE passes to the next
            // one. Any other result or exception posts a failed completion, and the state stays
            // CAPTURING until completeCapture runs.
            for (photoCaptureHandlerHandle in photoCaptureHandlerHandles) {
                // call handler
                when (photoCaptureHandlerHandle.captureHandler.onStartCapture(handle, handle.params)) {
                    OperationResult.NONE -> continue
 
                    OperationResult.SUCCEEDED -> {
                        Log.w(TAG, "startCapture() - Use photo capture handler ${photoCaptureHandlerHandle.captureHandler}")
                        handle.captureHandlerHandle = photoCaptureHandlerHandle
                        raise(
                            PhotoCaptureController.EVENT_CAPTURE_STARTED,
                            PhotoCaptureController.CaptureEventArgs(handle)
                        )
                        break
                    }
                    else -> throw RuntimeException("Failed to start photo capture by " + photoCaptureHandlerHandle.captureHandler)
                }
            }
        } catch (ex: Throwable) {
            Log.e(TAG, "startCapture() - Error occurred while starting photo capture", ex)
            dispatcher.post(
                handle,
                OperationResult.FAILED,
                PhotoCaptureController.CaptureError.UNKNOWN,
                this::completeCapture
            )
            return
        }

        // start capture by camera
        if (handle.captureHandlerHandle == null) {
            // The default process is used when no handler took the capture.
            Log.w(TAG, "startCapture() - Capture photo by default process")
            try {
                val captureParams = Camera.CaptureParams()
                captureParams.captureTime = handle.params.captureTime
                // The location comes from the params, or else from the location manager, and its
                // time is overwritten with the capture time.
                captureParams.location = handle.params.location ?: locationManager?.location
                captureParams.location?.time = handle.params.captureTime
                captureParams.targetPictureCount = handle.params.targetPictureCount
                val captureCamera = handle.camera
                // The listeners are added before camera.capture, so no state change or frame from
                // this capture is missed; onCaptureCompleted removes them.
                captureCamera.addCallback(Camera.PROP_CAPTURE_STATE, defaultCameraCaptureStateChangedCB)
                captureCamera.addHandler(Camera.EVENT_PICTURE_CAPTURED, defaultPictureCapturedHandler)
                captureCamera.addHandler(Camera.EVENT_POSTVIEW_CAPTURED, defaultPostviewCapturedHandler)
                handle.cameraCaptureHandle = handle.camera.capture(captureParams)
                if (!handle.cameraCaptureHandle.isValid())
                    throw RuntimeException("Failed to capture photo by default process")
                raise(PhotoCaptureController.EVENT_CAPTURE_STARTED, PhotoCaptureController.CaptureEventArgs(handle))
            } catch (ex: Throwable) {
                Log.e(TAG, "startCapture() - Error occurred while starting photo capture", ex)
                // A camera error of NONE maps to null, which is then replaced with UNKNOWN, so the
                // failure always carries an error.
                val captureError: PhotoCaptureController.CaptureError? = convertCaptureError(handle.camera[Camera.PROP_CAPTURE_ERROR]!!) ?: PhotoCaptureController.CaptureError.UNKNOWN
                dispatcher.post(handle, OperationResult.FAILED, captureError, this::completeCapture)
            }
        }
    }

    /**
     * Stop capture.
     * @param handle Capture handle returned by [.capture].
     */
    @AccessOnDependencyThread
    private fun stopCapture(handle: PhotoCaptureHandle) {
        // check state
        verifyAccess()
        // A pending capture is just forgotten; no camera work had started for it.
        if (pendingPhotoCaptureHandle === handle) {
            Log.w(TAG, "stopCapture() - Drop pending capture")
            pendingPhotoCaptureHandle = null
            return
        }
        if (photoCaptureHandle !== handle)
            return
        // check state
        when (captureState) {
            // During STARTING, a running countdown is stopped (tick sound, next tick, torch and
            // properties) and any outstanding preparations are completed. ERROR and CAPTURING go
            // straight to STOPPING, and any other state refuses the stop.
            CaptureState.STARTING -> {
                if (get(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED)!!) {
                    Log.w(TAG, "stopCapture() - Stop counting down")
                    countDownTimerSoundPlayingHandle = countDownTimerSoundPlayingHandle.close()
                    countDownToCaptureOperation.cancel()
                    torchFlashHandle.close()
                    setReadOnly(PhotoCaptureController.PROP_COUNT_DOWN_SECONDS, Duration.ZERO)
                    setReadOnly(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED, false)
                }
                if (photoCapturePreparationHandles.isEmpty()) {
                    Log.w(TAG, "stopCapture() - Stop when starting")
                } else {
                    Log.w(TAG, "stopCapture() - Stop when starting, ${photoCapturePreparationHandles.size} handlers are still preparing")
                    for (preparationHandle in photoCapturePreparationHandles)
                        preparationHandle.complete()
                    photoCapturePreparationHandles.clear()
                }
            }
            CaptureState.ERROR, CaptureState.CAPTURING -> {
            }
            else -> {
                Log.e(TAG, "stopCapture() - Current photo capture state is $captureState")
                return
            }
        }
        // update state
        if (!setReadOnlyAndCheckFinalValue(PhotoCaptureController.PROP_CAPTURE_STATE, CaptureState.STOPPING)) {
            Log.w(TAG, "stopCapture() - Interrupted")
            return
        }
        // call registered handler
        val captureHandlerHandle  = handle.captureHandlerHandle
        if (captureHandlerHandle != null) {
            Log.w(TAG, "stopCapture() - Stop capture by ${captureHandlerHandle.captureHandler}")
            // IN_PROGRESS leaves the handler to call completeCapture itself. SUCCEEDED posts a
            // successful completion, and any other result posts a failed one.
            when (captureHandlerHandle.captureHandler.onStopCapture(handle)) {
                OperationResult.IN_PROGRESS -> {
                }
                OperationResult.SUCCEEDED -> dispatcher.post(
                    handle,
                    OperationResult.SUCCEEDED,
                    null as PhotoCaptureController.CaptureError?,
                    this::completeCapture
                )
                else -> {
                    Log.e(TAG, "stopCapture() - Failed to stop capture")
                    dispatcher.post(handle, OperationResult.FAILED, null, this::completeCapture)
                }
            }
        } else {
            // stop capture by camera
            if (handle.cameraCaptureHandle.isValid()) {
                // Closing the camera's capture handle asks the camera to stop; the handle is then
                // stored as what close returns.
                Log.w(TAG, "stopCapture() - Stop capture by default process")
                handle.cameraCaptureHandle = handle.cameraCaptureHandle.close()
            }
            // While the camera is still starting, capturing or stopping, completion waits for
            // onDefaultCameraCaptureStateChanged; in any other camera state it is posted now.
            when (handle.camera.captureState) {
                Camera.CaptureState.STARTING, Camera.CaptureState.CAPTURING, Camera.CaptureState.STOPPING -> Log.w(TAG, "stopCapture() - Waiting for capture completion by camera")
                else -> {
                    Log.w(TAG, "stopCapture() - Capture completed by camera")
                    dispatcher.post(handle, OperationResult.SUCCEEDED, null, this::completeCapture)
                }
            }
        }
    }

    /**
     * Flashes only during a countdown, with a lens that is not front-facing and a flashlight
     * controller present. With more than 3 s left there is one 500 ms flash per tick. At 3 or 2 s
     * there is a 250 ms flash, and the method runs again after 500 ms, giving about two flashes
     * per second. At 1 s or less there is none.
     */
    @AccessOnDependencyThread
    private fun triggerTorchFlash() {
        if (!get(PhotoCaptureController.PROP_IS_COUNT_DOWN_STARTED)!!)
            return
        val camera = this.camera
        if (camera?.lensFacing === CameraInfo.LensFacing.FRONT) {
            return
        }
        // check flashlight controller
        val flashlightController = this.flashlightController ?: return
        // trigger torch flash
        torchFlashHandle.close()
        val countDown = get(
            PhotoCaptureController.PROP_COUNT_DOWN_SECONDS
        )!!.seconds
        when {
            countDown > 3 -> {
                dispatcher.post(500) { torchFlashHandle.close() }
                torchFlashHandle = flashlightController.turnOn()
                return
            }
            countDown == 3L || countDown == 2L -> {
                    dispatcher.post(250) { torchFlashHandle.close() }
                    dispatcher.post(500, this::triggerTorchFlash)
                    torchFlashHandle = flashlightController.turnOn()
                return
            }
            else -> { // no torch flash
                torchFlashHandle = Handle.INVALID
                return
            }
        }
    }

    /**
     * Only removes the request; locks already held stay until the countdown ends or
     * onCaptureCompleted runs.
     */
    @AccessOnDependencyThread
    private fun unlock3AWhenCountingDown(handle: RequestLock3AWhenCountingDownHandle) {
        verifyAccess()
        if (!requestLock3AHandles.remove(handle))
            return
        Log.d(TAG, "unlock3AWhenCountingDown() - Size of requesting handles : ${requestLock3AHandles.size} ")
    }

    /**
     * Remove photo capture handler.
     * @param handle Handle returned by [.registerCaptureHandler].
     */
    @AccessOnDependencyThread
    private fun unregisterCaptureHandler(handle: PhotoCaptureHandlerHandle) {
        // check state
        verifyAccess()
        // Checks whether the handle was the last one before removing it, for the log below.
        if (photoCaptureHandlerHandles.isEmpty())
            return
        // check handle
        val isTopHandle = photoCaptureHandlerHandles.last() === handle
        if (!photoCaptureHandlerHandles.remove(handle))
            return
        // stop capture
        val needOnUnregister = if (photoCaptureHandle?.captureHandlerHandle === handle) {
            Log.w(TAG, "unregisterCaptureHandler() - Stop capture")
            Handle.close(photoCaptureHandle)
            false
        } else
            true
        // notify handler
        if (needOnUnregister && !handle.callOnRegisteredOperation.cancel()) {
            handle.isOnRegisteredCalled = false
            handle.captureHandler.onUnregistered(this)
        }
        // done
        if (isTopHandle && photoCaptureHandlerHandles.isNotEmpty())
            Log.w(TAG, "unregisterCaptureHandler() - Unregister ${handle.captureHandler}, new active handler is ${photoCaptureHandlerHandles.last().captureHandler}")
        else
            Log.v(TAG, "unregisterCaptureHandler() - Unregister ${handle.captureHandler}")
    }

    @AccessOnDependencyThread
    private fun unregisterPhotoSavingHandler(handle: PhotoSavingHandlerHandle) {
        // check state
        verifyAccess()
        // check handle
        if (!photoSavingHandlerHandles.remove(handle)) {
            Log.w(TAG, "unregisterPhotoSavingHandler() - Cannot remove ${handle.photoSavingHandler}")
            return
        }
        // done
        Log.v(TAG, "unregisterPhotoSavingHandler() - Unregister ${handle.photoSavingHandler}, remaining count : ${photoSavingHandlerHandles.size}")
    }

    /**
     * Handle of registered photo capture handler.
     */
    internal inner class PhotoCaptureHandlerHandle(val captureHandler: PhotoCaptureHandler) : Handle("PhotoCaptureHandler") {

        /** Controller which holds this handle. */
        val controller: PhotoCaptureControllerImpl
            get() = this@PhotoCaptureControllerImpl

        /**
         * Schedules the deferred onRegistered call; capture cancels it when it delivers the call
         * itself.
         */
        val callOnRegisteredOperation: UniqueDispatcherOperation
        /**
         * Set by whichever path delivers onRegistered first, so the call is made only once.
         */
        var isOnRegisteredCalled: Boolean = false

        init {
            this.callOnRegisteredOperation = UniqueDispatcherOperation(this@PhotoCaptureControllerImpl.dispatcher, {
                this@PhotoCaptureHandlerHandle.isOnRegisteredCalled = true
                captureHandler.onRegistered(this@PhotoCaptureControllerImpl)
            })
        }

        @AccessOnDependencyThread
        override fun onClose(flags: Int) {
            // Closing the registration handle unregisters it, and may stop a capture that this
            // handler owns.
            unregisterCaptureHandler(this)
        }
    }

    /**
     * Handle of photo capture.
     */
    private inner class PhotoCaptureHandle(mode: CaptureMode?, camera: Camera, parameters: PhotoCaptureController.CaptureParams) :
        PhotoCaptureController.CaptureHandle("CapturePhoto", camera, parameters.captureTime) {

        /**
         * Holds the clone made in the public capture, or the pending request's clone.
         */
        val params: PhotoCaptureController.CaptureParams = parameters

        /**
         * Null until a handler accepts in startCapture; null means the default camera process.
         */
        var captureHandlerHandle: PhotoCaptureHandlerHandle? = null

        /**
         * Set only for default-process captures; stopCapture closes it to stop the camera.
         */
        var cameraCaptureHandle: Handle? = null

        /**
         * Elapsed-real-time start of the countdown; 0 means no countdown was started.
         */
        var countDownStartTime: Long = 0

        var targetCountDownSeconds: Long = 0

        override val captureMode: CaptureMode? = mode

        /**
         * Taken when the handle is created, and compared with the maximum shot-to-shot interval
         * when a pending capture is continued.
         */
        val captureStartRealTime = SystemClock.elapsedRealtime()

        /**
         * Ends the handle from inside the controller, unlike onClose, which comes from the
         * caller's close and routes to stopCapture.
         */
        fun complete() {
            this.closeDirectly()
        }
        
        @AccessOnDependencyThread
        override fun onClose(flags: Int) {
            // A caller closing the capture handle is how a capture is stopped.
            stopCapture(this)
        }
    }

    /**
     * Handle of photo capture preparation by a handler.
     */
    private inner class PhotoCapturePreparationHandle(val captureHandler: PhotoCaptureHandler) : PhotoCaptureController.CapturePreparationHandle("PrepareCapture") {

        /**
         * Complete preparation.
         */
        fun complete() {
            // Called by the controller when a preparation is accepted, rolled back or stopped.
            this.closeDirectly()
        }

        /**
         * Closing does nothing here; handlers report completion through
         * completePreparingStartingCapture.
         */
        override fun onClose(flags: Int) {
        }
    }

    private inner class PhotoSavingHandlerHandle(val photoSavingHandler: PhotoSavingHandler) : Handle("PhotoSavingHandlerHandle") {
        
        @AccessOnDependencyThread
        override fun onClose(flags: Int) {
            // Closing stops this saving handler from being asked about later pictures.
            unregisterPhotoSavingHandler(this)
        }
    }

    private inner class RequestLock3AWhenCountingDownHandle(val flags: Int) : Handle("RequestLock3AWhenCountingDownHandle") {
        
        @AccessOnDependencyThread
        override fun onClose(flags: Int) {
            // Closing drops this request's say in which locks are kept at the end of the
            // countdown.
            unlock3AWhenCountingDown(this)
        }
    }

    /**
     * A [Handle] which disables the default shutter sound.
     */
    private inner class ShutterSoundDisablingHandle : Handle("DisableDefaultPhotoShutterSound"){

        @AccessOnDependencyThread
        override fun onClose(flags: Int) {
            // Closing removes only this handle; other disabling handles keep the sound off.
            enableDefaultShutterSound(this)
        }
    }

    /**
     * Component builder of [PhotoCaptureControllerImpl].
     */
    class Builder :
            CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, PhotoCaptureControllerImpl::class) {

        /**
         * Registered with ON_DEMAND creation priority.
         */
        override fun create(cameraActivity: CameraActivity): Component = PhotoCaptureControllerImpl(cameraActivity)

    }

    
    /**
     * The Feature values are read at each use, and some reads supply a fallback (the storage
     * threshold and the temperatures).
     */
    companion object {

        // Constants
        private const val LOW_STORAGE_THRESHOLD_BYTES = (100 * 1024 * 1024).toLong()

        /**
         * Pending media data size (bytes) for controller to handler media saving issues.
         */
        private val FEATURE_HIGH_PENDING_MEDIA_SAVING_BYTES: Feature = Feature.create("PhotoCaptureController.HighPendingMediaSavingBytes")

        /**
         * Disable capturing photo when device temperature is higher than this value.
         * 0 means always enable capturing.
         */
        private val FEATURE_HIGH_TEMPERATURE_DISABLE_CAPTURE: Feature = Feature.create("PhotoCaptureController.HighTemperatureDisableCapture")

        /**
         * Disable capturing photo when device temperature is higher than this value and charging.
         * 0 means always enable capturing.
         */
        private val FEATURE_HIGH_TEMPERATURE_DISABLE_CAPTURE_WHEN_CHARGING: Feature = Feature.create("PhotoCaptureController.HighTemperatureDisableCaptureWhenCharging")

        /**
         * Storage threshold (bytes) for photo capturing.
         */
        private val FEATURE_LOW_STORAGE_THRESHOLD_BYTES = Feature.create("PhotoCaptureController.LowStorageThresholdBytes")

        /**
         * Maximum interval between two continuous shot-to-shot capturing.
         */
        private val FEATURE_MAX_SHOT_TO_SHOT_INTERVAL = Feature.create("PhotoCaptureController.MaxShotToShowInterval")
    }
}
