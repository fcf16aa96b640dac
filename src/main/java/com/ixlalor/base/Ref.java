package com.ixlalor.base;

/**
 * Reference to a value which can be read and written, e.g. an output parameter.
 * @param <T> Type of value.
 */
public interface Ref<T> {

	/**
	 * Get value.
	 * @return Value.
	 */
	T get();

	/**
	 * Set value.
	 * @param value New value.
	 */
	void set(T value);
}
