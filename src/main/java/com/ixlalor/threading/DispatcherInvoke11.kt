/*
 * Binds a three-argument callback to fixed values, so it can run without parameters.
 */
package com.ixlalor.threading

/**
 * Delegate for Dispatcher.invoke() with 3 arguments
 */
internal class DispatcherInvoke11(

    private val callback: (Any?, Any?, Any?) -> Unit,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?

) : () -> Unit
{
    // Passes arg1, arg2, arg3 in that order, and repeated calls reuse them unchanged.
    override fun invoke() = this.callback(this.arg1, this.arg2, this.arg3)
}
