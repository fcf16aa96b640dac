package com.ixlalor.base.component

import com.ixlalor.base.BaseObject
import com.ixlalor.base.EventKey
import com.ixlalor.threading.DispatcherObject

/**
 * Object which owns components and finds them by type.
 */
interface ComponentOwner : BaseObject, DispatcherObject {

    // Companion object.
    companion object {
        /**
         * Event raised after a component has been added.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val EVENT_COMPONENT_ADDED = EventKey("ComponentAdded", ComponentEventArgs::class.java as Class<ComponentEventArgs<Component>>, ComponentOwner::class.java)

        /**
         * Event raised after a component has been removed.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val EVENT_COMPONENT_REMOVED = EventKey("ComponentRemoved", ComponentEventArgs::class.java as Class<ComponentEventArgs<Component>>, ComponentOwner::class.java)
    }


    /**
     * Find component by type, creating it if it is not created yet.
     * @param componentType Type of component.
     * @return Component, or null if not found.
     */
    fun <TComponent> findComponent(componentType: Class<TComponent>): TComponent?

    /**
     * Find component by type key, creating it if it is not created yet.
     * @param typeKey Type key of component.
     * @return Component, or null if not found.
     */
    fun <TComponent : Component> findComponent(typeKey: ComponentTypeKey<TComponent>): TComponent?

    /**
     * Find all components of given type.
     * @param componentType Type of component.
     * @return Components.
     */
    fun <TComponent> findComponents(componentType: Class<TComponent>): Array<TComponent>

    /**
     * Remove component from owner.
     * @param component Component to remove.
     */
    fun removeComponent(component: Component)
}
