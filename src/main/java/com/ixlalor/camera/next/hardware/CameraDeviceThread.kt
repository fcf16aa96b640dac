package com.ixlalor.camera.next.hardware

import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log

/**
 * The single thread on which camera devices are opened, prepared, captured with and closed.
 */
object CameraDeviceThread {
    // Constants.
    private const val TAG = "CameraDeviceThread"

    // Fields.
    @Volatile
    private var thread: HandlerThread? = null

    /**
     * Get the camera device thread, starting it first if it has not been started yet.
     * @return Camera device thread.
     */
    fun current(): HandlerThread {
        // The volatile read lets callers skip the lock once the thread exists.
        return this.thread ?: start()
    }

    /**
     * Start the camera device thread if it has not been started yet.
     * @return Camera device thread.
     */
    fun start(): HandlerThread {
        // The field is checked again under the lock, so two racing callers get the same thread and
        // only one is started.
        synchronized(this) {
            this.thread?.let {
                return it
            }
            Log.v(TAG, "start() - Start camera device thread")
            val thread = HandlerThread.createAndStart("Camera device thread")
            // The thread is published only after it has started, so current() never returns an
            // unstarted thread.
            this.thread = thread
            return thread
        }
    }
}
