package com.ixlalor.threading

/**
 * Delegate for Dispatcher.invoke() with 1 argument
 */
internal class DispatcherInvoke5(

    private val callback: (Any?) -> Unit,
    private val arg1: Any?

) : () -> Unit
{
    // The callback receives the argument captured at construction, which may be null.
    override fun invoke() = this.callback(this.arg1)
}
