package com.ixlalor.camera

import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.base.component.ComponentCreationPriority
import kotlin.reflect.KClass

/**
 * Base class of component building for [OnePlusCamera].
 */
abstract class OnePlusCameraComponentBuilder : ComponentBuilder
{
	// Private members.
	private val m_Priority: ComponentCreationPriority;
	// Stored as a Java class so that isComponentTypeSupported() can test assignability with
	// Class.isAssignableFrom() for either constructor form.
	private val m_ComponentType: Class<out Component>;
	
	
	/**
	 * Initialize new OnePlusCameraComponentBuilder instance.
	 * @param priority Priority of creation for every component created by this builder.
	 * @param componentType Type of component. 
	 */
	constructor(priority: ComponentCreationPriority, componentType: KClass<out Component>) : this(priority, componentType.java)
	
	
	/**
	 * Initialize new OnePlusCameraComponentBuilder instance.
	 * @param priority Priority of creation for every component created by this builder.
	 * @param componentType Type of component. 
	 */
	constructor(priority: ComponentCreationPriority, componentType: Class<out Component>)
	{
		// Priority is fixed at construction, and every component this builder creates reports the
		// same priority through getPriority().
		this.m_Priority = priority;
		// Supported types are this class and all of its supertypes and interfaces, so asking for a
		// base component type also matches this builder.
		this.m_ComponentType = componentType;
	}


	/**
	 * Create instance of component.
	 * @param args Arguments for component creation.
	 */
	final override fun create(vararg args: Any): Component? = when
	{
		(args.size != 1) -> null
		else -> (args[0] as? OnePlusCamera)?.let{ this.create(it) }
	}
	
	
	/**
	 * Create instance of component.
	 * @param camera A [OnePlusCamera] instance.
	 */
	protected abstract fun create(camera: OnePlusCamera): Component?
	
	
	/**
	 * Get priority of creation for every component created by this builder.
	 * @return Creation priority.
	 */
	override val priority: ComponentCreationPriority get() = this.m_Priority
	
	
	/**
	 * Check whether specific component type is supported or not.
	 * @param componentType Component type. 
	 * @return Whether given component type is supported or not.
	 */
	override fun isComponentTypeSupported(componentType: Class<*>?) = componentType?.isAssignableFrom(this.m_ComponentType) ?: false
}
