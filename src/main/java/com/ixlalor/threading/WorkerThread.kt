package com.ixlalor.threading

import com.ixlalor.base.HandlerThread

/**
 * Thread with [Dispatcher] to run operations in background.
 * Sub-class calls [registerInstance] at the end of its initialization to start the thread.
 * @param name Thread name.
 */
open class WorkerThread(name: String = "WorkerThread") : HandlerThread(name) {

    // Companion object.
    companion object {
        // Registered instances.
        private val instances = ArrayList<WorkerThread>()
    }


    /**
     * Register and start given worker thread.
     * @param thread Worker thread to start.
     */
    protected fun registerInstance(thread: WorkerThread) {
        // The list is shared, so it is locked. A repeated registration returns early, because
        // calling start() twice on a thread throws.
        synchronized(instances) {
            if (instances.contains(thread))
                return
            instances.add(thread)
        }
        // Started outside the lock, so the lock is not held while the thread starts.
        thread.start()
    }
}
