package com.ixlalor.camera

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseObject
import com.ixlalor.base.EventKey
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.OperationResult

/**
 * Interface to control video capture operation of [VideoCaptureController].
 */
interface VideoCaptureHandler : BaseObject {

    /**
     * Called when capturing is pausing.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun onPause(): OperationResult

    /**
     * Called before capture is starting.
     * @param handle Handle for video capturing.
     * @param camcorder [Camcorder] requested by [handle].
     * @param params Parameters for capturing.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun onPrestart(handle: VideoCaptureController.CaptureHandle, camcorder: Camcorder, params: VideoCaptureController.CaptureParams): OperationResult

    /**
     * Notify when capture handler has been registered.
     * @param controller [VideoCaptureController] which registered.
     */
    @AccessOnDependencyThread
    fun onRegistered(controller: VideoCaptureController)

    /**
     * Called when capturing is resuming.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun onResume(): OperationResult

    /**
     * Called when capturing is starting.
     * @param handle Handle for video capturing.
     * @param camcorder [Camcorder] requested by [handle].
     * @param params Parameters for capturing.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun onStart(handle: VideoCaptureController.CaptureHandle, camcorder: Camcorder, params: VideoCaptureController.CaptureParams): OperationResult

    /**
     * Called when capturing is stopping.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    fun onStop(): OperationResult

    /**
     * Notify when capture handler has been unregistered.
     * @param controller [VideoCaptureController] which unregistered.
     */
    @AccessOnDependencyThread
    fun onUnregistered(controller: VideoCaptureController)

    /**
     * Fired with the handler as the owner type, separate from the controller's started and
     * completed events.
     */
    companion object {

        /**
         * Notify that video has been captured.
         */
        val EVENT_VIDEO_CAPTURED = EventKey<VideoCaptureController.VideoCaptureEventArgs>("VideoCaptured", VideoCaptureController.VideoCaptureEventArgs::class.java, VideoCaptureHandler::class.java)
    }
}
