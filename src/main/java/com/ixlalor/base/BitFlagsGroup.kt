package com.ixlalor.base

/**
 * Group of bit flags; each call takes the next unused bit of the group.
 * @param name Name of group.
 */
class BitFlagsGroup(val name: String) {

    /**
     * Initialize new [BitFlagsGroup] instance named by given type.
     * @param type Type which owns the group.
     */
    constructor(type: Class<*>) : this(type.name)


    // Private fields.
    private var nextBitIndex = 0


    /**
     * Get next unused flag as [Int].
     * @return Flag with single bit set.
     * @throws RuntimeException No more bit for [Int].
     */
    fun nextIntFlag(): Int = synchronized(this) {
        // Int and Long flags share one counter, so mixing them in a group spends bits of both;
        // after 32 bits this fails while nextLongFlag() still works up to 64.
        if (this.nextBitIndex >= Int.SIZE_BITS)
            throw RuntimeException("No more Int flag in group '${this.name}'")
        // Post-increment: the third call returns 1 shl 2 = 4, and the 32nd returns the sign bit,
        // Int.MIN_VALUE.
        1 shl this.nextBitIndex++
    }


    /**
     * Get next unused flag as [Long].
     * @return Flag with single bit set.
     * @throws RuntimeException No more bit for [Long].
     */
    fun nextLongFlag(): Long = synchronized(this) {
        if (this.nextBitIndex >= Long.SIZE_BITS)
            throw RuntimeException("No more Long flag in group '${this.name}'")
        1L shl this.nextBitIndex++
    }
}
