package com.ixlalor.camera.next.hardware.camera2

import android.renderscript.Allocation

import com.ixlalor.base.Log

/**
 * Type for preview buffer available listener
 */
internal class PreviewBufferListener(val owner: PreviewFrameSource, val allocation: Allocation) : Allocation.OnBufferAvailableListener {
    // Called when preview buffer is available
    override fun onBufferAvailable(allocation: Allocation) {
        Log.d(owner.core.TAG, "copyLatestPreviewFrame() - Preview frame available")
        // This callback runs off the GL thread, so the work is posted to the GL dispatcher instead
        // of being handled here.
        owner.glThread.dispatcher.post(PreviewFrameDispatchAction(this))
    }
}
