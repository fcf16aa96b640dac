/*
 * Implements PersistentBundle as a bundle that stores nothing: every setter and clear discard
 * their input, contains always returns false, and every getter returns null. Each call returns at
 * once without touching shared state.
 */
package com.ixlalor.cache

import com.ixlalor.base.ThreadSafe

/**
 * Empty implementation of persistent bundle.
 */
class EmptyPersistentBundle : PersistentBundle {


    /**
     * There is nothing to remove, so clear has no effect.
     */
    @ThreadSafe
    override fun clear() {
    }


    @ThreadSafe
    override fun contains(key: String): Boolean {
        // Always false, even for a key that was just passed to a set call, because no set call
        // keeps its value.
        return false
    }


    @ThreadSafe
    override fun getBoolean(key: String): Boolean? {
        // null is the same result a real bundle could give for a missing key, so callers cannot
        // tell this bundle from an empty one.
        return null
    }


    @ThreadSafe
    override fun getBooleanArray(key: String): BooleanArray? {
        return null
    }


    @ThreadSafe
    override fun getByte(key: String): Byte? {
        return null
    }


    @ThreadSafe
    override fun getByteArray(key: String): ByteArray? {
        return null
    }


    @ThreadSafe
    override fun getDouble(key: String): Double? {
        return null
    }


    @ThreadSafe
    override fun getDoubleArray(key: String): DoubleArray? {
        return null
    }


    @ThreadSafe
    override fun getFloat(key: String): Float? {
        return null
    }


    @ThreadSafe
    override fun getFloatArray(key: String): FloatArray? {
        return null
    }


    @ThreadSafe
    override fun getInt(key: String): Int? {
        return null
    }


    @ThreadSafe
    override fun getIntArray(key: String): IntArray? {
        return null
    }


    @ThreadSafe
    override fun getLong(key: String): Long? {
        return null
    }


    @ThreadSafe
    override fun getLongArray(key: String): LongArray? {
        return null
    }


    @ThreadSafe
    override fun getString(key: String): String? {
        return null
    }


    @ThreadSafe
    override fun getStringArray(key: String): Array<String>? {
        return null
    }


    /**
     * The key and value are dropped, so a later getBoolean on the same key still returns null.
     */
    @ThreadSafe
    override fun set(key: String, value: Boolean) {
    }


    @ThreadSafe
    override fun set(key: String, value: Byte) {
    }


    @ThreadSafe
    override fun set(key: String, value: Double) {
    }


    @ThreadSafe
    override fun set(key: String, value: Float) {
    }


    @ThreadSafe
    override fun set(key: String, value: Int) {
    }


    @ThreadSafe
    override fun set(key: String, value: Long) {
    }


    @ThreadSafe
    override fun set(key: String, value: String) {
    }


    /**
     * The array is neither kept nor read, so changing it afterwards has no effect here.
     */
    @ThreadSafe
    override fun set(key: String, value: BooleanArray) {
    }


    @ThreadSafe
    override fun set(key: String, value: ByteArray) {
    }


    @ThreadSafe
    override fun set(key: String, value: DoubleArray) {
    }


    @ThreadSafe
    override fun set(key: String, value: FloatArray) {
    }


    @ThreadSafe
    override fun set(key: String, value: IntArray) {
    }


    @ThreadSafe
    override fun set(key: String, value: LongArray) {
    }


    @ThreadSafe
    override fun set(key: String, value: Array<String>) {
    }


}
