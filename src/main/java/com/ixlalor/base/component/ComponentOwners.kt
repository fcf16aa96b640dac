package com.ixlalor.base.component

import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.threading.DispatcherPriority

private const val TAG = "ComponentOwners"

/**
 * Find component by type and invoke specified callback when specified type of component is found in owner.
 *
 * @param callback Callback to be invoked.
 * @return Handle for this operation which allows caller to cancel operation. Handle.INVALID will be returned if owner has been released or search cannot be started.
 */
@ThreadSafe
inline fun <reified T : Any> ComponentOwner.findComponent(crossinline callback:(T)->Unit) : Handle =
    findComponent(componentType = T::class.java, callback = object : ComponentSearchCallback<T> {
        override fun onComponentFound(obj: T) = callback(obj)
    })
/**
 * Find component by type and invoke specified callback when specified type of component is found in owner.
 *
 * @param priority Priority of the posted search action.
 * @param typeKey Key to specify type of component to be searched.
 * @param callback Callback to be invoked.
 * @return Handle for this operation which allows caller to cancel operation. Handle.INVALID will be returned if owner has been released or search cannot be started.
 */
@ThreadSafe
@JvmOverloads
fun <T : Component> ComponentOwner.findComponent(priority: DispatcherPriority = DispatcherPriority.DEFAULT, typeKey: ComponentTypeKey<T>, callback: ComponentSearchCallback<in T>): Handle {
    // check owner state
    if (this.isReleased) {
        Log.e(TAG, "findComponent() - Owner $this has been released")
        return Handle.INVALID
    }

    // post action to search Component
    val handle = ComponentSearchingHandle(this, typeKey.type, typeKey, callback)
    // The search runs later on the owner's dispatcher, so the component lookup and handler
    // registration happen on the owner's thread rather than the caller's.
    handle.operationId = this.dispatcher.post(priority) {
        // check state
        if (!handle.isValid)
            // The caller may have closed the handle before the posted action ran; closing then
            // must not trigger a search or callback.
            return@post
        if (this.isReleased) {
            Log.e(TAG, "findComponent() - Owner $this has been released")
            // Completing here closes the handle so the caller's handle stops reporting valid even
            // though no callback is sent.
            handle.complete()
            return@post
        }

        // find component
        val comp = this.findComponent(typeKey)
        if (comp != null) {
            // The handle is completed before the callback so that closing it inside the callback
            // does nothing further.
            handle.complete()
            callback.onComponentFound(comp)
        } else {
            // When the component does not exist yet, the handle waits for EVENT_COMPONENT_ADDED
            // and delivers the first added component of a matching type.
            this.addHandler(ComponentOwner.EVENT_COMPONENT_ADDED, handle.componentReadyHandler as EventHandler<ComponentEventArgs<Component>>)
        }
    }
    // A zero id from post() means the action was never queued, so returning the handle would give
    // the caller something that never completes.
    if (handle.operationId != 0L)
        return handle

    // post failed
    Log.e(TAG, "findComponent() - Failed to post action to search " + typeKey.type.simpleName)
    return Handle.INVALID
}

/**
 * Find component by type and invoke specified callback when specified type of component is found in owner.
 *
 * @param priority Priority of the posted search action.
 * @param callback Callback to be invoked.
 * @return Handle for this operation which allows caller to cancel operation. Handle.INVALID will be returned if owner has been released or search cannot be started.
 */
@ThreadSafe
inline fun <reified T : Any> ComponentOwner.findComponent(priority : DispatcherPriority, crossinline callback:(T)->Unit) : Handle =
    findComponent(componentType = T::class.java, priority = priority, callback = object : ComponentSearchCallback<T> {
        override fun onComponentFound(obj: T) = callback(obj)
    })

/**
 * Find component by type and invoke specified callback when specified type of component is found in owner.
 *
 * @param priority Priority of the posted search action.
 * @param componentType The type of component.
 * @param callback Callback to be invoked.
 * @return Handle for this operation which allows caller to cancel operation. Handle.INVALID will be returned if owner has been released or search cannot be started.
 */
@ThreadSafe
fun <T : Any> ComponentOwner.findComponent(priority: DispatcherPriority = DispatcherPriority.DEFAULT, componentType: Class<T>, callback: ComponentSearchCallback<in T>): Handle {
    // check owner state
    if (this.isReleased) {
        Log.e(TAG, "findComponent() - Owner $this has been released")
        return Handle.INVALID
    }

    // post action to search Component
    val handle = ComponentSearchingHandle(this, componentType, null, callback)
    // Same flow as the type-key overload, except the lookup is by class and the handle carries no
    // type key.
    handle.operationId = this.dispatcher.post(priority) {
        // check state
        if (!handle.isValid)
            return@post
        if (this.isReleased) {
            Log.e(TAG, "findComponent() - Owner $this has been released")
            handle.complete()
            return@post
        }

        // find component
        val comp = this.findComponent<T>(componentType)
        if (comp != null) {
            handle.complete()
            callback.onComponentFound(comp)
        } else {
            this.addHandler(ComponentOwner.EVENT_COMPONENT_ADDED, handle.componentReadyHandler as EventHandler<ComponentEventArgs<Component>>)
        }
    }
    if (handle.operationId != 0L)
        return handle

    // post failed
    Log.e(TAG, "findComponent() - Failed to post action to search " + componentType.simpleName)
    return Handle.INVALID
}
