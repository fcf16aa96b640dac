package com.ixlalor.base;

/**
 * Call-back to be notified when value of a property changes.
 * @param <TValue> Type of property value.
 */
public interface PropertyChangedCallback<TValue> {

	/**
	 * Called when value of property changes.
	 * @param source Object which owns the property.
	 * @param key Property key.
	 * @param e Event data with old and new value.
	 */
	void onPropertyChanged(PropertySource source, PropertyKey<TValue> key, PropertyChangeEventArgs<TValue> e);
}
