package com.ixlalor.base.component;

import android.os.Handler;
import android.os.Message;

import com.ixlalor.base.BasicBaseObject;
import com.ixlalor.base.HandlerObject;
import com.ixlalor.base.Log;
import com.ixlalor.threading.Dispatcher;
import com.ixlalor.threading.DispatcherObject;

/**
 * Basic implementation of {@link Component}.
 */
public abstract class BasicComponent extends BasicBaseObject implements Component, HandlerObject, DispatcherObject {

	// Component states.
	private enum ComponentState {
		NEW,
		INITIALIZING,
		RUNNING,
		RELEASED,
	}


	// Internal handler which forwards messages to the component.
	private static final class InternalHandler extends Handler {
		/**
		 * Volatile, so a release() on another thread is seen here. Messages still queued after
		 * release are logged and dropped instead of reaching the component.
		 */
		private volatile BasicComponent m_Owner;
		InternalHandler(BasicComponent owner) {
			m_Owner = owner;
		}
		@Override
		public void handleMessage(Message msg) {
			BasicComponent owner = m_Owner;
			if (owner != null)
				owner.handleMessage(msg);
			else
				Log.e("BasicComponent", "handleMessage() - Component released, drop message " + msg.what);
		}
		void release() {
			m_Owner = null;
		}
	}


	// Private fields.
	private final Dispatcher m_Dispatcher;
	private final InternalHandler m_Handler;
	private final ComponentOwner m_Owner;
	private volatile ComponentState m_State = ComponentState.NEW;


	/**
	 * Initialize new BasicComponent instance.
	 * @param name Name of component, used for logging purpose.
	 * @param owner Owner of component.
	 * @param hasHandler True to create a {@link Handler} on the component thread for {@link #handleMessage(Message)}.
	 */
	protected BasicComponent(String name, ComponentOwner owner, boolean hasHandler) {
		super(name);
		if (owner == null)
			throw new IllegalArgumentException("No owner");
		m_Owner = owner;
		// The constructing thread's dispatcher becomes the component's thread.
		m_Dispatcher = Dispatcher.getCurrent();
		// Handler() binds to the current thread's looper, so a component with a handler must be
		// built on a looper thread.
		m_Handler = (hasHandler ? new InternalHandler(this) : null);
		// PROP_OWNER is read-only, so only setReadOnly() can assign it.
		this.setReadOnly(PROP_OWNER, owner);
	}


	@Override
	public final Dispatcher getDispatcher() {
		return m_Dispatcher;
	}


	/**
	 * Get handler created for this component.
	 * @return Handler, or Null if component is created without handler.
	 */
	@Deprecated
	@Override
	public Handler getHandler() {
		return m_Handler;
	}


	/**
	 * Get owner of component.
	 * @return Owner.
	 */
	public final ComponentOwner getOwner() {
		return m_Owner;
	}


	/**
	 * Handle message sent to the handler of component.
	 * @param msg Message.
	 */
	@Deprecated
	protected void handleMessage(Message msg) {
	}


	@Override
	public final boolean initialize() {
		this.verifyAccess();
		// Runs once: a second call, or a call after release, returns false.
		if (m_State != ComponentState.NEW)
			return false;
		m_State = ComponentState.INITIALIZING;
		this.onInitialize();
		// onInitialize() may release the component; its RELEASED state must then not be
		// overwritten with RUNNING.
		if (m_State == ComponentState.INITIALIZING)
			m_State = ComponentState.RUNNING;
		return true;
	}


	/**
	 * Check whether component is running (initialized and not released) or not.
	 * @return True if component is running.
	 */
	public final boolean isRunning() {
		return (m_State == ComponentState.RUNNING);
	}


	/**
	 * Check whether component is running or initializing.
	 * @return True if component is running or initializing.
	 */
	public final boolean isRunningOrInitializing() {
		return this.isRunningOrInitializing(false);
	}


	/**
	 * Check whether component is running or initializing.
	 * @param printLog True to print log when component is neither running nor initializing.
	 * @return True if component is running or initializing.
	 */
	public final boolean isRunningOrInitializing(boolean printLog) {
		ComponentState state = m_State;
		if (state == ComponentState.RUNNING || state == ComponentState.INITIALIZING)
			return true;
		if (printLog)
			Log.w(this.TAG, "Component is not running, current state: " + state);
		return false;
	}


	/**
	 * Called when deinitializing component while releasing.
	 */
	protected void onDeinitialize() {
	}


	/**
	 * Called when initializing component.
	 */
	protected void onInitialize() {
	}


	@Override
	protected void onRelease() {
		ComponentState state = m_State;
		// Set before onDeinitialize(), so isRunning() and isRunningOrInitializing() are false
		// inside it. A component never initialized skips onDeinitialize().
		m_State = ComponentState.RELEASED;
		if (state == ComponentState.RUNNING || state == ComponentState.INITIALIZING)
			this.onDeinitialize();
		if (m_Handler != null)
			m_Handler.release();
		super.onRelease();
	}
}
