package com.ixlalor.camera.next.hardware

import com.ixlalor.diagnostics.PerformanceCheckPoint

/**
 * Class to log duration of starting preview.
 */
internal class StartPreviewDurationLogger<TDevice : Any>(private val task: StartPreviewTask<TDevice>) : (PerformanceCheckPoint)->Unit
{
    /**
     * Call to log duration of starting preview.
     */
    override fun invoke(checkPoint: PerformanceCheckPoint)
    {
        // Only the first preview after opening is measured, so the duration runs from the end of
        // device opening to this check point.
        if (task.core.isFirstPreviewStarting)
            checkPoint.logDuration(task.core.TAG, task.core.deviceOpeningEndCheckPoint);
    }
}
