/*
 * Callable action that sets the filter camera's filter to the capture mode's current target filter
 * and then reports success.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.camera.next.hardware.FilterCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.filter

/**
 * Apply filter action
 */
internal class ApplyFilterAction internal constructor(private val filterCamera: FilterCamera, private val mode: VideoCaptureMode, private val filterId: String) : () -> OperationResult {

    override fun invoke(): OperationResult {
        // The target filter is read each time the action runs, not when it is constructed.
        filterCamera.filter = mode.targetFilter;
        return OperationResult.SUCCEEDED;
    }
}
