package com.ixlalor.base;

/**
 * Object which raises events.
 */
public interface EventSource {

	/**
	 * Add handler for given event.
	 * @param key Event key.
	 * @param handler Handler to add.
	 */
	<TArgs extends EventArgs> void addHandler(EventKey<TArgs> key, EventHandler<TArgs> handler);

	/**
	 * Remove handler added by {@link #addHandler(EventKey, EventHandler)}.
	 * @param key Event key.
	 * @param handler Handler to remove.
	 */
	<TArgs extends EventArgs> void removeHandler(EventKey<TArgs> key, EventHandler<TArgs> handler);
}
