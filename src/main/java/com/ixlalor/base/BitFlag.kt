package com.ixlalor.base

/**
 * Bitmask flags.
 */
interface BitFlag<T : Enum<T>> {

    /**
     * Get flag value.
     */
    val flag: Int
}
