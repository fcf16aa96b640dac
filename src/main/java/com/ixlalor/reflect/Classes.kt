/*
 * Looks up a declared method by reflection and returns null instead of throwing when the lookup
 * fails.
 */
package com.ixlalor.reflect

fun Class<*>.getDeclaredMethodOrNull(name: String, vararg paramTypes: Class<*>) = try {
    getDeclaredMethod(name, *paramTypes)
} catch (e: Throwable) {
    null
}
