/*
 * Helpers that run a lambda while swallowing every Throwable, and build empty primitive arrays.
 */
package com.ixlalor.base

/**
 * Null means either a caught Throwable or a null result.
 */
fun <R>runOrNull(action: () -> R): R? = try {
    action()
} catch (_: Throwable) {
    null
}

fun <R>runWithoutException(action: () -> R) {
    try {
        action()
    } catch (_: Throwable) { }
}

fun emptyBooleanArray() = BooleanArray(0)

fun emptyByteArray() = ByteArray(0)

fun emptyCharArray() = CharArray(0)

fun emptyDoubleArray() = DoubleArray(0)

fun emptyFloatArray() = FloatArray(0)

fun emptyIntArray() = IntArray(0)

fun emptyLongArray() = LongArray(0)
