package com.ixlalor.threading

/**
 * Delegate for Dispatcher.invoke() with 1 argument
 */
internal class DispatcherInvoke3(

    private val callback: (Any?) -> Unit,
    private val arg1: Any?

) : () -> Unit
{
    // The argument is captured at construction, so the value seen is the one passed then.
    override fun invoke() = this.callback(this.arg1)
}
