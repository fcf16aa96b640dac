/*
 * Holds a two-argument callback with its values for a later call that takes no parameters.
 */
package com.ixlalor.threading

/**
 * Delegate for Dispatcher.invoke() with 2 arguments
 */
internal class DispatcherInvoke8(

    private val callback: (Any?, Any?) -> Unit,
    private val arg1: Any?,
    private val arg2: Any?

) : () -> Unit
{
    // Arguments go in stored order, and each call runs the callback again.
    override fun invoke() = this.callback(this.arg1, this.arg2)
}
