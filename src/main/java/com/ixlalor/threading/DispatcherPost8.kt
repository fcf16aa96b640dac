package com.ixlalor.threading

/**
 * Delegate for Dispatcher.post() with 1 argument
 */
internal class DispatcherPost8(

    private val callback: (Any?) -> Unit,
    private val arg1: Any?

) : () -> Unit
{
    // The captured argument is passed as is and may be null.
    override fun invoke() = this.callback(this.arg1)
}
