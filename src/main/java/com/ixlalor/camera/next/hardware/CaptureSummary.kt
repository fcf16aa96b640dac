/*
 * Stores capture details in one array slot per Key. Each Key takes a process-wide index from a
 * shared counter when it is constructed. A Builder fills slots under its own lock, and build()
 * hands a copy of the array to a read-only summary. Reads look a key up by its index and return
 * the default when the slot is out of range or null.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.ThreadSafe

/**
 * Summary of capturing.
 */
class CaptureSummary private constructor(val camera: Camera, private val items: Array<Any?>)  : Cloneable {
    
    /**
     * Builder of capture summary.
     */
    class Builder(val camera: Camera) {
    
        // Private fields.
        @Volatile
        private var items: Array<Any?> = arrayOfNulls(nextKeyIndex)
        
        
        // Build summary.
        @ThreadSafe
        fun build() = synchronized(this) { CaptureSummary(this.camera, this.items.clone()) }
        
        
        /**
         * Clear all summary information.
         */
        @ThreadSafe
        fun clear() = synchronized(this) { this.items.fill(null) }
        
        
        /**
         * Get item.
         */
        @Suppress("UNCHECKED_CAST")
        @ThreadSafe
        operator fun <T> get(key: Key<T>, defaultValue: T? = null): T? {
            // Reads the volatile field once, so the bounds check and the lookup use the same array
            // even if set() swaps in a larger one, since get() takes no lock.
            val items = this.items
            // A Key created after this array was sized has an index past its end and counts as
            // unset.
            if (key.index >= items.size) {
                return defaultValue
            }
            val item = items[key.index] ?: return defaultValue
            return item as? T
        }
        
        
        /**
         * Set item.
         */
        @ThreadSafe
        operator fun <T> set(key: Key<T>, value: T) = synchronized(this) {
            var items = this.items
            if (items.size <= key.index) {
                // Grows to index + 5 so that a few more new keys fit without another copy; for
                // example, index 12 with size 10 gives size 17.
                items = Array<Any?>(key.index + 5) { null }
                System.arraycopy(this.items, 0, items, 0, this.items.size)
                this.items = items
            }
            items[key.index] = value
        }
    }
    
    
    /**
     * Key of capture summary item.
     */
    class Key<T>(val name: String) {
        // Public properties.
        val index: Int
        
        
        // Constructor.
        init {
            // Locking the companion stops concurrent Key creation from handing out the same index;
            // the first key gets 1, so slot 0 is never used.
            this.index = synchronized(CaptureSummary.Companion) {
                nextKeyIndex++
            }
        }
    }
    
    
    // Private static fields.
    companion object {
        @Volatile
        private var nextKeyIndex = 1
    }
    
    
    // Public methods.
    @ThreadSafe
    public override fun clone() = super.clone() as CaptureSummary
    
    
    /**
     * Get item.
     */
    @Suppress("UNCHECKED_CAST")
    @ThreadSafe
    operator fun <T> get(key: Key<T>, defaultValue: T? = null): T? {
        val items = this.items
        if (key.index >= items.size) {
            return defaultValue
        }
        val item = items[key.index] ?: return defaultValue
        return item as? T
    }
}
