package com.ixlalor.cache

import com.ixlalor.base.ThreadSafe

/**
 * Each overload falls back to the default only when no value is stored for the key, so a stored
 * zero, false or empty string is returned as is.
 */
@ThreadSafe
fun PersistentBundle.getBoolean(key: String, defaultValue: Boolean) =
        getBoolean(key) ?: defaultValue


@ThreadSafe
fun PersistentBundle.getByte(key: String, defaultValue: Byte) =
        getByte(key) ?: defaultValue


@ThreadSafe
fun PersistentBundle.getDouble(key: String, defaultValue: Double) =
        getDouble(key) ?: defaultValue


@ThreadSafe
fun PersistentBundle.getFloat(key: String, defaultValue: Float) =
        getFloat(key) ?: defaultValue


@ThreadSafe
fun PersistentBundle.getInt(key: String, defaultValue: Int) =
        getInt(key) ?: defaultValue


@ThreadSafe
fun PersistentBundle.getLong(key: String, defaultValue: Long) =
        getLong(key) ?: defaultValue


@ThreadSafe
fun PersistentBundle.getString(key: String, defaultValue: String): String =
        getString(key) ?: defaultValue
