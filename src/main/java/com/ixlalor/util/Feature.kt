package com.ixlalor.util

import android.content.Context
import android.content.SharedPreferences
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import org.json.JSONObject
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Feature preference.
 */
@Suppress("UNUSED")
class Feature private constructor(val name:String) {
	
	companion object {
		
		// Prefixes.
		const val NAME_PREFIX_DUMP = "Dump."
		const val NAME_PREFIX_PROFILING = "Profiling."
		const val NAME_PREFIX_SIMULATION = "Simulation."
		const val NAME_PREFIX_SIMULATION_DELAY = NAME_PREFIX_SIMULATION + "Delay."
		const val NAME_PREFIX_SIMULATION_PROBABILITY = NAME_PREFIX_SIMULATION + "Probability."
		const val NAME_PREFIX_TRACING = "Tracing."
		
		// Private constants.
		private const val TAG = "Feature"
		
		// Private fields.
		private val features = HashMap<String, Feature>()
		
		
		/**
		 * Get feature instance for name.
		 */
		@JvmStatic
		fun create(name:String): Feature = synchronized(Feature::class.java) {
			// One instance per name, so every caller that creates the same name shares the same
			// value; the lock on Feature::class.java also guards the map in the other members.
			this.features[name] ?: Feature(name).also { this.features[name] = it }
		}
		
		
		/**
		 * Get all instances of [Feature].
		 */
		@ThreadSafe
		val all: Collection<Feature>
			get() = synchronized(Feature::class.java) {
				// The map's live view is returned, so reading it after the lock is released is not
				// guarded against concurrent create() calls.
				this.features.values
			}
		
		
		/**
		 * Load features from resource.
		 */
		@JvmStatic
		fun loadFeatures(context:Context, resId:Int) {
			// use() closes the raw resource stream even if parsing throws.
			context.resources.openRawResource(resId).use {
				this.loadFeatures(it)
			}
		}
		
		
		/**
		 * Load features from input stream.
		 */
		@JvmStatic
		fun loadFeatures(stream: InputStream) {
			// read JSON
			var loadFeatureCount = 0
			// The JSON must be a single object; each top-level key becomes a feature name, and a
			// malformed document throws out of this method.
			InputStreamReader(stream, StandardCharsets.UTF_8).use { inputStreamReader ->
				val json = JSONObject(inputStreamReader.readText())
				val keys = json.keys()
				while (keys.hasNext()) {
					val name = keys.next()
					// Entries whose value is JSONObject.NULL, a nested object or an array reach
					// the else branch and are skipped with a warning.
					val value = json[name] ?: continue
					// Creating before the type check means an unsupported value still registers
					// the name, with its value left unchanged.
					val feature = this.create(name)
					when (value) {
						is Boolean -> feature.set(value)
						is Int -> feature.set(value)
						is Long -> feature.set(value)
						is Float -> feature.set(value)
						is Double -> feature.set(value)
						is CharSequence -> feature.set(value)
						else -> {
							Log.w(TAG, "loadFeatures() - Unsupported feature type: ${value::class.java.simpleName}")
							continue
						}
					}
					// Only values that were actually stored are counted in the log below.
					++loadFeatureCount
				}
			}
			Log.d(TAG, "loadFeatures() - Load $loadFeatureCount feature(s)")
		}
		
		
		/**
		 * Load features from [SharedPreferences].
		 */
		@JvmStatic
		fun loadFeatures(sharedPreferences:SharedPreferences) {
			var loadFeatureCount = 0
			// String sets stored in preferences are not handled and fall into the else branch.
			for (entry in sharedPreferences.all) {
				val name = entry.key ?: continue
				val value = entry.value ?: continue
				val feature = this.create(name)
				when (value) {
					is Boolean -> feature.set(value)
					is Int -> feature.set(value)
					is Long -> feature.set(value)
					is Float -> feature.set(value)
					is Double -> feature.set(value)
					is CharSequence -> feature.set(value)
					else -> {
						Log.w(TAG, "loadFeatures() - Unsupported feature type: ${value::class.java.simpleName}")
						continue
					}
				}
				++loadFeatureCount
			}
			Log.d(TAG, "loadFeatures() - Load $loadFeatureCount feature(s)")
		}
	}
	
	
	// Private fields.
	@Volatile private var _value:Any? = null
	
	
	/**
	 * Check whether feature is true or not.
	 */
	@ThreadSafe
	val isTrue: Boolean
		get() = this.getBoolean()
	
	
	/**
	 * Check whether feature is false or not.
	 */
	@ThreadSafe
	val isFalse: Boolean
		get() = !this.getBoolean()
	
	
	/**
	 * Check whether feature is null or not.
	 */
	@ThreadSafe
	val isNull: Boolean
		get() = this._value == null
	
	
	/**
	 * Check whether feature is not null or not.
	 */
	@ThreadSafe
	val isNotNull: Boolean
		get() = this._value != null
	
	
	/**
	 * Check whether feature value is zero or not.
	 */
	@ThreadSafe
	val isZero: Boolean
		get() = (this.getInt(-1) == 0)
	
	
	/**
	 * Check whether feature value is NOT zero or not.
	 */
	@ThreadSafe
	val isNotZero: Boolean
		get() = (this.getInt(0) != 0)
	
	
	/**
	 * Get boolean value.
	 */
	@ThreadSafe
	fun getBoolean(defaultValue:Boolean = false) = when (val value = this._value) {
		is Boolean -> value
		is Number -> value.toInt() != 0
		is String -> value.toBoolean()
		else -> defaultValue
	}
	
	
	/**
	 * Get double value.
	 */
	@ThreadSafe
	fun getDouble(defaultValue:Double = Double.NaN) = when (val value = this._value) {
		is Double -> value
		is Float -> value.toDouble()
		is Number -> value.toDouble().also {
			// The converted Double replaces the stored value, so later reads skip the conversion;
			// getInt() on an integral value then truncates toward zero.
			this._value = it
		}
		is String -> value.toDoubleOrNull()?.also {
			// Only a parseable string is replaced; an unparseable one stays a string and keeps
			// returning the default.
			this._value = it
		} ?: defaultValue
		else -> defaultValue
	}
	
	
	/**
	 * Get enumeration value.
	 */
	@Suppress("UNCHECKED_CAST")
	@ThreadSafe
	fun <T:Enum<T>> getEnum(type: Class<T>, defaultValue: T = type.enumConstants?.firstOrNull() ?: throw RuntimeException("No default value")) = when (val value = this._value) {
		is String -> try {
			// A blank name or one that matches no constant yields the default; valueOf is
			// case-sensitive, so "on" does not match ON.
			when {
				value.isBlank() -> defaultValue
				else -> java.lang.Enum.valueOf(type, value).also {
					this._value = it
				}
			}
		} catch(_: Throwable) {
			defaultValue
		}
		is Number -> {
			val intValue = value.toInt()
			@Suppress("IntroduceWhenSubject")
			when {
				// Numbers are ordinals: with constants [A, B, C], 1 gives B and caches it, while 3
				// or -1 gives the default.
				intValue >= 0 -> {
					type.enumConstants?.let {
						when {
							intValue < it.size -> it[intValue].also { e ->
								this._value = e
							}
							else -> defaultValue
						}
					} ?: defaultValue
				}
				else -> defaultValue
			}
		}
		else -> when {
			value == null -> defaultValue
			// An enum cached by an earlier call is returned directly if it belongs to the
			// requested type.
			type.isAssignableFrom(value::class.java) -> value as T
			else -> defaultValue
		}
	}
	inline fun <reified T:Enum<T>> getEnum(defaultValue:T) = this.getEnum(T::class.java, defaultValue)
	
	
	/**
	 * Get float value.
	 */
	@ThreadSafe
	fun getFloat(defaultValue:Float = Float.NaN) = when (val value = this._value) {
		is Float -> value
		is Double -> value.toFloat()
		is Number -> value.toFloat().also {
			// As with getDouble(), an integral value is replaced by its Float form, so values
			// above 2^24 can lose precision on later reads.
			this._value = it
		}
		is String -> value.toFloatOrNull()?.also {
			this._value = it
		} ?: defaultValue
		else -> defaultValue
	}
	
	
	/**
	 * Get integer value.
	 */
	@ThreadSafe
	fun getInt(defaultValue:Int = 0) = when (val value = this._value) {
		is Int -> value
		is Number -> value.toInt()
		is String -> value.toIntOrNull() ?: defaultValue
		else -> defaultValue
	}
	
	
	/**
	 * Get long value.
	 */
	@ThreadSafe
	fun getLong(defaultValue:Long = 0) = when (val value = this._value) {
		is Long -> value
		is Number -> value.toLong()
		is String -> value.toLongOrNull() ?: defaultValue
		else -> defaultValue
	}
	
	
	/**
	 * Get string value.
	 */
	@ThreadSafe
	fun getString(defaultValue: String? = null) = this._value?.toString() ?: defaultValue
	
	
	/**
	 * Get string set.
	 */
	@ThreadSafe
	fun getStringSet(splitterChar:Char = ';') = this.getString()?.let { HashSet<String>(it.split(splitterChar)) } ?: emptySet()
	
	
	/**
	 * Set boolean value.
	 */
	@ThreadSafe
	fun set(value: Boolean) {
		this._value = value
	}
	
	
	/**
	 * Set double value.
	 */
	@ThreadSafe
	fun set(value:Double) {
		this._value = value
	}
	
	
	/**
	 * Set float value.
	 */
	@ThreadSafe
	fun set(value:Float) {
		this._value = value
	}
	
	
	/**
	 * Set integer value.
	 */
	@ThreadSafe
	fun set(value:Int) {
		this._value = value
	}
	
	
	/**
	 * Set long value.
	 */
	@ThreadSafe
	fun set(value:Long) {
		this._value = value
	}
	
	
	/**
	 * Set string value.
	 */
	@ThreadSafe
	fun set(value: CharSequence?) {
		this._value = value?.toString()
	}
	
	
	/**
	 * Get feature value.
	 */
	val value
		get() = this._value
	
	
	/**
	 * Get feature name as string.
	 */
	override fun toString() = this.name
}
