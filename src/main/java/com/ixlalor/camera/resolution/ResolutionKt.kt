@file:JvmName("ResolutionKt")

package com.ixlalor.camera.resolution

/**
 * Check is given Resolution instance represent a valid resolution or not.
 *
 * @return True if is a valid resolution, false otherwise.
 */
val Resolution?.isValid
    get() = (this != null && this.isValid)

/**
 * Check is given Resolution instance represent an invalid resolution.
 *
 * @return True if is an invalid resolution, false otherwise.
 */
val Resolution?.isInvalid
    get() = (this == null || !this.isValid)
