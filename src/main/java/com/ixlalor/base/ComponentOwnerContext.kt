package com.ixlalor.base

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler

import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentEventArgs
import com.ixlalor.base.component.ComponentManager
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentTypeKey
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherObject
import com.ixlalor.threading.DispatcherPriority

/**
 * Base context class which implements component owner interface.
 */
open class ComponentOwnerContext(context: Context)
    : ContextWrapper(context.applicationContext), DispatcherObject, BaseObject, ComponentOwner, HandlerObject {

    /**
     * Event log flags occupy 0x100-0x400 and property log flags 0x1-0x4, so both sets can be ORed
     * into one Int without overlapping.
     */
    companion object {
        /**
         * Log event handler changes.
         */
        const val LOG_EVENT_HANDLER_CHANGE = 0x200
        /**
         * Log event has been handled by handler.
         */
        const val LOG_EVENT_HANDLER = 0x400
        /**
         * Log event raising.
         */
        const val LOG_EVENT_RAISE = 0x100
        /**
         * Log property changes.
         */
        const val LOG_PROPERTY_CHANGE = 0x1
        /**
         * Log property callback changes.
         */
        const val LOG_PROPERTY_CALLBACK_CHANGE = 0x2
        /**
         * Log property callback invoking.
         */
        const val LOG_PROPERTY_CALLBACK = 0x4
    }


    // Protected fields.
    /** Tag for logging. */
    protected val TAG: String = javaClass.simpleName
    /** Component manager. */
    protected val componentManager = ComponentManager(javaClass.simpleName)


    // Private fields.
    private val baseObjectAdapter = BaseObjectAdapter(this, TAG)
    /**
     * Captured at construction, so the thread that creates this context becomes its dependency
     * thread; isDependencyThread() compares against this exact Thread instance.
     */
    private val dependencyThread = Thread.currentThread()
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the constructing
     * thread; constructing off a Looper thread throws.
     */
    private val handler = Handler()
    /**
     * Taken from the constructing thread as well, so dispatcher, handler and dependency thread all
     * refer to the same thread.
     */
    private val internalDispatcher = Dispatcher.current


    /**
     * Initialize ComponentOwnerContext instance.
     * @param context Context.
     */
    init {
        // Re-raises the manager's component events from this context, so subscribers register on
        // the owner rather than on the internal ComponentManager.
        this.componentManager.addHandler(ComponentManager.EVENT_COMPONENT_ADDED, object : EventHandler<ComponentEventArgs<Component>> {
            override fun onEventReceived(source: EventSource, key: EventKey<ComponentEventArgs<Component>>, e: ComponentEventArgs<Component>) {
                // Raised through this context's adapter, so handlers added with addHandler()
                // receive the same event args the manager produced.
                this@ComponentOwnerContext.raise(ComponentOwner.EVENT_COMPONENT_ADDED, e)
            }
        })
        this.componentManager.addHandler(ComponentManager.EVENT_COMPONENT_REMOVED, object : EventHandler<ComponentEventArgs<Component>> {
            override fun onEventReceived(source: EventSource, key: EventKey<ComponentEventArgs<Component>>, e: ComponentEventArgs<Component>) {
                this@ComponentOwnerContext.raise(ComponentOwner.EVENT_COMPONENT_REMOVED, e)
            }
        })
    }


    /**
     * Listen to property changes.
     * @param key Property key.
     * @param callback Callback to listen.
     */
    @AccessOnDependencyThread
    override fun <TValue> addCallback(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>) {
        this.baseObjectAdapter.addCallback(key, callback)
    }


    /**
     * Add(register) given component builder(s) to this context.
     * @param builders Builders of components to add.
     */
    @AccessOnDependencyThread
    protected fun addComponentBuilders(vararg builders: ComponentBuilder) {
        this.componentManager.addComponentBuilders(builders, this)
    }


    /**
     * Subscribe to event.
     * @param key Event key.
     * @param handler Event handler.
     */
    @AccessOnDependencyThread
    override fun <TArgs : EventArgs> addHandler(key: EventKey<TArgs>, handler: EventHandler<TArgs>) {
        this.baseObjectAdapter.addHandler(key, handler)
    }


    /**
     * Disable event logs.
     * @param key Event key.
     * @param logs Log(s) to disable. Value can be bitwise OR of LOG_EVENT_XXX.
     */
    @AccessOnDependencyThread
    protected fun <TValue : EventArgs> disableEventLogs(key: EventKey<TValue>, logs: Int) {
        this.baseObjectAdapter.disableEventLogs(key, logs)
    }


    /**
     * Disable property logs.
     * @param key Property key.
     * @param logs ORed LOG_PROPERTY_XXX.
     */
    @AccessOnDependencyThread
    protected fun <TValue> disablePropertyLogs(key: PropertyKey<TValue>, logs: Int) {
        this.baseObjectAdapter.disablePropertyLogs(key, logs)
    }


    /**
     * Get dispatcher associated with this object.
     */
    @ThreadSafe
    final override val dispatcher: Dispatcher
        get() = this.internalDispatcher


    /**
     * Enable event logs.
     * @param key Event key.
     * @param logs Log(s) to enable. Value can be bitwise OR of LOG_EVENT_XXX.
     */
    @AccessOnDependencyThread
    protected fun <TValue : EventArgs> enableEventLogs(key: EventKey<TValue>, logs: Int) {
        this.baseObjectAdapter.enableEventLogs(key, logs)
    }


    /**
     * Enable property logs.
     * @param key Property key.
     * @param logs ORed LOG_PROPERTY_XXX.
     */
    @AccessOnDependencyThread
    protected fun <TValue> enablePropertyLogs(key: PropertyKey<TValue>, logs: Int) {
        this.baseObjectAdapter.enablePropertyLogs(key, logs)
    }


    /**
     * Find potential component by its type.
     * @param componentType Component type.
     * @return Component instance which can be cast to given type safely. Null means not found.
     */
    override fun <TComponent> findComponent(componentType: Class<TComponent>): TComponent?
            = this.componentManager.findComponent<TComponent>(componentType, this)


    /**
     * Find potential component by its type key.
     * @param typeKey Component type key.
     * @return Component. Null means not found.
     */
    override fun <TComponent: Component> findComponent(typeKey: ComponentTypeKey<TComponent>): TComponent?
            = this.componentManager.findComponent(typeKey)


    /**
     * Find potential components by their type.
     * @param componentType Component type.
     * @return Components which can be cast to given type safely.
     */
    override fun <TComponent> findComponents(componentType: Class<TComponent>): Array<TComponent>
            = this.componentManager.findComponents(componentType, this)


    /**
     * Get value of property.
     * @param key Property key.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun <TValue> get(key: PropertyKey<TValue>): TValue
            = this.baseObjectAdapter[key] as TValue


    /**
     * Get handler associated with this object.
     */
    @Deprecated("Use Dispatcher instead.")
    final override fun getHandler(): Handler = this.handler


    /**
     * Check whether current thread is dependency thread or not.
     */
    final override fun isDependencyThread(): Boolean {
        // Identity comparison against the captured thread; a different thread with the same name
        // still returns false.
        return Thread.currentThread() === this.dependencyThread
    }


    /**
     * Called when property has been changed.
     * @param key Property key.
     * @param oldValue Old value of property.
     * @param newValue New value of property.
     * @return True if property change has been notified, False otherwise.
     */
    @AccessOnDependencyThread
    protected open fun <TValue> notifyPropertyChanged(key: PropertyKey<TValue>, oldValue: TValue?, newValue: TValue?): Boolean
            = this.baseObjectAdapter.notifyPropertyChanged(key, oldValue, newValue)


    /**
     * Called when creating.
     *
     * If you do override this method, you SHOULD call "super.onCreate()" before entering your own logic.
     */
    protected open fun onCreate() {
        // Components are not created synchronously here; both batches are posted, so they exist
        // only after the dispatcher runs the queued work.
        Log.d(TAG, "onCreate()")

        // create components
        this.dispatcher.post { this.componentManager.createComponents(ComponentCreationPriority.NORMAL, this) }
        // LOW priority components are posted at BACKGROUND priority, so NORMAL ones are created
        // first and LOW ones after more urgent queued work.
        this.dispatcher.post(DispatcherPriority.BACKGROUND) { this.componentManager.createComponents(ComponentCreationPriority.LOW, this) }
    }


    /**
     * Called when releasing. "PROP_IS_RELEASED" property has been set to True before calling this method.
     */
    @AccessOnDependencyThread
    protected open fun onRelease() {
    }


    /**
     * Raise given event.
     * @param key Event key.
     * @param e Event data.
     */
    @AccessOnDependencyThread
    protected open fun <TArgs : EventArgs> raise(key: EventKey<TArgs>, e: TArgs) {
        this.baseObjectAdapter.raise(key, e)
    }


    /**
     * Release object and free up related resources.
     *
     * If you do override this method, you MUST call "super.release()" after finishing your own logic.
     */
    @AccessOnDependencyThread
    override fun release() {
        // check state
        this.verifyAccess()
        // Makes release() idempotent: a second call returns before onRelease() runs again.
        if (this.get(BaseObject.PROP_IS_RELEASED) == true)
            return
        // The released flag is set before onRelease(), so overrides and property callbacks already
        // see PROP_IS_RELEASED as true.
        this.setReadOnly(BaseObject.PROP_IS_RELEASED, true)

        // call virtual method
        this.onRelease()
    }


    /**
     * Remove property changed callback.
     * @param key Property key.
     * @param callback Callback to remove.
     */
    @AccessOnDependencyThread
    override fun <TValue> removeCallback(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>?) {
        this.baseObjectAdapter.removeCallback(key, callback)
    }


    /**
     * Remove(unregister) given component from this context.
     * @param component Component to remove.
     */
    @AccessOnDependencyThread
    override fun removeComponent(component: Component) {
        this.componentManager.removeComponent(component)
    }


    /**
     * Unsubscribe from event.
     * @param key Event key.
     * @param handler Event handler.
     */
    @AccessOnDependencyThread
    override fun <TArgs : EventArgs> removeHandler(key: EventKey<TArgs>, handler: EventHandler<TArgs>?) {
        this.baseObjectAdapter.removeHandler(key, handler)
    }


    /**
     * Set value of property.
     * @param key Property key.
     * @param newValue New value.
     */
    @AccessOnDependencyThread
    override operator fun <TValue> set(key: PropertyKey<TValue>, newValue: TValue): Boolean
            = this.baseObjectAdapter.set(key, newValue)


    /**
     * Set value of property which is read-only to external.
     * @param key Property key.
     * @param newValue New value.
     */
    @AccessOnDependencyThread
    protected open fun <TValue> setReadOnly(key: PropertyKey<TValue>, newValue: TValue): Boolean
            = this.baseObjectAdapter.setReadOnly(key, newValue)


}
