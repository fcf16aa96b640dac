package com.ixlalor.util

import java.util.ArrayDeque
import kotlin.collections.AbstractCollection

/**
 * Circular queue with specific capacity.
 */
class CircularQueue<T>(

    /**
     * Capacity.
     */
    val capacity: Int
):AbstractCollection<T>() {


    // Private member.
    private val queue = ArrayDeque<T>(capacity)


    /**
     * Add element.
     */
    fun add(element: T) {
        // Drops the oldest elements first so size never exceeds capacity, e.g. capacity 3 holding
        // a,b,c plus d leaves b,c,d.
        while (this.queue.size >= this.capacity)
            this.queue.removeFirst()
        this.queue.addLast(element)
    }


    /**
     * Remove all elements.
     */
    fun clear() {
        this.queue.clear()
    }


    /**
     * Get iterator.
     */
    override fun iterator(): Iterator<T> = this.queue.iterator()


    /**
     * Get size.
     */
    override val size: Int get() = this.queue.size
}
