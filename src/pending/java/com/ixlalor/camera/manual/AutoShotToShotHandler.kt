/*
 * Runs a chain of RAW photo captures in manual capture mode, starting each capture only after the
 * previous RAW file has been saved. start() checks the capture mode, the photo capture state and
 * the camera's RAW support, issues the first capture and sets isCapturing. The media-saved handler
 * counts saved RAW files and issues the next capture until CAPTURE_COUNT is reached. A save
 * failure or the activity leaving RUNNING stops the run. isCapturing, numberOfCapturedPhoto and
 * currentCaptureHandle are the state shared by start() and these callbacks, and each way of ending
 * a run resets them.
 */
package com.ixlalor.camera.manual

import com.ixlalor.base.BaseActivity
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.Camera
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraComponent
import com.ixlalor.camera.CaptureHandle
import com.ixlalor.camera.PhotoCaptureState
import com.ixlalor.camera.UIComponentBuilder
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.media.MediaEventArgs
import com.ixlalor.io.FileUtils

/**
 * Handler for auto shot-to-shot.
 */
class AutoShotToShotHandler private constructor(activity: CameraActivity)
    : CameraComponent("Auto shot-to-shot handler", activity, true) {


    /**
     * Builder.
     */
    class Builder : UIComponentBuilder(ComponentCreationPriority.NORMAL, AutoShotToShotHandler::class.java) {


        /**
         * Create component instance.
         * @return Component instance.
         */
        override fun create(activity: CameraActivity): CameraComponent =
                AutoShotToShotHandler(activity)
    }


    /**
     * CAPTURE_COUNT is the total number of RAW photos in one run, including the first one issued
     * by start().
     */
    companion object {

        // Constants.
        private const val CAPTURE_COUNT = 64
    }


    // Private fields.
    private var captureModeManager: CaptureModeManager? = null
    /**
     * Handle of the capture in flight; dropped once its RAW file is saved or fails to save, and
     * closed when the activity stops running.
     */
    private var currentCaptureHandle: CaptureHandle? = null
    /**
     * True from a successful start() until the run completes, fails or is cancelled; every event
     * handler returns early while it is false.
     */
    private var isCapturing = false
    /**
     * Count of RAW files saved in the current run; reset to 0 whenever a run ends.
     */
    private var numberOfCapturedPhoto = 0


    /**
     * Initialize.
     */
    override fun onInitialize() {
        super.onInitialize()

        // setup components
        this.captureModeManager = this.findComponent(CaptureModeManager::class.java)

        // setup activity
        this.cameraActivity.addCallback(CameraActivity.PROP_STATE, object : PropertyChangedCallback<BaseActivity.State> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<BaseActivity.State>, e: PropertyChangeEventArgs<BaseActivity.State>) {
                // Any transition out of RUNNING during a run closes the pending capture handle and
                // resets the counter, so the next start() begins a fresh run.
                if (e.oldValue == BaseActivity.State.RUNNING && this@AutoShotToShotHandler.isCapturing) {
                    Log.w(TAG, "Cancel capturing")
                    this@AutoShotToShotHandler.currentCaptureHandle = Handle.close(this@AutoShotToShotHandler.currentCaptureHandle)
                    this@AutoShotToShotHandler.isCapturing = false
                    this@AutoShotToShotHandler.numberOfCapturedPhoto = 0
                }
            }
        })
        this.cameraActivity.addHandler(CameraActivity.EVENT_MEDIA_SAVED, object : EventHandler<MediaEventArgs> {
            override fun onEventReceived(source: EventSource, key: EventKey<MediaEventArgs>, e: MediaEventArgs) {
                if (!this@AutoShotToShotHandler.isCapturing)
                    return
                // Saved files that are not RAW are ignored, so only RAW files advance the counter.
                if (!FileUtils.isRawFilePath(e.filePath))
                    return
                ++this@AutoShotToShotHandler.numberOfCapturedPhoto
                // The saved capture is finished, so its handle is dropped before a new one is
                // requested.
                this@AutoShotToShotHandler.currentCaptureHandle = null
                // Example: after the 63rd RAW save the counter is 63 and another capture is
                // issued; after the 64th it is 64, no longer below CAPTURE_COUNT, and the run
                // stops.
                if (this@AutoShotToShotHandler.numberOfCapturedPhoto < CAPTURE_COUNT) {
                    Log.d(TAG, "Number of captured photo : ${this@AutoShotToShotHandler.numberOfCapturedPhoto}, capture next")
                    this@AutoShotToShotHandler.currentCaptureHandle = this@AutoShotToShotHandler.cameraActivity.capturePhoto()
                    // With a valid handle the run continues and the next save event repeats this
                    // path; an invalid handle falls through to the stop code below.
                    if (Handle.isValid(this@AutoShotToShotHandler.currentCaptureHandle))
                        return
                    Log.e(TAG, "Failed to capture next photo")
                }
                else
                    Log.d(TAG, "Number of captured photo : ${this@AutoShotToShotHandler.numberOfCapturedPhoto}")
                // Reached both when the run completes and when the next capture could not be
                // started; the reset lets start() be called again.
                Log.w(TAG, "Stop capture")
                this@AutoShotToShotHandler.isCapturing = false
                this@AutoShotToShotHandler.numberOfCapturedPhoto = 0
            }
        })
        this.cameraActivity.addHandler(CameraActivity.EVENT_MEDIA_SAVE_FAILED, object : EventHandler<MediaEventArgs> {
            override fun onEventReceived(source: EventSource, key: EventKey<MediaEventArgs>, e: MediaEventArgs) {
                if (!this@AutoShotToShotHandler.isCapturing)
                    return
                if (!FileUtils.isRawFilePath(e.filePath))
                    return
                // A single failed RAW save ends the whole run, and the counter restarts at zero
                // rather than resuming.
                Log.e(TAG, "Failed to save media, stop capture")
                this@AutoShotToShotHandler.isCapturing = false
                this@AutoShotToShotHandler.currentCaptureHandle = null
                this@AutoShotToShotHandler.numberOfCapturedPhoto = 0
            }
        })
    }


    /**
     * Start to capture.
     * @return True if starting capture operation successfully.
     */
    fun start(): Boolean {
        // check state
        this.verifyAccess()
        if (!this.isRunningOrInitializing)
            return false
        if (this.isCapturing) {
            Log.w(TAG, "start() - Capturing")
            return false
        }

        // check capture mode
        if (this.captureModeManager?.get(CaptureModeManager.PROP_CAPTURE_MODE) !is ManualCaptureMode) {
            Log.w(TAG, "start() - Only support in manual mode")
            return false
        }

        // check activity state
        if (this.cameraActivity.get(CameraActivity.PROP_PHOTO_CAPTURE_STATE) != PhotoCaptureState.READY) {
            Log.w(TAG, "start() - Cannot start in current photo capture state")
            return false
        }

        // check camera
        val camera = this.camera
        if (camera == null) {
            Log.w(TAG, "start() - No camera")
            return false
        }
        // RAW capture must be both supported and enabled, because the chain only advances on saved
        // RAW file paths.
        if (!camera.get(Camera.PROP_IS_RAW_CAPTURE_SUPPORTED) || !camera.get(Camera.PROP_IS_RAW_CAPTURE_ENABLED)) {
            Log.w(TAG, "start() - Only support for RAW capture")
            return false
        }

        // capture
        Log.w(TAG, "start()")
        // isCapturing is set only after a valid handle is returned, so a failed start leaves no
        // run active and the save handlers ignore later events.
        this.currentCaptureHandle = this.cameraActivity.capturePhoto()
        if (!Handle.isValid(this.currentCaptureHandle)) {
            Log.e(TAG, "start() - Failed to capture")
            return false
        }
        this.isCapturing = true
        return true
    }
}
