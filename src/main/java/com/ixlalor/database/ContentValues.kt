package com.ixlalor.database

import android.content.ContentValues

// Extension function for get Boolean type value from ContentValues.
fun ContentValues?.getAsBoolean(key: String?, defaultValue: Boolean = false) : Boolean {
    // A null receiver or a missing or unconvertible value gives the default, so callers cannot
    // tell absence from a stored default.
    if (this == null)
        return defaultValue
    return getAsBoolean(key) ?: defaultValue
}

// Extension function for get Double type value from ContentValues.
fun ContentValues?.getAsDouble(key: String?, defaultValue: Double = 0.0) : Double {
    if (this == null)
        return defaultValue
    return getAsDouble(key) ?: defaultValue
}

// Extension function for get Integer type value from ContentValues.
fun ContentValues?.getAsInteger(key: String?, defaultValue: Int = 0) : Int {
    // ContentValues conversion of a stored Long to Int may narrow it without overflow checks.
    if (this == null)
        return defaultValue
    return getAsInteger(key) ?: defaultValue
}

// Extension function for get Long type value from ContentValues.
fun ContentValues?.getAsLong(key: String?, defaultValue: Long = 0L) : Long {
    if (this == null)
        return defaultValue
    return getAsLong(key) ?: defaultValue
}
