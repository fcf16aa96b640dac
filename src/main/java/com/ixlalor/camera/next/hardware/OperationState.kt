package com.ixlalor.camera.next.hardware

/**
 * Operation state of camera module.
 */
enum class OperationState {
    /**
     * Undefined state. (e.g. the camera is disabled by system)
     */
    UNAVAILABLE,
    /**
     * Preparing. (e.g. loading artificial model)
     */
    PREPARING,
    /**
     * Ready to start.
     */
    READY,
    /**
     * Starting.
     */
    STARTING,
    /**
     * Started.
     */
    STARTED,
    /**
     * Stopping.
     */
    STOPPING,
    /**
     * Error state.
     */
    ERROR
}
