package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper

/**
 * Wrapper interface for video filters.
 */
interface VideoFilter<TCamera:Camera> : CameraWrapper<TCamera> {
    /**
     * Called for notifying that recording is started.
     * @param recordingParams Parameters of recording.
     * @return Result of operation.
     */
    @AccessOnWorkerThread
    fun onStartFilter(recordingParams: Camcorder.RecordingParams): OperationResult

    /**
     * Called for notifying that recording is stopped.
     * @return Result of operation.
     */
    @AccessOnWorkerThread
    fun onStopFilter(): OperationResult

    /**
     * Called after bind to camera.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: TCamera) {
        // Only forwards to the CameraWrapper default, restating that binding happens on the
        // dependency thread while start and stop run on a worker thread.
        super.onBind(wrappedCamera)
    }

    /**
     * Called before unbind from camera.
     */
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: TCamera) {
        // Runs before unbinding from the wrapped camera; it only forwards to the CameraWrapper
        // default.
        super.onUnbind(wrappedCamera)
    }
}
