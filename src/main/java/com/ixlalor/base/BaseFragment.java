package com.ixlalor.base;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ixlalor.threading.Dispatcher;
import com.ixlalor.threading.DispatcherObject;

/**
 * Base Fragment.
 */
public abstract class BaseFragment extends Fragment implements BaseObject, HandlerObject, DispatcherObject {
	
	/**
	 * Fragment state.
	 */
	public static enum State {
		NEW,
		CREATING,
		RESUMING,
		RUNNING,
		PAUSING,
		PAUSED,
		STOPPED,
		DESTROYING,
		DESTROYED,
	}
	
	
	/**
	 * Logging flag of property change event.
	 */
	public static final int LOG_PROPERTY_CHANGE = 0x1;
	/**
	 * Logging flag of change event of property callback.
	 */
	public static final int LOG_PROPERTY_CALLBACK_CHANGE = 0x2;
	/**
	 * Logging flag of property callback.
	 */
	public static final int LOG_PROPERTY_CALLBACK = 0x4;
	
	/**
	 * Logging flag of event raise.
	 */
	public static final int LOG_EVENT_RAISE = 0x100;
	
	/**
	 * Logging flag of change event of event handler.
	 */
	public static final int LOG_EVENT_HANDLER_CHANGE = 0x200;
	/**
	 * Logging flag of event handler.
	 */
	public static final int LOG_EVENT_HANDLER = 0x400;
	
	/**
	 * Property for running state.
	 */
	public static final PropertyKey<Boolean> PROP_IS_RUNNING = new PropertyKey<>("IsRunning", Boolean.class, BaseFragment.class, false);
	/**
	 * Property for current state.
	 */
	public static final PropertyKey<State> PROP_STATE = new PropertyKey<>("State", State.class, BaseFragment.class, State.NEW);
	
	
	// Private fields.
	private final Dispatcher m_Dispatcher;
	private final BaseObjectAdapter m_BaseObjectAdapter;
	private final Thread m_MainThread;
	
	
	/**
	 * Tag for logging (read-only).
	 */
	protected final String TAG;	
	
	
	/**
	 * Internal handler.
	 */
	private static final class InternalHandler extends Handler
	{
		public InternalHandler(BaseFragment owner)
		{
			this.m_Owner = owner;
		}
		/**
		 * Volatile so that release() on one thread is seen by handleMessage() on the handler's
		 * looper thread without locking.
		 */
		private volatile BaseFragment m_Owner;
		public void handleMessage(Message msg)
		{
			// Read the owner once into a local so a concurrent release() between the null check
			// and the call cannot cause a null dereference.
			BaseFragment owner = this.m_Owner;
			if(owner == null)
			{
				Log.e("BaseActivity", "Owner released, drop message " + msg.what);
				return;
			}
			owner.handleMessage(msg);
		}
		public void release()
		{
			this.m_Owner = null;
		}
	}
	/** Internal handler. */
	private InternalHandler m_Handler;
	

	/**
	 * Initialize new BaseFragment instance.
	 */
	protected BaseFragment()
	{
		// Captures the dispatcher and thread of the constructing thread; isDependencyThread() and
		// verifyAccess() compare against that thread for the whole lifetime.
		this.m_Dispatcher = Dispatcher.getCurrent();
		this.TAG = this.getClass().getSimpleName();
		this.m_BaseObjectAdapter = new BaseObjectAdapter(this, this.TAG);
		// Fixed at construction. Lifecycle callbacks and property access are expected on this same
		// thread, which verifyAccess() enforces.
		this.m_MainThread = Thread.currentThread();
		// State changes are logged by default; subclasses can turn this off with
		// disablePropertyLogs().
		this.m_BaseObjectAdapter.enablePropertyLogs(PROP_IS_RUNNING, LOG_PROPERTY_CHANGE);
		this.m_BaseObjectAdapter.enablePropertyLogs(PROP_STATE, LOG_PROPERTY_CHANGE);
	}

	
	/**
	 * Initialize new BaseFragment instance.
	 * @param tag Logging tag.
	 */
	protected BaseFragment(String tag)
	{
		this.m_Dispatcher = Dispatcher.getCurrent();
		this.TAG = tag;
		this.m_BaseObjectAdapter = new BaseObjectAdapter(this, this.TAG);
		this.m_MainThread = Thread.currentThread();
		// This constructor makes the handler at once, unlike the no-argument one. onCreate()
		// replaces it with a new instance.
		this.m_Handler = new InternalHandler(this);
		this.m_BaseObjectAdapter.enablePropertyLogs(PROP_IS_RUNNING, LOG_PROPERTY_CHANGE);
		this.m_BaseObjectAdapter.enablePropertyLogs(PROP_STATE, LOG_PROPERTY_CHANGE);
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixlalor.base.BaseObject#addCallback(com.ixlalor.base.PropertyKey, com.ixlalor.base.PropertyChangedCallback)
	 */
	@Override
	public <TValue> void addCallback(PropertyKey<TValue> key, PropertyChangedCallback<TValue> callback)
	{
		this.m_BaseObjectAdapter.addCallback(key, callback);
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixlalor.base.BaseObject#addHandler(com.ixlalor.base.EventKey, com.ixlalor.base.EventHandler)
	 */
	@Override
	public <TArgs extends EventArgs> void addHandler(EventKey<TArgs> key, EventHandler<TArgs> handler)
	{
		this.m_BaseObjectAdapter.addHandler(key, handler);
	}


	/**
	 * Disable logs of given event.
	 * @param key Event ID.
	 * @param logFlags Log flags.
	 */
	protected final void disableEventLogs(EventKey<?> key, int logFlags)
	{
		this.m_BaseObjectAdapter.disableEventLogs(key, logFlags);
	}
	
	
	/**
	 * Disable logs of given property.
	 * @param key Property ID.
	 * @param logFlags Log flags.
	 */
	protected final void disablePropertyLogs(PropertyKey<?> key, int logFlags)
	{
		this.m_BaseObjectAdapter.disablePropertyLogs(key, logFlags);
	}

	
	/**
	 * Enable logs of given event.
	 * @param key Event ID.
	 * @param logFlags Log flags.
	 */
	protected final void enableEventLogs(EventKey<?> key, int logFlags)
	{
		this.m_BaseObjectAdapter.enableEventLogs(key, logFlags);
	}
	
	
	/**
	 * Enable logs of given property.
	 * @param key Property ID.
	 * @param logFlags Log flags.
	 */
	protected final void enablePropertyLogs(PropertyKey<?> key, int logFlags)
	{
		this.m_BaseObjectAdapter.enablePropertyLogs(key, logFlags);
	}


	/* (non-Javadoc)
	 * @see com.ixlalor.base.BaseObject#get(com.ixlalor.base.PropertyKey)
	 */
	@Override
	public <TValue> TValue get(PropertyKey<TValue> key)
	{
		return this.m_BaseObjectAdapter.get(key);
	}


	/* (non-Javadoc)
	 * @see com.ixlalor.threading.DispatcherObject#getDispatcher()
	 */
	@ThreadSafe
	@Override
	public final Dispatcher getDispatcher()
	{
		return this.m_Dispatcher;
	}
	
	
	/* (non-Javadoc)
	 * @see com.ixlalor.base.HandlerObject#getHandler()
	 */
	@Deprecated
	@Override
	public Handler getHandler()
	{
		return this.m_Handler;
	}


	/* (non-Javadoc)
	 * @see com.ixlalor.base.ThreadDependentObject#isDependencyThread()
	 */
	@Override
	public boolean isDependencyThread()
	{
		return (Thread.currentThread() == this.m_MainThread);
	}
	
	
	/**
	 * Handle custom messages.
	 * @param msg Message.
	 */
	@Deprecated
	protected void handleMessage(Message msg)
	{
		// nothing to do, reserved for overriding
	}
	
	
	/**
	 * Call for setting property to notify property changes.
	 * @param key Property key.
	 * @param oldValue
	 * @param newValue
	 * @return Whether property changed or not.
	 */
	protected <TValue> boolean notifyPropertyChanged(PropertyKey<TValue> key, TValue oldValue, TValue newValue)
	{
		return this.m_BaseObjectAdapter.notifyPropertyChanged(key, oldValue, newValue);
	}

	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Replaces any handler made by the tagged constructor, so the handler always belongs to
		// the thread that runs onCreate(). Until onCreate() runs, getHandler() returns null for
		// instances built with the no-argument constructor.
		this.m_Handler = new InternalHandler(this);
		this.setReadOnly(PROP_STATE, State.CREATING);
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// State becomes DESTROYING before the handler is released, so listeners see DESTROYING
		// while the handler still forwards messages; DESTROYED is set only after super.onDestroy()
		// returns.
		this.setReadOnly(PROP_STATE, State.DESTROYING);
		// After release, queued messages reach InternalHandler with a null owner and are dropped
		// with a log line instead of calling handleMessage() on a destroyed fragment. If
		// onCreate() never ran and the no-argument constructor was used, m_Handler is still null
		// here.
		this.m_Handler.release();
		super.onDestroy();
		this.setReadOnly(PROP_STATE, State.DESTROYED);
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause()
	{
		// PROP_IS_RUNNING is cleared before State leaves RUNNING, so a listener on either property
		// never sees IsRunning true while State is PAUSING or PAUSED.
		this.setReadOnly(PROP_IS_RUNNING, false);
		this.setReadOnly(PROP_STATE, State.PAUSING);
		super.onPause();
		this.setReadOnly(PROP_STATE, State.PAUSED);
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume()
	{
		// The base resume runs first; RESUMING and RUNNING are then set one after the other, so
		// listeners see both transitions in order. IsRunning becomes true last, only once State is
		// already RUNNING.
		super.onResume();
		this.setReadOnly(PROP_STATE, State.RESUMING);
		this.setReadOnly(PROP_STATE, State.RUNNING);
		this.setReadOnly(PROP_IS_RUNNING, true);
	}
	
	
	/**
	 * Raise given event.
	 * @param key Event ID.
	 * @param e Event data.
	 */
	protected <TArgs extends EventArgs> void raise(EventKey<TArgs> key, TArgs e)
	{
		this.m_BaseObjectAdapter.raise(key, e);
	}


	/* (non-Javadoc)
	 * @see com.ixlalor.base.BaseObject#removeCallback(com.ixlalor.base.PropertyKey, com.ixlalor.base.PropertyChangedCallback)
	 */
	@Override
	public <TValue> void removeCallback(PropertyKey<TValue> key, PropertyChangedCallback<TValue> callback)
	{
		this.m_BaseObjectAdapter.removeCallback(key, callback);
	}


	/* (non-Javadoc)
	 * @see com.ixlalor.base.BaseObject#release()
	 */
	@Override
	public void release()
	{
		// Releases only the property and event adapter. The internal handler is released in
		// onDestroy(), not here.
		this.m_BaseObjectAdapter.release();
	}


	/* (non-Javadoc)
	 * @see com.ixlalor.base.BaseObject#removeHandler(com.ixlalor.base.EventKey, com.ixlalor.base.EventHandler)
	 */
	@Override
	public <TArgs extends EventArgs> void removeHandler(EventKey<TArgs> key, EventHandler<TArgs> handler)
	{
		this.m_BaseObjectAdapter.removeHandler(key, handler);
	}


	/* (non-Javadoc)
	 * @see com.ixlalor.base.BaseObject#set(com.ixlalor.base.PropertyKey, java.lang.Object)
	 */
	@Override
	public <TValue> boolean set(PropertyKey<TValue> key, TValue newValue)
	{
		return this.m_BaseObjectAdapter.set(key, newValue);
	}
	
	
	/**
	 * Set read-only property value.
	 * @param key Property key.
	 * @param newValue new value.
	 * @return Whether property changed or not.
	 */
	protected <TValue> boolean setReadOnly(PropertyKey<TValue> key, TValue newValue)
	{
		return this.m_BaseObjectAdapter.setReadOnly(key, newValue);
	}
	
	
	/**
	 * Verify current thread.
	 * If current thread is not the thread which created this instance,
	 * an exception will be thrown.
	 */
	public final void verifyAccess()
	{
		// Compares by identity with the thread captured in the constructor; any other thread gets
		// a RuntimeException.
		if(Thread.currentThread() != this.m_MainThread)
			throw new RuntimeException("Cross-thread access.");
	}
}
