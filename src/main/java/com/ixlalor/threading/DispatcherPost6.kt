package com.ixlalor.threading

/**
 * Delegate for Dispatcher.post() with 1 argument
 */
internal class DispatcherPost6(

    private val callback: (Any?) -> Unit,
    private val arg1: Any?

) : () -> Unit
{
    // The captured argument is forwarded unchanged, even when it is null.
    override fun invoke() = this.callback(this.arg1)
}
