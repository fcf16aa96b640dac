package com.ixlalor.base;

/**
 * Handler of an event.
 * @param <TArgs> Type of event data.
 */
public interface EventHandler<TArgs extends EventArgs> {

	/**
	 * Called when event has been raised.
	 * @param source Object which raised the event.
	 * @param key Event key.
	 * @param e Event data.
	 */
	void onEventReceived(EventSource source, EventKey<TArgs> key, TArgs e);
}
