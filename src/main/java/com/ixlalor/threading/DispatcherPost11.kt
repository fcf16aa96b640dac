/*
 * Binds a two-argument callback to fixed values, so it can run without parameters.
 */
package com.ixlalor.threading

/**
 * Delegate for Dispatcher.post() with 2 arguments
 */
internal class DispatcherPost11(

    private val callback: (Any?, Any?) -> Unit,
    private val arg1: Any?,
    private val arg2: Any?

) : () -> Unit
{
    // Arguments go in stored order, and each call runs the callback again.
    override fun invoke() = this.callback(this.arg1, this.arg2)
}
