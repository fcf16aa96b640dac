package com.ixlalor.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache which keeps entries up to a total size in bytes, removing the least recently used entries first.
 * Sub-classes store and read entries by {@link #addEntry(Object, Object)}, {@link #get(Object, Object, Object, long)}
 * and {@link #removeEntry(Object, Object)}.
 *
 * @param <TKey> Type of key.
 * @param <TValue> Type of value.
 */
public abstract class LruCache<TKey, TValue> implements Cache<TKey, TValue>
{
	/**
	 * Lock of cache state.
	 */
	protected final Object syncLock = new Object();
	
	
	// Entry.
	private static final class Entry
	{
		/**
		 * Whatever addEntry() returned, handed back to get() and removeEntry().
		 */
		public final Object entry;
		public final long size;
		
		public Entry(Object entry, long size)
		{
			this.entry = entry;
			this.size = size;
		}
	}
	
	
	// Fields.
	private final LinkedHashMap<TKey, Entry> m_Entries = new LinkedHashMap<>(16, 0.75f, true);
	private final long m_MaxSize;
	/**
	 * Sum of the sizes of all entries in m_Entries; it never goes above m_MaxSize after add().
	 */
	private long m_Size;
	
	
	/**
	 * Initialize new LruCache instance.
	 * @param maxSize Max. size in bytes.
	 */
	protected LruCache(long maxSize)
	{
		m_MaxSize = maxSize;
	}
	
	
	// Add value.
	@Override
	public boolean add(TKey key, TValue value)
	{
		// Null keys and values are never stored.
		if (key == null || value == null)
			return false;
		synchronized (this.syncLock)
		{
			// remove old entry
			this.remove(key);
			
			// check size
			Object entry = this.addEntry(key, value);
			// Measured after addEntry(), so the size can depend on the stored form.
			long size = this.getSizeInBytes(entry, value);
			if (size > m_MaxSize)
			{
				// A too-large value is released at once. The old value of the key was already
				// removed above, so the key ends up absent.
				this.removeEntry(key, entry);
				return false;
			}
			
			// remove least recently used entries
			this.trimToSize(m_MaxSize - size);
			// Inserted after trimming, so the new entry is never evicted by its own add. Example:
			// max 100 and size 30 trims down to 70 first.
			m_Entries.put(key, new Entry(entry, size));
			m_Size += size;
			return true;
		}
	}
	
	
	/**
	 * Called when adding value, to create the stored entry.
	 * @param key Key.
	 * @param value Value.
	 * @return Entry to store.
	 */
	protected abstract Object addEntry(TKey key, TValue value);
	
	
	// Remove all entries.
	@Override
	public void clear()
	{
		synchronized (this.syncLock)
		{
			// Every evicted entry goes through removeEntry().
			this.trimToSize(0);
		}
	}
	
	
	// Get value.
	@Override
	public TValue get(TKey key, TValue defaultValue, long defaultTtl)
	{
		synchronized (this.syncLock)
		{
			// The map is access-ordered, so this get() marks the key as most recently used.
			Entry entry = m_Entries.get(key);
			if (entry == null)
				return defaultValue;
			return this.get(key, entry.entry, defaultValue, defaultTtl);
		}
	}
	
	
	/**
	 * Called to read value from stored entry.
	 * @param key Key.
	 * @param entry Stored entry.
	 * @param defaultValue Default value.
	 * @param defaultTtl Time to live.
	 * @return Value.
	 */
	protected abstract TValue get(TKey key, Object entry, TValue defaultValue, long defaultTtl);
	
	
	/**
	 * Get max. size of cache.
	 * @return Max. size in bytes.
	 */
	public long getMaxSize()
	{
		return m_MaxSize;
	}
	
	
	/**
	 * Get current size of cache.
	 * @return Size in bytes.
	 */
	public long getSize()
	{
		synchronized (this.syncLock)
		{
			return m_Size;
		}
	}
	
	
	/**
	 * Get size of entry in bytes.
	 * @param entry Stored entry.
	 * @param value Value.
	 * @return Size in bytes.
	 */
	protected abstract long getSizeInBytes(Object entry, TValue value);
	
	
	/**
	 * Get value of given key without making it the most recently used entry.
	 * @param key Key.
	 * @return Value, or null if key is not in cache.
	 */
	@SuppressWarnings("unchecked")
	public TValue peek(TKey key)
	{
		synchronized (this.syncLock)
		{
			// Linear scan instead of get(), because get() on the access-ordered map would change
			// the LRU order.
			for (Map.Entry<TKey, Entry> mapEntry : m_Entries.entrySet())
			{
				if (mapEntry.getKey() == null ? key == null : mapEntry.getKey().equals(key))
					return this.get(key, mapEntry.getValue().entry, null, 0);
			}
			return null;
		}
	}
	
	
	// Remove entry.
	@Override
	public boolean remove(TKey key)
	{
		synchronized (this.syncLock)
		{
			// The map entry and m_Size are updated before removeEntry() runs the subclass
			// call-back.
			Entry entry = m_Entries.remove(key);
			if (entry == null)
				return false;
			m_Size -= entry.size;
			this.removeEntry(key, entry.entry);
			return true;
		}
	}
	
	
	/**
	 * Called when entry removed from cache.
	 * @param key Key.
	 * @param entry Stored entry.
	 */
	protected abstract void removeEntry(TKey key, Object entry);
	
	
	// Remove least recently used entries until size is not larger than given size.
	private void trimToSize(long size)
	{
		// Access-ordered iteration starts at the least recently used entry.
		Iterator<Map.Entry<TKey, Entry>> iterator = m_Entries.entrySet().iterator();
		while (m_Size > size && iterator.hasNext())
		{
			Map.Entry<TKey, Entry> mapEntry = iterator.next();
			// Removed through the iterator; calling the map directly while iterating would throw.
			iterator.remove();
			m_Size -= mapEntry.getValue().size;
			this.removeEntry(mapEntry.getKey(), mapEntry.getValue().entry);
		}
	}
}
