package com.ixlalor.base;

/**
 * Handle returned by an operation; closing the handle undoes or cancels the operation.
 * The close action runs at most once.
 */
public abstract class Handle {

	/**
	 * Handle which is always invalid (closed).
	 */
	public static final Handle INVALID = new EmptyHandle("INVALID", true);


	// Private fields.
	private final String m_Name;
	/**
	 * Volatile so isClosed() and isValid() see a close done on another thread without locking.
	 */
	private volatile boolean m_IsClosed;


	/**
	 * Initialize new Handle instance.
	 * @param name Name of handle, used for logging purpose.
	 */
	protected Handle(String name) {
		m_Name = name;
	}


	// Initialize new Handle instance in given state.
	Handle(String name, boolean isClosed) {
		m_Name = name;
		// A handle created closed never runs onClose(), because closeOnce() returns at once.
		m_IsClosed = isClosed;
	}


	/**
	 * Close given handle if it is not Null.
	 * @param handle Handle to close.
	 * @return Null, so callers can drop the reference by assigning the result.
	 */
	public static <T extends Handle> T close(T handle) {
		return close(handle, 0);
	}


	/**
	 * Close given handle with flags if it is not Null.
	 * @param handle Handle to close.
	 * @param flags Flags passed to {@link #onClose(int)}.
	 * @return Null, so callers can drop the reference by assigning the result.
	 */
	public static <T extends Handle> T close(T handle, int flags) {
		// A null handle is ignored.
		if (handle != null)
			((Handle)handle).closeOnce(flags);
		// Always null, so callers can write h = Handle.close(h) to drop the reference.
		return null;
	}


	// Mark handle as closed and run its close action if it has not been closed yet.
	private void closeOnce(int flags) {
		// Check-and-set under the lock ensures concurrent closes run onClose() only once.
		synchronized (this) {
			if (m_IsClosed)
				return;
			m_IsClosed = true;
		}
		// onClose() runs outside the lock, so it may block or close other handles without holding
		// this monitor.
		this.onClose(flags);
	}


	/**
	 * Mark handle as closed without running its close action.
	 */
	protected void closeDirectly() {
		// Later close() calls then skip onClose().
		m_IsClosed = true;
	}


	/**
	 * Get name of handle.
	 * @return Name.
	 */
	public final String getName() {
		return m_Name;
	}


	/**
	 * Check whether handle has been closed or not.
	 * @return True if handle has been closed.
	 */
	public final boolean isClosed() {
		return m_IsClosed;
	}


	/**
	 * Check whether handle is still valid (not closed) or not.
	 * @return True if handle is not closed.
	 */
	public final boolean isValid() {
		return !m_IsClosed;
	}


	/**
	 * Check whether given handle is valid or not.
	 * @param handle Handle to check.
	 * @return True if handle is not Null and not closed.
	 */
	public static boolean isValid(Handle handle) {
		return (handle != null && !handle.m_IsClosed);
	}


	/**
	 * Called when closing handle. It will be called once.
	 * @param flags Flags passed to {@link #close(Handle, int)}.
	 */
	protected abstract void onClose(int flags);


	@Override
	public String toString() {
		return m_Name + " [" + Integer.toHexString(this.hashCode()) + "]";
	}
}
