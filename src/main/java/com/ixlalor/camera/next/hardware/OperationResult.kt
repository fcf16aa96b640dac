package com.ixlalor.camera.next.hardware

/**
 * Result of operation.
 */
enum class OperationResult {
    /**
     * No any result.
     */
    NONE,
    /**
     * Operation succeeded.
     */
    SUCCEEDED,
    /**
     * Operation failed.
     */
    FAILED,
    /**
     * Operation in progress.
     */
    IN_PROGRESS
}
