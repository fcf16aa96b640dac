package com.ixlalor.base.component

import com.ixlalor.base.GlobalContext

/**
 * Base implementation of component builder for Component attached into GlobalContext domain.
 */
abstract class GlobalContextComponentBuilder<TComponent : GlobalContextComponent>

    /**
     * Initialize new GlobalContextComponentBuilder instance.
     *
     * @param priority Priority to create component.
     * @param componentType Type of this component.
     */
    constructor(override val priority: ComponentCreationPriority, private val componentType: Class<out TComponent>) : ComponentBuilder {


    // Create component.
    override fun create(vararg args: Any): Component? {
        // Exactly one argument, a GlobalContext, is accepted; any other count or type yields null
        // instead of throwing.
        if (args.size == 1) {
            val context = args[0] as? GlobalContext
            if (context != null)
                return this.create(context)
        }
        return null    // invalid function parameters
    }


    /**
     * Create component.
     *
     * @param owner Global context.
     * @return Component instance.
     */
    protected abstract fun create(owner: GlobalContext): TComponent?


    // Check whether this builder supports given type of component or not.
    override fun isComponentTypeSupported(componentType: Class<*>?): Boolean = (componentType?.isAssignableFrom(this.componentType) ?: false)
}
