/*
 * Android service base, bound to the dispatcher that is current when it is constructed, and
 * exposing a logging tag.
 */
package com.ixlalor.base

import android.app.Service
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherObject

/**
 * Basic service.
 */
abstract class BaseService : Service(), DispatcherObject {

    /**
     * Tag for logging.
     */
    @ThreadSafe
    protected val TAG: String = javaClass.simpleName

    /**
     * Get [Dispatcher]
     */
    override val dispatcher: Dispatcher = Dispatcher.current

    /**
     * True only when called on that dispatcher's thread.
     */
    override fun isDependencyThread(): Boolean {
        return dispatcher.isCurrentThread
    }
}
