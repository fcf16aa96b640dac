package com.ixlalor.base;

/**
 * Base class of event data.
 */
public class EventArgs {

	/**
	 * Event data without content.
	 */
	public static final EventArgs EMPTY = new EventArgs();


	// Private fields.
	private volatile boolean m_IsHandled;


	/**
	 * Initialize new EventArgs instance.
	 */
	public EventArgs() {
	}


	/**
	 * Check whether event has been handled by a handler or not.
	 * @return True if event has been handled.
	 */
	public final boolean isHandled() {
		return m_IsHandled;
	}


	/**
	 * Mark that event has been handled.
	 */
	public final void setHandled() {
		// One-way: nothing resets the flag, so a shared instance such as EMPTY stays handled once
		// marked.
		m_IsHandled = true;
	}
}
