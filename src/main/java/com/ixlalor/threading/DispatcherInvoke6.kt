package com.ixlalor.threading

/**
 * Delegate for Dispatcher.invoke() with 1 argument
 */
internal class DispatcherInvoke6(

    private val callback: (Any?) -> Unit,
    private val arg1: Any?

) : () -> Unit
{
    // The captured argument is forwarded as is, and exceptions propagate to the caller.
    override fun invoke() = this.callback(this.arg1)
}
