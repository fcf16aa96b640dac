/*
 * Builds PropertyKey instances from reified owner and value types, so callers name the types as
 * generic arguments instead of passing Class objects; the four factories differ only in what they
 * pass after the owner class.
 */
package com.ixlalor.base

inline fun <reified TOwner : PropertySource, reified TValue : Any> defineNullableProperty(
        name: String,
        defaultValue: TValue? = null): PropertyKey<TValue> {
    return PropertyKey(name, TValue::class.java, TOwner::class.java, 1, defaultValue)
}


/**
 * Unlike the other three, uses the constructor without an integer argument and requires a non-null
 * default.
 */
inline fun <reified TOwner : PropertySource, reified TValue : Any> defineProperty(name: String, defaultValue: TValue):
        PropertyKey<TValue> = PropertyKey(name, TValue::class.java, TOwner::class.java, defaultValue)


inline fun <reified TOwner : PropertySource, reified TValue : Any> defineWritableNullableProperty(
        name: String,
        defaultValue: TValue? = null): PropertyKey<TValue> {
    return PropertyKey(name, TValue::class.java, TOwner::class.java, 0, defaultValue)
}


inline fun <reified TOwner : PropertySource, reified TValue : Any> defineWritableProperty(
        name: String,
        defaultValue: TValue): PropertyKey<TValue> {
    return PropertyKey(name, TValue::class.java, TOwner::class.java, 2, defaultValue)
}
