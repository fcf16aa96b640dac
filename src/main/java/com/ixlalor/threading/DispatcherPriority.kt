package com.ixlalor.threading

/**
 * Priority of operations in [Dispatcher], from the highest to the lowest.
 * Operations above [DEFAULT] are dispatched at front of message queue, operations below [DEFAULT] are dispatched
 * when message queue is idle.
 */
enum class DispatcherPriority {
    /**
     * Highest priority, dispatched before any other operations.
     */
    SEND,
    /**
     * Default priority, dispatched in the order of message queue.
     */
    DEFAULT,
    /**
     * Priority for rendering.
     */
    RENDER,
    /**
     * Priority for layout.
     */
    LAYOUT,
    /**
     * Priority for input handling.
     */
    INPUT,
    /**
     * Priority for background operations.
     */
    BACKGROUND,
    /**
     * Lowest priority, dispatched after all other operations.
     */
    IDLE;

    /**
     * Index of priority, smaller for higher priority.
     */
    val index: Int
        get() = this.ordinal
}
