package com.ixlalor.base;

/**
 * Object which provides typed properties and notifies their changes.
 */
public interface PropertySource {

	/**
	 * Add call-back to be notified when value of given property changes.
	 * @param key Property key.
	 * @param callback Call-back to add.
	 */
	<TValue> void addCallback(PropertyKey<TValue> key, PropertyChangedCallback<TValue> callback);

	/**
	 * Get value of property.
	 * @param key Property key.
	 * @return Current value, or default value of the key if it has never been set.
	 */
	<TValue> TValue get(PropertyKey<TValue> key);

	/**
	 * Remove call-back added by {@link #addCallback(PropertyKey, PropertyChangedCallback)}.
	 * @param key Property key.
	 * @param callback Call-back to remove.
	 */
	<TValue> void removeCallback(PropertyKey<TValue> key, PropertyChangedCallback<TValue> callback);

	/**
	 * Set value of a writable property.
	 * @param key Property key.
	 * @param value New value.
	 * @return True if value has been changed.
	 */
	<TValue> boolean set(PropertyKey<TValue> key, TValue value);
}
