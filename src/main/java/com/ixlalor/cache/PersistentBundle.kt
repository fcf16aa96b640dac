package com.ixlalor.cache

import com.ixlalor.base.ThreadSafe

import org.json.JSONException

/**
 * Interface to store simple values persistently.
 */
interface PersistentBundle {
	
	/**
	 * Clear all entries.
	 */
	@ThreadSafe
	fun clear()
	
	
	/**
	 * Check whether given key is contained or not.
	 */
	@ThreadSafe
	fun contains(key: String): Boolean
	
	
	/**
	 * Get Boolean value.
	 */
	@ThreadSafe
	fun getBoolean(key: String): Boolean?
	
	
	/**
	 * Get Boolean array.
	 */
	@ThreadSafe
	@Throws(JSONException::class)
	fun getBooleanArray(key: String): BooleanArray?
	
	
	/**
	 * Get byte value.
	 */
	@ThreadSafe
	fun getByte(key: String): Byte?
	
	
	/**
	 * Get ByteArray value.
	 */
	@ThreadSafe
	fun getByteArray(key: String): ByteArray?
	
	
	/**
	 * Get Double value.
	 */
	@ThreadSafe
	fun getDouble(key: String): Double?
	
	
	/**
	 * Get Float value.
	 */
	@ThreadSafe
	fun getFloat(key: String): Float?
	
	
	/**
	 * Get DoubleArray value.
	 */
	@ThreadSafe
	@Throws(JSONException::class)
	fun getDoubleArray(key: String): DoubleArray?
	
	
	/**
	 * Get FloatArray value.
	 */
	@ThreadSafe
	@Throws(JSONException::class)
	fun getFloatArray(key: String): FloatArray?
	
	
	/**
	 * Get Int value.
	 */
	@ThreadSafe
	fun getInt(key: String): Int?
	
	
	/**
	 * Get IntArray value.
	 */
	@ThreadSafe
	fun getIntArray(key: String): IntArray?
	
	
	/**
	 * Get Long value.
	 */
	@ThreadSafe
	fun getLong(key: String): Long?
	
	
	/**
	 * Get LongArray value.
	 */
	@ThreadSafe
	@Throws(JSONException::class)
	fun getLongArray(key: String): LongArray?
	
	
	/**
	 * Get string value.
	 */
	@ThreadSafe
	fun getString(key: String): String?
	
	
	/**
	 * Get StringArray value.
	 */
	@ThreadSafe
	fun getStringArray(key: String): Array<String>?
	
	
	/**
	 * Set Boolean value.
	 */
	@ThreadSafe
	operator fun set(key: String, value: Boolean)
	
	
	/**
	 * Set BooleanArray value.
	 */
	@ThreadSafe
	@Throws(JSONException::class)
	operator fun set(key: String, value: BooleanArray)
	
	
	/**
	 * Set byte value.
	 */
	@ThreadSafe
	operator fun set(key: String, value: Byte)
	
	
	/**
	 * Set ByteArray value.
	 */
	@ThreadSafe
	operator fun set(key: String, value: ByteArray)
	
	
	/**
	 * Set Double value.
	 */
	@ThreadSafe
	operator fun set(key: String, value: Double)
	
	
	/**
	 * Set Float value.
	 */
	@ThreadSafe
	operator fun set(key: String, value: Float)
	
	
	/**
	 * Set DoubleArray value.
	 */
	@ThreadSafe
	@Throws(JSONException::class)
	operator fun set(key: String, value: DoubleArray)
	
	
	/**
	 * Set FloatArray value.
	 */
	@ThreadSafe
	@Throws(JSONException::class)
	operator fun set(key: String, value: FloatArray)
	
	
	/**
	 * Set Int value.
	 */
	@ThreadSafe
	operator fun set(key: String, value: Int)
	
	
	/**
	 * Set IntArray value.
	 */
	@ThreadSafe
	operator fun set(key: String, value: IntArray)
	
	
	/**
	 * Set Long value.
	 */
	@ThreadSafe
	operator fun set(key: String, value: Long)
	
	
	/**
	 * Set LongArray value.
	 */
	@ThreadSafe
	@Throws(JSONException::class)
	operator fun set(key: String, value: LongArray)
	
	
	/**
	 * Set string value.
	 */
	@ThreadSafe
	operator fun set(key: String, value: String)
	
	
	/**
	 * Set StringArray value.
	 */
	@ThreadSafe
	@Throws(JSONException::class)
	operator fun set(key: String, value: Array<String>)
}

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
