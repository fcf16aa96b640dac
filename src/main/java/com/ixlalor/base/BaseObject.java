package com.ixlalor.base;

/**
 * Basic object with property and event supports.
 */
public interface BaseObject extends ThreadDependentObject, PropertySource, EventSource {

	// Public constants.
	/**
	 * Property for checking whether object has been released or not.
	 */
	public static final PropertyKey<Boolean> PROP_IS_RELEASED = new PropertyKey<>("IsReleased", Boolean.class, BaseObject.class, false);
	
	
	/**
	 * Release object manually.
	 */
	@AccessOnDependencyThread
	void release();
}
