/*
 * Holds a three-argument callback with its values for a later call that takes no parameters.
 */
package com.ixlalor.threading

/**
 * Delegate for Dispatcher.invoke() with 3 arguments
 */
internal class DispatcherInvoke14(

    private val callback: (Any?, Any?, Any?) -> Unit,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?

) : () -> Unit
{
    // Arguments go in stored order, and each call runs the callback again.
    override fun invoke() = this.callback(this.arg1, this.arg2, this.arg3)
}
