package com.ixlalor.base;

import android.os.Handler;

/**
 * Handle which carries a call-back and the {@link Handler} to call it on.
 * @param <TCallback> Type of call-back.
 */
public abstract class CallbackHandle<TCallback> extends Handle {

	// Private fields.
	private final TCallback m_Callback;
	private final Handler m_Handler;


	/**
	 * Initialize new CallbackHandle instance.
	 * @param name Name of handle.
	 * @param callback Call-back.
	 * @param handler Handler to call the call-back on.
	 */
	protected CallbackHandle(String name, TCallback callback, Handler handler) {
		super(name);
		// Both fields are final and set only here, so getters may be read from any thread once
		// construction has finished.
		m_Callback = callback;
		m_Handler = handler;
	}


	/**
	 * Get call-back.
	 * @return Call-back.
	 */
	public final TCallback getCallback() {
		return m_Callback;
	}


	/**
	 * Get handler to call the call-back on.
	 * @return Handler.
	 */
	public final Handler getHandler() {
		return m_Handler;
	}
}
