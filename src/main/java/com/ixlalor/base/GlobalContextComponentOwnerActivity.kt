package com.ixlalor.base

import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.base.component.ComponentEventArgs
import com.ixlalor.base.component.ComponentManager
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentTypeKey

/**
 * Activity which initializes [GlobalContext] and owns components.
 * @param globalContextType Type of [GlobalContext] to initialize.
 */
abstract class GlobalContextComponentOwnerActivity : GlobalContextActivity, ComponentOwner {

    /**
     * Initialize new [GlobalContextComponentOwnerActivity] instance.
     * @param globalContextType Type of [GlobalContext] to initialize.
     */
    constructor(globalContextType: Class<out GlobalContext>) : super(globalContextType) {
        // Component add and remove events are raised again on the activity, so listeners can
        // subscribe to the activity as a ComponentOwner.
        this.componentManager.addHandler<ComponentEventArgs<Component>>(ComponentManager.EVENT_COMPONENT_ADDED, {_, _, args -> this.raise(ComponentOwner.EVENT_COMPONENT_ADDED, args) })
        this.componentManager.addHandler<ComponentEventArgs<Component>>(ComponentManager.EVENT_COMPONENT_REMOVED, {_, _, args -> this.raise(ComponentOwner.EVENT_COMPONENT_REMOVED, args) })
    }

    /**
     * Create and add components to this activity.
     * @param builders Builders to create components.
     */
    @AccessOnDependencyThread
    fun addComponentBuilders(builders: Array<ComponentBuilder>) {
        // Each built component gets this activity as its single constructor argument.
        this.componentManager.addComponentBuilders(builders, this)
    }

    /**
     * This property is initialized after the constructor body that adds handlers to it.
     */
    protected val componentManager = ComponentManager(this.javaClass.simpleName)

    override fun <TComponent> findComponent(componentType: Class<TComponent>): TComponent? {
        // Lookups pass this activity as owner to the manager.
        return componentManager.findComponent(componentType, this)
    }

    override fun <TComponent : Component> findComponent(typeKey: ComponentTypeKey<TComponent>): TComponent? {
        return componentManager.findComponent(typeKey, this)
    }

    override fun <TComponent> findComponents(componentType: Class<TComponent>): Array<TComponent> {
        return componentManager.findComponents(componentType, this)
    }

    /**
     * Components are released before the base onDestroy runs, while the activity is still usable.
     */
    @AccessOnDependencyThread
    override fun onDestroy() {
        // local method called by dependency thread of activity

        this.componentManager.release()
        return super.onDestroy()
    }

    /**
     * Removal is handed straight to the manager, which raises the removed event forwarded above.
     */
    @AccessOnDependencyThread
    override fun removeComponent(component: Component) {
        // local method called by dependency thread of activity

        componentManager.removeComponent(component)
    }
}
