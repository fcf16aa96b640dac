package com.ixlalor.base;

/**
 * Basic implementation of {@link ThreadDependentObject}; the thread which creates the object is its dependency thread.
 */
public abstract class BasicThreadDependentObject implements ThreadDependentObject {

	/**
	 * Tag for logging.
	 */
	public String TAG;


	// Private fields.
	private final Thread m_DependencyThread;


	/**
	 * Initialize new BasicThreadDependentObject instance with class name as tag.
	 */
	protected BasicThreadDependentObject() {
		this(null);
	}


	/**
	 * Initialize new BasicThreadDependentObject instance.
	 * @param tag Tag for logging, Null to use class name.
	 */
	protected BasicThreadDependentObject(String tag) {
		// A null tag falls back to the simple name of the runtime subclass, not of this base
		// class.
		this.TAG = (tag != null ? tag : this.getClass().getSimpleName());
		// Captured once at construction; for the object's lifetime only this thread passes
		// verifyAccess().
		m_DependencyThread = Thread.currentThread();
	}


	/**
	 * Get dependency thread.
	 * @return Thread which created this object.
	 */
	@ThreadSafe
	public final Thread getDependencyThread() {
		return m_DependencyThread;
	}


	@Override
	public final boolean isDependencyThread() {
		return (Thread.currentThread() == m_DependencyThread);
	}


	/**
	 * Make sure current thread is the dependency thread.
	 * @throws RuntimeException Current thread is not the dependency thread.
	 */
	public final void verifyAccess() {
		// Threads are compared by identity.
		if (Thread.currentThread() != m_DependencyThread)
			throw new RuntimeException("Cross-thread access");
	}
}
