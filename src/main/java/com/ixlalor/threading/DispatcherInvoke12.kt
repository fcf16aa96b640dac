/*
 * Holds a three-argument callback with its values for a later call that takes no parameters.
 */
package com.ixlalor.threading

/**
 * Delegate for Dispatcher.invoke() with 3 arguments
 */
internal class DispatcherInvoke12(

    private val callback: (Any?, Any?, Any?) -> Unit,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?

) : () -> Unit
{
    // Arguments go in stored order, and exceptions from the callback reach the caller.
    override fun invoke() = this.callback(this.arg1, this.arg2, this.arg3)
}
