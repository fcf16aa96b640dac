package com.ixlalor.threading

import com.ixlalor.base.BasicThreadDependentObject

import java.util.concurrent.Executor

/**
 * Executor based on [Dispatcher].
 * @param dispatcher [Dispatcher].
 * @param priority [DispatcherPriority] to post tasks.
 */
class DispatcherExexutor(override val dispatcher: Dispatcher, val priority: DispatcherPriority = DispatcherPriority.DEFAULT) : BasicThreadDependentObject(), Executor, DispatcherObject
{
    // Implementations.
    override fun execute(command: Runnable?)
    {
        // A null command is ignored silently instead of failing, so execute(null) does nothing.
        command?.let { 
            // The task is queued on the dispatcher at the configured priority, so it runs on the
            // dispatcher's thread, not the caller's.
            dispatcher.post(priority, command)
        }
    }
}
