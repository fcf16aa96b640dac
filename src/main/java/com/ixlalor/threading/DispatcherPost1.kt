package com.ixlalor.threading

/**
 * Delegate for Dispatcher.post() which runs a Runnable.
 */
internal class DispatcherPost1(

    private val callback: Runnable

) : () -> Unit
{
    // Runs the Runnable, and any exception it throws propagates to the invoker.
    override fun invoke() = this.callback.run()
}
