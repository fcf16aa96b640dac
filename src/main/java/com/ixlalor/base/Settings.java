package com.ixlalor.base;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Key-value settings. Values of private keys are stored in the settings of given name, other values are stored in
 * the global settings (settings without name). Volatile settings keep values in memory only.
 */
public class Settings extends BasicBaseObject {

	/**
	 * Event raised after a value has been changed or reset.
	 */
	public static final EventKey<SettingsValueChangedEventArgs> EVENT_VALUE_CHANGED = new EventKey<>("ValueChanged", SettingsValueChangedEventArgs.class, Settings.class);


	// Constants.
	private static final String GLOBAL_SETTINGS_NAME = "Settings";


	// Static fields.
	private static final Map<String, Object> m_GlobalDefaultValues = new HashMap<>();
	/**
	 * Static, so global volatile values are shared by every volatile instance in the process;
	 * private volatile values belong to one instance.
	 */
	private static final Map<String, Object> m_GlobalVolatileValues = new HashMap<>();
	/**
	 * Process-wide: adding a key changes where every instance reads and writes it. Values already
	 * stored in the other place are no longer seen.
	 */
	private static final Set<String> m_PrivateKeys = new HashSet<>();


	// Private fields.
	private final SharedPreferences m_GlobalPreferences;
	private final boolean m_IsVolatile;
	private final String m_Name;
	private final SharedPreferences m_PrivatePreferences;
	private final Map<String, Object> m_PrivateVolatileValues = new HashMap<>();


	/**
	 * Initialize new Settings instance.
	 * @param context Context.
	 * @param name Name of settings, Null for global settings.
	 * @param isVolatile True to keep values in memory only.
	 */
	public Settings(Context context, String name, boolean isVolatile) {
		super("Settings(" + name + ")");
		m_Name = name;
		m_IsVolatile = isVolatile;
		if (isVolatile) {
			// A volatile instance never touches SharedPreferences.
			m_GlobalPreferences = null;
			m_PrivatePreferences = null;
		}
		else {
			// global values share the app's default preferences, which the settings screens write
			m_GlobalPreferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
			// With a null name, private keys resolve to the global preferences, so both kinds of
			// key share one store.
			m_PrivatePreferences = (name != null ? context.getSharedPreferences(GLOBAL_SETTINGS_NAME + "." + name, Context.MODE_PRIVATE) : m_GlobalPreferences);
		}
	}


	/**
	 * Add key whose value is stored in each named settings instead of global settings.
	 * @param key Key.
	 */
	public static void addPrivateKey(String key) {
		synchronized (m_PrivateKeys) {
			m_PrivateKeys.add(key);
		}
	}


	/**
	 * Check whether a value has been set for given key or not.
	 * @param key Key.
	 * @return True if value exists.
	 */
	public boolean contains(String key) {
		// Only set values count; a key with just a global default returns false.
		return (this.getRawValue(key) != null);
	}


	/**
	 * Get value as boolean.
	 * @param key Key.
	 * @return Value, or False if no value is set.
	 */
	public boolean getBoolean(String key) {
		return this.getBoolean(key, false);
	}


	/**
	 * Get value as boolean.
	 * @param key Key.
	 * @param defaultValue Value to return if no value is set.
	 * @return Value.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = this.getValue(key);
		if (value instanceof Boolean)
			return (Boolean)value;
		// Values written as text are parsed. Only "true", ignoring case, gives true; any other
		// string gives false, not defaultValue.
		if (value instanceof String)
			return Boolean.parseBoolean((String)value);
		return defaultValue;
	}


	/**
	 * Get value as double.
	 * @param key Key.
	 * @param defaultValue Value to return if no value is set.
	 * @return Value.
	 */
	public double getDouble(String key, double defaultValue) {
		Object value = this.getValue(key);
		// Numeric strings are not parsed and yield defaultValue.
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		return defaultValue;
	}


	/**
	 * Get value as enumeration.
	 * @param key Key.
	 * @param type Type of enumeration.
	 * @return Value, or Null if no valid value is set.
	 */
	public <E extends Enum<E>> E getEnum(String key, Class<E> type) {
		return this.getEnum(key, type, null);
	}


	/**
	 * Get value as enumeration.
	 * @param key Key.
	 * @param type Type of enumeration.
	 * @param defaultValue Value to return if no valid value is set.
	 * @return Value.
	 */
	public <E extends Enum<E>> E getEnum(String key, Class<E> type, E defaultValue) {
		Object value = this.getValue(key);
		// set() and setGlobalDefaultValue() store enums by name, so stored values normally arrive
		// as strings. An unknown name is logged and gives defaultValue.
		if (type.isInstance(value))
			return type.cast(value);
		if (value instanceof String) {
			try {
				return Enum.valueOf(type, (String)value);
			}
			catch (IllegalArgumentException ex) {
				Log.w(this.TAG, "getEnum() - Invalid value '" + value + "' for " + key);
			}
		}
		return defaultValue;
	}


	/**
	 * Get value as float.
	 * @param key Key.
	 * @return Value, or 0 if no value is set.
	 */
	public float getFloat(String key) {
		return this.getFloat(key, 0);
	}


	/**
	 * Get value as float.
	 * @param key Key.
	 * @param defaultValue Value to return if no value is set.
	 * @return Value.
	 */
	public float getFloat(String key, float defaultValue) {
		Object value = this.getValue(key);
		if (value instanceof Number)
			return ((Number)value).floatValue();
		return defaultValue;
	}


	/**
	 * Get value as int.
	 * @param key Key.
	 * @return Value, or 0 if no value is set.
	 */
	public int getInt(String key) {
		return this.getInt(key, 0);
	}


	/**
	 * Get value as int.
	 * @param key Key.
	 * @param defaultValue Value to return if no value is set.
	 * @return Value.
	 */
	public int getInt(String key, int defaultValue) {
		Object value = this.getValue(key);
		// intValue() truncates fractions and narrows longs: 3.9f gives 3.
		if (value instanceof Number)
			return ((Number)value).intValue();
		return defaultValue;
	}


	/**
	 * Get value as long.
	 * @param key Key.
	 * @return Value, or 0 if no value is set.
	 */
	public long getLong(String key) {
		return this.getLong(key, 0);
	}


	/**
	 * Get value as long.
	 * @param key Key.
	 * @param defaultValue Value to return if no value is set.
	 * @return Value.
	 */
	public long getLong(String key, long defaultValue) {
		Object value = this.getValue(key);
		if (value instanceof Number)
			return ((Number)value).longValue();
		return defaultValue;
	}


	/**
	 * Get name of settings.
	 * @return Name, or Null for global settings.
	 */
	public final String getName() {
		return m_Name;
	}


	// Get value which has been set for key.
	private Object getRawValue(String key) {
		boolean isPrivate = isPrivateKey(key);
		if (m_IsVolatile) {
			if (isPrivate) {
				synchronized (m_PrivateVolatileValues) {
					return m_PrivateVolatileValues.get(key);
				}
			}
			synchronized (m_GlobalVolatileValues) {
				return m_GlobalVolatileValues.get(key);
			}
		}
		// getAll() returns the value with its stored type, so one lookup serves every typed
		// getter.
		return (isPrivate ? m_PrivatePreferences : m_GlobalPreferences).getAll().get(key);
	}


	/**
	 * Get value as string.
	 * @param key Key.
	 * @return Value, or Null if no value is set.
	 */
	public String getString(String key) {
		return this.getString(key, null);
	}


	/**
	 * Get value as string.
	 * @param key Key.
	 * @param defaultValue Value to return if no value is set.
	 * @return Value.
	 */
	public String getString(String key, String defaultValue) {
		Object value = this.getValue(key);
		return (value != null ? value.toString() : defaultValue);
	}


	// Get value which has been set for key, or its global default value.
	private Object getValue(String key) {
		// The global default is used only when nothing is set, whatever the type of the set value.
		Object value = this.getRawValue(key);
		if (value != null)
			return value;
		synchronized (m_GlobalDefaultValues) {
			return m_GlobalDefaultValues.get(key);
		}
	}


	// Check whether given key is private or not.
	private static boolean isPrivateKey(String key) {
		synchronized (m_PrivateKeys) {
			return m_PrivateKeys.contains(key);
		}
	}


	/**
	 * Check whether settings keeps values in memory only or not.
	 * @return True if settings is volatile.
	 */
	public final boolean isVolatile() {
		return m_IsVolatile;
	}


	/**
	 * Reset value of given key to its default value.
	 * @param key Key.
	 */
	public void reset(String key) {
		this.set(key, null);
	}


	/**
	 * Set value.
	 * @param key Key.
	 * @param value Value, Null to reset to default value. Enumeration is stored by its name.
	 * @return True if value has been changed.
	 */
	public boolean set(String key, Object value) {
		// Converted before comparing, so setting the same enum twice compares equal names and
		// returns false.
		if (value instanceof Enum<?>)
			value = ((Enum<?>)value).name();
		Object oldValue = this.getRawValue(key);
		// Compared with the set value, not the default, so a value equal to the default is still
		// stored.
		if (oldValue == null ? value == null : oldValue.equals(value))
			return false;
		boolean isPrivate = isPrivateKey(key);
		if (m_IsVolatile) {
			Map<String, Object> values = (isPrivate ? m_PrivateVolatileValues : m_GlobalVolatileValues);
			synchronized (values) {
				if (value != null)
					values.put(key, value);
				else
					values.remove(key);
			}
		}
		else {
			SharedPreferences.Editor editor = (isPrivate ? m_PrivatePreferences : m_GlobalPreferences).edit();
			if (value == null)
				editor.remove(key);
			else if (value instanceof Boolean)
				editor.putBoolean(key, (Boolean)value);
			else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
				editor.putInt(key, ((Number)value).intValue());
			else if (value instanceof Long)
				editor.putLong(key, (Long)value);
			else if (value instanceof Float)
				editor.putFloat(key, (Float)value);
			else if (value instanceof Double)
				editor.putFloat(key, ((Double)value).floatValue());
			else
				editor.putString(key, value.toString());
			// apply() updates the in-memory preferences at once and writes to disk later, so the
			// next getRawValue() already sees the value.
			editor.apply();
		}
		// The event is raised only on the dependency thread; changes made from other threads are
		// stored but raise no event.
		if (this.isDependencyThread())
			this.raise(EVENT_VALUE_CHANGED, new SettingsValueChangedEventArgs(key, value));
		return true;
	}


	/**
	 * Set default value of given key for all settings.
	 * @param key Key.
	 * @param value Default value, Null to remove default value.
	 */
	public static void setGlobalDefaultValue(String key, Object value) {
		// Enums are stored by name to match how set() stores them.
		if (value instanceof Enum<?>)
			value = ((Enum<?>)value).name();
		synchronized (m_GlobalDefaultValues) {
			if (value != null)
				m_GlobalDefaultValues.put(key, value);
			else
				m_GlobalDefaultValues.remove(key);
		}
	}
}
