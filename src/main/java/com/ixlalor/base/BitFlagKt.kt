package com.ixlalor.base

/**
 * Get bit flag.
 */
infix fun Int.and(flag: BitFlag<*>) = this and flag.flag

/**
 * Get bit flag.
 */
infix fun <T : Enum<T>> BitFlag<T>.and(flag: BitFlag<T>) = this.flag and flag.flag

/**
 * Get bit flag.
 */
infix fun BitFlag<*>.and(flags: Int) = this.flag and flags

/**
 * Check whether flag contains another flag or not.
 */
operator fun Int.contains(flag: BitFlag<*>) = (this and flag.flag) != 0

/**
 * Get inverted flag value.
 */
fun BitFlag<*>.inv() = flag.inv()

/**
 * Get bit flag.
 */
infix fun Int.or(flag: BitFlag<*>) = this or flag.flag

/**
 * Get bit flag.
 */
infix fun <T : Enum<T>> BitFlag<T>.or(flag: BitFlag<T>) = this.flag or flag.flag

/**
 * Get bit flag.
 */
infix fun BitFlag<*>.or(flags: Int) = this.flag or flags
