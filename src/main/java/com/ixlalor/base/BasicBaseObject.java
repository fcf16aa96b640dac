package com.ixlalor.base;

/**
 * Basic implementation of {@link BaseObject} with typed properties and events.
 */
public abstract class BasicBaseObject extends BasicThreadDependentObject implements BaseObject {

	/**
	 * Log property changes.
	 */
	public static final int LOG_PROPERTY_CHANGE = BaseObjectAdapter.LOG_PROPERTY_CHANGE;
	/**
	 * Log property call-back changes.
	 */
	public static final int LOG_PROPERTY_CALLBACK_CHANGE = BaseObjectAdapter.LOG_PROPERTY_CALLBACK_CHANGE;
	/**
	 * Log property call-back invoking.
	 */
	public static final int LOG_PROPERTY_CALLBACK = BaseObjectAdapter.LOG_PROPERTY_CALLBACK;
	/**
	 * Log event raising.
	 */
	public static final int LOG_EVENT_RAISE = BaseObjectAdapter.LOG_EVENT_RAISE;
	/**
	 * Log event handler changes.
	 */
	public static final int LOG_EVENT_HANDLER_CHANGE = BaseObjectAdapter.LOG_EVENT_HANDLER_CHANGE;
	/**
	 * Log event has been handled by handler.
	 */
	public static final int LOG_EVENT_HANDLER = BaseObjectAdapter.LOG_EVENT_HANDLER;


	// Private fields.
	private final BaseObjectAdapter m_BaseObjectAdapter;


	/**
	 * Initialize new BasicBaseObject instance with class name as tag.
	 */
	protected BasicBaseObject() {
		this(null);
	}


	/**
	 * Initialize new BasicBaseObject instance.
	 * @param tag Tag for logging, Null to use class name.
	 */
	protected BasicBaseObject(String tag) {
		super(tag);
		// super(tag) has already resolved TAG (the class name when tag is null), so the adapter
		// logs under the same tag as this object.
		m_BaseObjectAdapter = new BaseObjectAdapter(this, this.TAG);
	}


	@Override
	public <TValue> void addCallback(PropertyKey<TValue> key, PropertyChangedCallback<TValue> callback) {
		m_BaseObjectAdapter.addCallback(key, callback);
	}


	@Override
	public <TArgs extends EventArgs> void addHandler(EventKey<TArgs> key, EventHandler<TArgs> handler) {
		m_BaseObjectAdapter.addHandler(key, handler);
	}


	/**
	 * Disable event logs.
	 * @param key Event key.
	 * @param logs Log(s) to disable, combination of LOG_EVENT_XXX.
	 */
	protected final void disableEventLogs(EventKey<?> key, int logs) {
		m_BaseObjectAdapter.disableEventLogs(key, logs);
	}


	/**
	 * Disable property logs.
	 * @param key Property key.
	 * @param logs Log(s) to disable, combination of LOG_PROPERTY_XXX.
	 */
	protected final void disablePropertyLogs(PropertyKey<?> key, int logs) {
		m_BaseObjectAdapter.disablePropertyLogs(key, logs);
	}


	/**
	 * Enable event logs.
	 * @param key Event key.
	 * @param logs Log(s) to enable, combination of LOG_EVENT_XXX.
	 */
	protected final void enableEventLogs(EventKey<?> key, int logs) {
		m_BaseObjectAdapter.enableEventLogs(key, logs);
	}


	/**
	 * Enable property logs.
	 * @param key Property key.
	 * @param logs Log(s) to enable, combination of LOG_PROPERTY_XXX.
	 */
	protected final void enablePropertyLogs(PropertyKey<?> key, int logs) {
		m_BaseObjectAdapter.enablePropertyLogs(key, logs);
	}


	@Override
	public <TValue> TValue get(PropertyKey<TValue> key) {
		return m_BaseObjectAdapter.get(key);
	}


	/**
	 * Notify call-backs that value of a property has been changed.
	 * @param key Property key.
	 * @param oldValue Old value.
	 * @param newValue New value.
	 * @return True if value changed and call-backs have been notified.
	 */
	protected <TValue> boolean notifyPropertyChanged(PropertyKey<TValue> key, TValue oldValue, TValue newValue) {
		return m_BaseObjectAdapter.notifyPropertyChanged(key, oldValue, newValue);
	}


	/**
	 * Called when releasing object, after {@link BaseObject#PROP_IS_RELEASED} has been set to True.
	 */
	protected void onRelease() {
	}


	/**
	 * Raise event.
	 * @param key Event key.
	 * @param e Event data.
	 */
	protected <TArgs extends EventArgs> void raise(EventKey<TArgs> key, TArgs e) {
		m_BaseObjectAdapter.raise(key, e);
	}


	@Override
	public void release() {
		// Release is allowed only from the dependency thread; any other thread gets a
		// RuntimeException.
		this.verifyAccess();
		// Second and later calls return here, so onRelease() and the adapter's release run at most
		// once.
		if (m_BaseObjectAdapter.get(PROP_IS_RELEASED))
			return;
		// Marked released before onRelease(), as its contract states, so call-backs on
		// PROP_IS_RELEASED and subclass clean-up already see True.
		this.setReadOnly(PROP_IS_RELEASED, true);
		this.onRelease();
		// The adapter is released last, after onRelease(), so subclasses can still read properties
		// and raise events while cleaning up.
		m_BaseObjectAdapter.release();
	}


	@Override
	public <TValue> void removeCallback(PropertyKey<TValue> key, PropertyChangedCallback<TValue> callback) {
		m_BaseObjectAdapter.removeCallback(key, callback);
	}


	@Override
	public <TArgs extends EventArgs> void removeHandler(EventKey<TArgs> key, EventHandler<TArgs> handler) {
		m_BaseObjectAdapter.removeHandler(key, handler);
	}


	@Override
	public <TValue> boolean set(PropertyKey<TValue> key, TValue value) {
		return m_BaseObjectAdapter.set(key, value);
	}


	/**
	 * Set value of property, including read-only property.
	 * @param key Property key.
	 * @param value New value.
	 * @return True if value has been changed.
	 */
	protected <TValue> boolean setReadOnly(PropertyKey<TValue> key, TValue value) {
		return m_BaseObjectAdapter.setReadOnly(key, value);
	}


	/**
	 * Set value of property, including read-only property, and check whether the value is still the same after
	 * all call-backs have been notified.
	 * @param key Property key.
	 * @param value New value.
	 * @return True if property value equals to given value after setting.
	 */
	protected <TValue> boolean setReadOnlyAndCheckFinalValue(PropertyKey<TValue> key, TValue value) {
		// Call-backs notified here may set the property again, so the value is read back
		// afterwards instead of trusting the argument.
		this.setReadOnly(key, value);
		TValue finalValue = this.get(key);
		// Two nulls count as equal; otherwise equals() of the stored value decides.
		return (finalValue == null ? value == null : finalValue.equals(value));
	}


	@Override
	public String toString() {
		// The hash in hex tells apart instances sharing a tag; for example, hash 255 gives "Foo
		// [ff]".
		return this.TAG + " [" + Integer.toHexString(this.hashCode()) + "]";
	}
}
