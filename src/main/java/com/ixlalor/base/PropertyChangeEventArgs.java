package com.ixlalor.base;

/**
 * Event data of property change.
 * @param <TValue> Type of property value.
 */
public class PropertyChangeEventArgs<TValue> extends EventArgs {

	// Private fields.
	private final TValue m_OldValue;
	private final TValue m_NewValue;


	/**
	 * Initialize new PropertyChangeEventArgs instance.
	 * @param oldValue Old value of property.
	 * @param newValue New value of property.
	 */
	public PropertyChangeEventArgs(TValue oldValue, TValue newValue) {
		// Values are stored as given, not copied; for a mutable TValue the old and new values may
		// be the same object.
		m_OldValue = oldValue;
		m_NewValue = newValue;
	}


	/**
	 * Get new value of property.
	 * @return New value.
	 */
	public final TValue getNewValue() {
		return m_NewValue;
	}


	/**
	 * Get old value of property.
	 * @return Old value.
	 */
	public final TValue getOldValue() {
		return m_OldValue;
	}


	@Override
	public String toString() {
		// For example, old 1 and new 2 give "[1 -> 2]"; a null value prints as "null".
		return "[" + m_OldValue + " -> " + m_NewValue + "]";
	}
}
