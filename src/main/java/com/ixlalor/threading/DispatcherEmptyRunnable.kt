package com.ixlalor.threading

/**
 * Empty Runnable instance for framework internal use.
 */
internal object DispatcherEmptyRunnable : Runnable
{
    // Shared singleton, so every use refers to the same instance and no allocation is needed.
    override fun run()
    {
        // empty run() implementation
    }
}
