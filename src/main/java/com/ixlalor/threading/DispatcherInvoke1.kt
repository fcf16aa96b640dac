package com.ixlalor.threading

/**
 * Delegate for Dispatcher.invoke() which runs a Runnable.
 */
internal class DispatcherInvoke1(

    private val callback: Runnable

) : () -> Unit
{
    // Any exception thrown by the Runnable propagates to whoever invokes this delegate.
    override fun invoke() = this.callback.run()
}
