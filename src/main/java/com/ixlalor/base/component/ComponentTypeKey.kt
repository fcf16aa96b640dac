package com.ixlalor.base.component

/**
 * Key to specify type of Component.
 */
class ComponentTypeKey<T : Component> {


    // Private static members.
    companion object {
        private val lock = Any()
        @Volatile
        private var nextOrdinal = 1
    }


    // Public members.
    @JvmField
    val ordinal: Int
    @JvmField
    val type: Class<T>


    // Constructor.
    constructor(type: Class<T>) {
        // Ordinals start at 1 and are unique across all keys because the counter is only
        // incremented under the lock.
        this.ordinal = synchronized(lock) { nextOrdinal++ }
        this.type = type
    }
}
