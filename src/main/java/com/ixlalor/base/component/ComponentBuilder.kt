package com.ixlalor.base.component

/**
 * Builder to create a [Component].
 */
interface ComponentBuilder {

    /**
     * Priority to create the component.
     */
    val priority: ComponentCreationPriority

    /**
     * Create component.
     * @param args Arguments, usually the owner.
     * @return Component, or null if arguments are not supported.
     */
    fun create(vararg args: Any): Component?

    /**
     * Check whether component created by this builder can be cast to given type or not.
     * @param componentType Type of component.
     * @return True if type is supported.
     */
    fun isComponentTypeSupported(componentType: Class<*>?): Boolean
}
