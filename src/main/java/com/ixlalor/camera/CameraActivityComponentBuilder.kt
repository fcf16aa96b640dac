package com.ixlalor.camera

import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.base.component.ComponentCreationPriority
import kotlin.reflect.KClass

/**
 * Camera activity component builder.
 */
abstract class CameraActivityComponentBuilder(override val priority: ComponentCreationPriority, private val componentType: Class<out Component>) : ComponentBuilder {

    // Secondary constructor.
    constructor(priority: ComponentCreationPriority, componentType: KClass<out Component>)
        : this(priority, componentType.java)

    /**
     * Create component for specific camera activity.
     *
     * @param cameraActivity Camera activity.
     * @return Component. Null if cannot create corresponding component.
     */
    protected abstract fun create(cameraActivity: CameraActivity): Component?

    /**
     * Create component instance.
     *
     * @param args Fixed constructor arguments for component. Detail type of argument depends on
     * which implementation of builder.
     * @return Component. Null if cannot create corresponding component.
     */
    final override fun create(vararg args: Any): Component? =
            ((args.singleOrNull() as? CameraActivity)?.let { create(it) })

    // Check whether given component type is supported by this builder or not.
    override fun isComponentTypeSupported(componentType: Class<*>?): Boolean =
            componentType?.isAssignableFrom(this.componentType) ?: false
}
