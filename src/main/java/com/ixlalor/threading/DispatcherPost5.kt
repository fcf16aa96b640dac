package com.ixlalor.threading

/**
 * Delegate for Dispatcher.post() with 1 argument
 */
internal class DispatcherPost5(

    private val callback: (Any?) -> Unit,
    private val arg1: Any?

) : () -> Unit
{
    // The argument is captured at construction, so later changes to the variable are not seen.
    override fun invoke() = this.callback(this.arg1)
}
