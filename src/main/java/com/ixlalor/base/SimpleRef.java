package com.ixlalor.base;

/**
 * Simple implementation of {@link Ref}.
 * @param <T> Type of value.
 */
public class SimpleRef<T> implements Ref<T> {

	// Private fields.
	private volatile T m_Value;


	/**
	 * Initialize new SimpleRef instance with Null value.
	 */
	public SimpleRef() {
	}


	/**
	 * Initialize new SimpleRef instance.
	 * @param value Initial value.
	 */
	public SimpleRef(T value) {
		m_Value = value;
	}


	@Override
	public T get() {
		return m_Value;
	}


	@Override
	public void set(T value) {
		// m_Value is volatile, so a value set on one thread is seen by get() on another. A get
		// followed by set is still not atomic.
		m_Value = value;
	}


	@Override
	public String toString() {
		return String.valueOf(m_Value);
	}
}
