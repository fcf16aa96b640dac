/*
 * Connects a VideoCaptureController's capture requests to a Camcorder and reports the outcome back
 * later. onPrestart and onStart store the capture handle, attach a state callback to the
 * camcorder, ask it to act, and return IN_PROGRESS. The camcorder's state changes are then posted
 * to the dispatcher and turned into the controller's complete or notifyError calls in
 * onCamcorderStateChanged. The handle also travels inside each RecordingParams' extras, so a
 * video-captured event can be raised again with the handle it belongs to. State changes reach the
 * controller only after onRegistered and while a handle is held.
 */
package com.ixlalor.camera

import android.util.Log

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.VideoCaptureController.CaptureError
import com.ixlalor.camera.VideoCaptureController.CaptureHandle
import com.ixlalor.camera.VideoCaptureController.CaptureParams
import com.ixlalor.camera.VideoCaptureController.VideoCaptureEventArgs
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInstanceKey
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.threading.DispatcherBaseObject

/**
 * Default implementation of [VideoCaptureHandler].
 */
class DefaultVideoCaptureHandler : DispatcherBaseObject(), VideoCaptureHandler {
    /**
     * The capture handle is written under this key in onPrestart and onStart, and
     * videoCaptureHandler reads it back from the params that the camcorder returns with its event.
     */
    companion object {
        /**
         * Extra key of [Camcorder.RecordingParams] to get capture handle.
         */
        private val EXTRA_CAPTURE_HANDLE = Camera.ExtraKey.create("CaptureHandle", CaptureHandle::class.java)
    }


    // Private fields
    private var currentCamcorder: Camcorder? = null
    /**
     * Set by onPrestart and onStart. Cleared when stopping completes, when an error occurs, or
     * when the camcorder refuses to prestart or start. While it is null, onCamcorderStateChanged
     * does nothing.
     */
    private var currentCaptureHandle: CaptureHandle? = null
    private var videoCaptureController: VideoCaptureController? = null
    /**
     * Keys of camcorders that already have videoCaptureHandler attached. No code in this class
     * removes entries, so the event handler stays attached after changeCamcorder(null) detaches
     * the state callback.
     */
    private val monitoredCamcorders = HashSet<CameraInstanceKey<Camcorder>>()


    // Change camcorder.
    private fun changeCamcorder(camcorder: Camcorder?) {
        // Compares by identity, so passing the current camcorder again returns early and the state
        // callback is never added twice. The old camcorder's callback is removed before the new
        // one is attached, so only one camcorder feeds onCamcorderStateChanged at a time.
        Log.d(TAG, "changeCamcorder() - camcorder = $camcorder")
        // check camcorder
        if (camcorder === currentCamcorder)
            return
        // remove callback from current camcorder
        if (currentCamcorder != null)
            currentCamcorder?.removeCallback(Camcorder.PROP_CAMCORDER_STATE, camcorderStateChangedCb)
        // add callback to new camcorder
        if (camcorder != null) {
            camcorder.addCallback(Camcorder.PROP_CAMCORDER_STATE, camcorderStateChangedCb)
            // register video capture event
            val cameraKey = CameraInstanceKey<Camcorder>(camcorder)
            // The captured-event handler is added only once per camcorder, whereas the state
            // callback is added and removed on each change.
            if (!monitoredCamcorders.contains(cameraKey)) {
                Log.w(TAG, "changeCamcorder() - Add video captured event for $camcorder")
                monitoredCamcorders.add(cameraKey)
                camcorder.addHandler(Camcorder.EVENT_VIDEO_CAPTURED, videoCaptureHandler)
            }
        }

        // update current camcorder
        currentCamcorder = camcorder
    }


    // Called when camcorder state changed.
    @AccessOnDependencyThread
    fun onCamcorderStateChanged(oldState: Camcorder.State, newState: Camcorder.State) {
        // Runs on the dispatcher, posted by camcorderStateChangedCb. An operation completes only
        // when the state arrives from its matching in-between state. For example, PAUSING to
        // PAUSED calls completePausing, while RESUMING to RECORDING calls completeResuming and
        // STARTING to RECORDING calls completeStarting. Any other transition is ignored, apart
        // from ERROR.
        Log.d(TAG, "onCamcorderStateChanged() - $oldState -> $newState")
        // check video capture controller
        val videoCaptureController = this.videoCaptureController
        if (videoCaptureController == null)
            return
        // get current handle
        val handle = this.currentCaptureHandle
        if (handle == null)
            return
        // check state changing
        when (newState) {
            Camcorder.State.READY,
            Camcorder.State.RELEASING ->
                if (oldState == Camcorder.State.STOPPING) {
                    // Reaching READY or RELEASING from STOPPING ends the capture. The camcorder is
                    // detached and the handle cleared before the controller is told, so later
                    // state changes of this camcorder no longer reach it.
                    this.changeCamcorder(null)
                    this.currentCaptureHandle = null
                    videoCaptureController.completeStopping(handle, OperationResult.SUCCEEDED)
                }
            Camcorder.State.PRESTARTED ->
                if (oldState == Camcorder.State.PRESTARTING)
                    videoCaptureController.completePrestarting(handle, OperationResult.SUCCEEDED)
            Camcorder.State.PAUSED ->
                if (oldState == Camcorder.State.PAUSING)
                    videoCaptureController.completePausing(handle, OperationResult.SUCCEEDED)
            Camcorder.State.RECORDING ->
                if (oldState == Camcorder.State.STARTING)
                    videoCaptureController.completeStarting(handle, OperationResult.SUCCEEDED)
                else if (oldState == Camcorder.State.RESUMING)
                    videoCaptureController.completeResuming(handle, OperationResult.SUCCEEDED)
            Camcorder.State.ERROR -> {
                // get error
                var error = CaptureError.UNKNOWN
                // The error stays UNKNOWN when no camcorder is attached or PROP_ERROR is null.
                // Camcorder errors outside the four mapped values become NONE.
                currentCamcorder?.let { camcorder ->
                    val e = camcorder.get(Camcorder.PROP_ERROR)
                    if (e != null) {
                        when (e) {
                            Camcorder.Error.IN_CALL -> error = CaptureError.IN_CALL
                            Camcorder.Error.MEDIA_RECORDER -> error = CaptureError.MEDIA_RECORDER
                            Camcorder.Error.PREPARE_ERROR -> error = CaptureError.PREPARE_ERROR
                            Camcorder.Error.UNKNOWN -> error = CaptureError.UNKNOWN
                            else -> {
                                Log.w(TAG, "onCamcorderStateChanged() - Fail to get error from camcorder")
                                error = CaptureError.NONE
                            }
                        }
                    }
                }
                // notify error
                this.changeCamcorder(null)
                // An error ends the capture in the same way a completed stop does. The controller
                // receives the handle that was current before it was cleared here.
                this.currentCaptureHandle = null
                videoCaptureController.notifyError(handle, error)
            }
            else -> {}
        }
    }


    // Called when capture pausing
    override fun onPause(): OperationResult {
        Log.d(TAG, "onPause()")
        val camcorder = this.currentCamcorder
        // IN_PROGRESS only means the camcorder accepted the request. Completion arrives later
        // through the PAUSING to PAUSED transition. With no camcorder, or a refused pause, the
        // result is FAILED.
        if (camcorder != null && camcorder.pause())
            return OperationResult.IN_PROGRESS
        return OperationResult.FAILED
    }


    // Called when capture pre-starting.
    override fun onPrestart(handle: CaptureHandle, camcorder: Camcorder, params: CaptureParams): OperationResult {
        // The handle and callback are set before prestart() is called, so a state change made
        // during that call is already observed and matched to this handle.
        Log.d(TAG, "onPrestart()")

        // set capture handle
        this.currentCaptureHandle = handle

        // change camcorder
        this.changeCamcorder(camcorder)

        // set recording params
        val recParams = Camcorder.RecordingParams()
        // Prestart also copies maxFileSize. onStart copies only location and outputTarget.
        recParams.extras.set(EXTRA_CAPTURE_HANDLE, handle)
        recParams.location = params.location
        recParams.maxFileSize = params.maxFileSize
        recParams.outputTarget = params.outputTarget

        // pre-start recording
        if (camcorder.prestart(recParams))
            return OperationResult.IN_PROGRESS

        // reset handle and camcorder
        this.currentCaptureHandle = null
        // After a refusal, later state changes are ignored. Because the handle is cleared, a
        // following onStart with this handle fails its handle check.
        this.changeCamcorder(null)
        return OperationResult.FAILED
    }


    // Called when capture resuming.
    override fun onResume(): OperationResult {
        Log.d(TAG, "onResume()")
        val camcorder = this.currentCamcorder
        if (camcorder != null && camcorder.resume())
            return OperationResult.IN_PROGRESS
        return OperationResult.FAILED
    }


    // Called when capture start
    override fun onStart(handle: CaptureHandle, camcorder: Camcorder, params: CaptureParams): OperationResult {
        // onStart requires the same handle object that was passed to onPrestart. Without a prior
        // onPrestart, currentCaptureHandle is null and this returns FAILED.
        Log.d(TAG, "onStart()")

        // check capture handle
        if (handle !== this.currentCaptureHandle) {
            Log.e(TAG, "onStart() - Capture handle is not match")
            return OperationResult.FAILED
        }

        // check camcorder
        if (this.currentCamcorder != null && this.currentCamcorder !== camcorder) {
            // A camcorder other than the attached one is refused, but a null current camcorder
            // lets any camcorder through.
            Log.e(TAG, "onStart() - Camcorder handle is not match, current camcorder: " + this.currentCamcorder
                    + " , camcorder: " + camcorder)
            return OperationResult.FAILED
        }

        // set capture handle
        this.currentCaptureHandle = handle

        // change camcorder
        this.changeCamcorder(camcorder)

        // set recording params
        val recParams = Camcorder.RecordingParams()
        recParams.extras.set(EXTRA_CAPTURE_HANDLE, handle)
        recParams.location = params.location
        recParams.outputTarget = params.outputTarget

        // start recording
        if (camcorder.start(recParams))
            return OperationResult.IN_PROGRESS

        // reset handle and camcorder
        this.currentCaptureHandle = null
        this.changeCamcorder(null)
        return OperationResult.FAILED
    }


    // Called when capture stop.
    override fun onStop(): OperationResult {
        Log.d(TAG, "onStop()")
        val camcorder = this.currentCamcorder
        if (camcorder != null) {
            // The return value of stop() is ignored, so whenever a camcorder is attached the
            // result is IN_PROGRESS. Completion comes from STOPPING to READY or RELEASING.
            camcorder.stop()
            return OperationResult.IN_PROGRESS
        }
        return OperationResult.FAILED
    }


    // Called when registered.
    override fun onRegistered(controller: VideoCaptureController) {
        this.videoCaptureController = controller
    }


    // Called when unregistered.
    override fun onUnregistered(controller: VideoCaptureController) {
        // The controller is cleared first, so any state change still queued on the dispatcher
        // returns early. currentCaptureHandle is not reset here.
        this.videoCaptureController = null
        this.changeCamcorder(null)
    }


    // Callback for camcorder state changed.
    private val camcorderStateChangedCb = object : PropertyChangedCallback<Camcorder.State> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camcorder.State>,
                                                event: PropertyChangeEventArgs<Camcorder.State>) {
            // Only the old and new values are passed on. The state handling itself runs later on
            // the dispatcher, not inside the camcorder's callback.
            this@DefaultVideoCaptureHandler.
                    dispatcher.post(event.oldValue, event.newValue, this@DefaultVideoCaptureHandler::onCamcorderStateChanged)
        }
    }


    /** Handler for Camcorder.EVENT_VIDEO_CAPTURED */
    private val videoCaptureHandler = object : EventHandler<com.ixlalor.camera.next.hardware.VideoCaptureEventArgs> {
        override fun onEventReceived(source: EventSource?, key: EventKey<com.ixlalor.camera.next.hardware.VideoCaptureEventArgs>?, event: com.ixlalor.camera.next.hardware.VideoCaptureEventArgs) {
            // get handle
            val handle = event.recordingParams.extras.get(EXTRA_CAPTURE_HANDLE)
            // Events whose recording params lack the handle extra are dropped. The raised event
            // uses the handle taken from the params rather than currentCaptureHandle, so it still
            // carries the right handle after the current one has been cleared.
            if (handle == null)
                return
            // raise video captured event
            Log.d(TAG, "Raise video captured event")
            raise(VideoCaptureHandler.EVENT_VIDEO_CAPTURED, VideoCaptureEventArgs(handle, event.recordingParams, event.result))
        }
    }
}
