package com.ixlalor.base

/**
 * Extension method to get [Enum] value with normal generic type.
 * @see Settings.getEnum(String, Class)
 */
inline fun <reified TValue : Enum<TValue>> Settings.getEnum(key: String): TValue? =
        this.getEnum(key, TValue::class.java)


/**
 * Extension method to get [Enum] value with normal generic type.
 * @see Settings.getEnum(String, Class, Enum&lt;E&gt;)
 */
inline fun <reified TValue : Enum<TValue>> Settings.getEnum(key: String, defaultValue: TValue): TValue =
        this.getEnum(key, TValue::class.java, defaultValue)
