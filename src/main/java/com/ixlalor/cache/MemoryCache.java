package com.ixlalor.cache;

/**
 * In-memory cache interface.
 * 
 *
 * @param <TKey> Type of key.
 * @param <TValue> Type of value.
 */
public interface MemoryCache<TKey, TValue> extends Cache<TKey, TValue>
{
	/**
	 * Add callback.
	 * @param callback Callback to add.
	 */
	void addCallback(Callback<TKey, TValue> callback);
	
	
	/**
	 * Peek value of given key.
	 * @param key Key.
	 * @return Value of given key, <c>default(TValue)</c> will be returned if value is not available.
	 */
	TValue peek(TKey key);
	
	
	/**
	 * Remove callback.
	 * @param callback Callback to remove.
	 */
	void removeCallback(Callback<TKey, TValue> callback);
	
	
	// Callback interface
	/**
	 * Memory cache callback.
	 * 
	 *
	 * @param <TKey> Type of key.
	 * @param <TValue> Type of value.
	 */
	public static interface Callback<TKey, TValue> {
		/**
		 * Called when entry added to memory cache.
		 * @param cache Cache.
		 * @param key Key of entry.
		 * @param value Value of entry.
		 */
		void onEntryAdded(MemoryCache<TKey, TValue> cache, TKey key, TValue value);

		
		/**
		 * Called when entry removed from memory cache.
		 * @param cache Cache.
		 * @param key Key of entry.
		 * @param value Value of entry.
		 */
		void onEntryRemoved(MemoryCache<TKey, TValue> cache, TKey key, TValue value);
	}
}
