package com.ixlalor.cache

import com.ixlalor.base.HandlerThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Abstract implementation of persistent bundle.
 */
abstract class AbstractPersistentBundle : PersistentBundle {


    // Companion object.
    companion object {

        /**
         * Thread for serializing.
         */
        private val serializingThread by lazy { HandlerThread.createAndStart("Persistent bundle thread") }

    }


    // Private fields.
    private val serializingOperation by lazy { UniqueDispatcherOperation(serializingThread.dispatcher, this::onSerialize) }


    // Called to serialize bundle.
    @ThreadSafe
    protected abstract fun onSerialize()


    /**
     * Request serializing bundle.
     * @param delayMillis Delay in millisecond.
     */
    @ThreadSafe
    protected open fun requestSerializing(delayMillis: Long = 0) {
        // Scheduling goes through a UniqueDispatcherOperation on a shared thread, so all bundles
        // serialize on one thread with onSerialize() called on it.
        this.serializingOperation.schedule(delayMillis)
    }


}
