package com.ixlalor.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * LRU memory cache.
 * 
 *
 * @param <TKey> Type of key.
 * @param <TValue> Type of value.
 */
public abstract class MemoryLruCache<TKey, TValue> extends LruCache<TKey, TValue> implements MemoryCache<TKey, TValue>
{
	// Private fields
	private final List<Callback<TKey, TValue>> m_Callbacks = new ArrayList<Callback<TKey,TValue>>();
	
	
	/**
	 * Initialize new MemoryLruCache instance.
	 * @param maxSize Max. size defined in bytes.
	 */
	public MemoryLruCache(long maxSize) {
		//  call super
		super(maxSize);
	}


	/**
	 * Add callback.
	 * @param callback Callback to add.
	 */
	@Override
	public void addCallback(Callback<TKey, TValue> callback) {
		// Adding and removing callbacks take syncLock, but notification loops do not lock here, so
		// callers are expected to hold syncLock during addEntry and removeEntry.
		synchronized(this.syncLock) {
			m_Callbacks.add(callback);
		}
	}


	/**
	 * Returns the stored entry object; subclasses may return a different entry type, which get()
	 * and removeEntry() then receive.
	 */
	@Override
	protected Object addEntry(TKey key, TValue value) {
		// notify
		for(int i = m_Callbacks.size() - 1 ; i >= 0 ; --i)
			m_Callbacks.get(i).onEntryAdded(this, key, value);
		
		// complete
		return value;
	}
	
	
	/**
	 * Peek value of given key.
	 * @param key Key.
	 * @return Value of given key, <c>default(TValue)</c> will be returned if value is not available.
	 */
	@Override
	public TValue peek(TKey key) {
		return super.peek(key);
	}


	/**
	 * Remove callback.
	 * @param callback Callback to remove.
	 */
	@Override
	public void removeCallback(Callback<TKey, TValue> callback) {
		synchronized(this.syncLock) {
			m_Callbacks.remove(callback);
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	protected void removeEntry(TKey key, Object value) {
		// notify
		for(int i = m_Callbacks.size() - 1 ; i >= 0 ; --i)
			m_Callbacks.get(i).onEntryRemoved(this, key, (TValue)value);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected TValue get(TKey key, Object entry, TValue defaultValue, long defaultTtl) {
		// Entries are stored as the values themselves, so defaultValue and defaultTtl are not used
		// here.
		return (TValue)entry;
	}
}
