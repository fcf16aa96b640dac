package com.ixlalor.base;

/**
 * Handle without close action.
 */
public class EmptyHandle extends Handle {

	/**
	 * Initialize new EmptyHandle instance.
	 * @param name Name of handle.
	 */
	public EmptyHandle(String name) {
		super(name);
	}


	// Initialize new EmptyHandle instance in given state.
	EmptyHandle(String name, boolean isClosed) {
		// Package-private, so only this package can create a handle that starts closed, as
		// Handle.INVALID does.
		super(name, isClosed);
	}


	@Override
	protected void onClose(int flags) {
	}
}
