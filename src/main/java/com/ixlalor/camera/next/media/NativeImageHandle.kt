package com.ixlalor.camera.next.media

import com.ixlalor.base.Handle

/**
 * Handle to hold image handle in native layer.
 */
class NativeImageHandle(val image: Image, handle: Long) : Handle("NativeImage") {


    /**
     * Internal native image handle.
     */
    @Volatile
    var handle: Long = handle
        private set


    /**
     * Called to close handle.
     */
    override fun onClose(flags: Int) {
        // The handle is zeroed after destruction so readers of the volatile field never see a
        // released native handle.
        destroyNativeImageHandleInternal(this.handle)
        this.handle = 0
    }
}
