package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnWorkerThread

/**
 * Interface for filter preview frame.
 */
interface PreviewFilter {
    /**
     * Start preview filter.
     * @param previewParams [Camera.PreviewParams].
     * @param width Preview width.
     * @param height Preview height.
     * @return Operation result.
     */
    @AccessOnWorkerThread
    fun onStartPreviewFilter(previewParams: Camera.PreviewParams, width: Int, height: Int): OperationResult

    /**
     * Stop preview filter.
     * @return Operation result.
     */
    @AccessOnWorkerThread
    fun onStopPreviewFilter(): OperationResult
}
