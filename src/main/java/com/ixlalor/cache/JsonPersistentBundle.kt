/*
 * Keeps a key-value store in memory as one JSONObject and mirrors it to a UTF-8 JSON file. The
 * constructor loads the file once. Each setter updates the object and then calls
 * requestSerializing while still holding the lock. onSerialize later writes the whole object back
 * to the file. Getters turn the stored JSON values back into typed results, and they return null
 * when the key is missing or the stored type cannot be converted.
 */
package com.ixlalor.cache

import android.util.Base64

import com.ixlalor.base.ThreadSafe

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation of [PersistentBundle] based on JSON format.
 */
open class JsonPersistentBundle : AbstractPersistentBundle {
	// Private fields
	private val file: File
	/**
	 * Holds every entry. It is read and changed only inside synchronized(lock), so getters and
	 * setters on different threads never see it half updated.
	 */
	private val jsonObject: JSONObject
	/**
	 * Private monitor for jsonObject, so code outside this class cannot hold the lock.
	 */
	private val lock: Any = Any()
	
	
	/**
	 * Initialize new JsonPersistentBundle instance.
	 * @param file Target file.
	 */
	constructor(file: File) {
		this.file = file
		// A missing or zero-length file starts an empty bundle. Otherwise the whole file is parsed
		// at once, and malformed content makes the constructor throw JSONException.
		this.jsonObject = if (file.exists() && file.length() > 0L)
			FileInputStream(file).use { stream ->
				InputStreamReader(stream, Charset.forName("UTF8")).use {
					JSONObject(it.readText())
				}
			}
		else
			JSONObject()
	}
	
	
	// Clear bundle.
	@ThreadSafe
	override fun clear() {
		synchronized(this.lock) {
			// Clearing an already empty bundle returns early, so no serialization is requested.
			if (this.jsonObject.length() == 0)
				return
			// Remove through the iterator to avoid concurrent modification
			val iterator = this.jsonObject.keys()
			while (iterator.hasNext()) {
				iterator.next()
				iterator.remove()
			}
			this.requestSerializing()
		}
	}
	
	
	// Check existence.
	@ThreadSafe
	override fun contains(key: String) = synchronized(this.lock) {
		this.jsonObject.has(key)
	}
	
	
	// Get Boolean value.
	@ThreadSafe
	override fun getBoolean(key: String) = synchronized(this.lock) {
		// Numbers count as booleans when they are non-zero: a stored 2 reads as true and 0 as
		// false. Strings and other types give null.
		when (val value = this.jsonObject.opt(key)) {
			is Boolean -> value
			is Int -> value != 0
			is Long -> value != 0L
			else -> null
		}
	}
	
	
	// Get Boolean array.
	@ThreadSafe
	@Throws(JSONException::class)
	override fun getBooleanArray(key: String) = synchronized(this.lock) {
		// A missing key, or a non-array value under it, gives null.
		val array = this.jsonObject.optJSONArray(key) ?: return@synchronized null
		val result = BooleanArray(array.length())
		for (i in 0 until result.size) {
			// One element of an unsupported type makes the whole result null rather than a partly
			// filled array.
			result[i] = when (val value = array.get(i)) {
				is Boolean -> value
				is Int -> value != 0
				is Long -> value != 0L
				else -> return@synchronized null
			}
		}
		result
	}
	
	
	// Get byte value.
	@ThreadSafe
	override fun getByte(key: String) = this.getInt(key)?.toByte()
	
	
	// Get ByteArray value.
	@ThreadSafe
	override fun getByteArray(key: String) = this.getString(key)?.let {
		// Reverses the ByteArray setter, which stores bytes as Base64 text.
		Base64.decode(it, Base64.DEFAULT)
	}
	
	
	// Get Double value.
	@ThreadSafe
	override fun getDouble(key: String) = synchronized(this.lock) {
		// Integral values widen to Double. A string is parsed, so "1.5" gives 1.5 and "abc" gives
		// null.
		when (val value = this.jsonObject.opt(key)) {
			is Double -> value
			is Int -> value.toDouble()
			is Long -> value.toDouble()
			is String -> {
				// Reverses the Double setter, which stores NaN as the string "NaN".
				if (value == "NaN")
					Double.NaN
				else
					value.toDoubleOrNull()
			}
			else -> null
		}
	}
	
	
	// Get Float value.
	@ThreadSafe
	override fun getFloat(key: String) = this.getDouble(key)?.toFloat()
	
	
	// Get DoubleArray value.
	@ThreadSafe
	@Throws(JSONException::class)
	override fun getDoubleArray(key: String) = synchronized(this.lock) {
		val array = this.jsonObject.optJSONArray(key) ?: return@synchronized null
		val result = DoubleArray(array.length())
		for (i in 0 until result.size) {
			result[i] = when {
				// Unlike getDouble, the only string accepted here is "NaN", so an element "1.5"
				// makes the whole result null.
				array.get(i) is Double -> (array.get(i) as Double)
				array.get(i) is Int -> (array.get(i) as Int).toDouble()
				array.get(i) is Long -> (array.get(i) as Long).toDouble()
				array.get(i) == "NaN" -> Double.NaN
				else -> return@synchronized null
			}
		}
		result
	}
	
	
	// Get FloatArray value.
	@ThreadSafe
	@Throws(JSONException::class)
	override fun getFloatArray(key: String) = synchronized(this.lock) {
		val array = this.jsonObject.optJSONArray(key) ?: return@synchronized null
		val result = FloatArray(array.length())
		for (i in 0 until result.size) {
			// Only numeric elements are accepted. An array that holds the string "NaN", as the
			// DoubleArray setter writes it, therefore reads as null here.
			result[i] = when (val value = array.get(i)) {
				is Double -> value.toFloat()
				is Int -> value.toFloat()
				is Long -> value.toFloat()
				else -> return@synchronized null
			}
		}
		result
	}
	
	
	// Get Int value.
	@ThreadSafe
	override fun getInt(key: String) = synchronized(this.lock) {
		// Doubles truncate toward zero, so 2.9 gives 2. Longs keep only their low 32 bits.
		when (val value = this.jsonObject.opt(key)) {
			is Int -> value
			is Double -> value.toInt()
			is Long -> value.toInt()
			else -> null
		}
	}
	
	
	// Get IntArray value.
	@ThreadSafe
	override fun getIntArray(key: String) = synchronized(this.lock) {
		val array = this.jsonObject.optJSONArray(key) ?: return@synchronized null
		val result = IntArray(array.length())
		for (i in 0 until result.size) {
			result[i] = when (val value = array.get(i)) {
				is Int -> value
				is Double -> value.toInt()
				is Long -> value.toInt()
				else -> return@synchronized null
			}
		}
		result
	}
	
	
	// Get Long value.
	@ThreadSafe
	override fun getLong(key: String) = synchronized(this.lock) {
		// Doubles truncate toward zero, so -2.9 gives -2.
		when (val value = this.jsonObject.opt(key)) {
			is Long -> value
			is Double -> value.toLong()
			is Int -> value.toLong()
			else -> null
		}
	}
	
	
	// Get LongArray value.
	@ThreadSafe
	@Throws(JSONException::class)
	override fun getLongArray(key: String) = synchronized(this.lock) {
		val array = this.jsonObject.optJSONArray(key) ?: return@synchronized null
		val result = LongArray(array.length())
		for (i in 0 until result.size) {
			result[i] = when (val value = array.get(i)) {
				is Long -> value
				is Double -> value.toLong()
				is Int -> value.toLong()
				else -> return@synchronized null
			}
		}
		result
	}
	
	
	// Get string value.
	@ThreadSafe
	override fun getString(key: String) = synchronized(this.lock) {
		// Any stored value is turned into text, so an Int 5 reads as "5" and an array reads as its
		// JSON text.
		this.jsonObject.opt(key)?.toString()
	}
	
	
	// Get StringArray value.
	@ThreadSafe
	override fun getStringArray(key: String) = synchronized(this.lock) {
		// Null elements become empty strings, and non-string elements become their toString text.
		this.jsonObject.optJSONArray(key)?.let { array -> 
			Array<String>(array.length()) { i -> 
				(array.opt(i) ?: "").toString()
			}
		}
	}
	
	
	// On serializing.
	@ThreadSafe
	override fun onSerialize() {
		// The JSON text is produced under the lock, and the file is written outside it, so slow
		// disk I/O does not block readers or writers.
		val output = synchronized(this.lock) {
			this.jsonObject.toString()
		}
		// FileOutputStream truncates the file, so each call replaces the whole file with the
		// current snapshot.
		FileOutputStream(this.file).use { stream ->
			OutputStreamWriter(stream, Charset.forName("UTF8")).use { 
				it.write(output)
			}
		}
	}
	
	
	// Set Boolean value.
	@ThreadSafe
	override fun set(key: String, value: Boolean) = synchronized(this.lock) {
		// Every setter requests serialization while holding the lock, so each change is already in
		// jsonObject before the request is made.
		this.jsonObject.put(key, value)
		this.requestSerializing()
	}
	
	
	// Set BooleanArray value.
	@ThreadSafe
	@Throws(JSONException::class)
	override fun set(key: String, value: BooleanArray) = synchronized(this.lock) {
		// Builds a new JSONArray and replaces any previous value under the key.
		this.jsonObject.put(key, JSONArray().also { array ->
			for (v in value)
				array.put(v)
		})
		this.requestSerializing()
	}
	
	
	// Set byte value.
	@ThreadSafe
	override fun set(key: String, value: Byte) {
		// Stored as an Int, so getInt and getLong can read it as well as getByte.
		this.set(key, value.toInt())
	}
	
	
	// Set ByteArray value.
	@ThreadSafe
	override fun set(key: String, value: ByteArray) {
		// Bytes are kept as Base64 text, so getString on this key returns the encoded text rather
		// than the raw bytes.
		val output = Base64.encodeToString(value, Base64.DEFAULT)
		this.set(key, output)
	}
	
	
	// Set Double value.
	@ThreadSafe
	override fun set(key: String, value: Double) = synchronized(this.lock) {
		// NaN is stored as the string "NaN", which getDouble and getDoubleArray map back to
		// Double.NaN.
		if (value.isNaN())
			this.jsonObject.put(key, "NaN")
		else
			this.jsonObject.put(key, value)
		this.requestSerializing()
	}
	
	
	// Set Float value.
	@ThreadSafe
	override fun set(key: String, value: Float) {
		// Widening to Double sends Float NaN through the same "NaN" string path.
		this.set(key, value.toDouble())
	}
	
	
	// Set DoubleArray value.
	@ThreadSafe
	@Throws(JSONException::class)
	override fun set(key: String, value: DoubleArray) = synchronized(this.lock) {
		// Each NaN element is written as "NaN", and other elements are written as numbers.
		this.jsonObject.put(key, JSONArray().also { array ->
			for (v in value) {
				if (v.isNaN())
					array.put("NaN")
				else
					array.put(v)
			}
		})
		this.requestSerializing()
	}
	
	
	// Set FloatArray value.
	@ThreadSafe
	@Throws(JSONException::class)
	override fun set(key: String, value: FloatArray) = synchronized(this.lock) {
		// Elements are widened to Double before they are stored, and getFloatArray narrows them
		// back.
		this.jsonObject.put(key, JSONArray().also { array ->
			for (v in value)
				array.put(v.toDouble())
		})
		this.requestSerializing()
	}
	
	
	// Set Int value.
	@ThreadSafe
	override fun set(key: String, value: Int) = synchronized(this.lock) {
		// Replaces any earlier value of any type under the key.
		this.jsonObject.put(key, value)
		this.requestSerializing()
	}
	
	
	// Set IntArray value.
	@ThreadSafe
	override fun set(key: String, value: IntArray) = synchronized(this.lock) {
		this.jsonObject.put(key, JSONArray().also { array ->
			for (v in value)
				array.put(v)
		})
		this.requestSerializing()
	}
	
	
	// Set Long value.
	@ThreadSafe
	override fun set(key: String, value: Long) = synchronized(this.lock) {
		this.jsonObject.put(key, value)
		this.requestSerializing()
	}
	
	
	// Set LongArray value.
	@ThreadSafe
	@Throws(JSONException::class)
	override fun set(key: String, value: LongArray) = synchronized(this.lock) {
		this.jsonObject.put(key, JSONArray().also { array ->
			for (v in value)
				array.put(v)
		})
		this.requestSerializing()
	}
	
	
	// Set string value.
	@ThreadSafe
	override fun set(key: String, value: String) = synchronized(this.lock) {
		this.jsonObject.put(key, value)
		this.requestSerializing()
		// Makes the synchronized block, and so this override, evaluate to Unit.
		Unit
	}
	
	
	// Set StringArray value.
	@ThreadSafe
	@Throws(JSONException::class)
	override fun set(key: String, value: Array<String>) = synchronized(this.lock) {
		// Writes elements in order, so getStringArray returns them at the same indices.
		this.jsonObject.put(key, JSONArray().also { array ->
			for (v in value)
				array.put(v)
		})
		this.requestSerializing()
	}
}
