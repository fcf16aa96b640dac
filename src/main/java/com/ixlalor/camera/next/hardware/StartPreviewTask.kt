/*
 * Starts preview for one device through an AbstractCameraCore. It can first register a duration
 * logger on a profiling checkpoint. It then maps the result of onStartPreview to
 * completeStartingPreview, and any thrown error is reported as FAILED.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.Log

/**
 * Class to start preview in [AbstractCameraCore.completePreparingStartingPreview].
 */
internal class StartPreviewTask<TDevice : Any>(
        val core: AbstractCameraCore<TDevice, *>, private val device:TDevice, private val params: Camera.PreviewParams) : ()->Unit
{
    /**
     * Call to start preview in [AbstractCameraCore.completePreparingStartingPreview].
     */
    override fun invoke()
    {
        // start profile
        if (Camera.FEATURE_PROFILE_START_PREVIEW.isTrue)
            // Registers the logger before onStartPreview is called. The logger writes a duration
            // only while the core reports that the first preview is starting.
            core.previewStartingStartCheckPoint.check(StartPreviewDurationLogger(this));

        // start preview
        try
        {
            Log.v(core.TAG, "completePreparingStartingPreview() - Start preview");
            val result = core.onStartPreview(device, params);
            when (result)
            {
                OperationResult.SUCCEEDED -> core.completeStartingPreview(params, OperationResult.SUCCEEDED);
                // For IN_PROGRESS, completeStartingPreview is not called here. Every other result
                // except SUCCEEDED is reported as FAILED.
                OperationResult.IN_PROGRESS ->
                {
                }
                else ->
                {
                    Log.e(core.TAG, "completePreparingStartingPreview() - Failed to start preview");
                    core.completeStartingPreview(params, OperationResult.FAILED);
                }
            }
        }
        catch (error:Throwable)
        {
            Log.e(core.TAG, "completePreparingStartingPreview() - Unhandled error occurred when starting preview", error)
            core.completeStartingPreview(params, OperationResult.FAILED);
        }
    }
}
