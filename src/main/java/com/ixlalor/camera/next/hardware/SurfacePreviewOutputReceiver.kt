package com.ixlalor.camera.next.hardware

import android.util.Size
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.ThreadSafe

/**
 * Preview output receiver which required to get preview output as a [android.view.Surface].
 */
interface SurfacePreviewOutputReceiver<TCamera:Camera> : PreviewOutputReceiver<TCamera> {
    /**
     * Get [Surface] to receive preview output from camera.
     */
    @ThreadSafe
    val surfaceToReceivePreviewOutput: Surface?

    /**
     * Get size of preview output that this receiver expects to get from camera.
     */
    @ThreadSafe
    val sizeOfPreviewToReceive: Size

    /**
     * Called before start receiving preview.
     * @param previewParams Parameters of preview to receive.
     * @return Result of operation.
     */
    @AccessOnWorkerThread
    fun onPrepareReceivingPreviewOutput(previewParams: Camera.PreviewParams): OperationResult

    /**
     * Called for notifying that preview output is ready on [android.view.Surface] which returns by [surfaceToReceivePreviewOutput].
     * @param previewParams Parameters of preview which has been started.
     */
    @AccessOnWorkerThread
    fun onPreviewOutputReceived(previewParams: Camera.PreviewParams)

    /**
     * Called after bind to camera.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: TCamera) {
        // Only forwards to the inherited default, restating that binding happens on the dependency
        // thread.
        super.onBind(wrappedCamera)
    }

    /**
     * Called before unbind from camera.
     */
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: TCamera) {
        // Runs before unbinding, so the wrapped camera is still usable here; it only forwards to
        // the inherited default.
        super.onUnbind(wrappedCamera)
    }
}
