package com.ixlalor.threading

/**
 * Delegate for Dispatcher.post() which runs a Runnable.
 */
internal class DispatcherPost2(

    private val callback: Runnable

) : () -> Unit
{
    // Runs the captured Runnable, and exceptions propagate to whoever invokes this delegate.
    override fun invoke() = this.callback.run()
}
