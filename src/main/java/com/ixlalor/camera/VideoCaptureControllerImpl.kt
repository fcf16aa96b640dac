/*
 * Drives video recording for the camera activity as a state machine held in PROP_CAPTURE_STATE.
 * start() checks storage, battery temperature and device state, then builds a VideoCaptureHandle;
 * when no output target is given, it creates a MediaStore file on a single background executor
 * first. startInternal then offers the handle to the registered VideoCaptureHandler objects in
 * order. Starting, pausing, resuming and stopping each have a request method that enters a
 * transitional state and asks the handler, and a complete* method, posted through the dispatcher
 * or called by other code on the dependency thread, that reaches the next stable state. While
 * recording, two rescheduled operations refresh the duration each second and poll free storage;
 * when a handler raises EVENT_VIDEO_CAPTURED, saveMedia queues a saving task, and in service mode
 * stopping leads to a review screen that returns the result to the calling activity.
 */
package com.ixlalor.camera

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.AudioManager
import android.media.CamcorderProfile
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.text.TextUtils

import androidx.appcompat.app.AlertDialog

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
import com.ixlalor.base.EmptyHandle
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.VideoCaptureController.CaptureError
import com.ixlalor.camera.VideoCaptureController.CaptureEventArgs
import com.ixlalor.camera.VideoCaptureController.CaptureHandle
import com.ixlalor.camera.VideoCaptureController.CaptureParams
import com.ixlalor.camera.VideoCaptureController.CaptureState
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.captureMode
import com.ixlalor.camera.io.AbstractMediaSavingTask
import com.ixlalor.camera.io.FileManager
import com.ixlalor.camera.io.MediaSavingTask
import com.ixlalor.camera.io.ServiceVideoSavingTask
import com.ixlalor.camera.io.Storage
import com.ixlalor.camera.io.VideoSavingTask
import com.ixlalor.camera.io.findStorage
import com.ixlalor.camera.io.freeSpace
import com.ixlalor.camera.io.isCompleted
import com.ixlalor.camera.location.LocationManager
import com.ixlalor.camera.location.location
import com.ixlalor.camera.media.SoundPool
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.error
import com.ixlalor.camera.next.hardware.maxDuration
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.ui.ReviewScreen
import com.ixlalor.custom.utils.OpCustomizeSettings
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

import java.io.File
import java.io.FileDescriptor
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Implementation of [VideoCaptureController].
 */
@Suppress("LeakingThis")
class VideoCaptureControllerImpl private constructor(cameraActivity: CameraActivity):
    CameraActivityComponent("Video capture controller", cameraActivity),
    VideoCaptureController {


    // Companion object.
    companion object {

        // Data executor
        private val DATA_EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()

        // Max file size on SD card.
        private const val MAX_FILE_SIZE_SDCARD: Long = 4294967296L

        // File name extension.
        private const val FILE_NAME_EXTENSION = ".mp4"
        // MIME type.
        private const val MIME_TYPE = "video/mp4"
        // Start sound duration
        private const val START_SOUND_DURATION: Long = 300

        // The duration that check whether need to stop duration in milliseconds.
        private const val DURATION_PARTITION_CHECK_TIME: Long = 150

        // The threshold of remaining partitions considered low.
        private const val THRESHOLD_PARTITION: Long = 10

        // The low storage threshold.
        const val LOW_STORAGE_THRESHOLD_BYTES: Long = 125829120

        // Feature: shutter sound loading reservation time.
        private val FEATURE_SHUTTER_SOUND_LOADING_RESERVATION_TIME = Feature.create("VideoCaptureController.ShutterSoundLoadingReservationTime")


        // Feature: low storage threshold in bytes.
        val FEATURE_LOW_STORAGE_THRESHOLD_BYTES = Feature.create("VideoCaptureController.LowStorageThresholdBytes")

        // Feature: minimum duration to pause
        val FEATURE_MIN_DURATION_TO_PAUSE = Feature.create("VideoCaptureController.MinDurationToPause")

        // Feature: high battery temperature threshold
        val FEATURE_THRESHOLD_HIGH_BATTERY_TEMPERATURE = Feature.create("VideoCaptureController.ThresholdHighBatteryTemperature")

        /// Feature: slow generating file simulation delay
        private val FEATURE_SLOW_GENERATING_FILE_SIMULATION_DELAY = Feature.create("Simulation.Delay.VideoCaptureController.SlowGeneratingFile")
    }


    // Capture handle.
    inner class VideoCaptureHandle(override val captureMode: CaptureMode?, camera: Camcorder, val params: CaptureParams) : CaptureHandle("CapturePhoto", camera) {

        // Capture future.
        var future: Future<*>? = null

        // Handler
        var handler: VideoCaptureHandler? = null

        // Output target file path.
        @Volatile
        var generatedOutputFilePath: String? = null

        // Close this handle.
        override fun onClose(flags: Int) {
            // cancel generating default file.
            future?.cancel(true)
            // Only the current handle may stop recording. A handle already replaced by a newer
            // start() just returns here after its pending default-file generation has been
            // cancelled above.
            if (this@VideoCaptureControllerImpl.currentCaptureHandle != this) {
                Log.w(TAG, "onClose() - failed: This handle is not in use.")
                return
            }

            // stopInternal works from currentCaptureHandle and captureState, so closing the handle
            // is the common stop path: stop(), notifyError, a camcorder RELEASING state and the
            // activity leaving RUNNING all close the handle and end up here.
            this@VideoCaptureControllerImpl.stopInternal()
        }

    }

    // Video capture handler handle
    private inner class VideoCaptureHandlerHandle(val captureHandler: VideoCaptureHandler) : Handle("VideoCaptureHandler") {

        // Close handle.
        override fun onClose(flags: Int) {
            // Closing the registration handle removes the handler from videoCaptureHandlerHandles
            // and calls its onUnregistered. If that handler owns the current capture, the capture
            // is closed first.
            this@VideoCaptureControllerImpl.unregisterCaptureHandler(this)
        }
    }

    // Shutter sound enabled disabling handle
    private inner class ShutterSoundDisablingHandle : Handle("DisableDefaultVideoShutterSound") {

        // Called when closing handle.
        override fun onClose(flags: Int) {
            // The default start and end sounds play again only once every handle returned by
            // disableDefaultShutterSound has been closed and removed here.
            this@VideoCaptureControllerImpl.enableDefaultShutterSound(this)
        }
    }

    // Current CaptureHandle
    private var currentCaptureHandle: VideoCaptureHandle? = null
    // Audio manager.
    private var audioManager: AudioManager? = null
    // Capture mode manager
    private var captureModeManager: CaptureModeManager? = null
    // Soundpool
    private var soundPool: SoundPool? = null
    // Camcorder
    private var camcorder: Camcorder? = null
    // File manager.
    private var fileManager: FileManager? = null
    // Location manager
    private var locationManager: LocationManager? = null
    // Review Screen
    private var reviewScreen: ReviewScreen? = null
    // device state manager
    internal var deviceStateManager: DeviceStateManager? = null


    // Duration update operation.
    private val durationUpdateOperation = UniqueDispatcherOperation(this) { updateDuration() }
    // Check recording limitation operation
    private val checkRecordingLimitation = UniqueDispatcherOperation(this) { this.checkVideoRecordingLimitation() }
    // Record start sound handle.
    private var recordStartSoundHandle: Handle? = null
    // Record end sound handle.
    private var recordEndSoundHandle: Handle? = null
    // Start sound operation.
    private val startSoundOperation = UniqueDispatcherOperation(dispatcher) {
        // When the start-sound delay ends, completePrestarting is called with SUCCEEDED for
        // whichever handle is current. A call that arrived while this operation was still
        // scheduled was refused, so this is the call that goes on to start the handler.
        val handle = currentCaptureHandle
        if (handle != null) {
            completePrestarting(handle, OperationResult.SUCCEEDED)
        } else {
            // Reached when the capture was closed during the delay; stopInternal also cancels this
            // operation.
            Log.d(TAG, "playStartSound() - Can not find current capture handle")
        }
    }
    // Total video duration in milliseconds.
    private var durationTotal: Long = 0
    // Duration time stamp
    private var durationTimeStamp: Long = 0
    // Disabling handles.
    private val disablingHandles = HashSet<Handle>()
    // Handle for capture rotation lock.
    private var captureRotationLock = Handle.INVALID
    // Estimated bytes of a single partition
    private var singlePartition: Long = 0
    // Handle of show preparing error dialog
    private var showPreparingErrorDialogHandle = Handle.INVALID
    // Handle for review screen
    private var reviewScreenHandle = Handle.INVALID

    // Setting key for save media to SDCard
    private var saveMediaToSDCardSettingsKey = ""
    // Setting key for default shutter sound
    private var shutterSoundSettingsKey = ""
    // Disabling handles of default shutter sound
    private val shutterSoundDisablingHandles = HashSet<ShutterSoundDisablingHandle>()
    // Handles.
    private val videoCaptureHandlerHandles = ArrayList<VideoCaptureHandlerHandle>()


    // Cached VideoCaptureEventHandler
    private val videoCapturedEventHandler = EventHandler<VideoCaptureController.VideoCaptureEventArgs> { _, _, args ->
        // Save media.
        this@VideoCaptureControllerImpl.saveMedia(args.captureHandle, args.recordingParams)
    }
    // Cached PropertyChangedCallback
    private val batteryTemperatureChangedCallback = PropertyChangedCallback<Float> { _, key, _ ->
        val deviceStateManager = this.deviceStateManager
        // The callback ignores which property changed and reads batteryTemperature again from the
        // manager found in onInitialize.
        if (deviceStateManager != null) {
            val batteryTemperature = deviceStateManager.batteryTemperature
            // The threshold is the feature value, with 100 as the fallback, and only a RECORDING
            // state is stopped. A reading above the threshold while PAUSED or STARTING sets
            // nothing.
            if (batteryTemperature > FEATURE_THRESHOLD_HIGH_BATTERY_TEMPERATURE
                    .getFloat(100f) && this.captureState == CaptureState.RECORDING) {

                // The error is set before stopInternal changes the state, so it is already in
                // place when the state moves to STOPPING or REVIEWING.
                setReadOnly(VideoCaptureController.PROP_CAPTURE_ERROR, CaptureError.HIGH_BATTERY_TEMPERATURE)
                stopInternal()
            }
        }
    }

    /**
     * Set when a handler accepts onPrestart in startInternal, and cleared by completePrestarting
     * once it proceeds or by stopInternal. completePrestarting refuses to act while it is false,
     * so a posted completion that arrives after a stop does nothing.
     */
    private var isPreStarting: Boolean = false

    /**
     * Elapsed realtime at which the shutter sounds were last loaded. startInternal subtracts the
     * time since then from the reservation feature to decide how long the start-sound delay lasts.
     */
    private var shutterSoundLoadingStartTime: Long = 0

    // Stream type 7 (system enforced).
    override val shutterSoundStreamType: Int = 7

    init {
        // Enable property logs
        enablePropertyLogs(VideoCaptureController.PROP_CAPTURE_ERROR, 1)
        // Property logging for the error, state and duration properties is switched on at
        // construction, before onInitialize runs.
        enablePropertyLogs(VideoCaptureController.PROP_CAPTURE_STATE, 1)
        enablePropertyLogs(VideoCaptureController.PROP_CAPTURE_DURATION, 1)
    }

    /**
     * Exposes the active VideoCaptureHandle through the generic CaptureHandle type used by callers
     * outside this class.
     */
    override val captureHandle: com.ixlalor.camera.CaptureHandle?
        get() = currentCaptureHandle

    /**
     * Check video estimated partition.
     */
    private fun checkVideoEstimatedPartition(freeSpace: Long): Long {
        // Free space is first reduced by the low-storage reserve: the feature value, falling back
        // to LOW_STORAGE_THRESHOLD_BYTES. The rest is split into partitions; for example,
        // 50,000,000 bytes left after the reserve and a singlePartition of 1,000,000 give 50.
        val freeSpaceLeft = freeSpace - FEATURE_LOW_STORAGE_THRESHOLD_BYTES.getLong(LOW_STORAGE_THRESHOLD_BYTES)

        // Zero means no room at all. start() turns it into STORAGE_FULL before recording, and
        // checkVideoRecordingLimitation turns it into a stop during recording.
        if (freeSpaceLeft <= 0) {
            return 0
        }

        // The partition size is computed on first use and cached for the life of the controller.
        // It always comes from the 2160p profile, whatever resolution is actually recorded.
        if (this.singlePartition <= 0) {
            val temp = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P)

            // Combined audio and video bit rates divided by four. CamcorderProfile bit rates are
            // bits per second, so the value equals the bytes of two seconds of such a recording.
            this.singlePartition = (temp.audioBitRate + temp.videoBitRate) / 4L
        }

        // Guards against a profile that reports zero bit rates, which would otherwise make the
        // division below fail.
        return if (this.singlePartition > 0) freeSpaceLeft / singlePartition else 0

    }

    /**
     * And this method will check the recording capture state, if the state is not CaptureState.RECORDING,
     * then will return directly, mean do nothing. otherwise might do two things: 1) when there is free space left
     * for recording, then reschedule checkRecordingLimitation operation.
     * 2) otherwise update this.captureError state as CaptureError.STORAGE_FULL and stop recording.
     */
    private fun checkVideoRecordingLimitation() {

        // In paused, stopping and other states, the operation returns without rescheduling itself;
        // completeResuming schedules it again when recording continues.
        if ((captureState != CaptureState.RECORDING)) {
            return
        }

        var paritionRemain: Long = 0

        val fileManager = this@VideoCaptureControllerImpl.fileManager

        if (fileManager != null) {
            // Each poll calls invalidateFreeSpace before reading freeSpace: always on internal
            // storage, and also on the SD card when that is the target.
            fileManager.internalStorage.invalidateFreeSpace()
            // The SD card is measured only when saving there is enabled and the card is still
            // found. Otherwise internal storage decides, the same choice start() made for
            // maxFileSize.
            if (isSavingMediaToSDCardEnabled) {
                val storage = fileManager.findStorage(Storage.Type.SD_CARD)
                if (storage != null) {
                    storage.invalidateFreeSpace()
                    // 1) duration based on SD card partition.
                    paritionRemain = checkVideoEstimatedPartition(storage.freeSpace)
                } else {
                    // 2) duration based on internal storage partition.
                    paritionRemain = checkVideoEstimatedPartition(fileManager.internalStorage.freeSpace)
                }
            } else {
                // 2) duration based on internal storage partition.
                paritionRemain = checkVideoEstimatedPartition(fileManager.internalStorage.freeSpace)
            }

            // Polling slows when plenty remains and speeds up near the end. With 50 partitions the
            // next check comes after 50 / 5 * 1000 = 10,000 ms; integer division makes 12
            // partitions give 2,000 ms; 10 or fewer check every DURATION_PARTITION_CHECK_TIME ms.
            if (paritionRemain > THRESHOLD_PARTITION) {
                checkRecordingLimitation.reschedule((paritionRemain / 5 * 1000))
            } else if (paritionRemain > 0) {
                checkRecordingLimitation.reschedule(DURATION_PARTITION_CHECK_TIME)
            } else {
                // No partition is left, so STORAGE_FULL is published before stopInternal moves the
                // state.
                setReadOnly(VideoCaptureController.PROP_CAPTURE_ERROR, CaptureError.STORAGE_FULL)

                stopInternal()
            }
        } else {
            // Without a file manager the space cannot be measured, so recording stops with
            // UNKNOWN.
            setReadOnly(VideoCaptureController.PROP_CAPTURE_ERROR, CaptureError.UNKNOWN)

            stopInternal()
        }
    }

    @AccessOnDependencyThread
    override fun completePausing(handle: CaptureHandle, result: OperationResult): Boolean {
        Log.d(TAG, "completePausing()")
        // verifyAccess enforces the dependency thread here, as it does on every public entry point
        // of this class.
        verifyAccess()
        // check handle.
        if (verifyHandler(handle) == null) {
            return false
        }

        // check state.
        when (captureState) {
            // Only PAUSING can complete. If a stop or an error moved the state first, the late
            // completion is ignored and false is returned.
            CaptureState.PAUSING -> {
                // update state.
                if (result != OperationResult.SUCCEEDED) {
                    Log.e(TAG, "completePausing() - Failed")
                    // notifyError closes the handle, which runs stopInternal through
                    // VideoCaptureHandle.onClose; stopInternal accepts PAUSING, so the failed
                    // pause turns into a stop.
                    notifyError(handle, CaptureError.UNKNOWN)
                    return false
                }
                this.updateState(CaptureState.PAUSED)
                // The duration operation runs once more while PAUSED. updateDuration adds the time
                // since the last tick, counting the partial second before the pause, but does not
                // schedule another tick because the state is not RECORDING. The limitation check
                // likewise returns at once.
                this.durationUpdateOperation.reschedule()
                this.checkRecordingLimitation.reschedule()
                return true
            }
            else -> {
                Log.w(TAG, "completePausing() - Current state is $captureState")
                return false
            }
        }
    }

    @AccessOnDependencyThread
    override fun completeResuming(handle: CaptureHandle, result: OperationResult): Boolean {
        Log.d(TAG, "completeResuming()")
        verifyAccess()
        // check handle.
        if (verifyHandler(handle) == null) {
            return false
        }

        // check state.
        when (captureState) {
            // Only RESUMING can complete; any other state means the resume was overtaken by a stop
            // or an error.
            CaptureState.RESUMING -> {
                // update state.
                if (result != OperationResult.SUCCEEDED) {
                    Log.e(TAG, "completeResuming() - Failed")
                    notifyError(handle, CaptureError.UNKNOWN)
                    return false
                }
                this.updateState(CaptureState.RECORDING)
                // Resetting the timestamp leaves the paused interval out of durationTotal; the
                // next updateDuration counts only from this moment.
                this.durationTimeStamp = SystemClock.elapsedRealtime()
                this.durationUpdateOperation.reschedule()
                this.checkRecordingLimitation.reschedule()
                return true
            }
            else -> {
                Log.w(TAG, "completeResuming() - Current state is $captureState")
                return false
            }
        }
    }

    /**
     * Call by capture handle at main thread.
     */
    override fun completePrestarting(handle: CaptureHandle, result: OperationResult): Boolean {
        // Called by a dispatcher post from startInternal and by startSoundOperation. Only a call
        // that finds no start-sound delay pending moves on to the handler's onStart.
        Log.d(TAG, "completePrestarting()")
        // check seemly in main thread.
        verifyAccess()
        // check if prestarting.
        if (!this.isPreStarting) {
            Log.w(TAG, "completePrestarting() - Is not in pre-starting state")
            return false
        }

        // check handle.
        val handler = verifyHandler(handle) ?: let {
            Log.w(TAG, "completePrestarting() - Can not match handler")
            return false
        }

        // check camcorder.
        val camcorder = camcorder ?: let {
            Log.w(TAG, "completePrestarting() - Can not find camcorder")
            return false
        }

        // check video capture handle.
        val videoCaptureHandle = handle as? VideoCaptureHandle ?: let {
            Log.w(TAG, "completePrestarting() - Can not find video capture handle")
            return false
        }

        // check start sound not end yet
        if (this.startSoundOperation.isScheduled) {
            Log.w(TAG, "completePrestarting() - Start sound is not end")
            return false
        }

        // end prestarting state
        this.isPreStarting = false

        // check state.
        when (captureState) {
            // The handler is started only if the state is still STARTING; otherwise isPreStarting
            // has already been cleared and the call just returns false.
            CaptureState.STARTING -> {

                // update state.
                if (result != OperationResult.SUCCEEDED) {
                    // A failed pre-start deletes the output only when start() generated it,
                    // because generatedOutputFilePath stays null for caller-supplied targets.
                    Log.e(TAG, "completeStarting() - Failed")
                    deleteOutputTarget(videoCaptureHandle)
                    this.notifyError(handle, CaptureError.UNKNOWN)
                    return false
                }

                // start.
                val handlerRet = handler.onStart(handle, camcorder, videoCaptureHandle.params)
                // handler.onStart decides the next step. SUCCEEDED posts completeStarting through
                // the dispatcher. IN_PROGRESS and NONE post nothing, so the state stays STARTING
                // until completeStarting is called elsewhere. Any other result deletes the
                // generated file and reports UNKNOWN. The method returns true in all of these
                // cases.
                when (handlerRet) {
                    OperationResult.SUCCEEDED -> {
                        // completeStarting by message loop to make sure file has been created
                        dispatcher.post(handle, OperationResult.SUCCEEDED, this::completeStarting)
                    }

                    OperationResult.IN_PROGRESS -> {
                    }

                    OperationResult.NONE -> {
                    }

                    else -> {
                        Log.e(TAG, "completePrestarting() - Start $handler failed.")
                        deleteOutputTarget(videoCaptureHandle)
                        this.notifyError(handle, CaptureError.UNKNOWN)
                    }
                }
                return true
            }
            else -> {
                Log.w(TAG, "completeStarting() - Current state is $captureState")
                return false
            }
        }
    }

    @AccessOnDependencyThread
    override fun completeStarting(handle: CaptureHandle, result: OperationResult): Boolean {
        Log.d(TAG, "completeStarting()")
        verifyAccess()
        // check handle.
        if (verifyHandler(handle) == null) {
            return false
        }

        // check state.
        when (captureState) {
            // Completion is accepted only in STARTING, which start() entered before any file or
            // handler work began.
            CaptureState.STARTING -> {
                // update state.
                if (result != OperationResult.SUCCEEDED) {
                    Log.e(TAG, "completeStarting() - Failed")
                    notifyError(handle, CaptureError.UNKNOWN)
                    return false
                }
                this.updateState(CaptureState.RECORDING)
                // durationTotal is reset only here. Pause and resume keep adding to the same
                // total, and pause() compares that total with its minimum.
                this.durationTotal = 0
                this.durationTimeStamp = SystemClock.elapsedRealtime()
                this.durationUpdateOperation.reschedule()
                // Check video estimated partition
                this.checkRecordingLimitation.reschedule()
                return true
            }
            else -> {
                Log.w(TAG, "completeStarting() - Current state is $captureState")
                return false
            }
        }
    }

    @AccessOnDependencyThread
    override fun completeStopping(handle: CaptureHandle, result: OperationResult): Boolean {
        Log.d(TAG, "completeStopping()")
        // check seemly in main thread.
        verifyAccess()
        // check handle.
        if (currentCaptureHandle != handle) {
            Log.e(TAG, "completeStopping() - It is not equal to currentCaptureHandle")
            return false
        }
        if (result != OperationResult.SUCCEEDED) {
            Log.e(TAG, "completeStopping() - Failed")

            // check state.
            when (captureState) {
                // The state leaves STOPPING before notifyError is called, because notifyError
                // calls completeStopping again whenever it finds STOPPING.
                CaptureState.STOPPING, CaptureState.REVIEWING -> this.updateState(CaptureState.READY)

                else -> Log.w(TAG, "completeStopping() - Failed, current state is $captureState")
            }

            // notifyError publishes the error and closes the handle. stopInternal then finds the
            // state READY and returns without doing anything.
            notifyError(handle, CaptureError.UNKNOWN)

            this.durationUpdateOperation.cancel()
            this.checkRecordingLimitation.cancel()
            setReadOnly(VideoCaptureController.PROP_CAPTURE_DURATION, VideoCaptureController.PROP_CAPTURE_DURATION.defaultValue)

            this.captureRotationLock = captureRotationLock.close()

            // notify completed.
            raise(VideoCaptureController.EVENT_CAPTURE_COMPLETED, CaptureEventArgs(handle))

            return false
        }
        // A successful completion still needs the handle's handler to be set, which is checked
        // only after the failure path.
        if (verifyHandler(handle) == null) {
            return false
        }

        // check state.
        when (captureState) {
            // UNAVAILABLE and RELEASING are accepted as well as STOPPING and REVIEWING, because
            // camcorder state callbacks can move the state there while the stop is still under
            // way.
            CaptureState.UNAVAILABLE, CaptureState.STOPPING, CaptureState.REVIEWING, CaptureState.RELEASING -> {
                if (captureState == CaptureState.REVIEWING) {
                    this.openReviewScreen()
                } else {
                    // Outside review, the next state is chosen first by disabling handles and then
                    // by the camcorder. Any open disable() handle gives UNAVAILABLE. Otherwise
                    // UNAVAILABLE, RELEASING and PREPARING are copied from the camcorder, a
                    // missing camcorder gives UNAVAILABLE, and any other camcorder state gives
                    // READY.
                    if (disablingHandles.isNotEmpty()) {
                        this.updateState(CaptureState.UNAVAILABLE)
                    } else {
                        val camcorderState = this.camcorder?.camcorderState
                        when (camcorderState) {
                            Camcorder.State.UNAVAILABLE -> this.updateState(CaptureState.UNAVAILABLE)

                            Camcorder.State.RELEASING -> this.updateState(CaptureState.RELEASING)

                            Camcorder.State.PREPARING -> this.updateState(CaptureState.PREPARING)

                            null -> this.updateState(CaptureState.UNAVAILABLE)

                            else -> this.updateState(CaptureState.READY)
                        }
                    }
                }

                this.durationUpdateOperation.cancel()
                this.checkRecordingLimitation.cancel()

                setReadOnly(VideoCaptureController.PROP_CAPTURE_DURATION, VideoCaptureController.PROP_CAPTURE_DURATION.defaultValue)

                // play sound.
                if (this.isShutterSoundNeeded && this.shutterSoundDisablingHandles.isEmpty()) {
                    // The end sound follows the same rule as the start sound: the setting must
                    // allow it and no disableDefaultShutterSound handle may be open.
                    this.playDefaultShutterSound("End")
                }

                // Gives up the transient exclusive audio focus that startInternal requested.
                this.audioManager?.abandonAudioFocus(null)

                // In review the rotation lock stays held; openReviewScreen closes it once the
                // screen has opened.
                if (captureState != CaptureState.REVIEWING) {
                    this.captureRotationLock = captureRotationLock.close()
                } else {
                    Log.d(TAG,"completeStopping() - Unlock rotation after review screen is opened")
                }

                onePlusCamera.resetIdleTimer()

                // notify completed.
                raise(VideoCaptureController.EVENT_CAPTURE_COMPLETED, CaptureEventArgs(handle))
                return true
            }
            else -> {
                Log.w(TAG, "completeStopping() - Current state is $captureState")
                return false
            }
        }

    }

    /*
     * Delete generated output target
     */
    @ThreadSafe
    private fun deleteOutputTarget(captureHandle: VideoCaptureHandle) {

        // Deletion is kept off the dependency thread by resubmitting it to DATA_EXECUTOR. That
        // executor has a single thread and is shared by all instances, so the deletion runs after
        // any default-file generation already queued there.
        if (isDependencyThread) {
            DATA_EXECUTOR.submit(Runnable { deleteOutputTarget(captureHandle) })
            return
        }

        // Only a path set by the generation task in start() leads to a deletion; a caller-supplied
        // target leaves generatedOutputFilePath null.
        val path = captureHandle.generatedOutputFilePath

        if (path != null) {
            val outputTarget = captureHandle.params.outputTarget

            // A Uri target is the MediaStore row from generateDefaultFile and is removed through
            // the content resolver. Otherwise the stored path is deleted as a plain file.
            val targetUri = outputTarget as? Uri

            if (targetUri != null) {
                Log.w(TAG, "deleteOutputTarget() - Delete $targetUri ($path)")
                val count = cameraActivity.contentResolver.delete(targetUri, null, null)
                if (count < 1) {
                    Log.w(TAG, "deleteOutputTarget() - Fail to delete $targetUri")
                }
            } else {
                Log.w(TAG, "deleteOutputTarget() - Delete $path")
                try {
                    val target = File(path)
                    if (!target.delete()) {
                        Log.w(TAG, "deleteOutputTarget() - Failed to delete $path")
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "deleteOutputTarget() - Failed to delete $path", e)
                }
            }
        }
    }

    @AccessOnDependencyThread
    override fun disable(flags: Int): Handle {
        this.verifyAccess()
        // Outside running or initializing, nothing is tracked and INVALID is returned.
        if (!isRunningOrInitializing()) {
            return Handle.INVALID
        }
        // The close lambda removes its handle. When that leaves the set empty and the camcorder
        // reports READY, it restores READY; with two open handles, only closing the second one
        // restores it.
        val handle = SimpleHandle<Any>("DisableVideoCapturing", { h ->
            this@VideoCaptureControllerImpl.disablingHandles.remove(h)

            Log.w(TAG, "disable() - Enable, handle count: ${this@VideoCaptureControllerImpl.disablingHandles.size}")

            if (this@VideoCaptureControllerImpl.disablingHandles.isEmpty() && this@VideoCaptureControllerImpl.camcorder?.get(Camcorder.PROP_CAMCORDER_STATE) == Camcorder.State.READY) {
                this@VideoCaptureControllerImpl.updateState(CaptureState.READY)
            }
        })
        this.disablingHandles.add(handle)
        Log.w(TAG, "disable() - Disable, handle count: ${this.disablingHandles.size}")

        // Only the first handle changes the state, and only from READY. A disable during recording
        // leaves the capture running; completeStopping, the review-screen cancel and camcorder
        // callbacks later choose UNAVAILABLE while the set is not empty.
        if (this.disablingHandles.size == 1 && this.captureState == CaptureState.READY) {
            this.updateState(CaptureState.UNAVAILABLE)
        }

        return handle
    }

    @AccessOnDependencyThread
    override fun disableDefaultShutterSound(flags: Int): Handle {
        verifyAccess()

        if (!isRunningOrInitializing()) {
            return Handle.INVALID
        }

        // Every call returns a new handle, and the default sounds stay muted until each of them
        // has been closed.
        val handle = ShutterSoundDisablingHandle()
        this.shutterSoundDisablingHandles.add(handle)
        return handle
    }

    @AccessOnDependencyThread
    private fun enableDefaultShutterSound(handle: ShutterSoundDisablingHandle) {
        verifyAccess()

        this.shutterSoundDisablingHandles.remove(handle)
    }

    /**
     * Generate file by storage and captureTime.
     */
    @AccessOnWorkerThread
    private fun generateDefaultFile(storage: Storage, captureTime: Long, postfixIndex: Int, filePathRef: Ref<String>?): Uri? {
        var fileName: String
        // A new SimpleDateFormat is made on each call; instances are not thread-safe, and this
        // method runs on DATA_EXECUTOR.
        val simpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
        // Index 0 gives VID_<date>_<time>.mp4 and index 3 gives VID_<date>_<time>__03.mp4. %02d
        // only pads, so index 100 gives three digits.
        if (postfixIndex <= 0) {
            fileName = "VID_" + simpleDateFormat.format(Date(captureTime)) + FILE_NAME_EXTENSION
        } else {
            fileName = simpleDateFormat.format(Date(captureTime))
            val postfix = String.format(Locale.US, "%02d", postfixIndex)
            fileName = "VID_${fileName}__${postfix}${FILE_NAME_EXTENSION}"
        }

        try {
            // create file
            val contentValues = ContentValues()
            contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
            // IS_PENDING set to 1 inserts the row as a pending MediaStore entry under
            // DCIM/Camera/.
            contentValues.put(MediaStore.Video.Media.IS_PENDING, 1)
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, MIME_TYPE)
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Camera/")

            // A positive feature value delays generation before any MediaStore work, which
            // stretches the window between start() and the posted startInternal.
            val slowGeneratingFileSimulationDelay = FEATURE_SLOW_GENERATING_FILE_SIMULATION_DELAY.getLong()
            if (slowGeneratingFileSimulationDelay > 0) {
                Log.w(TAG, "generateDefaultFile() - Simulate slow releasing with $slowGeneratingFileSimulationDelay ms")
                Thread.sleep(slowGeneratingFileSimulationDelay)
            }

            // Looks for an existing row with the same RELATIVE_PATH and DISPLAY_NAME in the
            // external video collection. Two recordings started within the same second get the
            // same base name from the format above.
            val cursor = this.onePlusCamera.context.contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Video.Media._ID),
                    MediaStore.Video.Media.RELATIVE_PATH + "=? AND " + MediaStore.Video.Media.DISPLAY_NAME + "=?",
                    arrayOf("DCIM/Camera/", fileName), null, null
            )

            var isDuplicate = false
            cursor?.use {
                if (it.moveToNext()) {
                    Log.w(TAG, "generateDefaultFile() - Duplicate file name: $fileName")
                    isDuplicate = true
                }
            }

            if (isDuplicate) {
                // The recursion tries at most 1001 names. A duplicate at index 1000 returns null,
                // and start() then tries internal storage if the SD card was the first choice.
                if (postfixIndex >= 1000) {
                    Log.e(TAG, "generateDefaultFile() - Maximum postfix index reached")
                    return null
                }
                return generateDefaultFile(storage, captureTime, postfixIndex + 1, filePathRef)
            }

            // The MediaStore collection is the same for every storage; the storage argument only
            // decides the path written to filePathRef.
            val uri = this.onePlusCamera.context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

            Log.w(TAG, "generateDefaultFile() - File created: $uri (DCIM/Camera/$fileName)")

            // The path is written before the null check, so a failed insert still leaves a path in
            // filePathRef.
            filePathRef?.set(storage.directory.absolutePath + "/DCIM/Camera/" + fileName)

            if (uri == null) {
                Log.e(TAG, "generateDefaultFile() - Failed to create file: DCIM/Camera/$fileName")
            }
            return uri

        } catch (e: Throwable) {
            Log.e(TAG, "generateDefaultFile() - Failed to create file", e)
            return null
        }

    }

    /**
     * True only when an SD_CARD storage is found at the time of the call, the settings key has
     * been loaded in onInitialize, and the stored setting is true, which defaults to false.
     */
    override val isSavingMediaToSDCardEnabled: Boolean
        get() {
            val fileManager = this.fileManager
            val storage = fileManager?.findStorage(Storage.Type.SD_CARD)
            return storage != null && this.saveMediaToSDCardSettingsKey.isNotEmpty() && this.settings.getBoolean(this.saveMediaToSDCardSettingsKey, false)
        }

    /**
     * The property checke for set default shutter sound or not.
     */
    override val isShutterSoundNeeded: Boolean
        get() = this.shutterSoundSettingsKey.isNotEmpty() && this.settings.getBoolean(this.shutterSoundSettingsKey, true)

    // method is called to load shutter sound.
    @AccessOnDependencyThread
    private fun loadShutterSounds() {
        Log.d(TAG, "loadShutterSounds()")

        this.verifyAccess()
        // Loading needs the component to be running and ready to capture, and the sound pool to be
        // found. It is called from the sound pool search callback and from the first
        // onReadyToCapture, so whichever happens last does the load.
        if (!this.isRunningOrInitializing()) {
            Log.d(TAG, "loadShutterSounds() - !this.isRunningOrInitializing")
            return
        }
        if (!this.isReadyToCapture) {
            Log.d(TAG, "loadShutterSounds() - !this.isReadyToCapture")
            return
        }
        var isReloaded = false
        val soundPool = this.soundPool ?: return
        val resources = this.loadShutterSoundResources()
        // Only sounds whose handle is invalid are loaded, so repeated calls do not load a sound
        // twice.
        if (recordStartSoundHandle.isInvalid) {

            recordStartSoundHandle = resources["Start"]?.let { soundPool.load(this.cameraActivity, it, this.shutterSoundStreamType) }

            isReloaded = true
        }
        if (this.recordEndSoundHandle.isInvalid) {
            this.recordEndSoundHandle = resources["End"]?.let { soundPool.load(this.cameraActivity, it, this.shutterSoundStreamType) }
            isReloaded = true
        }
        // The timestamp is updated only when a load actually happened; startInternal measures the
        // rest of the reservation time from it.
        if (isReloaded) {
            this.shutterSoundLoadingStartTime = SystemClock.elapsedRealtime()
        }
    }

    // method is call to load shutterSound resources.
    @AccessOnDependencyThread
    private fun loadShutterSoundResources(): HashMap<String, Int> {

        val mapResource = HashMap<String, Int>()

        // A device custom type and a device check choose between two sets of raw resources. Both
        // sets fill the Start and End keys that playDefaultShutterSound uses.
        if ( Device.getCustomType() == OpCustomizeSettings.CUSTOM_TYPE.RED || Device.isCyberPunk() ) {
            mapResource["Start"] = R.raw.red_record_start
            mapResource["End"] = R.raw.red_record_end
        } else {
            mapResource["Start"] = R.raw.record_start
            mapResource["End"] = R.raw.record_end
        }

        return mapResource
    }

    @AccessOnDependencyThread
    override fun notifyError(captureHandle: CaptureHandle?, error: CaptureError): Boolean {
        var error = error
        this.verifyAccess()

        // Errors for a handle other than the current one are dropped, including a null handle from
        // camcorder callbacks that arrive when no capture is running.
        if (captureHandle == null || currentCaptureHandle != captureHandle) {
            Log.e(TAG, "notifyError() - Invalid capture handle")
            return false
        }
        val cameraError = this.camcorder?.error

        // A generic UNKNOWN is refined from the camcorder's own error when one is set; a specific
        // error passed in is kept. For example, UNKNOWN together with a camcorder IN_CALL error
        // becomes IN_CALL.
        if (error === CaptureError.UNKNOWN && cameraError != null) {
            when (cameraError) {
                Camcorder.Error.IN_CALL -> error = CaptureError.IN_CALL

                Camcorder.Error.PREPARE_ERROR -> error = CaptureError.PREPARE_ERROR

                Camcorder.Error.MEDIA_RECORDER -> error = CaptureError.MEDIA_RECORDER

                Camcorder.Error.MAX_FILE_SIZE_REACHED -> error = CaptureError.MAX_FILE_SIZE_REACHED

                else -> error = CaptureError.UNKNOWN
            }
        }

        // An error during STOPPING first completes the stop as FAILED. That moves the state to
        // READY, raises EVENT_CAPTURE_COMPLETED and makes a nested notifyError call; the error set
        // below then overwrites whatever that call published.
        if (captureState === CaptureState.STOPPING) {
            Log.w(TAG, "notifyError() - Error occurred while stopping, complete stopping recording")
            completeStopping(captureHandle, OperationResult.FAILED)
        }

        Log.d(TAG, "notifyError() - $error")

        setReadOnly(VideoCaptureController.PROP_CAPTURE_ERROR, error)


        when (error) {
            // The preparing-error dialog is shown only while showPreparingErrorDialogHandle is
            // invalid, so repeated PREPARE_ERROR reports do not stack dialogs.
            CaptureError.PREPARE_ERROR ->
                if (showPreparingErrorDialogHandle.isInvalid) {
                    showPreparingErrorDialogHandle = showPreparingErrorDialog()
                }
            CaptureError.UNKNOWN -> {
                // With SD card saving on, an UNKNOWN error shows the SD card failure dialog, whose
                // button only dismisses it.
                if (this.isSavingMediaToSDCardEnabled) {
                    val dialog = AlertDialog.Builder(cameraActivity)
                        .setMessage(R.string.storage_to_sd_card_fail_description)
                        .setPositiveButton(R.string.storage_to_sd_card_fail_confirm) { _, _ -> }
                        .setCancelable(false)
                        .create()
                    dialog.show()
                }
            }
            else -> {
            }
        }

        // Closing the handle leads through VideoCaptureHandle.onClose to stopInternal, so a
        // reported error for the current handle also stops recording.
        Handle.close(captureHandle)

        return true
    }

    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        super.onActivityStateChanged(prevState, newState)

        // Leaving RUNNING for any other activity state stops a valid capture by closing its
        // handle.
        if (prevState == BaseActivity.State.RUNNING && currentCaptureHandle.isValid) {
            Log.w(TAG, "onActivityStateChanged() - Stop video record")
            Handle.close(currentCaptureHandle)
        }
    }

    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // remove callback
        cameraActivity.removeCallback(OnePlusCamera.PROP_CAMCORDER, camcorderChangedCb)
        // remove callbacks
        this.camcorder?.let {
            // These callbacks were moved to the current camcorder by setCamcorder and are removed
            // here so that a released controller no longer reacts to it.
            it.removeCallback(Camcorder.PROP_CAMCORDER_STATE, camcorderStateChangedCb)
            it.removeCallback(Camcorder.PROP_ERROR, camcorderErrorChangedCb)
        }

        // Close handles
        if (videoCaptureHandlerHandles.isNotEmpty()) {
            // A copy is iterated because closing each handle calls unregisterCaptureHandler, which
            // removes it from videoCaptureHandlerHandles.
            videoCaptureHandlerHandles.toList().forEach { Handle.close(it) }
        }

        // Release ServiceVideo
        this.releaseServiceVideo()

        // super.
        super.onDeinitialize()
    }

    @AccessOnDependencyThread
    override fun onInitialize() {
        // call super.
        super.onInitialize()

        // initialize settings
        this.shutterSoundSettingsKey = this.getString(R.string.settings_key_shutter_sound)
        // isSavingMediaToSDCardEnabled and isShutterSoundNeeded can return true only after both
        // keys have been loaded here.
        this.saveMediaToSDCardSettingsKey = this.getString(R.string.settings_key_save_media_to_sd_card)

        // find capture mode manager
        this.findComponent(DispatcherPriority.SEND, CaptureModeManager::class.java, ComponentSearchCallback<CaptureModeManager> { manager ->
            captureModeManager = manager as CaptureModeManager
         })

        // find file manager.
        onePlusCamera.application.findComponent(DispatcherPriority.DEFAULT, FileManager::class.java, ComponentSearchCallback<FileManager> { fileManager ->
            this@VideoCaptureControllerImpl.fileManager = fileManager as FileManager
        })


        // find sound pool.
        onePlusCamera.application.findComponent(DispatcherPriority.DEFAULT, SoundPool::class.java, ComponentSearchCallback<SoundPool> { soundPool ->
            this@VideoCaptureControllerImpl.soundPool = soundPool as SoundPool
            // Loading is tried as soon as the pool arrives. It returns early if the controller is
            // not yet ready to capture, and onReadyToCapture tries again the first time readiness
            // is reached.
            loadShutterSounds()
        })

        // find LocationManager
        this.findComponent(DispatcherPriority.DEFAULT, LocationManager::class.java, ComponentSearchCallback<LocationManager> { component ->
            Log.d(TAG, "onInitialize() - Location manager found")
            locationManager = component as LocationManager
        })

        // find ReviewScreen
        this.findComponent(DispatcherPriority.DEFAULT, ReviewScreen::class.java, ComponentSearchCallback<ReviewScreen> { component ->
            reviewScreen = component as ReviewScreen

            // If a stop reached REVIEWING before the review screen was found, the openReviewScreen
            // call in completeStopping failed, so it is made again here.
            if (captureState == CaptureState.REVIEWING) {
                this@VideoCaptureControllerImpl.openReviewScreen()
            }
         })

        this.findComponent(DispatcherPriority.DEFAULT, DeviceStateManager::class.java, ComponentSearchCallback<DeviceStateManager> { deviceState ->
            this@VideoCaptureControllerImpl.deviceStateManager = deviceState as DeviceStateManager
            // From here on, temperature changes can stop a running recording through
            // batteryTemperatureChangedCallback.
            deviceState.addCallback(DeviceStateManager.PROP_BATTERY_TEMPERATURE, batteryTemperatureChangedCallback)
        })
        // The audio manager is used for focus requests when recording starts and stops.
        this.audioManager = cameraActivity.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

        // listen camcorder changed.
        cameraActivity.addCallback(OnePlusCamera.PROP_CAMCORDER, this.camcorderChangedCb)
        // initialize camcorder
        this.setCamcorder(cameraActivity.camcorder)

        // register default capture handler
        registerCaptureHandler(DefaultVideoCaptureHandler())

    }

    @AccessOnDependencyThread
    override fun onReadyToCapture(isFirstTime: Boolean) {
        super.onReadyToCapture(isFirstTime)
        // Only the first readiness triggers loading; later readiness changes rely on the sounds
        // already loaded.
        if (isFirstTime) {
            this.loadShutterSounds()
        }
    }

    @AccessOnDependencyThread
    private fun openReviewScreen(): Boolean {
        // Only a controller in REVIEWING, entered by stopInternal in service mode, shows the
        // review screen.
        if (captureState != CaptureState.REVIEWING) {
            Log.w(TAG, "openReviewScreen() - Current state is $captureState")
            return false
        }

        // A valid reviewScreenHandle means the screen is already showing, which counts as success.
        if (reviewScreenHandle.isValid) {
            Log.w(TAG, "openReviewScreen() - Review screen is already opened")
            return true
        }

        val reviewScreen = this.reviewScreen

        if (reviewScreen == null) {
            Log.w(TAG, "openReviewScreen() - Review screen not found")
            return false
        }

        val serviceVideoSavingTask = this.serviceVideoSavingTask

        if (serviceVideoSavingTask == null) {
            Log.e(TAG, "openReviewScreen() - Saving task is empty")
            return false
        }

        // While the saving task is still running, a state callback waits for it. ERROR or
        // CANCELLED ends the activity with RESULT_CANCELED, and COMPLETED calls this method again,
        // which then gets past this check.
        if (!serviceVideoSavingTask.isCompleted) {
            Log.w(TAG, "openReviewScreen() - Waiting for saving task completed")
            serviceVideoSavingTask.addCallback(MediaSavingTask.PROP_STATE, object : PropertyChangedCallback<MediaSavingTask.State> {
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<MediaSavingTask.State>, args: PropertyChangeEventArgs<MediaSavingTask.State>) {

                    if (source != serviceVideoSavingTask) {
                        return
                    }
                    when (args.newValue) {
                        MediaSavingTask.State.ERROR, MediaSavingTask.State.CANCELLED -> {
                            cameraActivity.setResult(Activity.RESULT_CANCELED)
                            cameraActivity.finish()
                        }
                        MediaSavingTask.State.COMPLETED -> {
                            openReviewScreen()
                        }
                        else -> {}
                    }
                }
            })
            return false
        }

        // A content Uri requested by the caller takes precedence over the Uri produced by the
        // saving task.
        val outputContentUri: Uri? = if(cameraActivity.requestedOutputContentUri != null) cameraActivity.requestedOutputContentUri else serviceVideoSavingTask.contentUri

        if (outputContentUri == null) {
            Log.e(TAG, "openReviewScreen() - Output content uri is empty")
            return false
        }

        Log.w(TAG, "openReviewScreen() - Output content uri : $outputContentUri")

        var thumb: Bitmap? = null

        MediaMetadataRetriever().use { retriever ->
            try {
                retriever.setDataSource(cameraActivity, outputContentUri)
                // frameAtTime without arguments returns a representative frame, which is rotated
                // by the negative of orientationDiffFromWindow; a difference of 90 rotates it by
                // -90 degrees. Any exception leaves the thumbnail null, and the screen opens
                // without one.
                thumb = retriever.frameAtTime
                if (thumb != null) {
                    var deg = 0 - cameraActivity.orientationDiffFromWindow
                    if (deg != 0) {
                        val width = thumb!!.width
                        val height = thumb!!.height
                        val matrix = Matrix()
                        matrix.postRotate(deg.toFloat())
                        thumb = Bitmap.createBitmap(thumb!!, 0, 0, width, height, matrix,
                                true)
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "openReviewScreen() - Get thumb failed", e)
                thumb = null
            }
        }


        reviewScreenHandle = reviewScreen.open(ReviewScreen.ACTIONS_ALL, thumb, object : ReviewScreen.Callback {
            override fun onActionClick(action: ReviewScreen.Action) {


                when (action) {
                    ReviewScreen.Action.CANCEL -> {
                        // Cancel discards the service saving task and returns to READY, or to
                        // UNAVAILABLE while disable() handles are open, so another recording can
                        // be made.
                        this@VideoCaptureControllerImpl.reviewScreenHandle = reviewScreenHandle.close()
                        this@VideoCaptureControllerImpl.releaseServiceVideo()
                        if (this@VideoCaptureControllerImpl.disablingHandles.isEmpty()) {
                            this@VideoCaptureControllerImpl.updateState(CaptureState.READY)
                        } else {
                            this@VideoCaptureControllerImpl.updateState(CaptureState.UNAVAILABLE)
                        }
                    }
                    ReviewScreen.Action.CANCEL_AND_EXIT -> {
                        // Cancel
                        cameraActivity.setResult(Activity.RESULT_CANCELED)
                        cameraActivity.finish()
                    }
                    ReviewScreen.Action.COMMIT -> {
                        // Send URI to caller
                        cameraActivity.setResult(Activity.RESULT_OK, Intent().setData(outputContentUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                        cameraActivity.finish()
                    }
                    else -> {

                    }
                }
            }
        })

        // The rotation lock kept by completeStopping for review is released only once the screen
        // is actually open.
        if (reviewScreenHandle.isValid) {
            Log.d(TAG,"openReviewScreen() - Unlock rotation when review screen is opened")
            this.captureRotationLock = captureRotationLock.close()
            return true
        } else {
            Log.e(TAG, "openReviewScreen() - Failed to open review screen")
            return false
        }
    }

    @AccessOnDependencyThread
    override fun pause(handle: CaptureHandle): Boolean {
        Log.d(TAG, "pause()")
        // check seemly in main thread.
        verifyAccess()
        // check handler
        val handler = this.verifyHandler(handle) ?: return false

        // check state.
        when (captureState) {
            CaptureState.RECORDING -> {
                // check duration
                if (this.durationTotal < FEATURE_MIN_DURATION_TO_PAUSE.getLong()) {
                    Log.w(TAG, "pause() - Total duration is too small")
                    return false
                }

                // update state
                if (!this.updateState(CaptureState.PAUSING)) {
                    return false
                }

                // pause
                when (handler.onPause()) {
                    // SUCCEEDED posts completePausing, IN_PROGRESS leaves completion to a later
                    // call, and any other result reports UNKNOWN, which closes the handle.
                    OperationResult.SUCCEEDED -> this.dispatcher.post(handle, OperationResult.SUCCEEDED, this::completePausing)

                    OperationResult.IN_PROGRESS -> Unit

                    else -> {
                        this.notifyError(handle, CaptureError.UNKNOWN)
                        return false
                    }
                }

                // stop timer
                this.durationUpdateOperation.cancel()
                // Both timers stop right away; completePausing runs the duration operation once
                // more to count the last partial second.
                this.checkRecordingLimitation.cancel()

                // complete
                return true
            }
            else -> {
                Log.w(TAG, "pause() - Current state is $captureState")
                return false
            }
        }
    }

    /**
     * par key is the identifier of playing sound{"Start" or "End"}.
     */
    override fun playDefaultShutterSound(key: String, flags: Int): Boolean {

        Log.d(TAG, "playDefaultShutterSound() - $key")
        this.verifyAccess()

        // Success means the matching sound handle exists and soundPool.play returned a valid
        // handle. An unknown key, a missing pool or an unloaded sound give false, and
        // startInternal schedules the start-sound delay only on true.
        var ret: Boolean = soundPool?.let {
            when (key) {
                "Start" -> recordStartSoundHandle?.let { id ->
                    it.play(id).isValid
                } ?: false
                "End" -> recordEndSoundHandle?.let { id ->
                    it.play(id).isValid
                } ?: false
                else -> false
            }
        } ?: false

        return ret
    }

    /**
     * Register capture handler.
     *
     * @param captureHandler VideoCaptureHandler.
     *
     * @return Handle that represents registration of capture handler.
     */
    @AccessOnDependencyThread
    override fun registerCaptureHandler(captureHandler: VideoCaptureHandler): Handle {
        // check seemly in main thread.
        this.verifyAccess()
        // check exist
        var handle = this.videoCaptureHandlerHandles.firstOrNull {
            it.captureHandler == captureHandler
        }

        // Registering the same handler again returns its existing handle, so the handler is
        // neither added nor subscribed to EVENT_VIDEO_CAPTURED a second time.
        if (handle != null) {
            Log.w(TAG, "registerCaptureHandler() - Capture handler existed, skip")
            return handle
        }

        // add
        handle = VideoCaptureHandlerHandle(captureHandler)
        // Registration order is the order in which startInternal offers a capture to handlers; the
        // default handler registered in onInitialize is asked first.
        this.videoCaptureHandlerHandles.add(handle)
        captureHandler.addHandler(VideoCaptureHandler.EVENT_VIDEO_CAPTURED, this.videoCapturedEventHandler)
        captureHandler.onRegistered(this)
        return handle
    }

    @AccessOnDependencyThread
    private fun releaseServiceVideo() {
        // Clearing the field lets saveMedia and openReviewScreen see that no service task is
        // pending.
        this.serviceVideoSavingTask?.release()
        this.serviceVideoSavingTask = null
    }

    @AccessOnDependencyThread
    override fun resume(handle: CaptureHandle): Boolean {
        Log.d(TAG, "resume()")
        // check seemly in main thread.
        verifyAccess()
        // check handler
        val handler = this.verifyHandler(handle) ?: return false

        // check state.
        when (captureState) {
            // Only PAUSED can resume. RESUMING is set before the handler is asked, so
            // completeResuming finds it.
            CaptureState.PAUSED -> {

                // update state
                if (!this.updateState(CaptureState.RESUMING)) {
                    return false
                }

                // resume
                when (handler.onResume()) {
                    // SUCCEEDED posts completeResuming, and IN_PROGRESS waits for a later
                    // completion; the duration and limitation timers restart only in
                    // completeResuming.
                    OperationResult.SUCCEEDED -> this.dispatcher.post(handle, OperationResult.SUCCEEDED, this::completeResuming)

                    OperationResult.IN_PROGRESS -> Unit

                    else -> {
                        this.notifyError(handle, CaptureError.UNKNOWN)
                        return false
                    }
                }

                // complete
                return true
            }
            else -> {
                Log.w(TAG, "resume() - Current state is $captureState")
                return false
            }
        }
    }

    // save media
    @AccessOnDependencyThread
    private fun saveMedia(captureHandle: CaptureHandle, recordingParams: Camcorder.RecordingParams) {

        // Without a file manager, or with a null output target in the recording params, nothing is
        // saved.
        fileManager?.let { mediaSaving ->
            val targetFile = recordingParams.outputTarget ?: return

            var savingTask: AbstractMediaSavingTask? = null

            // The runtime type of the output target picks the saving task. File and String both
            // become a path, a Uri is passed on unchanged, and a FileDescriptor opened for a
            // caller-requested content Uri becomes a ServiceVideoSavingTask.
            if (targetFile is File) {
                // save file.
                savingTask = if (isSavingMediaToSDCardEnabled) {
                    val storage = mediaSaving.findStorage(Storage.Type.SD_CARD)
                    storage?.let {
                        // Each branch falls back from the SD card to internal storage when the
                        // card is no longer found at save time.
                        VideoSavingTask(application, it, captureHandle, targetFile.absolutePath, null, 0)
                    } ?: run {
                        VideoSavingTask(application, mediaSaving.internalStorage, captureHandle, targetFile.absolutePath, null, 0)
                    }
                } else {
                    VideoSavingTask(application, mediaSaving.internalStorage, captureHandle, targetFile.absolutePath, null, 0)
                }
            } else if (targetFile is String) {
                // save file.
                savingTask = if (isSavingMediaToSDCardEnabled) {
                    val storage = mediaSaving.findStorage(Storage.Type.SD_CARD)
                    storage?.let {
                        VideoSavingTask(application, it, captureHandle, targetFile, null, 0)
                    } ?: run {
                        VideoSavingTask(application, mediaSaving.internalStorage, captureHandle, targetFile, null, 0)
                    }
                } else {
                    VideoSavingTask(application, mediaSaving.internalStorage, captureHandle, targetFile, null, 0)
                }
            } else if (targetFile is Uri) {
                // save file.
                savingTask = if (isSavingMediaToSDCardEnabled) {
                    val storage = mediaSaving.findStorage(Storage.Type.SD_CARD)
                    storage?.let {
                        VideoSavingTask(application, it, captureHandle, targetFile, null, null, 0)
                    } ?: run {
                        VideoSavingTask(application, mediaSaving.internalStorage, captureHandle, targetFile, null, null, 0)
                    }
                } else {
                    VideoSavingTask(application, mediaSaving.internalStorage, captureHandle, targetFile, null, null, 0)
                }
            } else if (targetFile is FileDescriptor) {
                // A FileDescriptor target has no path of its own, so the requested content Uri
                // identifies where the video went.
                val contentUri = cameraActivity.requestedOutputContentUri
                if (contentUri != null) {
                    // Only one service task is kept; an earlier one is released before the new one
                    // replaces it.
                    if (serviceVideoSavingTask != null) {
                        releaseServiceVideo()
                    }
                    savingTask = if (isSavingMediaToSDCardEnabled) {
                        val storage = mediaSaving.findStorage(Storage.Type.SD_CARD)
                        storage?.let {
                            ServiceVideoSavingTask(contentUri, application, it, captureHandle, null, 0)
                        } ?: run {
                            ServiceVideoSavingTask(contentUri, application, mediaSaving.internalStorage, captureHandle, null, 0)
                        }
                    } else {
                        ServiceVideoSavingTask(contentUri, application, mediaSaving.internalStorage, captureHandle, null, 0)
                    }
                } else {
                    Log.e(TAG, "saveMedia() - Using file descriptor with empty requested output content uri")
                }
            } else {
                Log.w(TAG, "saveMedia() - Video target can not be saved.")
            }

            if (savingTask != null) {
                // In service mode the task is kept for openReviewScreen, which waits on its state
                // and reads its content Uri.
                if (isServiceMode) {
                    serviceVideoSavingTask = savingTask
                }

                // save media.
                mediaSaving.saveMedia(savingTask)
            }

        }
    }

    @AccessOnDependencyThread
    private fun setCamcorder(newCamcorder: Camcorder?) {
        // Setting the same camcorder again leaves the callbacks and the state untouched.
        if (this.camcorder == newCamcorder) {
            Log.d(TAG, "setCamcorder() - same camcorder, do nothing")
            return
        }
        val oldCamcorder = this.camcorder
        // remove from old
        oldCamcorder?.let {
            // Callbacks move from the old camcorder to the new one, so only the current camcorder
            // can change the capture state or show error dialogs.
            it.removeCallback(Camcorder.PROP_CAMCORDER_STATE, this.camcorderStateChangedCb)
            it.removeCallback(Camcorder.PROP_ERROR, this.camcorderErrorChangedCb)
        }

        this.camcorder = newCamcorder

        // add to new
        newCamcorder?.let {

            Log.d(TAG, "setCamcorder() - newCamcorder: $it, newCamcorder[PROP_CAMCORDER_STATE] = ${it.get(Camcorder.PROP_CAMCORDER_STATE)}")
            this.setReadOnly(VideoCaptureController.PROP_IS_MANUAL_CONTROL, it.isManualControl)
            it.addCallback(Camcorder.PROP_CAMCORDER_STATE, this.camcorderStateChangedCb)
            it.addCallback(Camcorder.PROP_ERROR, this.camcorderErrorChangedCb)

            // A new camcorder gives READY only when it already reports READY and no disable()
            // handle is open.
            if (it.get(Camcorder.PROP_CAMCORDER_STATE) == Camcorder.State.READY && this.disablingHandles.isEmpty()) {
                this.updateState(CaptureState.READY)
            } else {
                this.updateState(CaptureState.UNAVAILABLE)
            }

        } ?: let {
            Log.v(TAG, "setCamcorder() - Clear $oldCamcorder")
            // Without a camcorder nothing can record, so the state becomes UNAVAILABLE.
            this.updateState(CaptureState.UNAVAILABLE)
        }
    }

    /**
     * The component framework creates this controller on demand through this builder, which is the
     * only caller of the private constructor.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, VideoCaptureControllerImpl::class) {

        // Create component.
        override fun create(cameraActivity: CameraActivity): Component = VideoCaptureControllerImpl(cameraActivity)
    }

    // Camcorder callback
    private val camcorderChangedCb = PropertyChangedCallback<Camcorder?> { _, _, args ->
        this@VideoCaptureControllerImpl.setCamcorder(args.newValue)
    }

    // property change handler of camcorder state.
    private val camcorderStateChangedCb = PropertyChangedCallback<Camcorder.State>() { _, _, args ->

        if (this.captureState == VideoCaptureController.CaptureState.REVIEWING) {
            // While reviewing, camcorder state changes are ignored, so only the review flow
            // decides when capture becomes READY again.
            return@PropertyChangedCallback
        }

        when (args.newValue) {
            // READY is adopted only when the camcorder comes from PREPARING or ERROR; READY after
            // a stop is handled by completeStopping.
            Camcorder.State.READY -> {
                // finish prepare
                if (args.oldValue == Camcorder.State.PREPARING || args.oldValue == Camcorder.State.ERROR) {

                    if (disablingHandles.isEmpty()) {
                        this.updateState(CaptureState.READY)
                    } else {
                        // disabled
                        this.updateState(CaptureState.UNAVAILABLE)
                    }
                }
            }
            // The state is set to RELEASING before the handle is closed. stopInternal accepts
            // RELEASING without changing the state and still asks the handler to stop.
            Camcorder.State.RELEASING -> {
                // releasing
                this.updateState(CaptureState.RELEASING)
                // stop
                Handle.close(this.currentCaptureHandle)
            }
            Camcorder.State.UNAVAILABLE -> {
                // unavailable
                this.updateState(CaptureState.UNAVAILABLE)
            }
            // The camcorder's STOPPING is copied so that completeStopping, which accepts STOPPING,
            // can finish the capture.
            Camcorder.State.STOPPING -> {
                // stopping
                this.updateState(CaptureState.STOPPING)
            }
            // Only an ERROR right after PREPARING is reported. notifyError receives UNKNOWN and
            // then reads the camcorder's specific error.
            Camcorder.State.ERROR -> {

                // handle error in preparing
                if (args.oldValue == Camcorder.State.PREPARING) {
                    this.notifyError(this.currentCaptureHandle, CaptureError.UNKNOWN)
                }
            }
            else -> {
                // ignore others
            }
        }
    }

    private val camcorderErrorChangedCb = PropertyChangedCallback<Camcorder.Error> { _, _, args ->
        when (args.newValue) {
            Camcorder.Error.MAX_FILE_SIZE_REACHED -> {
                // The dialog appears only when the SD card had more free space than
                // MAX_FILE_SIZE_SDCARD at start. In that case start() capped maxFileSize at that
                // constant, so the limit reached was the per-file cap, not the card's free space.
                if (isSavingMediaToSDCardEnabled && isSDCardFreeSpaceBiggerThan4G) {
                    val dialog = AlertDialog.Builder(cameraActivity)
                        .setMessage(R.string.storage_to_sd_card_max_file_size_description)
                        .setPositiveButton(R.string.storage_to_sd_card_max_file_size_confirm) { _, _ -> }
                        .setCancelable(false)
                        .create()
                    dialog.show()
                }
            }
            else -> {
            }
        }
    }

    // Service video file
    private var serviceVideoSavingTask: MediaSavingTask? = null

    // Check if free space of the SD card is bigger than 4G
    private var isSDCardFreeSpaceBiggerThan4G = false

    // Show maximum duration message according to the video resolution
    @AccessOnDependencyThread
    private fun showMaxDurationMessage() {
        val camcorder = this.camcorder ?: let {
            Log.w(TAG, "showMaxDurationMessage() - Can not find camcorder")
            return
        }

        // Get max duration
        var maxDuration = camcorder.maxDuration
        // A maxDuration of zero or less shows nothing.
        if (maxDuration <= 0) {
            return
        }

        val size = camcorder.videoSize
        val fps = camcorder.captureRate

        var message = ""
        // Only three size families get a message. Any other size, or a width that does not match,
        // leaves message empty, and no toast is shown.
        when (size?.height) {
            2160, 1644 ->

                if (size.width == 3840) {
                    if (Math.abs(fps - 60.0) < 0.01)
                        message = this.getString(R.string.resolution_video_2160p_60fps)
                    else
                        message = this.getString(R.string.resolution_video_2160p)
                }
            1080 ->

                if (size.width == 1920) {
                    if (Math.abs(fps - 240.0) < 0.01) {
                        // High frame rates shorten the reported limit: at 240 fps the millisecond
                        // limit is divided by 8, and at 480 fps by 16. For example, 600,000 ms at
                        // 1920x1080 and 240 fps gives 75,000 ms, shown as 1 minute and 15 seconds.
                        maxDuration /= 8
                        message = this.getString(R.string.resolution_video_1080p_240fps)
                    } else
                        message = this.getString(R.string.resolution_video_1080p)
                }
            720 ->

                if (size.width == 1280) {
                    if (Math.abs(fps - 480.0) < 0.01) {
                        maxDuration /= 16
                        message = this.getString(R.string.resolution_video_720p_480fps)
                    } else
                        message = this.getString(R.string.resolution_video_720p)
                }
        }

        if (!TextUtils.isEmpty(message)) {
            val res = onePlusCamera.context.resources
            val duration = maxDuration / 1000L
            val durationText = StringBuffer()
            var hour = (duration / 3600L).toInt()
            var minute = ((duration % 3600L) / 60L).toInt()
            // For example, 3,630 s gives hour 1, minute 0 and second 30. Because an hour was
            // written and the seconds are non-zero, the zero minutes are still written between
            // them.
            var second = (duration % 60L).toInt()
            if (hour > 0) {
                durationText.append(res.getQuantityString(R.plurals.time_hour, hour, hour))
            }
            if (minute > 0 || (durationText.isNotEmpty() && second > 0)) {
                if (durationText.isNotEmpty()) {
                    durationText.append(' ')
                }
                durationText.append(res.getQuantityString(R.plurals.time_minute, minute, minute))
            }
            if (second > 0) {
                if (durationText.isNotEmpty()) {
                    durationText.append(' ')
                }
                durationText.append(res.getQuantityString(R.plurals.time_second, second, second))
            }

            // The resolution label and the formatted duration fill the two placeholders of the
            // max-duration message.
            onePlusCamera.showToast(String.format(this@VideoCaptureControllerImpl.getString(R.string.video_message_max_duration), message, durationText.toString()))
        }
    }

    // Show alert dialog if error occurs during preparation
    @AccessOnDependencyThread
    private fun showPreparingErrorDialog(): Handle {
        Log.d(TAG, "showPreparingErrorDialog()")

        val title = this.getString(R.string.video_message_prepare_error_title)
        val message = this.getString(R.string.video_message_prepare_error)

        val dialog = AlertDialog.Builder(cameraActivity)
            .setCancelable(false)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.video_message_prepare_error_ok) { di, _ ->
                cameraActivity.killBackgroundProcesses(emptyList())
                showPreparingErrorDialogHandle.close()
                di.dismiss()
            }
            .setNegativeButton(R.string.video_message_prepare_error_cancel) { di, _ ->
                showPreparingErrorDialogHandle.close()
                di.dismiss()
            }
            .create()

        dialog.show()
        // notifyError stores this handle in showPreparingErrorDialogHandle to decide whether
        // another dialog may be shown.
        return EmptyHandle("ShowPreparingErrorDialog")
    }

    // Start recording
    @AccessOnDependencyThread
    override fun start(params: CaptureParams): CaptureHandle? {
        Log.d(TAG, "start()")
        this.verifyAccess()

        // check state.
        when (captureState) {
            // A new recording can start only from READY; every other state, including REVIEWING in
            // service mode, returns null.
            CaptureState.READY -> {
                // stop previous capture handle
                this.currentCaptureHandle = Handle.close(this.currentCaptureHandle) as VideoCaptureHandle?

                // check camcorder.
                val camcorder = cameraActivity.camcorder ?: let {
                    // The camcorder is read from the activity here rather than from the cached
                    // field, and again in startInternal.
                    Log.e(TAG, "start() - Can not find Camcorder")
                    return null
                }

                // check handler.
                if (this.videoCaptureHandlerHandles.isEmpty()) {
                    Log.e(TAG, "start() - Can not find Handler.")
                    return null
                }

                // file manager
                val fileManager = this@VideoCaptureControllerImpl.fileManager

                if (fileManager == null) {
                    Log.e(TAG, "start() - Can not find file manager.")
                    return null
                }

                // check storage.

                // Reset capture error
                this.setReadOnly(VideoCaptureController.PROP_CAPTURE_ERROR, CaptureError.NONE)
                // The space check follows where the recording will go. With SD card saving enabled
                // but the card not found at this moment, no space check is made.
                if (this.isSavingMediaToSDCardEnabled) {
                    val storage = fileManager.findStorage(Storage.Type.SD_CARD)

                    if (storage != null) {
                        if (this.checkVideoEstimatedPartition(storage.freeSpace) <= 0) {
                            Log.w(TAG, "capture() - Low storage")
                            setReadOnly(VideoCaptureController.PROP_CAPTURE_ERROR, CaptureError.STORAGE_FULL)
                            return null
                        }
                    }
                } else {
                    if (this.checkVideoEstimatedPartition(fileManager.internalStorage.freeSpace) <= 0) {
                        Log.w(TAG, "capture() - Low storage")
                        setReadOnly(VideoCaptureController.PROP_CAPTURE_ERROR, CaptureError.STORAGE_FULL)
                        return null
                    }
                }

                // check device state
                if (this.deviceStateManager?.batteryTemperature ?: 0f > FEATURE_THRESHOLD_HIGH_BATTERY_TEMPERATURE.getFloat(100f)) {

                    // Elvis binds tighter than >, so a missing device state manager counts as a
                    // temperature of 0 here and is caught by the next check.
                    setReadOnly(VideoCaptureController.PROP_CAPTURE_ERROR, CaptureError.HIGH_BATTERY_TEMPERATURE)
                    return null
                }

                val deviceStateManager = this.deviceStateManager
                // A missing manager or any non-zero disableRecordingReasonFlags blocks recording;
                // both are reported as HIGH_BATTERY_TEMPERATURE.
                if (deviceStateManager == null || deviceStateManager.disableRecordingReasonFlags != 0) {
                    setReadOnly(VideoCaptureController.PROP_CAPTURE_ERROR, CaptureError.HIGH_BATTERY_TEMPERATURE)
                    return null
                }
                // update state.
                if (!this.updateState(CaptureState.STARTING)) {
                    // From here on the state is STARTING. Outside service mode, a failure in
                    // startInternal calls notifyError, whose handle close runs stopInternal
                    // (STARTING to STOPPING); with no handler assigned, that posts a FAILED
                    // completeStopping, which returns the state to READY.
                    Log.e(TAG, "start() - Update state error.")
                    return null
                }

                // handle capture rotation lock.
                if (captureRotationLock.isInvalid) {
                    // The lock is taken once per recording and released in completeStopping, or by
                    // openReviewScreen in service mode.
                    captureRotationLock = onePlusCamera.lockRotation()
                }

                // clone parameters to make sure they won't be changed outside
                val cloneParams = params.clone()

                // provide location for video recording if needed
                if (cloneParams.location == null) {
                    // Caller parameters keep their own location; only a missing one is filled from
                    // the location manager, which may itself give null.
                    cloneParams.location = locationManager?.location
                }

                // update properties of parameters so that no need to get the information from CaptureHandle again and again
                cloneParams.maxFileSize = if (this.isSavingMediaToSDCardEnabled) {
                    // On the SD card the limit is the smaller of free space and
                    // MAX_FILE_SIZE_SDCARD, so a card with more free space than that constant is
                    // capped at it. Internal storage is never capped.
                    val storage = fileManager.findStorage(Storage.Type.SD_CARD)
                    storage?.let {
                        Math.min(it.freeSpace, MAX_FILE_SIZE_SDCARD)
                    }
                        ?: fileManager.internalStorage.freeSpace
                } else {
                    fileManager.internalStorage.freeSpace
                }

                val requestedOutputContentUri = cameraActivity.requestedOutputContentUri
                if(requestedOutputContentUri != null) {
                    Log.w(TAG, "start() - Use requested output uri : $requestedOutputContentUri")

                    // A caller-requested content Uri replaces the output target with a read-write
                    // file descriptor. That skips default-file generation below and later sends
                    // saveMedia into the FileDescriptor branch.
                    cloneParams.outputTarget = cameraActivity.contentResolver.openFileDescriptor(requestedOutputContentUri, "rw")?.fileDescriptor
                }

                Log.d(TAG,"start() - Location exist: : ${cloneParams.location != null && locationManager?.location != null}, max file size: ${cloneParams.maxFileSize}")

                this.isSDCardFreeSpaceBiggerThan4G = if (this.isSavingMediaToSDCardEnabled) {
                    val storage = fileManager.findStorage(Storage.Type.SD_CARD)
                    storage?.run { this.freeSpace > VideoCaptureControllerImpl.MAX_FILE_SIZE_SDCARD } ?: false
                } else {
                    false
                }

                // build.
                val handle = VideoCaptureHandle(captureModeManager?.captureMode, camcorder, cloneParams)
                // The location's time is overwritten with handle.captureTime.
                handle.params.location?.time = handle.captureTime

                this.currentCaptureHandle = handle

                var startedHandle: VideoCaptureHandle? = null
                // With no output target, the MediaStore file is created on DATA_EXECUTOR and
                // startInternal is posted back to the dispatcher. start() returns the handle right
                // away while the state is still STARTING.
                if (cloneParams.outputTarget == null) {
                    Log.w(TAG, "start() - Can not find the target, generate a default file")
                    handle.future = DATA_EXECUTOR.submit(Runnable {
                        val path = SimpleRef<String>()

                        cloneParams.outputTarget = if (this@VideoCaptureControllerImpl.isSavingMediaToSDCardEnabled) {
                            val storage = fileManager.findStorage(Storage.Type.SD_CARD)
                            storage?.let {
                                // On the SD card path a failed creation is retried with internal
                                // storage, starting again at postfix index 0; both use the same
                                // MediaStore collection and differ only in the recorded path.
                                this@VideoCaptureControllerImpl.generateDefaultFile(it, handle.captureTime, 0, path)
                                    ?: this@VideoCaptureControllerImpl.generateDefaultFile(fileManager.internalStorage, handle.captureTime, 0, path)
                            }
                                ?: this@VideoCaptureControllerImpl.generateDefaultFile(fileManager.internalStorage, handle.captureTime, 0, path)
                        } else {
                            this@VideoCaptureControllerImpl.generateDefaultFile(fileManager.internalStorage, handle.captureTime, 0, path)
                        }

                        // The path is stored before startInternal is posted, so deleteOutputTarget
                        // can find the file if the start fails or the handle has been replaced.
                        handle.generatedOutputFilePath = path.get()

                        // post to queue and wait to complete
                        dispatcher.post(handle, this@VideoCaptureControllerImpl::startInternal)
                    })
                    startedHandle = handle
                } else if (startInternal(handle)) {
                    // Proceed live recording
                    startedHandle = handle
                }

                // notify started.
                if (startedHandle != null) {
                    // EVENT_CAPTURE_STARTED is raised only for a handle that is still valid. On
                    // the asynchronous path it is raised before the output file exists.
                    if (startedHandle.isValid) {
                        raise(VideoCaptureController.EVENT_CAPTURE_STARTED, CaptureEventArgs(startedHandle))
                    }
                }
                return startedHandle
            }
            else -> {
                Log.e(TAG, "start() - Video capture state is ${captureState}")
                return null
            }
        }
    }

    // Internal start
    @AccessOnDependencyThread
    internal fun startInternal(captureHandle: VideoCaptureHandle): Boolean {

        // check if user has closed the handle
        if (captureHandle != this.currentCaptureHandle) {
            // previous file not been used, delete it
            Log.d(TAG, "startInternal() - Video handle is not match")
            // A handle replaced by a newer start() deletes its generated file here, because
            // nothing else will use it.
            deleteOutputTarget(captureHandle)
            return false
        }

        // check if user has closed the handle
        if (captureHandle.isInvalid) {
            // A closed current handle has already gone through onClose and stopInternal.
            Log.d(TAG, "startInternal() - Capture handle is invalid")
            return false
        }

        // camcorder.
        val camcorder = cameraActivity.camcorder ?: let {
            Log.e(TAG, "startInternal() - Can not find Camcorder")
            deleteOutputTarget(captureHandle)
            return false
        }

        // Request audio focus


        this.audioManager?.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)


        // pre start.
        try {
            // Handlers are tried in registration order. NONE passes the capture to the next
            // handler; SUCCEEDED or IN_PROGRESS makes that handler the owner and ends the loop;
            // any other result throws into the catch below.
            run loop@{
                this.videoCaptureHandlerHandles.forEach {
                    val ret = it.captureHandler.onPrestart(captureHandle, camcorder, captureHandle.params)
                    when (ret) {

                        OperationResult.SUCCEEDED -> {
                            captureHandle.handler = it.captureHandler
                            // play sound.
                            if (this.isShutterSoundNeeded && this.shutterSoundDisablingHandles.isEmpty()) {

                                if (playDefaultShutterSound("Start")) {
                                    // The start-sound delay is what remains of the loading
                                    // reservation time, never negative, plus START_SOUND_DURATION.
                                    // With a 500 ms reservation and sounds loaded 200 ms ago, that
                                    // is 300 + 300 = 600 ms; loaded 800 ms ago, it is 0 + 300 =
                                    // 300 ms.
                                    startSoundOperation.schedule(Math.max(0L, FEATURE_SHUTTER_SOUND_LOADING_RESERVATION_TIME.getLong() - (SystemClock.elapsedRealtime() - this@VideoCaptureControllerImpl.shutterSoundLoadingStartTime)) + VideoCaptureControllerImpl.START_SOUND_DURATION)
                                }

                            }

                            // start prestarting state
                            this.isPreStarting = true

                            // completePrestarting by message loop to make sure start sound is completed
                            dispatcher.post(captureHandle, OperationResult.SUCCEEDED, this::completePrestarting)

                            // return@loop leaves only the run block; the method then returns true
                            // below.
                            return@loop
                        }

                        OperationResult.IN_PROGRESS -> {
                            captureHandle.handler = it.captureHandler
                            // play sound.
                            if (this.isShutterSoundNeeded && this.shutterSoundDisablingHandles.isEmpty()) {
                                if (playDefaultShutterSound("Start")) {
                                    startSoundOperation.schedule(Math.max(0L, FEATURE_SHUTTER_SOUND_LOADING_RESERVATION_TIME.getLong() - (SystemClock.elapsedRealtime() - this@VideoCaptureControllerImpl.shutterSoundLoadingStartTime)) + VideoCaptureControllerImpl.START_SOUND_DURATION)
                                }
                            }

                            // start prestarting state
                            this.isPreStarting = true

                            // IN_PROGRESS posts no completePrestarting. The start goes on when
                            // startSoundOperation fires or when completePrestarting is called
                            // elsewhere.
                            return@loop
                        }
                        OperationResult.NONE -> {
                        }

                        else -> {
                            throw RuntimeException("Failed to start video record by ${it.captureHandler}")
                        }
                    }
                }

                return true
            }
            return true
        } catch (e: Throwable) {
            // Any exception, including the one thrown for a failed onPrestart, deletes a generated
            // file and reports UNKNOWN, which closes the handle.
            Log.e(TAG, "start() - Error occurred while starting video record", e)
            deleteOutputTarget(captureHandle)
            this.notifyError(captureHandle, CaptureError.UNKNOWN)
            return false
        }
    }

    // Stop recording
    @AccessOnDependencyThread
    override fun stop() {
        Log.d(TAG, "stop()")
        this.verifyAccess()
        // stop() only closes the handle; the work happens in VideoCaptureHandle.onClose and
        // stopInternal.
        Handle.close(currentCaptureHandle)
    }

    // Internal stop
    @AccessOnDependencyThread
    internal fun stopInternal() {
        Log.d(TAG, "stopInternal()")
        this.verifyAccess()

        // get video handle
        val handle = this.currentCaptureHandle ?: let {
            Log.d(TAG, "stopInternal() - Can not find handle, already stopped")
            return
        }

        // get handler.
        val handler = handle.handler ?: let {
            // A missing handler is tolerated: onStop is then skipped, and the stop completes as
            // FAILED below.
            Log.w(TAG, "stopInternal() - Can not find handler")
            null
        }
        // check state.
        when (captureState) {
            CaptureState.STARTING, CaptureState.PAUSING, CaptureState.RESUMING, CaptureState.PAUSED, CaptureState.RECORDING -> {

                // In service mode the state goes straight to REVIEWING, and completeStopping later
                // opens the review screen instead of returning to READY.
                if (!this.isServiceMode) {
                    // Update CaptureState if is not Service Mode
                    if (!this.updateState(CaptureState.STOPPING)) {
                        Log.e(TAG, "stopInternal() - update state error.")
                        return
                    }
                } else {
                    this.updateState(CaptureState.REVIEWING)
                }
            }
            // RELEASING keeps its state, and the handler is still asked to stop.
            CaptureState.RELEASING -> Unit
            else -> {
                Log.w(TAG, "stopInternal() - Current state is $captureState")
                return
            }
        }

        // stop.
        when (handler?.onStop()) {
            // SUCCEEDED posts a successful completeStopping, and IN_PROGRESS waits for a later
            // call. Any other result, or a null handler, posts FAILED, which completeStopping
            // handles by returning to READY and reporting UNKNOWN.
            OperationResult.SUCCEEDED -> this.dispatcher.post(handle, OperationResult.SUCCEEDED, this::completeStopping)

            OperationResult.IN_PROGRESS -> Unit  /* no code needed. */

            else -> this.dispatcher.post(handle, OperationResult.FAILED, this::completeStopping)
        }

        this.durationUpdateOperation.cancel()
        this.checkRecordingLimitation.cancel()

        setReadOnly(VideoCaptureController.PROP_CAPTURE_DURATION, VideoCaptureController.PROP_CAPTURE_DURATION.defaultValue)

        // Cancelling the start-sound timer and clearing isPreStarting means a stop during the
        // pre-start phase is not followed by the handler's onStart.
        this.startSoundOperation.cancel()
        this.isPreStarting = false

    }

    /**
     * Unregister video capture handler.
     *
     * @param handle VideoCaptureHandler handle.
     */
    @AccessOnDependencyThread
    private fun unregisterCaptureHandler(handle: VideoCaptureHandlerHandle) {
        // check seemly in main thread.
        this.verifyAccess()

        // close current handle if unregister current handler
        if (handle.captureHandler == this.currentCaptureHandle?.handler) {
            // The capture is closed before membership is checked, so a handle whose handler owns
            // the capture stops recording even if that handle is no longer in the list.
            Handle.close(this.currentCaptureHandle)
        }

        // check exist.
        if (!this.videoCaptureHandlerHandles.contains(handle)) {
            Log.w(TAG, "unregisterCaptureHandler() - Can not find $handle")
            return
        }

        this.videoCaptureHandlerHandles.remove(handle)

        (handle.captureHandler).onUnregistered(this)
    }

    // Update capture state
    @AccessOnDependencyThread
    private fun updateState(state: VideoCaptureController.CaptureState): Boolean {
        if (setReadOnlyAndCheckFinalValue(VideoCaptureController.PROP_CAPTURE_STATE, state)) {
            // Entering READY also clears PROP_CAPTURE_ERROR, so an error stays visible only until
            // the next READY.
            if (state == VideoCaptureController.CaptureState.READY) {
                setReadOnly(VideoCaptureController.PROP_CAPTURE_ERROR, VideoCaptureController.CaptureError.NONE)
            }
            return true
        }
        return false
    }

    // Update video recording duration
    @AccessOnDependencyThread
    private fun updateDuration() {
        // check state.
        if (!isRunningOrInitializing(true)) {
            // Ticks stop counting once the component is no longer running.
            return
        }

        // update total duration.
        val timeStamp = SystemClock.elapsedRealtime()
        this.durationTotal += timeStamp - this.durationTimeStamp
        val total = this.durationTotal
        this.durationTimeStamp = timeStamp
        // Adding 100 ms rounds up a total just short of a second boundary: 1,950 ms gives (1,950 +
        // 100) / 1000 = 2, while 1,850 ms gives 1.
        val durationInSecond = (total + 100) / 1000

        // update duration per second.
        if (durationInSecond == 1L) {
            // The max-duration toast is tied to the tick where the displayed duration is 1.
            showMaxDurationMessage()
        }
        if (captureState == CaptureState.RECORDING) {
            setReadOnly(VideoCaptureController.PROP_CAPTURE_DURATION, durationInSecond)

            // next update.
            val wait = (durationInSecond + 1) * 1000 - total
            // The next tick is aimed at the next whole second of total time. At 1,950 ms, showing
            // 2, the wait is 3 * 1000 - 1,950 = 1,050 ms.
            durationUpdateOperation.reschedule(wait)
        }
    }

    // Verify handler
    private fun verifyHandler(handle: CaptureHandle): VideoCaptureHandler? {
        // Returns null for a foreign handle and also for the current handle before startInternal
        // assigns its handler, so the completion methods reject calls in both cases.
        if (this.currentCaptureHandle != handle) {
            Log.e(TAG, "verifyHandler() - It is not equal to currentCaptureHandle")
            return null
        }
        return currentCaptureHandle?.handler
    }
}
