package com.ixlalor.camera

import android.location.Location
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.media.MediaType

/**
 * Video capture controller.
 */
interface VideoCaptureController : CaptureController {

    /**
     * Error code for video capturing.
     */
    enum class CaptureError {
        /**
         * Reasons put in PROP_CAPTURE_ERROR; NONE is its default and means no error.
         */
        HIGH_BATTERY_TEMPERATURE,
        IN_CALL,
        MAX_FILE_SIZE_REACHED,
        MEDIA_RECORDER,
        NONE,
        PREPARE_ERROR,
        STORAGE_FULL,
        UNKNOWN
    }

    /**
     * Represent capture handle.
     */
    abstract class CaptureHandle(
            /**
             * Name of handle.
             */
            name : String,

            /**
             * Camera holding by handle.
             */
            camera: Camera

    ) : com.ixlalor.camera.CaptureHandle(name, MediaType.VIDEO, camera)

    /**
     * Parameters for capturing.
     */
    class CaptureParams : Cloneable{

        /**
         * Location.
         */
        var location: Location? = null

        /**
         * Maximum size of output file in bytes.
         */
        var maxFileSize: Long = 0

        /**
         * Output target.
         */
        var outputTarget : Any? = null

        /**
         * Create clone of parameters.
         */
        public override fun clone(): CaptureParams {
            // The shallow copy from super.clone shares outputTarget; only location gets its own
            // instance.
            val newParams = super.clone() as CaptureParams
            newParams.location = this.location?.let {
                // Location is copied so that changing the clone's location leaves the original
                // unchanged.
                Location(it) // make a clone of nullable location
            }
            return newParams
        }
    }

    /**
     * State of video capturing.
     */
    enum class CaptureState {
        /**
         * States from UNAVAILABLE through RELEASING; isCapturing treats STARTING through STOPPING
         * as in progress.
         */
        UNAVAILABLE,
        PREPARING,
        READY,
        STARTING,
        RECORDING,
        PAUSING,
        PAUSED,
        RESUMING,
        STOPPING,
        REVIEWING,
        RELEASING
    }

    /**
     * Argument for capture events.
     */
    open class CaptureEventArgs(
            /**
             * Capture handle.
             */
            val captureHandle: CaptureHandle

    ) : EventArgs()

    /**
     * Argument for video capture event
     */
    class VideoCaptureEventArgs(
        /**
         * Capture handle.
         */
        val captureHandle: CaptureHandle,

        val recordingParams: Camcorder.RecordingParams,

        val result: OperationResult
    ) : EventArgs() {
        /**
         * Wraps hardware-level event arguments, keeping their recording params and result under
         * the given controller handle.
         */
        constructor(
                captureHandle: CaptureHandle,
                videoCaptureEventArgs: com.ixlalor.camera.next.hardware.VideoCaptureEventArgs
        ):this(captureHandle,
                videoCaptureEventArgs.recordingParams,
                videoCaptureEventArgs.result)
    }

    /**
     * Event and property keys are scoped to VideoCaptureController through the owner class
     * argument.
     */
    companion object {

        /**
         * Notify that capture has been completed.
         */
        val EVENT_CAPTURE_COMPLETED = EventKey<CaptureEventArgs>("CaptureCompleted", CaptureEventArgs::class.java, VideoCaptureController::class.java)

        /**
         * Notify that capture has been started.
         */
        val EVENT_CAPTURE_STARTED = EventKey<CaptureEventArgs>("CaptureStarted", CaptureEventArgs::class.java, VideoCaptureController::class.java)

        /**
         * End sound name for capturing.
         */
        const val SHUTTER_SOUND_END = "End"

        /**
         * Start sound name for capturing.
         */
        const val SHUTTER_SOUND_START = "Start"

        /**
         * Read-only property to get capture duration in milliseconds. 
         * 
         * -1 means capture duration information has not been available. 
         */
        val PROP_CAPTURE_DURATION = PropertyKey("CaptureDuration", Long::class.java, VideoCaptureController::class.java, -1.toLong())
        
        /** 
         * Read-only property for detailed error of video capturing. 
         */ 
        val PROP_CAPTURE_ERROR = PropertyKey("CaptureError", CaptureError::class.java, VideoCaptureController::class.java, CaptureError.NONE)

        /**
         * Read-only property for state of video capturing. 
         */ 
        val PROP_CAPTURE_STATE = PropertyKey("CaptureState", CaptureState::class.java, VideoCaptureController::class.java, CaptureState.UNAVAILABLE)
        
        /**
         * Read-only property to indicate that manual value control by user is enabled or not. 
         */
        val PROP_IS_MANUAL_CONTROL = PropertyKey("IsManualControl", Boolean::class.java, VideoCaptureController::class.java, true)
    }

    /**
     * Complete pausing video recording.
     *
     * @param handle Handle for capture.
     * @param result Result of pausing video recording.
     * @return Whether completion is success or not.
     */
    @AccessOnDependencyThread
    fun completePausing(handle: CaptureHandle, result: OperationResult): Boolean

    /**
     * Complete preparation for capturing.
     * @param handle Handle for capture.
     * @param result Result of preparation.
     * @return Whether [handle] is valid to identify current capturing operation or not.
     */
    @AccessOnDependencyThread
    fun completePrestarting(handle: CaptureHandle, result: OperationResult): Boolean

    /**
     * Complete resuming video recording.
     *
     * @param handle Handle for capture.
     * @param result Result of resuming video recording.
     * @return Whether completion is success or not.
     */
    @AccessOnDependencyThread
    fun completeResuming(handle: CaptureHandle, result: OperationResult): Boolean

    /**
     * Complete starting video recording.
     *
     * @param handle Handle returned by [start].
     * @param result Result of starting video recording.
     * @return Whether completion is success or not.
     */
    @AccessOnDependencyThread
    fun completeStarting(handle: CaptureHandle, result: OperationResult): Boolean

    /**
     * Complete stopping video recording.
     *
     * @param handle Handle for capture.
     * @param result Result of stopping video recording.
     * @return Whether completion is success or not.
     */
    @AccessOnDependencyThread
    fun completeStopping(handle: CaptureHandle, result: OperationResult): Boolean

    /**
     * Notify capture error.
     * @param handle Handle for capture.
     * @param error Error code.
     * @return Whether [error] has been notified or not. 
     */
    @AccessOnDependencyThread
    fun notifyError(handle: CaptureHandle?, error: CaptureError): Boolean
    
    /**
     * Pause video recording.
     * 
     * @param handle Handle for capture.
     * @return Whether [handle] is valid to identify current capturing operation or not. 
     */
    @AccessOnDependencyThread
    fun pause(handle: CaptureHandle): Boolean

    /**
     * Register handler to handle capture request.
     * @return Handle to unregister handler.
     */
    @AccessOnDependencyThread
    fun registerCaptureHandler(captureHandler: VideoCaptureHandler): Handle

    /**
     * Resume video recording.
     *
     * @param handle Handle for capture.
     * @return Whether [handle] is valid to identify current capturing operation or not.
     */
    @AccessOnDependencyThread
    fun resume(handle: CaptureHandle): Boolean

    /**
     * Start video capture by using video recording.
     *
     * @param params Parameters for capturing.
     * @return Handle to control video capturing.
     */
    @AccessOnDependencyThread
    fun start(params: CaptureParams): CaptureHandle?

    /**
     * Stop current video capture operation.
     */
    @AccessOnDependencyThread
    fun stop()
}
