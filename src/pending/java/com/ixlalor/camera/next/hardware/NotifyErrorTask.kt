package com.ixlalor.camera.next.hardware

import com.ixlalor.base.Log
import com.ixlalor.threading.DispatcherPriority

/**
 * Class to notify [Camera.Error] to [AbstractCameraCore].
 */
internal class NotifyErrorTask<TDevice : Any>(private val core: AbstractCameraCore<TDevice>,
                                             private val error: Camera.Error) : () -> Unit
{
    /**
     * Call to notify error to [AbstractCameraCore].
     */
    override fun invoke()
    {
        // check state
        when (core.get(Camera.PROP_STATE))
        {
            // Errors arriving while closing, closed or already in error are dropped, so the close
            // and sub-class notification happen once.
            Camera.State.CLOSING, Camera.State.CLOSED, Camera.State.ERROR -> return;
        }

        // log
        Log.e(core.TAG, "notifyError() - error: $error");

        // close device
        val closeDeviceAction = CloseDeviceAction(core)
        // A result of 0 means posting failed and the device stays open, but onDeviceError() is
        // still called.
        if(0L == CameraDeviceThread.current().dispatcher.post(DispatcherPriority.SEND, closeDeviceAction))
            Log.e(core.TAG, "notifyError() - Failed to start closing camera device '${core.rawId}'");


        // notify error to sub-class
        core.onDeviceError(error);
    }
}
