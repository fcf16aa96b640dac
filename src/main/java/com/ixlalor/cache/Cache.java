package com.ixlalor.cache;

/**
 * Cache interface.
 *
 * @param <TKey> Type of key.
 * @param <TValue> Type of value.
 */
public interface Cache<TKey, TValue>
{
	/**
	 * Add (or replace) value of given key.
	 * @param key Key.
	 * @param value Value.
	 * @return True if value added.
	 */
	boolean add(TKey key, TValue value);
	
	
	/**
	 * Remove all entries.
	 */
	void clear();
	
	
	/**
	 * Get value of given key, making it the most recently used entry.
	 * @param key Key.
	 * @param defaultValue Value to return if key is not in cache.
	 * @param defaultTtl Time to live passed to the entry reader, in milliseconds.
	 * @return Value of given key, or defaultValue.
	 */
	TValue get(TKey key, TValue defaultValue, long defaultTtl);
	
	
	/**
	 * Remove entry of given key.
	 * @param key Key.
	 * @return True if entry removed.
	 */
	boolean remove(TKey key);
}
