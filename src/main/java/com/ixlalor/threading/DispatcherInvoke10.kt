/*
 * Binds a two-argument callback to fixed values, so it can run without parameters.
 */
package com.ixlalor.threading

/**
 * Delegate for Dispatcher.invoke() with 2 arguments
 */
internal class DispatcherInvoke10(

    private val callback: (Any?, Any?) -> Unit,
    private val arg1: Any?,
    private val arg2: Any?

) : () -> Unit
{
    // Passes arg1 then arg2, and every call reuses the same stored values.
    override fun invoke() = this.callback(this.arg1, this.arg2)
}
