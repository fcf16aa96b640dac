package com.ixlalor.camera.next.hardware.camera2

import android.graphics.SurfaceTexture
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.wrappers.Camera2Wrapper
import com.ixlalor.gl.DrawingContext
import com.ixlalor.gl.ExternalOESTexture
import com.ixlalor.gl.Rectangle

/**
 * Both preview hooks have default bodies returning OperationResult.NONE, so an implementer may
 * override only the one it needs.
 */
interface GLPreviewOutputHandler: Camera2Wrapper{
    /**
     * Called in worker thread to get preview output from wrapped Camera2.
     *
     * @param params [Camera.PreviewParams] of the preview.
     * @param drawingContext Drawing context to output preview with.
     * @param rectangle Region for preview.
     * @return Operation result.
     */
    @AccessOnWorkerThread
    fun onOutputPreview(params: Camera.PreviewParams, drawingContext: DrawingContext, rectangle: Rectangle): OperationResult {
        // NONE is the default when no preview is drawn into the given rectangle of the drawing
        // context.
        return OperationResult.NONE
    }

    /**
     * Called in worker thread when receiving preview input.
     *
     * @param params [Camera.PreviewParams] of the preview.
     * @param width Width of preview input.
     * @param height Height of preview input.
     * @param surfaceTexture [SurfaceTexture] of input preview.
     * @param texture OES texture of input preview.
     * @return Operation result.
     */
    @AccessOnWorkerThread
    fun onReceivingPreview(params: Camera.PreviewParams, width: Int, height: Int, surfaceTexture: SurfaceTexture, texture: ExternalOESTexture): OperationResult {
        // NONE is returned by default, so an implementer that ignores preview input needs no
        // override.
        return OperationResult.NONE
    }

    /**
     * Called when binding Camera2.
     *
     * @param wrappedCamera Wrapped Camera2 instance.
     */
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2){

        // Kotlin needs the qualified super call to reach the Camera2Wrapper default, and
        // overriders should still call it so the base binding is kept.
        return super<Camera2Wrapper>.onBind(wrappedCamera)
    }

    /**
     * Called when unbinding Camera2.
     *
     * @param wrappedCamera Wrapped Camera2 instance.
     */
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2){

        // Overriders should call this too so unbinding mirrors the base binding done in onBind.
        return super<Camera2Wrapper>.onUnbind(wrappedCamera)
    }
}
