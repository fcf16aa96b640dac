package com.ixlalor.base

import java.util.concurrent.atomic.AtomicInteger

/**
 * Key of an event raised by an [EventSource].
 * @param name Event name.
 * @param argsType Type of event data.
 * @param ownerType Type of owner.
 */
class EventKey<TArgs : EventArgs>(val name: String, val argsType: Class<TArgs>, val ownerType: Class<*>) {

    // Companion object.
    companion object {
        // Next ID of key.
        private val nextId = AtomicInteger(1)
    }


    /**
     * Unique ID of key.
     */
    val id: Int = nextId.getAndIncrement()


    // Get string representation.
    override fun toString(): String = "${this.ownerType.simpleName}.${this.name}"
}
