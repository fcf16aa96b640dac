package com.ixlalor.base

/**
 * Close handle and return [Handle.INVALID].
 */
fun Handle?.close(flags: Int = 0): Handle {
    // Returns INVALID so callers can write h = h.close() to drop the reference.
    Handle.close(this, flags)
    return Handle.INVALID
}

// Close handle and return null.
fun <T: Handle?> T.closeToNull(flags: Int = 0): T? {
    // Always returns null, whatever the handle was.
    Handle.close(this, flags)
    return null
}

fun Handle?.isInvalid(): Boolean {
    return !Handle.isValid(this)
}

fun Handle?.isValid(): Boolean {
    return Handle.isValid(this)
}

/**
 * Check whether a handle which may be null is invalid (null or closed).
 */
val Handle?.isInvalid: Boolean
    @JvmName("isInvalidHandle")
    get() = !Handle.isValid(this)

/**
 * Check whether a handle which may be null is valid (not null and not closed).
 */
val Handle?.isValid: Boolean
    @JvmName("isValidHandle")
    get() = Handle.isValid(this)
