package com.ixlalor.threading

/**
 * Delegate for Dispatcher.invoke() with 1 argument
 */
internal class DispatcherInvoke4(

    private val callback: (Any?) -> Unit,
    private val arg1: Any?

) : () -> Unit
{
    // The argument is captured at construction and passed unchanged, even when null.
    override fun invoke() = this.callback(this.arg1)
}
