package com.ixlalor.threading

/**
 * Delegate for Dispatcher.post() with 1 argument
 */
internal class DispatcherPost7(

    private val callback: (Any?) -> Unit,
    private val arg1: Any?

) : () -> Unit
{
    // The callback gets the construction-time argument, and exceptions propagate to the caller.
    override fun invoke() = this.callback(this.arg1)
}
