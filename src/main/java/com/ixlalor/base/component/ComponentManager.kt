package com.ixlalor.base.component

import android.os.SystemClock
import com.ixlalor.base.BasicBaseObject
import com.ixlalor.base.EventKey
import com.ixlalor.base.Log
import com.ixlalor.util.Feature

/**
 * Manager which creates components by their creation priority through builders and finds them by type.
 * @param name Name of manager, used for logging purpose.
 */
class ComponentManager(name: String) : BasicBaseObject("ComponentManager($name)") {

    // Companion object.
    companion object {
        /**
         * Event raised after a component has been added.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val EVENT_COMPONENT_ADDED = EventKey("ComponentAdded", ComponentEventArgs::class.java as Class<ComponentEventArgs<Component>>, ComponentManager::class.java)

        /**
         * Event raised after a component has been removed.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val EVENT_COMPONENT_REMOVED = EventKey("ComponentRemoved", ComponentEventArgs::class.java as Class<ComponentEventArgs<Component>>, ComponentManager::class.java)

        /**
         * Feature to print time spent to create each component.
         */
        @JvmField
        val FEATURE_PROFILE_COMPONENT_CREATION: Feature = Feature.create("Profiling.ComponentManager.ComponentCreation")
    }


    // Private fields.
    private val builders = ArrayList<ComponentBuilder>()
    /**
     * Kept in creation order, which onRelease() walks backwards.
     */
    private val components = ArrayList<Component>()
    /**
     * Priorities already passed by createComponents(). A builder added later at one of these
     * priorities is created at once.
     */
    private val createdPriorities = HashSet<ComponentCreationPriority>()


    /**
     * Add component builder.
     * @param builder Builder to add.
     */
    fun addComponentBuilder(builder: ComponentBuilder) {
        this.addComponentBuilders(arrayOf(builder))
    }


    /**
     * Add component builders. With arguments given, component whose creation priority has already been created,
     * or which is created on demand while the owner is already creating its components, is created immediately.
     * @param builders Builders to add.
     * @param args Arguments to create components immediately.
     */
    fun addComponentBuilders(builders: Array<out ComponentBuilder>, vararg args: Any) {
        this.verifyAccess()
        if (get(PROP_IS_RELEASED)) {
            Log.e(TAG, "addComponentBuilders() - Manager has been released")
            return
        }
        for (builder in builders) {
            this.builders.add(builder)
            // && binds tighter than ||. An ON_DEMAND builder is created at once as soon as any
            // priority has been created. ON_DEMAND itself never enters createdPriorities, so the
            // contains() half never matches it.
            if (args.isNotEmpty() && (builder.priority == ComponentCreationPriority.ON_DEMAND && this.createdPriorities.isNotEmpty() || this.createdPriorities.contains(builder.priority)))
                this.createComponent(builder, args)
        }
    }


    // Create component by builder and add it.
    private fun createComponent(builder: ComponentBuilder, args: Array<out Any>): Component? {
        // remove builder first to prevent creating twice
        if (!this.builders.remove(builder))
            // Returns here when the builder was already used or cleared by onRelease(). A builder
            // whose create() throws or returns null is also gone by now, so it is never retried.
            return null
        // 0 marks profiling as off. elapsedRealtime() counts from boot and is positive in
        // practice, so the startTime > 0 check below separates the two cases.
        val startTime = if (FEATURE_PROFILE_COMPONENT_CREATION.isTrue) SystemClock.elapsedRealtime() else 0L
        val component = try {
            builder.create(*args)
        } catch (ex: Throwable) {
            Log.e(TAG, "createComponent() - Failed to create component by $builder", ex)
            null
        }
        if (component == null) {
            Log.e(TAG, "createComponent() - No component created by $builder")
            return null
        }
        // The component is listed before initialize() and before the event, so lookups made during
        // either already find it.
        this.components.add(component)
        component.initialize()
        if (startTime > 0)
            Log.p(TAG, "createComponent() - Take ${SystemClock.elapsedRealtime() - startTime} ms to create $component")
        this.raise(EVENT_COMPONENT_ADDED, ComponentEventArgs(component))
        return component
    }


    /**
     * Create all components with given priority, and those with higher priority which are not created yet.
     * @param priority Creation priority.
     * @param args Arguments to create components, usually the owner.
     */
    fun createComponents(priority: ComponentCreationPriority, vararg args: Any) {
        this.verifyAccess()
        if (get(PROP_IS_RELEASED)) {
            Log.e(TAG, "createComponents() - Manager has been released")
            return
        }
        if (priority == ComponentCreationPriority.ON_DEMAND)
            return
        // values() follows declaration order, so NORMAL creates LAUNCH, HIGH and NORMAL builders,
        // in that order.
        for (p in ComponentCreationPriority.values()) {
            if (p.ordinal > priority.ordinal)
                break
            this.createdPriorities.add(p)
            // filter() copies the list, so createComponent() can remove builders from
            // this.builders while the loop runs.
            for (builder in this.builders.filter { it.priority == p })
                this.createComponent(builder, args)
        }
    }


    /**
     * Find component by type, creating it by a supporting builder if needed.
     * @param componentType Type of component.
     * @param args Arguments to create component, no component is created if it is empty.
     * @return Component, or null if not found.
     */
    @Suppress("UNCHECKED_CAST")
    fun <TComponent> findComponent(componentType: Class<TComponent>, vararg args: Any): TComponent? {
        this.verifyAccess()
        for (component in this.components) {
            if (componentType.isInstance(component))
                return component as TComponent
        }
        // Empty args means lookup only. A released manager never creates components.
        if (args.isEmpty() || get(PROP_IS_RELEASED))
            return null
        // Snapshot, because createComponent() removes builders while the loop runs.
        for (builder in this.builders.toTypedArray()) {
            if (builder.isComponentTypeSupported(componentType)) {
                val component = this.createComponent(builder, args)
                // A builder may return a component of another type. It is still added, and the
                // search goes on with the next builder. isInstance(null) is false.
                if (componentType.isInstance(component))
                    return component as TComponent
            }
        }
        return null
    }


    /**
     * Find component by type key, creating it by a supporting builder if needed.
     * @param typeKey Type key of component.
     * @param args Arguments to create component, no component is created if it is empty.
     * @return Component, or null if not found.
     */
    fun <TComponent : Component> findComponent(typeKey: ComponentTypeKey<TComponent>, vararg args: Any): TComponent? =
            this.findComponent(typeKey.type, *args)


    /**
     * Find all created components of given type.
     * @param componentType Type of component.
     * @param args Arguments of owner, not used to create components.
     * @return Components.
     */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    fun <TComponent> findComponents(componentType: Class<TComponent>, vararg args: Any): Array<TComponent> {
        this.verifyAccess()
        val list = this.components.filter { componentType.isInstance(it) }
        val array = java.lang.reflect.Array.newInstance(componentType, list.size) as Array<TComponent>
        for (i in list.indices)
            array[i] = list[i] as TComponent
        return array
    }


    // Release all components.
    override fun onRelease() {
        // Release in reverse creation order. One component failing does not stop the rest.
        for (component in this.components.toTypedArray().reversedArray()) {
            try {
                component.release()
            } catch (ex: Throwable) {
                Log.e(TAG, "onRelease() - Failed to release $component", ex)
            }
        }
        this.components.clear()
        this.builders.clear()
        super.onRelease()
    }


    /**
     * Remove component from manager.
     * @param component Component to remove.
     */
    fun removeComponent(component: Component) {
        this.verifyAccess()
        // The event is raised only if the component was listed. The component is not released
        // here.
        if (this.components.remove(component))
            this.raise(EVENT_COMPONENT_REMOVED, ComponentEventArgs(component))
    }
}
