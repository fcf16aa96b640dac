package com.ixlalor.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;

import com.ixlalor.threading.Dispatcher;
import com.ixlalor.threading.DispatcherObject;
import com.ixlalor.util.Feature;

/**
 * Base activity with typed properties, events and its state as a property.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseObject, HandlerObject, DispatcherObject {

	/**
	 * Activity state.
	 */
	public enum State {
		NEW,
		CREATING,
		STARTING,
		/**
		 * Set after super.onNewIntent, and replaced by RESUMING on the following onResume.
		 */
		NEW_INTENT,
		RESUMING,
		RUNNING,
		PAUSING,
		PAUSED,
		STOPPED,
		DESTROYING,
		DESTROYED,
	}


	/**
	 * Read-only property for configuration orientation, one of Configuration.ORIENTATION_XXX.
	 */
	public static final PropertyKey<Integer> PROP_CONFIG_ORIENTATION = new PropertyKey<>("ConfigOrientation", Integer.class, BaseActivity.class, Configuration.ORIENTATION_UNDEFINED);
	/**
	 * Read-only property for the view set as content of activity.
	 */
	public static final PropertyKey<View> PROP_CONTENT_VIEW = new PropertyKey<>("ContentView", View.class, BaseActivity.class, PropertyKey.FLAG_READONLY, null);
	/**
	 * Read-only property for insets of display cutout.
	 */
	public static final PropertyKey<Insets> PROP_DISPLAY_CUTOUT_INSETS = new PropertyKey<>("DisplayCutoutInsets", Insets.class, BaseActivity.class, Insets.EMPTY);
	/**
	 * Read-only property to check whether full screen gesture (navigation bar smaller than threshold) is enabled or not.
	 */
	public static final PropertyKey<Boolean> PROP_IS_FULL_SCREEN_GESTURE_ENABLED = new PropertyKey<>("IsFullScreenGestureEnabled", Boolean.class, BaseActivity.class, false);
	/**
	 * Read-only property to check whether activity is in multi-window mode or not.
	 */
	public static final PropertyKey<Boolean> PROP_IS_MULTI_WINDOW_MODE = new PropertyKey<>("IsMultiWindowMode", Boolean.class, BaseActivity.class, false);
	/**
	 * Read-only property for running state.
	 */
	public static final PropertyKey<Boolean> PROP_IS_RUNNING = new PropertyKey<>("IsRunning", Boolean.class, BaseActivity.class, false);
	/**
	 * Read-only property for current state.
	 */
	public static final PropertyKey<State> PROP_STATE = new PropertyKey<>("State", State.class, BaseActivity.class, State.NEW);


	// Constants.
	private static final Feature FEATURE_FULL_SCREEN_GESTURE_NAV_BAR_SIZE_THRESHOLD = Feature.create("BaseActivity.FullScreenGesture.NavigationBarSizeThreshold");


	/**
	 * Tag for logging (read-only).
	 */
	protected final String TAG;


	// Internal handler which forwards messages to the activity.
	private static final class InternalHandler extends Handler {
		/**
		 * A static class with a clearable owner, so messages still queued after onDestroy are
		 * dropped instead of reaching the destroyed activity. Volatile makes the cleared field
		 * visible to any thread that reads it.
		 */
		private volatile BaseActivity m_Owner;
		InternalHandler(BaseActivity owner) {
			m_Owner = owner;
		}
		@Override
		public void handleMessage(Message msg) {
			BaseActivity owner = m_Owner;
			if (owner == null) {
				Log.e("BaseActivity", "Owner released, drop message " + msg.what);
				return;
			}
			owner.handleMessage(msg);
		}
		void release() {
			m_Owner = null;
		}
	}


	// Private fields.
	private final BaseObjectAdapter m_BaseObjectAdapter;
	private final Dispatcher m_Dispatcher;
	private final InternalHandler m_Handler;
	private final Thread m_MainThread;


	/**
	 * Initialize new BaseActivity instance.
	 */
	protected BaseActivity() {
		// State and running changes are logged by default.
		this(true);
	}


	/**
	 * Initialize new BaseActivity instance.
	 * @param enableStateLogs True to print logs when state changes.
	 */
	protected BaseActivity(boolean enableStateLogs) {
		this.TAG = this.getClass().getSimpleName();
		// The dispatcher of the constructing thread, not of whichever thread calls getDispatcher.
		m_Dispatcher = Dispatcher.getCurrent();
		// The constructing thread is the only thread verifyAccess accepts, so every property write
		// must happen on it.
		m_MainThread = Thread.currentThread();
		// With no looper given, the handler binds to the constructing thread's looper, and
		// construction fails on a thread without one.
		m_Handler = new InternalHandler(this);
		m_BaseObjectAdapter = new BaseObjectAdapter(this, this.TAG);
		if (enableStateLogs) {
			// Only value changes are logged here; call-back logging stays off.
			m_BaseObjectAdapter.enablePropertyLogs(PROP_IS_RUNNING, BaseObjectAdapter.LOG_PROPERTY_CHANGE);
			m_BaseObjectAdapter.enablePropertyLogs(PROP_STATE, BaseObjectAdapter.LOG_PROPERTY_CHANGE);
		}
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


	@ThreadSafe
	@Override
	public final Dispatcher getDispatcher() {
		return m_Dispatcher;
	}


	@Deprecated
	@Override
	public Handler getHandler() {
		return m_Handler;
	}


	/**
	 * Handle custom messages sent to the handler of activity.
	 * @param msg Message.
	 */
	@Deprecated
	protected void handleMessage(Message msg) {
	}


	@Override
	public boolean isDependencyThread() {
		return (Thread.currentThread() == m_MainThread);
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


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Root insets exist only once the decor view is attached. Before that,
		// updateDisplayCutoutInsets falls back to Insets.EMPTY.
		this.updateDisplayCutoutInsets();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.setReadOnly(PROP_CONFIG_ORIENTATION, newConfig.orientation);
		this.updateDisplayCutoutInsets();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// CREATING is set before super.onCreate, so code run by super.onCreate already sees it.
		this.setReadOnly(PROP_STATE, State.CREATING);
		super.onCreate(savedInstanceState);
		// Orientation and multi-window are read once here and then kept current by their change
		// call-backs.
		this.setReadOnly(PROP_CONFIG_ORIENTATION, this.getResources().getConfiguration().orientation);
		this.setReadOnly(PROP_IS_MULTI_WINDOW_MODE, this.isInMultiWindowMode());
		this.updateFullScreenGestureState();
	}


	@Override
	protected void onDestroy() {
		this.setReadOnly(PROP_STATE, State.DESTROYING);
		// The handler is released before super.onDestroy, so nothing posted from here on reaches
		// handleMessage.
		m_Handler.release();
		super.onDestroy();
		// DESTROYED is set only after super.onDestroy has returned.
		this.setReadOnly(PROP_STATE, State.DESTROYED);
	}


	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
		this.setReadOnly(PROP_IS_MULTI_WINDOW_MODE, isInMultiWindowMode);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setReadOnly(PROP_STATE, State.NEW_INTENT);
	}


	@Override
	protected void onPause() {
		// The reverse of onResume: watchers see not-running before PAUSING and before
		// super.onPause runs.
		this.setReadOnly(PROP_IS_RUNNING, false);
		this.setReadOnly(PROP_STATE, State.PAUSING);
		super.onPause();
		this.setReadOnly(PROP_STATE, State.PAUSED);
	}


	@Override
	protected void onResume() {
		// RESUMING is set after super.onResume. RUNNING and PROP_IS_RUNNING follow only after the
		// gesture state is re-read, since the navigation bar may have changed while paused.
		super.onResume();
		this.setReadOnly(PROP_STATE, State.RESUMING);
		this.updateFullScreenGestureState();
		this.setReadOnly(PROP_STATE, State.RUNNING);
		this.setReadOnly(PROP_IS_RUNNING, true);
	}


	@Override
	protected void onStart() {
		super.onStart();
		this.setReadOnly(PROP_STATE, State.STARTING);
	}


	@Override
	protected void onStop() {
		super.onStop();
		this.setReadOnly(PROP_STATE, State.STOPPED);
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


	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The layout is inflated under android.R.id.content, whose first child is the layout's
		// root view. If that child is absent, the property becomes null.
		ViewGroup contentParent = this.findViewById(android.R.id.content);
		this.setReadOnly(PROP_CONTENT_VIEW, (contentParent != null && contentParent.getChildCount() > 0) ? contentParent.getChildAt(0) : null);
	}


	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		this.setReadOnly(PROP_CONTENT_VIEW, view);
	}


	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		this.setReadOnly(PROP_CONTENT_VIEW, view);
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
		// Call-backs of the change may set the property again, so the value is read back instead
		// of trusting the return value.
		this.setReadOnly(key, value);
		TValue finalValue = this.get(key);
		// Null-safe equality: two nulls count as equal.
		return (finalValue == null ? value == null : finalValue.equals(value));
	}


	// Update insets of display cutout.
	private void updateDisplayCutoutInsets() {
		WindowInsets windowInsets = this.getWindow().getDecorView().getRootWindowInsets();
		DisplayCutout cutout = (windowInsets != null ? windowInsets.getDisplayCutout() : null);
		if (cutout != null)
			this.setReadOnly(PROP_DISPLAY_CUTOUT_INSETS, new Insets(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom()));
		else
			this.setReadOnly(PROP_DISPLAY_CUTOUT_INSETS, Insets.EMPTY);
	}


	// Update state of full screen gesture by size of navigation bar.
	private void updateFullScreenGestureState() {
		// getIdentifier returns 0 when the platform has no such dimension, and the size is then
		// taken as 0.
		int resId = this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		int navBarSize = (resId != 0 ? this.getResources().getDimensionPixelSize(resId) : 0);
		// With the feature unset the threshold is 0. Since navBarSize is never negative, the
		// gesture state is then always false.
		int threshold = FEATURE_FULL_SCREEN_GESTURE_NAV_BAR_SIZE_THRESHOLD.getInt(0);
		this.setReadOnly(PROP_IS_FULL_SCREEN_GESTURE_ENABLED, navBarSize < threshold);
	}


	/**
	 * Make sure current thread is the dependency thread.
	 * @throws RuntimeException Current thread is not the dependency thread.
	 */
	public final void verifyAccess() {
		// Reads and writes on any other thread fail here instead of racing the lifecycle updates.
		if (Thread.currentThread() != m_MainThread)
			throw new RuntimeException("Cross-thread access");
	}
}
