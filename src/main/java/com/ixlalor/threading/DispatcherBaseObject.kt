package com.ixlalor.threading

import com.ixlalor.base.BasicBaseObject

/**
 * Base [DispatcherObject].
 */
abstract class DispatcherBaseObject : BasicBaseObject, DispatcherObject
{
    /**
     * Initialize a new DispatcherObject.
     */
    protected constructor()
    {}


    /**
     * Initialize a new DispatcherObject.
     * @param tag String for identifying entity in logs.
     */
    protected constructor(tag:String):super(tag)
    {}


    // Public properties, dispatcher is the one of the constructing thread.
    final override val dispatcher:Dispatcher = Dispatcher.current
}
