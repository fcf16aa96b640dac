package com.ixlalor.performance.starter.task;

/**
 * Start-up task which a dispatcher (such as {@link com.ixlalor.performance.starter.DelayInitDispatcher}) runs through
 * {@link DispatchRunnable}.
 */
public abstract class Task implements Runnable {

    /**
     * Get name of task, for logs.
     * @return Name of task.
     */
    public String getName() {
        String name = this.getClass().getSimpleName();
        // getSimpleName is empty for anonymous classes, so the full binary name is used for them
        // instead.
        return (name.isEmpty() ? this.getClass().getName() : name);
    }
}
