package com.ixlalor.threading

import com.ixlalor.base.ThreadDependentObject
import com.ixlalor.base.ThreadSafe

/**
 * Object that contain [Dispatcher] instance.
 */
interface DispatcherObject : ThreadDependentObject
{
    /**
     * Get dispatcher associated with this object.
     */
    @ThreadSafe
    val dispatcher: Dispatcher
}
