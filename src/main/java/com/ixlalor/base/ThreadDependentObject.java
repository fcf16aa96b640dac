package com.ixlalor.base;

/**
 * Object which can only be accessed from the thread it depends on (its dependency thread).
 */
public interface ThreadDependentObject {

	/**
	 * Check whether current thread is the dependency thread of this object or not.
	 * @return True if current thread is the dependency thread.
	 */
	@ThreadSafe
	boolean isDependencyThread();
}
