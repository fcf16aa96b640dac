package com.ixlalor.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle which holds other handles and closes them all when it is closed.
 */
public class HandleSet extends Handle {

	// Private fields.
	private final List<Handle> m_Handles = new ArrayList<>();


	/**
	 * Initialize new HandleSet instance.
	 */
	public HandleSet() {
		super("HandleSet");
	}


	/**
	 * Add handle to set. The handle is closed at once if this set has been closed.
	 * @param handle Handle to add.
	 * @return True if handle has been added.
	 */
	public boolean addHandle(Handle handle) {
		// Null or already closed handles are rejected, not closed again.
		if (!Handle.isValid(handle))
			return false;
		synchronized (m_Handles) {
			// If this set is already closed, the handle is closed below instead of being kept, so
			// it cannot outlive the set.
			if (this.isValid()) {
				m_Handles.add(handle);
				return true;
			}
		}
		Handle.close(handle);
		return false;
	}


	/**
	 * Add handle to set, same as {@link #addHandle(Handle)}.
	 * @param handle Handle to add.
	 */
	public void plusAssign(Handle handle) {
		this.addHandle(handle);
	}


	@Override
	protected void onClose(int flags) {
		Handle[] handles;
		synchronized (m_Handles) {
			// Copy and clear under the lock, then close outside it, so close actions never run
			// while holding the list lock.
			handles = m_Handles.toArray(new Handle[0]);
			m_Handles.clear();
		}
		// Reverse order: the handle added last is closed first, undoing operations like a stack.
		for (int i = handles.length - 1; i >= 0; --i)
			Handle.close(handles[i], flags);
	}
}
