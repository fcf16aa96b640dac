package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.util.Size
import android.view.Surface

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.PreviewOutputReceiver
import com.ixlalor.camera.next.hardware.SurfacePreviewOutputReceiver
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core

/**
 * Abstract implementation of [PreviewFrameCamcorder] which receives preview output directly from
 * [Camera2Core]
 */
abstract class AbstractDirectPreviewOutputCamcorder(camera: Camera2) : AbstractPreviewFrameCamcorder(camera), SurfacePreviewOutputReceiver<Camera2> {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<AbstractPreviewFrameCamcorder>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<AbstractPreviewFrameCamcorder>.onBind(wrappedCamera)
    }


    /** Preview output receiver handle */
    private var previewOutputReceiverHandle: Handle = Handle.INVALID


    /**
     * Called when getting preview frames should be stopped
     */
    @AccessOnDependencyThread
    override fun onDisabled() {
        // unregister preview output receiver
        previewOutputReceiverHandle = previewOutputReceiverHandle.close()

        // call super
        super.onDisabled()
    }


    /**
     * Called when getting preview frames should be started
     */
    @AccessOnDependencyThread
    override fun onEnabled() {
        // call super
        super.onEnabled()

        // register preview output receiver
        previewOutputReceiverHandle = (this.core as Camera2Core).registerPreviewOutputReceiver(this)
    }


    /**
     * Called before receiving preview output
     */
    @AccessOnWorkerThread
    override fun onPrepareReceivingPreviewOutput(params: Camera.PreviewParams): OperationResult {
        // Preview output goes to the recorder surface only while a recording session is in
        // progress, from STARTING through STOPPING, including pause and resume. In every other
        // state NONE is returned, so the core skips this receiver for that frame.
        return when(this.camcorderState) {
            Camcorder.State.STARTING,
            Camcorder.State.RECORDING,
            Camcorder.State.STOPPING,
            Camcorder.State.PAUSING,
            Camcorder.State.RESUMING-> OperationResult.SUCCEEDED
            else-> OperationResult.NONE
        }
    }


    /**
     * Called when [camcorder].[Camcorder.camcorderState] changed.
     */
    @AccessOnDependencyThread
    override fun onCamcorderStateChanged(oldState: Camcorder.State, newState: Camcorder.State) {
        // The ready-to-receive flag is raised once, on STARTING, and kept through RECORDING,
        // PAUSING and RESUMING. States not listed leave the flag as it was.
        when(newState) {
            Camcorder.State.STARTING->
                this.setReadOnly(PreviewOutputReceiver.PROP_IS_READY_TO_RECEIVE, true)
            // The flag drops on READY, after a session ends, and on RELEASING. In either state, a
            // surface that is going away or not being recorded is not handed preview output.
            Camcorder.State.READY,
            Camcorder.State.RELEASING ->
                this.setReadOnly(PreviewOutputReceiver.PROP_IS_READY_TO_RECEIVE, false)
            else-> {}
        }
    }


    /**
     * Called when preview output received by camera device core.
     */
    @AccessOnWorkerThread
    override fun onPreviewOutputReceived(params: Camera.PreviewParams) {
        // nothing to do
    }


    /**
     * Get size of preview which will be received by [SurfacePreviewOutputReceiver]
     */
    @ThreadSafe
    override val sizeOfPreviewToReceive: Size
        get() = this.videoSize ?: Size(0, 0)


    /**
     * Surface to receive preview output from registered [SurfacePreviewOutputReceiver].
     */
    @ThreadSafe
    override val surfaceToReceivePreviewOutput: Surface?
        get() = this.recorderSurface
}
