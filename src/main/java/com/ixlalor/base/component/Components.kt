package com.ixlalor.base.component

import com.ixlalor.base.Handle
import com.ixlalor.threading.DispatcherPriority

/**
 * Find component by type and invoke specified callback when specified type of component is found in owner.
 *
 * @param callback Callback to be invoked.
 * @return Handle for this operation which allows caller to cancel operation. Handle.INVALID will be returned if owner has been released or search cannot be started.
 */
inline fun <reified T : Any> Component.findComponent(crossinline callback:(T)->Unit) : Handle {
    // PROP_OWNER is cast without a check, so a component without a ComponentOwner throws here
    // rather than returning Handle.INVALID.
    return (this.get(Component.PROP_OWNER) as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, T::class.java, object : ComponentSearchCallback<T> {
        override fun onComponentFound(obj: T) = callback(obj)
    })
}

/**
 * Find component by type and invoke specified callback when specified type of component is found in owner.
 *
 * @param typeKey Key to specify type of component to be searched.
 * @param callback Callback to be invoked.
 * @return Handle for this operation which allows caller to cancel operation. Handle.INVALID will be returned if owner has been released or search cannot be started.
 */
fun <T : Component> Component.findComponent(typeKey: ComponentTypeKey<T>, callback: (T) -> Unit): Handle {
    // Searches in the component's owner, not among this component's own members, so any component
    // of the same owner can be found.
    return (this.get(Component.PROP_OWNER) as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, typeKey, object : ComponentSearchCallback<T> {
        override fun onComponentFound(obj: T) = callback(obj)
    })
}

/**
 * Find component by type and invoke specified callback when specified type of component is found in owner.
 *
 * @param priority Priority of the posted search action.
 * @param callback Callback to be invoked.
 * @return Handle for this operation which allows caller to cancel operation. Handle.INVALID will be returned if owner has been released or search cannot be started.
 */
inline fun <reified T : Any> Component.findComponent(priority:DispatcherPriority, crossinline callback:(T)->Unit) : Handle {
    // Same as the default-priority form, but the caller's priority decides how soon the search
    // action runs on the owner's dispatcher.
    return (this.get(Component.PROP_OWNER) as ComponentOwner).findComponent(priority, T::class.java, object : ComponentSearchCallback<T> {
        override fun onComponentFound(obj: T) = callback(obj)
    })
}

/**
 * Find component by type and invoke specified callback when specified type of component is found in owner.
 *
 * @param priority Priority of the posted search action.
 * @param componentType The type of component.
 * @param callback Callback to be invoked.
 * @return Handle for this operation which allows caller to cancel operation. Handle.INVALID will be returned if owner has been released or search cannot be started.
 */
fun <T : Any> Component.findComponent(priority: DispatcherPriority, componentType: Class<T>, callback: ComponentSearchCallback<in T>): Handle =
    (this.get(Component.PROP_OWNER) as ComponentOwner).findComponent(priority, componentType, callback)

/**
 * Find component by type and invoke specified callback when specified type of component is found in owner.
 *
 * @param componentType The type of component.
 * @param callback Callback to be invoked.
 * @return Handle for this operation which allows caller to cancel operation. Handle.INVALID will be returned if owner has been released or search cannot be started.
 */
fun <T : Any> Component.findComponent(componentType: Class<T>, callback: ComponentSearchCallback<in T>): Handle =
    (this.get(Component.PROP_OWNER) as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, componentType, callback)
